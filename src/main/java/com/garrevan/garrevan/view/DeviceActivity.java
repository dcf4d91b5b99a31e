/*
 * Shows the control page for one device, chosen by the "deviceId" extra or by the id saved across
 * recreation, and drives its connection, status and account actions. processLogic looks the device
 * up and registers a BLE listener for BLE devices. The first window focus checks the device
 * resources and builds the page once in loadDeviceView. After that, handleMsg routes numbered
 * messages to status, offline, error, delete, rename, share and navigation handlers. For offline
 * BLE devices a chain runs from checkPermission through checkBlePermission to connectBle, and
 * found devices are matched in rebindFoundDevice. exit and finish tear down the BLE listener,
 * dialogs and shared global state.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvitra.bleconfig.FoundDevice;
import com.ralvitra.bleconfig.SteshBleManager;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.CloudDialog.ClickCallback;
import com.garrevan.base.core.CloudDialog.MessageDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.helper.DeviceResourceLoader;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.adapter.DeviceStatusHelper;
import com.garrevan.garrevan.adapter.ShareManager;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.EnumData;

import java.util.List;

/**
 * The content layout is set in loadViewLayout and its views are bound in findViewById, so the view
 * fields stay null until the base class has called both.
 */
public class DeviceActivity extends BaseContainer {
    private static final String TAG = DeviceActivity.class.getSimpleName();
    /**
     * Request code used when opening the system location settings; onActivityResult only reacts to
     * results carrying this code.
     */
    private final int locationRequestCode = 0x12c;
    /**
     * Created only for BLE devices in processLogic; finish uses its presence to decide whether to
     * unregister and stop scanning.
     */
    private BleManager.BleListener bleListener;
    /**
     * True from the start of connectBle until an online, offline or timeout event; while it is
     * true, error message 9032 leaves the connecting dialog open.
     */
    private boolean bleConnecting = false;
    /**
     * Used both as the dialog duration and as the timeout passed to setTimeoutCallback in
     * connectBle.
     */
    private final int connectTimeout = 60;
    /**
     * Filled from the launch intent, or restored in onCreate from the saved state when the intent
     * carries no id.
     */
    private String deviceId = null;

    private FrameLayout container = null;

    protected BaseDevice device = null;
    private DeviceView deviceView = null;
    private View offlineStatusLayout;

    /**
     * Counts user-list requests; onUserListMsg retries while it is at most 3, so starting from 1
     * it allows three retries.
     */
    private int retryCount = 1;
    /**
     * Set when message 2036 starts a delete, so a user-list reply only opens the delete or
     * transfer flow if this page asked for it.
     */
    private boolean awaitingUserList = false;

    private ShareManager shareManager;
    /**
     * Set when the activity object is constructed; exit compares against it to keep very short
     * visits open for at least about one second.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Holds whichever delete, rename or host-transfer dialog was opened last; confirm callbacks
     * read it back to get the edit text.
     */
    private CloudDialog menuDialog;
    private Dialog bleDialog;
    /**
     * Created on the thread that constructs the activity, so the runnables posted in connectBle
     * run there.
     */
    private Handler handler = new Handler();
    private View loadingLayout;
    private View errorLayout;
    private View errorReloadLayout;
    private View reloadButton;
    private TextView titleView;

    /**
     * Walks down the first-child chain of the view tree and returns the first background value
     * found. For example, a root with no background whose first child has "#FFFFFF" returns
     * "#FFFFFF".
     */
    private String findFirstBkImg(BaseView bv) {
        if (bv != null && bv.getBkImg() != null) {
            return bv.getBkImg();
        }
        if (bv.getChildren() != null && bv.getChildren().size() > 0) {
            return findFirstBkImg((BaseView) bv.getChildren().get(0));
        }
        return null;
    }

    /**
     * Colors the status bar to match the device page. It takes the first background found in the
     * main container's content; if that is a "#" color, it is used directly, otherwise the
     * half-transparent default is applied.
     */
    private void setImmersionBar() {
        if (mImmersionBar == null) {
            return;
        }
        boolean findBkImg = false;
        if (deviceView != null && deviceView.getMainContainer() != null) {
            BaseView baseView = deviceView.getMainContainer().getContentView();
            if (baseView != null) {
                String findColor = findFirstBkImg(baseView);
                if (findColor != null && findColor.startsWith("#")) {
                    findBkImg = true;
                    // A background given as a list such as "#FFFFFA,#000000" is reduced to its
                    // first entry, "#FFFFFA".
                    if (findColor.contains(",")) {
                        findColor = findColor.split(",")[0];
                    }
                    // Seven characters means "#RRGGBB", parsed from index 1; longer values are
                    // read from index 3, which for "#AARRGGBB" skips the alpha pair and leaves the
                    // six color digits.
                    if (findColor.length() == 7) {
                        int colorInt = Integer.valueOf(findColor.substring(1), 16);
                        // The whole 24-bit value is compared, so only colors with red and green at
                        // FF and blue above C8 pass. For example, "#FFFFFA" gives 0xFFFFFA >
                        // 0xFFFFC8, which switches to dark status-bar text, while "#F5F5F5" gives
                        // 0xF5F5F5 and stays light.
                        if (colorInt > 0xffffc8) {
                            mImmersionBar.statusBarDarkFont(true);
                        }
                    } else {
                        int colorInt = Integer.valueOf(findColor.substring(3), 16);
                        if (colorInt > 0xffffc8) {
                            mImmersionBar.statusBarDarkFont(true);
                        }
                    }
                }
                if (findBkImg) {
                    LogUtils.logError(TAG, "设备页面沉浸式状态栏颜色：" + findColor);
                    mImmersionBar.fitsSystemWindows(true).statusBarColor(findColor).init();
                    return;
                }
            }
        }

        mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
    }

    /**
     * Click handler for the back control in the layout; it ends the page through finish without
     * the delayed teardown that exit performs.
     */
    public void back(View view) {
        finish();
    }

    @Override
    public void exit() {
        // If the user leaves within one second of the activity being created, the thread sleeps a
        // full second before closing.
        if (System.currentTimeMillis() - startTime < 1000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        closeDialog();
        finish();
        // Teardown is delayed 150 ms, after finish. It fires the page's "close" trigger, cancels
        // the ViewGlobal task and dialog, marks a real device's status text "0", empties the
        // container, detaches the main container, closes the share webview and clears the current
        // device id.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (deviceView != null) {
                    deviceView.trigger("close", null);
                }
                LogUtils.logWarn(TAG, "主容器正常销毁");
                ViewGlobal.getInstance().cancelTask();
                ViewGlobal.getInstance().dismissDialog();
                if (device != null && !device.isVirtual()) {
                    DeviceViewHelper.updateStatusText(device.getId(), "0");
                }
                if (container != null) {
                    container.removeAllViews();
                }
                if (device != null) {
                    device.setConnected(false);
                }
                if (deviceView != null) {
                    deviceView.setMainContainer(null);
                }
                if (shareManager != null) {
                    shareManager.closeWebview();
                }
                AppContext.currentDeviceId = null;
            }

        }, 150);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        container = (FrameLayout) findViewById(R.id.container_frame_layout);
        offlineStatusLayout = findViewById(R.id.offline_status_layout);
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.error_layout);
        errorReloadLayout = findViewById(R.id.error_reload_layout);
        reloadButton = findViewById(R.id.reload_btn);
        titleView = findViewById(R.id.title);
        // The reload button only starts a resource reload when the reload progress layout is not
        // already shown, so repeated taps do not queue more reloads.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!errorReloadLayout.isShown()) {
                    showReloadLayout();
                }
            }
        });
    }

    /**
     * Runs for every way the page closes, including exit and the device-deleted handlers. It
     * unregisters the BLE listener, stops scanning, disconnects a BLE device and clears the
     * configuring flag, so no scan callback reaches a finished page.
     */
    @Override
    public void finish() {
        super.finish();

        if (bleListener != null) {
            BleManager.getInstance().removeListener(bleListener);
            BleManager.getInstance().stopFindDevice2();
        }

        if (device != null && device.isBleDevice()) {
            BleManager.getInstance().disconnect(device);
        }
        AppContext.bleConfiguring = false;
    }

    /**
     * Dispatches on msg.what. Several cases read msg.obj as a device id string and act only when
     * it matches the shown device. Codes with no case are ignored.
     */
    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 1001:
                onExitMsg(msg);
                break;
            case 9018:
                onDeviceStatusMsg(msg);
                break;
            case 3003:
                onDeviceRemovedMsg(msg, true);
                break;
            case 1021:
                onBackMsg(msg);
                break;
            case 1010:
                onRetryMsg(msg);
                break;
            case 2062:
                startDeviceTypeMatch(msg);
                break;
            case 9032:
                onErrorMsg(msg, true);
                break;
            case 9033:
                onErrorMsg(msg, false);
                break;
            case 2012:
                onDialogClosedMsg(msg, false);
                break;
            case 2011:
                onDialogClosedMsg(msg, true);
                break;
            case 2035:
                confirmEdit(device);
                break;
            case 2034:
                openShare();
                break;
            case 2037:
                rebindDevice(device);
                break;
            case 1011:
                onDialogMsg(msg);
                break;
            case 1007:
                onLoadingMsg(msg);
                break;
            case 9001:
                showOfflineLayout(msg);
                break;
            case 2006:
                onDeviceOfflineMsg(msg);
                break;
            case 2005:
                onDeviceOnlineMsg(msg);
                break;
            case 2036:
                // A device with an unknown product id is offered for deletion at once. Otherwise
                // the user list is fetched, and onUserListMsg decides between plain deletion and
                // host transfer.
                if (device.isPidUnknown()) {
                    confirmDelete(device);
                } else {
                    AccountDeviceRequests.getDeviceUsers2(device.getId());
                }
                awaitingUserList = true;
                break;
            case 2056:
                onUserListMsg(msg, true);
                break;
            case 2057:
                onUserListMsg(msg, false);
                break;
            case 2055:
                Intent intent = AppPages.createIntent("app_device_users");
                intent.putExtra("did", device.getId());
                startActivity(intent);
                break;
            case 2030:
                onReloadDeviceRes((String)msg.obj);
                break;
            // Re-queries status only when the id in msg.obj is this device's, so broadcasts for
            // other devices are skipped.
            case 2120:
                if (device != null && device.getId() != null && device.getId().equals((String) msg.obj)) {
                    RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                }
                break;
            case 2033:
                Intent msgIntent = AppPages.createIntent("app_msg_list");
                msgIntent.putExtra("msgType", "typeDevice");
                msgIntent.putExtra("deviceId", (String) msg.obj);
                startActivity(msgIntent);
                break;
            case 2032:
                Intent intentDeviceShare = AppPages.createIntent("app_share_device");
                intentDeviceShare.putExtra("deviceId", (String) msg.obj);
                startActivity(intentDeviceShare);
                break;
            case 9017:
                onDeviceDeletedMsg(msg);
                break;
            // Closes the page only when msg.obj names the shown device.
            case 9027:
                if (device != null && device.getId().equals((String) msg.obj)) {
                    finish();
                }
                break;
            case 2039:
                if (device != null) {
                    Intent intentDeviceAbout = AppPages.createIntent("app_device_about");
                    // The "attr" extra is added only when a value was sent, using its toString
                    // form.
                    if (msg.obj != null) {
                        intentDeviceAbout.putExtra("attr", msg.obj.toString());
                    }
                    intentDeviceAbout.putExtra("deviceId", device.getId());
                    startActivity(intentDeviceAbout);
                }
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        this.setContentView(R.layout.activity_device);

    }

    /**
     * Handles the return from the location settings screen opened by checkBlePermission. With
     * location enabled, it either asks to turn on Bluetooth or connects; with location still off,
     * it shows a toast and closes the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == locationRequestCode) {
            if (BleManager.getInstance().isLocationEnabled()) {
                if (!BleManager.getInstance().isBleEnabled()) {
                    showOpenBleDialog();
                } else {
                    connectBle();
                }
            } else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }

        }
    }

    /**
     * Hides the navigation bar on the decor view before the base class attaches the window.
     */
    @Override
    public void onAttachedToWindow() {
        DeviceViewManager.hideNavigationBar(getWindow().getDecorView());
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * Only restores deviceId here. The device itself is looked up later in processLogic, which
     * prefers an id from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString("deviceId");
            LogUtils.logInfo(TAG, "onCreate restoredDeviceId : " + deviceId);
        }
    }

    /**
     * Result for request code 4: a grant continues into checkBlePermission, and an empty result
     * array shows a toast and finishes. A non-empty result whose first entry is denied does
     * nothing. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkBlePermission();
                    }
                } else {
                    CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Makes this activity the ViewGlobal context. When onStop has marked the app as backgrounded,
     * it flips the flag back, re-queries this device's status if the SDK reports an unsubscribed
     * state and the device is online, and tells the SDK it runs in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ViewGlobal.context = this;
        //在这里记录程序在前后台切换
        if (!CloudWindowApp.isSdkReady) {
            CloudWindowApp.isSdkReady = true;
            if (RalvitraSDK.getMessageManager().isUnsubscribe() && (device.isOnline() || device.isLanOnline())) {
                RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
            }

            RalvitraSDK.getMessageManager().runInFront();
        }
        // In debug mode every resume queries the status of all devices.
        if(CloudWindowApp.isDebugMode){
            RalvitraSDK.getMessageManager().queryAllDevStatus();
        }
        AppContext.bleConfiguring = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.logError(TAG, "onSaveInstanceState : " + deviceId);
        outState.putString("deviceId", deviceId);
    }

    /**
     * Marks the SDK as not ready and records the background state only when the whole app left the
     * foreground, not when another page of the app covers this one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!CommonUtils.isRunningForeground(this)) {
            CloudWindowApp.isSdkReady = false;
            RalvitraSDK.getMessageManager().recordRunningStatus(true);
        }
    }

    /**
     * Runs on every focus gain. The resource check happens each time, but loadDeviceView builds
     * the page only while deviceView is still null, so later focus changes do not rebuild it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (DeviceResourceLoader.checkDeviceRes(device, false)) {
                LogUtils.logInfo(TAG, "onWindowFocusChanged 资源正常: ");
                loadDeviceView();
            } else {
                showResError();
            }
        }
    }

    /**
     * Resolves the device and prepares the loading state; the page itself is built later in
     * onWindowFocusChanged.
     */
    @Override
    protected void processLogic() throws Exception {
        Intent intent = getIntent();
        String id = intent.getStringExtra("deviceId");
        // An id from the intent wins; otherwise the id restored in onCreate is used, and if both
        // are missing the lookup below gets null.
        if (id != null) {
            deviceId = id;
        }
        device = DeviceManager2.getInstance().findDevice(deviceId);

        // Without a known device the page closes at once, so later handlers that read device
        // assume this lookup succeeded.
        if (device == null) {
            LogUtils.logWarn(TAG, "未找到设备");
            finish();
            return;
        }
        AppContext.bleConfiguring = false;
        titleView.setText(R.string.load_error);
        offlineStatusLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        if (mImmersionBar != null) {// 沉浸式
            mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
        }

        // Only BLE devices get a listener. Bluetooth being switched on triggers connectBle on the
        // UI thread, and each found device is passed to rebindFoundDevice.
        if (device.isBleDevice()) {
            bleListener = new BleManager.BleListener() {
                @Override
                public void onConfig(String mac, SteshBleManager.ConfigMessage message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (message == SteshBleManager.ConfigMessage.BLE_ON) {
                                connectBle();
                            }
                        }
                    });

                }

                @Override
                public void onFoundDevice(FoundDevice foundDevice) {
                    rebindFoundDevice(foundDevice);
                }
            };
            BleManager.getInstance().addListener(bleListener);
        }
    }

    /**
     * Starts a BLE reconnect only while the device is offline on both cloud and LAN. It shows the
     * connecting dialog for connectTimeout seconds and, one second later, arms the timeout and
     * restarts the scan.
     */
    private void connectBle() {
        if (device != null && !device.isOnline() && !device.isLanOnline()) {
            bleConnecting = true;
            showDialog(R.layout.dialog_ble_con_tip, getString(R.string.ble_connecting), connectTimeout, true);
            //延时一秒，让提示先显示出来
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // On timeout the connecting flag is cleared, the scan is stopped and the
                    // device is disconnected, so a late find does not keep a half-open link.
                    setTimeoutCallback(connectTimeout, new CloudDialog.ClickCallback() {
                        @Override
                        public void onAction() {
                            bleConnecting = false;
                            BleManager.getInstance().stopFindDevice2();
                            BleManager.getInstance().disconnect(device);

                        }
                    });
                    // The scan is stopped before it is started, so an earlier scan does not keep
                    // running alongside the new one.
                    BleManager.getInstance().stopFindDevice2();
                    BleManager.getInstance().startFindDevice();
                }
            }, 1000);
        }
    }

    /**
     * Opens the device type matching page with FLAG_ACTIVITY_SINGLE_TOP, so a repeated message can
     * reuse an existing instance on top of the stack instead of creating another.
     */
    protected void startDeviceTypeMatch(Message msg) {
        if (device != null) {
            Intent intent = AppPages.createIntent("app_device_type_match");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("deviceId", device.getId());
            this.startActivity(intent);
        }
    }

    /**
     * Shows the offline banner only when the device is neither LAN nor cloud online.
     */
    protected void showOfflineLayout(Message msg) {
        if (device != null) {
            if (!device.isLanOnline() && !device.isOnline()) {
                offlineStatusLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Parses the status text in msg.obj and refreshes the device type only when the message names
     * this device; non-string payloads and unparsable text are ignored.
     */
    protected void onDeviceStatusMsg(Message msg) {
        Object obj = msg.obj;
        if (obj instanceof String) {
            Msg notify = MsgParser.parseMsg((String) obj);
            if (notify != null && device.getId().equals(notify.getDeviceId())) {
                DeviceViewHelper.updateDeviceType(device.getId());
            }
        }
    }

    /**
     * Closes the page when a parsed status message for this device carries "unbind" or "reset" as
     * its official id.
     */
    protected void onDeviceDeletedMsg(Message msg) {
        Object obj = msg.obj;
        if (obj instanceof String) {
            Msg notify = MsgParser.parseMsg((String) obj);
            if (notify != null && device.getId().equals(notify.getDeviceId())) {
                if ("unbind".equals(notify.getOfficialId()) || "reset".equals(notify.getOfficialId())) {
                    LogUtils.logError(TAG, "device has been deleted by host, finish");
                    finish();
                }
            }
        }
    }

    protected void onExitMsg(Message msg) {
        exit();
    }

    /**
     * Replaces any visible open-Bluetooth dialog with a new one that can't be closed by touching
     * outside. Its button asks BleManager to turn Bluetooth on, and the BLE_ON event then leads to
     * connectBle through the listener.
     */
    private void showOpenBleDialog(){
        if(bleDialog != null&&bleDialog.isShowing()){
            bleDialog.dismiss();
        }
        bleDialog =  new Dialog(this, R.style.all_dialog);
        bleDialog.setCanceledOnTouchOutside(false);
        bleDialog.setContentView(R.layout.dialog_open_ble);
        View settingLi = bleDialog.findViewById(R.id.tv_open_ble);
        settingLi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleManager.getInstance().openBle2();
                bleDialog.dismiss();
            }
        });
        bleDialog.show();
    }

    /**
     * Shows the offline banner for this device only if it is not LAN online, cloud online or
     * connected, and ends any BLE connecting state.
     */
    protected void onDeviceOfflineMsg(Message msg) {
        if (msg.obj != null && device != null && device.getId().equals(msg.obj)) {
            if (!device.isLanOnline() && !device.isOnline() && !device.isConnected()) {
                offlineStatusLayout.setVisibility(View.VISIBLE);
            }
            bleConnecting = false;
        }
    }

    /**
     * An online event for this device hides the banner and closes the connecting dialog.
     */
    protected void onDeviceOnlineMsg(Message msg) {
        if (msg.obj != null && device != null && device.getId().equals(msg.obj)) {
            offlineStatusLayout.setVisibility(View.GONE);
            closeDialog();
            bleConnecting = false;

        }

    }

    /**
     * With clean set, the dialog is closed unless a BLE connect is running. Without it, the dialog
     * is always closed and a non-null error text from msg.obj is shown as a toast.
     */
    protected void onErrorMsg(Message msg, boolean clean) {
        if (clean) {
            if (!bleConnecting) {
                closeDialog();
            }
        } else {
            closeDialog();
            String error = (String) msg.obj;
            if (error != null) {
                CommonUtils.showShortToast(error);
            }
        }
    }

    /**
     * Closes the dialog only when automatic closing of loading dialogs is enabled in AppContext.
     */
    protected void onLoadingMsg(Message msg) {
        if (AppContext.autoCloseLoading) {
            closeDialog();
        }
    }

    /**
     * Retry messages are handled like loading messages.
     */
    protected void onRetryMsg(Message msg) {

        onLoadingMsg(msg);
    }


    /**
     * load a view, parse xml file from local directory
     */
    private void loadDeviceView() {
        // The null check makes this a one-time build; after a successful load, only a new activity
        // builds the page again.
        if (deviceView == null) {
            if (device != null) {
                // The build runs as a posted task, so it happens after the current focus callback
                // has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only real devices become the current device id; virtual devices
                            // leave it untouched.
                            if(!device.isVirtual()) {
                                AppContext.currentDeviceId = device.getId();
                            }
                            deviceView = DeviceViewManager.loadMainView(device);

                            if(deviceView != null) {
                                RelativeLayout mainLayout = new RelativeLayout(RootActivity.context);
                                // With a smart bar the page is wrapped in a ScrollView, so content
                                // pushed down by the bar can still be scrolled. In both branches
                                // the outer view is inserted at index 0, so it sits under the
                                // loading, error and offline layouts.
                                if (DeviceViewManager.hasSmartBar()) {
                                    ScrollView scrollView = new ScrollView(RootActivity.context);
                                    container.addView(scrollView, 0);

                                    ViewGroup.LayoutParams containerLayoutParams = scrollView.getLayoutParams();
                                    containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    containerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    scrollView.addView(mainLayout);
                                    scrollView.setVerticalScrollBarEnabled(false);
                                } else {
                                    container.addView(mainLayout, 0);
                                    ViewGroup.LayoutParams containerLayoutParams = mainLayout.getLayoutParams();
                                    containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    containerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                }

                                mainLayout.addView(deviceView.getMainView());

                                // A dim overlay is added above the main view and handed to
                                // ViewGlobal, which can show it behind in-page dialogs; it starts
                                // hidden.
                                View dialogView = new View(RootActivity.context);

                                dialogView.setBackgroundColor(0x77000000);
                                mainLayout.addView(dialogView);
                                ViewGlobal.getInstance().setView(dialogView);
                                dialogView.setVisibility(View.GONE);

                                deviceView.showMain();
                            }

                            // Real online devices re-query status always when the network-check
                            // flag is set, and otherwise only when no status is cached or the last
                            // query failed.
                            if(device != null && !device.isVirtual()
                                    && (device.isOnline() || device.isLanOnline())){
                                if(AppConfig.networkCheckFlag) {
                                    RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                                }else{
                                    if(device.getStatusJson() == null || device.isQueryFailed()) {
                                        RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.logWarn("dev", "XML格式错误");
                        }

                        loadingLayout.setVisibility(View.GONE);
                        errorReloadLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        if (device != null && device.getId() != null) {
                            if (!device.isVirtual()) {
                                AccountDeviceRequests.getDeviceVersion2(device.getId());

                            }
                            // An unreachable device shows the offline banner, and a BLE device
                            // also starts the permission chain that ends in connectBle.
                            if (device.isLanOnline() || device.isOnline() || device.isConnected()) {
                                offlineStatusLayout.setVisibility(View.GONE);
                            } else {
                                offlineStatusLayout.setVisibility(View.VISIBLE);
                                if (device.isBleDevice()) {
                                    checkPermission();
                                }
                            }
                        }
                        // Cached status is replayed 10 ms later through the query-result handler
                        // after the container's "init" event, so the freshly built widgets show
                        // the last known state before a new query answers.
                        if (device != null && device.getStatusJson() != null) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (deviceView == null) {
                                        return;
                                    }
                                    if (deviceView.getMainContainer() == null) {
                                        return;
                                    }
                                    deviceView.getMainContainer().dispatchEvent("init", (String) null);
                                    try {
                                        DeviceStatusHelper.handleQueryResult(device.getId(), device.getStatusJson().toString());
                                        // The 150 ms pause blocks the posting thread before
                                        // needRequery is checked.
                                        Thread.sleep(150);

                                        // 存在定时器，需要做特殊处理
                                        if (deviceView.needRequery() && !device.isVirtual()) {
                                            LogUtils.logError(TAG, "由于存在未更新的定时器，需要重新查询");
                                            RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 10);
                        }
                        setImmersionBar();
                    }
                });

            }
        }

    }

    /**
     * Shows the error layout without the reload progress and colors the status bar with the title
     * color.
     */
    private void showResError() {
        LogUtils.logInfo(TAG, "deviceResError 资源异常: ");
        if (mImmersionBar != null) {// 沉浸式
            mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.bg_title).init();
        }
        loadingLayout.setVisibility(View.GONE);
        offlineStatusLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorReloadLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the error layout with reload progress and asks the loader to fetch the resources
     * again. Completion arrives as message 2030 and is handled by onReloadDeviceRes.
     */
    private void showReloadLayout() {
        loadingLayout.setVisibility(View.GONE);
        offlineStatusLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorReloadLayout.setVisibility(View.VISIBLE);
        DeviceResourceLoader.reloadDeviceRes(device);
    }

    /**
     * Both restart values close the current dialog in the same way.
     */
    protected void onDialogClosedMsg(Message msg, boolean restart) {
        closeDialog();
    }

    protected void onDialogMsg(Message msg) {
        onLoadingMsg(msg);
    }

    /**
     * Leaves through exit when the removed id in msg.obj matches this device.
     */
    protected void onDeviceRemovedMsg(Message msg, boolean host) {
        if (device != null) {
            if (device.getId().equals(msg.obj)) {
                exit();
            }
        }
    }

    /**
     * Acts only on the reply to a delete started by message 2036. If the list has no host user, or
     * has only one user, it offers deletion. If the current user is host among several users, it
     * opens the host transfer flow instead.
     */
    protected void onUserListMsg(Message msg, boolean success) {
        if (success) {
            LogUtils.logError(TAG, "get user list success");
            if (msg.obj != null && awaitingUserList) {
                awaitingUserList = false;
                // The payload is cast without a check, so the sender must pass a List of User.
                List<User> users = (List<User>) msg.obj;
                LogUtils.logError(TAG, "检查当前用户是否设备的主人");
                if (!DeviceHelper.containsHostUser(users) || users.size() == 1) {
                    confirmDelete(device);
                } else if (users.size() > 1) {
                    transferHost(device, users);
                }
            }
        } else {
            LogUtils.logError(TAG, "get user list error:" + msg.obj);
            if (msg.obj != null && awaitingUserList) {
                // retry up to three times
                if (device != null && device.getId() != null && retryCount <= 3) {
                    retryCount++;
                    AccountDeviceRequests.getDeviceUsers2(device.getId());
                    return;
                }
                awaitingUserList = false;
                CommonUtils.showShortToast((String) msg.obj);
            }
        }
    }

    protected void onBackMsg(Message msg) {
        exit();
    }

    /**
     * Builds share text naming the device, with the download page by default. For the two listed
     * category codes it swaps in the buy link and buy label and formats the text again.
     */
    private void setupShare(ShareManager shareManager) {
        if (device != null) {
            String categoryName = ProductCatalog.getInstance().getCategoryNameByCode(device.getModelId());
            String deviceName = device.getName();
            String shareUrl = AppConfig.downloadPageUrl;
            String downloadDesc = getResources().getString(R.string.download);
            String shareContent = getString(R.string.share_content_device, deviceName, downloadDesc, shareUrl);

            if (categoryName != null && (categoryName.equals("300SCT007P01") || categoryName.equals("300SCT007P04"))) {
                shareUrl = getResources().getString(R.string.buy_url);
                downloadDesc = getResources().getString(R.string.buy);
                shareContent = getString(R.string.share_content_device, deviceName, downloadDesc, shareUrl);
            }
            LogUtils.logError(TAG, "device share content:" + shareContent);
            shareManager.setShareDescription(shareContent);
            shareManager.setShareTitle(getString(R.string.share_device_category, deviceName));
            shareManager.setShareUrl(shareUrl);
            shareManager.setShareImage(R.drawable.ic_launcher_rectangular);
        }
    }

    /**
     * The middle of the BLE chain: it requires location services, then Bluetooth, then connects.
     * With location off, a dialog that can't be cancelled offers settings, whose result comes back
     * in onActivityResult, or a cancel that closes the page.
     */
    private void checkBlePermission() {
        if (BleManager.getInstance().isLocationEnabled()) {
            if (!BleManager.getInstance().isBleEnabled()) {
                showOpenBleDialog();
            } else {
                connectBle();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_scan_ble)//设置显示的内容

                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {//添加返回按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {//响应事件
                            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }

                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {//添加确定按钮
                @Override
                public void onClick(DialogInterface dialog, int which) {//响应事件
                    openLocationSettings(AppContext.context);
                }

            }).setCancelable(false).show();

        }

    }

    /**
     * Handles a finished resource reload only for this device's model. A Normal type status builds
     * the page; any other status shows the error layout without the reload progress.
     */
    private void onReloadDeviceRes(String deviceType) {
        LogUtils.logInfo(TAG, "onReloadDeviceRes : " + deviceType);
        if (device != null && deviceType != null && deviceType.equals(device.getModelId())) {
            DeviceType dt = DeviceTypeManager.getInstance().getDeviceType(deviceType);
            if (dt.getStatus() == DeviceType.Status.Normal) {
                LogUtils.logInfo(TAG, "onReloadDeviceRes 正常重新加载");
                loadDeviceView();
            } else {
                LogUtils.logInfo(TAG, "onReloadDeviceRes 异常");
                loadingLayout.setVisibility(View.GONE);
                offlineStatusLayout.setVisibility(View.GONE);
                errorReloadLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks for deletion confirmation. Confirming unbinds the device only when a network is
     * available; otherwise a toast is shown and nothing is sent.
     */
    private void confirmDelete(final BaseDevice device) {
        menuDialog = DialogFactory.create(this, 1);
        menuDialog.setTitle(R.string.menu_del);
        menuDialog.setContent(getString(R.string.tip_del, device.getName()));
        menuDialog.show();
        menuDialog.setConfirmButton((String) null, new ClickCallback() {
            @Override
            public void onAction() {
                if (NetworkUtils.isNetworkAvailable(DeviceActivity.this)) {
                    AccountDeviceRequests.unbindDevice2(device);
                } else {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                }
            }
        });
    }

    /**
     * Rename dialog prefilled with the current name and limited to 40 characters.
     */
    private void confirmEdit(final BaseDevice device) {
        menuDialog = DialogFactory.create(this, 6);
        menuDialog.setTitle(getString(R.string.menu_edit));
        menuDialog.setContent(device.getName());
        ((MessageDialog) menuDialog).setMaxLength(40);
        CommonUtils.addDecimalFilter(((MessageDialog) menuDialog).getEditText(), 0);
        menuDialog.show();
        menuDialog.setConfirmButton((String) null, new ClickCallback() {
            @Override
            public void onAction() {
                String newName = ((MessageDialog) menuDialog).getEditText().getText().toString();
                // When the name check passes, a toast is shown and the dialog stays open;
                // otherwise the rename request is sent and the dialog closes on confirm.
                if (DeviceHelper.isDeviceAvailable(newName)
                        && (!DeviceHelper.isDeviceAvailable(newName) || !newName.equals(device.getName()))) {
                    CommonUtils.showShortToastRes(R.string.same_name_tip);
                    menuDialog.setDismissOnConfirm(false);
                } else {
                    AccountDeviceRequests.renameDevice(device.getId(), newName);
                    menuDialog.setDismissOnConfirm(true);
                }
            }
        });
    }

    /**
     * The host can't just delete a shared device: a warning leads to a list of the other users,
     * then a confirmation, and finally a host unbind that names the chosen user's uid.
     */
    private void transferHost(final BaseDevice device, final List<User> users) {
        menuDialog = DialogFactory.create(DeviceActivity.this, 1);
        menuDialog.setTitle(R.string.menu_del);
        menuDialog.setContent(getString(R.string.host_delete_warn));
        menuDialog.show();
        menuDialog.setConfirmButton(R.string.go_tranfer, new ClickCallback() {
            @Override
            public void onAction() {
                // Both arrays are sized for every user but one and filled in list order with users
                // whose host flag is 0, so a list position maps to the same index in userIds.
                final String[] userList = new String[users.size() - 1];
                final String[] userIds = new String[users.size() - 1];
                int i = 0;
                for (User user : users) {
                    if (user.getHost() == 0) {
                        userList[i] = user.getNickname();
                        userIds[i] = user.getUid();
                        i++;
                    }
                }
                dialog = DialogFactory.create(DeviceActivity.this, 3);
                dialog.setTitle(R.string.title_transfer_host_to);
                dialog.setItems(userList);
                dialog.show();
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, final int position, long arg3) {
                        dialog.dismiss();
                        dialog = DialogFactory.create(DeviceActivity.this, 1);
                        dialog.setContent(getString(R.string.tip_tranfer_warn, userList[position]));
                        dialog.hideTitle();
                        dialog.show();
                        dialog.setConfirmButton((String) null, new ClickCallback() {
                            @Override
                            public void onAction() {
                                if (NetworkUtils.isNetworkAvailable(DeviceActivity.this)) {
                                    AccountDeviceRequests.unbindDeviceByRole(device.getId(),
                                            EnumData.UnbindType.HOST_UNBIND, userIds[position]);
                                } else {
                                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                                }

                            }

                        });

                    }
                });
            }
        });
    }

    /**
     * Creates a new ShareManager on each call and keeps the last one so exit can close its
     * webview.
     */
    protected void openShare() {
        shareManager = new ShareManager(this);
        shareManager.initShare();
        setupShare(shareManager);
        shareManager.openShare();
    }

    /**
     * Opens the add guide in rebind mode, passing model type 2 for BLE devices and 1 for all
     * others, together with the device id and model.
     */
    public void rebindDevice(BaseDevice device) {
        int bleWifiModelType;
        if (device.isBleDevice()) {
            bleWifiModelType = 2;
        } else {
            bleWifiModelType = 1;
        }

        Intent intentAddGuide = AppPages.createIntent("app_add_guide");
        intentAddGuide.putExtra("bindDevice", "rebind");
        intentAddGuide.putExtra("deviceId", device.getId());
        intentAddGuide.putExtra("deviceModel", device.getModelId());
        intentAddGuide.putExtra("oper_type", 5);
        intentAddGuide.putExtra("bleWifiModelType", bleWifiModelType);
        startActivity(intentAddGuide);
    }

    /**
     * Matches scan results to this device while it is offline and not already connected. Results
     * are ignored during BLE configuration. A match stops the scan, stores the found BLE address
     * as the device alias, and connects to that address using the device PIN.
     */
    private void rebindFoundDevice(FoundDevice foundDevice) {
        if (device != null && !device.isOnline() && !device.isLanOnline()) {
            if (AppContext.bleConfiguring) {
                return;
            }
            String foundMac = foundDevice.getWifiMac();
            if (foundMac != null && device.getMac() != null && !device.isConnected()) {
                // The Wi-Fi MAC from the scan loses its colons and is compared without case, so
                // "aa:bb:cc:dd:ee:ff" matches a formatted "AABBCCDDEEFF".
                if (foundMac.replaceAll(":", "").equalsIgnoreCase(device.getFormattedMac())) {
                    //发现设备后先停止全地域搜索，后面会开始单个再连接
                    BleManager.getInstance().stopFindDevice2();
                    device.setAlias(foundDevice.getDeviceMac());
                    BleManager.getInstance().connectDevice3(foundDevice.getDeviceMac(), device.getDoubledLanPin(), true);
                }
            }
        }
    }

    /**
     * Entry of the BLE chain. Without location permission it shows an explanation dialog whose
     * confirm button requests the permission, and the answer arrives in
     * onRequestPermissionsResult. With permission it goes straight to checkBlePermission.
     */
    protected void checkPermission() {
        boolean permission = BleManager.getInstance().hasLocationPermission();
        if (!permission) {
            Dialog permissionDialog;
            try {
                permissionDialog = new Dialog(this, R.style.all_dialog);
                permissionDialog.setContentView(R.layout.location_permission_tip_dialog);
                permissionDialog.setCanceledOnTouchOutside(false);
                View confirmView = permissionDialog.findViewById(R.id.confirm);
                confirmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtil.requestLocationPermission(DeviceActivity.this);
                        permissionDialog.dismiss();
                    }
                });
                View cancleView = permissionDialog.findViewById(R.id.cancle);
                cancleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionDialog.dismiss();
                    }
                });
                permissionDialog.show();
            } catch (Exception e) {
                LogUtils.logWarn(TAG, "checkPermission new dialog error:" + e.getMessage());
            }
        } else {
            checkBlePermission();
        }
    }

    /**
     * Opens the system location settings for a result with locationRequestCode, so
     * onActivityResult re-checks location when the user returns.
     */
    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, locationRequestCode);
    }
}
