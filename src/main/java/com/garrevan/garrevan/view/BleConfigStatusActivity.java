/*
 * Runs a Bluetooth provisioning session that hands Wi-Fi credentials to one device. When operType
 * is 4 the device is then bound to the account; operType 5 and 6 act on an existing device.
 * processLogic reads the intent, builds the animations and works through the permission, location
 * and Bluetooth checks to reach startBleConfig. BleManager status callbacks are moved to the UI
 * thread and advance configStep, while numbered server messages arrive in handleMsg. configStep,
 * wifiModelType and the MAC fields are shared by the progress, failure and cancel paths, so
 * onConfigFailed marks only the stages not yet reached. A one-second tick fails the session after
 * 120 seconds, and device info from the device stops the session and issues the cloud request for
 * the operType.
 */
package com.garrevan.garrevan.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.DeviceModelInfo;
import com.ralvitra.bleconfig.DeviceSearchRspInfo;
import com.ralvitra.bleconfig.FoundDevice;
import com.ralvitra.bleconfig.SteshBleManager;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationService;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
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
import com.garrevan.bean.DeviceConfigType;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;

/**
 * Implements OnClickListener so the back, retry and see-reason views all share the single onClick
 * dispatcher below.
 */
public class BleConfigStatusActivity extends BaseActivity implements View.OnClickListener {

    protected static String TAG = BleConfigStatusActivity.class.getSimpleName();

    /**
     * Overall session budget in milliseconds; timeoutTask divides it by 1000, so the session fails
     * on the 120th one-second tick.
     */
    private static final int CONFIG_TIMEOUT_MS = 120000;
    private View backImg;
    private TextView titleText;
    private View topBar;

    /**
     * True from startBleConfig until onConfigFailed, exitConfig or bindDeviceByMac clears it.
     * timeoutTask stops rescheduling once it is false, and the 2003 and 2005 messages are acted on
     * only while it is true.
     */
    private boolean isConfiguring = false;

    private View configingView;
    private View errView;
    private ImageView circle1Image;
    private ImageView circle3Image;
    private TextView connServerText;
    private TextView seeFailReasonText;
    private View retryBtn;
    private TextView tipText;
    private View errReasonLayout;
    private View seeReasonBtn;

    private ImageView connDeviceImg;
    private ImageView sendInfoImg;
    private ImageView connWifiImg;
    private ImageView connServerImg;
    private ImageView connNetworkImg;

    private Animation connDeviceAnim;
    private Animation sendInfoAnim;
    private Animation connWifiAnim;
    private Animation connNetworkAnim;
    private Animation connServerAnim;
    private Animation circle3Anim;

    /**
     * Last accepted device info, kept after handleDeviceInfo. The bind-limit dialog in
     * onConfigFailed is offered only when this is non-null, and it resets the device using this
     * info's id, key and timestamp.
     */
    private DeviceSearchRspInfo searchRspInfo;

    protected String deviceModel;
    protected String currentModel;
    private String deviceId;
    private String bleMac;      //蓝牙mac，id
    private String deviceMac;  //wifimac
    protected String oldModel;
    /**
     * -1, the intent default, means the module type is not known yet. The step list stays hidden
     * until onFoundDevice or a connect-success status sets it to 1 or 2.
     */
    private int wifiModelType; //1:老的wifi模块，2：新的wifi模块
    protected String wifiSsid;
    protected String wifiPwd;
    protected String addType;
    /**
     * 1, the intent default, makes currentModel come from the raw deviceModel extra and makes
     * applyModelMap reject a mapped model that differs from it.
     */
    private int configFrom;
    /**
     * 4, the intent default, leads to a new binding. 5 and 6 take the deviceId extra and work on
     * that existing device; handleDeviceInfo, onConfigFailed and handleMsg all branch on this
     * value.
     */
    private int operType; //操作类型
    private int deviceConfigType;
    /**
     * Seconds counted by timeoutTask. It is reset only by onConfigFailed and handleDeviceInfo, so
     * a restart through startBleConfig keeps counting from the current value.
     */
    private int elapsedSeconds = 0;
    /**
     * Ordered stages of one session. configStep holds the last stage reached, and onConfigFailed
     * marks every later icon as not finished; at stepServer or stepBound no icon is changed.
     */
    private final int stepIdle = 0;
    private final int stepConnected = 1;
    private final int stepTransported = 2;
    private final int stepWifi = 3;
    private final int stepNetwork = 4;
    private final int stepServer = 5;
    private final int stepBound = 6;
    /**
     * Advanced by onConfigStatus and handleDeviceInfo, reset to stepIdle by startBleConfig, and
     * read on failure to decide which icons fail and whether the bind-by-MAC dialog appears.
     */
    private int configStep;
    /**
     * Set when the bind-limit dialog sends a reset. The next onConfigFailed call without a JSON
     * error shows the reset-failed toast and clears it.
     */
    private boolean resetRequested = false;
    /**
     * Scales circle1Image in a pulse; it is cancelled on failure and restarted by startBleConfig
     * only if it is not already running.
     */
    private AnimatorSet bleAnimatorSet = new AnimatorSet();
    /**
     * Request code for the system location settings screen; onActivityResult repeats the location
     * and Bluetooth checks when it returns.
     */
    public static final int REQUEST_CODE_LOCATION = 101;
    /**
     * True only after bindDeviceByMac and false after addDeviceToCloud. Handling of message 3014
     * requires it, so only the bind-by-MAC path finishes the screen through 3014.
     */
    private boolean isSharing;
    /**
     * Taken from the application object in processLogic. It is started on every startBleConfig,
     * and locationListener stops it after the first network fix.
     */
    protected LocationService locationService;
    /**
     * Arms the 2123 and 2124 cases in handleMsg. It is set when a device-config-type lookup is
     * requested and cleared when either case is handled, so a stray message is ignored.
     */
    private boolean waitingModelInfo = false;

    /**
     * Holds the bind-by-MAC dialog; showBindDialog dismisses any previous one first, so at most
     * one stays visible.
     */
    private CloudDialog dialog;
    /**
     * Container of the step icons. It stays hidden while wifiModelType is -1 and is hidden again
     * when the failure screen is shown.
     */
    private View configingLayout;
    private View connWifiLayout;
    private View connNetworkLayout;

    /**
     * Records the phone's position for the bind request. Only network-based fixes are acted on,
     * and any other fix type leaves the service running.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation != null && bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                    // Double.MIN_VALUE is treated as no coordinate, and the stored values are then
                    // left as they were. In both cases the service is stopped after this first
                    // network fix.
                    if (bdLocation.getLatitude() != Double.MIN_VALUE
                            && bdLocation.getLongitude() != Double.MIN_VALUE) {
                        // Stored as strings in the shared AppContext fields, which
                        // addDeviceToCloud later sends with the bind request.
                        AppContext.longitude = String.valueOf(bdLocation.getLongitude());
                        AppContext.latitude = String.valueOf(bdLocation.getLatitude());
                        LogUtils.logError(TAG, "设备添加时所在位置：lon=" + AppContext.longitude + " lat=" + AppContext.latitude);
                    } else {
                        LogUtils.logError(TAG, "设备添加时所在位置:error");
                    }
                    locationService.stop();
                }
            }
        }
    };

    /**
     * Receives BleManager events for every device and filters them down to the one being
     * configured before any view is touched.
     */
    private BleManager.BleListener bleListener = new BleManager.BleListener() {

        @Override
        public void onConfig(final String mac, final SteshBleManager.ConfigMessage message) {
            LogUtils.logInfo(TAG, "onConfig mac, curMac: " + mac + "," + bleMac);
            // A null mac is dropped. While bleMac is still null any mac passes, so onConfigStatus
            // can adopt the first device that reports a connection.
            if (mac == null || (bleMac != null && !mac.equals(bleMac))) {
                return;
            }
            // Posts to the UI thread so that onConfigStatus can change views whatever thread
            // delivered the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConfigStatus(mac, message);
                }
            });
        }

        // Decides whether a scan result is the target device. If it is, the callback records the
        // device's Wi-Fi MAC and, when still unknown, the module type and the step rows it
        // implies.
        @Override
        public void onFoundDevice(FoundDevice foundDevice) {
            LogUtils.logInfo(TAG, "onFindDevice : " + foundDevice.getDeviceName()
                    + ", current model : " + deviceModel);
            boolean notice = false;
            // For operType 5 or 6 with a known deviceId, only an exact Wi-Fi MAC match counts.
            // Otherwise the BLE MAC, then deviceModel, then oldModel are tried, each ignoring
            // case.
            if ((operType == 5 || operType == 6) && deviceId != null) {
                if (foundDevice.getWifiMac() != null && foundDevice.getWifiMac().equals(deviceMac)) {
                    notice = true;
                }
            } else if (bleMac != null && bleMac.equalsIgnoreCase(foundDevice.getDeviceMac())) {
                notice = true;
            } else if (deviceModel != null && deviceModel.equalsIgnoreCase(foundDevice.getDeviceModel())) {
                notice = true;
            } else if (oldModel != null && oldModel.equalsIgnoreCase(foundDevice.getDeviceModel())) {
                notice = true;
            }
            if (notice) {
                // The found Wi-Fi MAC replaces deviceMac, which cancelBleConfig, getSavedLanguage
                // and bindDeviceByMac fall back on when bleMac is empty.
                deviceMac = foundDevice.getWifiMac();
                // The module type is decided only once here. A value from the intent or from an
                // earlier callback is kept.
                if (wifiModelType == -1) {
                    configingLayout.setVisibility(View.VISIBLE);
                    if (foundDevice.isCanBleControl()) {
                        LogUtils.logInfo(TAG, "onFoundDevice newWifiModel");
                        wifiModelType = 2;
                        connWifiLayout.setVisibility(View.VISIBLE);
                        connNetworkLayout.setVisibility(View.VISIBLE);
                    } else {
                        LogUtils.logInfo(TAG, "onFoundDevice oldWifiModel");
                        wifiModelType = 1;
                        connWifiLayout.setVisibility(View.GONE);
                        connNetworkLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Accepts device info only for the current BLE MAC and hands it to handleDeviceInfo on the
        // UI thread.
        @Override
        public void onReceiveDeviceInfo(final DeviceSearchRspInfo info) {
            if (info == null) {
                return;
            }
            LogUtils.logInfo(TAG, "onReceiveDeviceInfo mac, curMac: " + info.getMac() + "," + bleMac);
            // This is an exact, case-sensitive match. With bleMac still null every info is
            // dropped, so a connect-success status must arrive first when no MAC came in the
            // intent.
            if (info.getMac() == null || !info.getMac().equals(bleMac)) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleDeviceInfo(info);
                }
            });

        }

        // Handles the model the device reports about itself. An empty model leads to a config-type
        // lookup or a failure; a non-empty one is resolved through the cache or a model-info
        // request.
        @Override
        public void onReceiveThirdModel(String mac, String deviceModel, String thirdModelPin) {
            LogUtils.logInfo(TAG, "onReceiveThirdModel mac, curMac: " + mac + "," + bleMac);
            if (mac != null && mac.equals(bleMac)) {
                // An empty reported model is recoverable only for the two deviceModel values that
                // addType 700 and 400 assign. Each starts a config-type lookup for a fixed model,
                // and every other case fails at once.
                if (TextUtils.isEmpty(deviceModel)) {
                    if ("yhsqgg".equals(BleConfigStatusActivity.this.deviceModel)) {
                        waitingModelInfo = true;
                        currentModel = "hdkkyq";
                        AccountDeviceRequests.getDeviceConfigType("hdkkyq");
                    } else if ("iyiilc".equals(BleConfigStatusActivity.this.deviceModel)) {
                        waitingModelInfo = true;
                        currentModel = "iyiilc";
                        AccountDeviceRequests.getDeviceConfigType("iyiilc");
                    } else {
                        onConfigFailed(null);
                    }
                } else {
                    // A cached map entry for the reported model is applied directly, skipping the
                    // network lookup.
                    DeviceModelMapInfo mapInfo = AppContext.modelMapInfoCache.get(deviceModel);
                    if (mapInfo != null) {
                        LogUtils.logInfo(TAG, "使用缓存中的model map : " + mapInfo.getThirdModel());
                        applyModelMap(mapInfo);
                    } else {
                        AccountDeviceRequests.getModelInfoByThirdModel2(deviceModel, thirdModelPin);
                    }

                }
            }
        }
    };

    /**
     * Scheduled by message 2003 when the bound device is not yet online, so the screen closes
     * after 10 seconds even without a later 2005.
     */
    private Runnable fallbackTask = new Runnable() {
        @Override
        public void run() {
            exitConfig();
        }
    };

    private Handler handler = new Handler();
    /**
     * One-second heartbeat of a running session. Example: the 120th run reaches 120000 / 1000 and
     * fails the session.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isConfiguring) return;
                elapsedSeconds++;
                // The next tick is posted before the limit test. On the 120th tick the failure
                // path runs, and the tick already posted then returns early because onConfigFailed
                // cleared isConfiguring.
                handler.postDelayed(this, 1000);
                if (elapsedSeconds >= CONFIG_TIMEOUT_MS / 1000) {
                    onConfigFailed(null);
                    return;
                }
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Binds every view field once. All later methods assume these fields are set.
     */
    @Override
    protected void findViewById() {
        backImg = findViewById(R.id.back_img);
        titleText = (TextView) findViewById(R.id.title);
        topBar = findViewById(R.id.top);

        configingView = findViewById(R.id.img_conn_status_configing);
        errView = findViewById(R.id.img_conn_status_err);
        circle1Image = (ImageView) findViewById(R.id.img_config_circle1);
        circle3Image = (ImageView) findViewById(R.id.img_config_circle3);
        connServerText = (TextView) findViewById(R.id.tv_conn_server);

        connDeviceImg = (ImageView) findViewById(R.id.img_conn_device);
        sendInfoImg = (ImageView) findViewById(R.id.img_send_info);
        connWifiImg = (ImageView) findViewById(R.id.img_conn_wifi);
        connServerImg = (ImageView) findViewById(R.id.img_conn_server);
        connNetworkImg = (ImageView) findViewById(R.id.img_conn_network);

        seeFailReasonText = (TextView) findViewById(R.id.tv_see_fail_reason);
        retryBtn = findViewById(R.id.retry_btn);
        tipText = (TextView) findViewById(R.id.tv_conn_tip);
        errReasonLayout = findViewById(R.id.config_err_reason_layout);
        seeReasonBtn = findViewById(R.id.tv_config_err_see_reason);
        configingLayout = findViewById(R.id.configing_status_layout);
        connWifiLayout = findViewById(R.id.conn_wifi_layout);
        connNetworkLayout = findViewById(R.id.conn_network_layout);
    }

    /**
     * Clears the global flag that processLogic sets, whenever the activity finishes.
     */
    @Override
    public void finish() {
        super.finish();
        AppContext.bleConfiguring = false;
    }

    /**
     * Dispatches broadcast messages by code. Several cases act only under flags such as
     * isConfiguring, operType, waitingModelInfo or isSharing, so unrelated traffic is ignored.
     */
    @Override
    protected void handleMsg(Message msg) {
        switch(msg.what) {
            case 2095:  //设备model和pin
                DeviceModelMapInfo deviceModelMap = (DeviceModelMapInfo) msg.obj;
                applyModelMap(deviceModelMap);
                break;
            // For a bind in progress with a known deviceId, the screen closes once DeviceManager2
            // reports that device online.
            case 2005:
                if (isConfiguring && deviceId != null && operType == 4) {
                    BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                    if (device != null && device.isOnline()) {
                        exitConfig();
                    }
                }
                break;
            // With a deviceId, the screen closes at once if the device is already online, or else
            // after 10 seconds through fallbackTask. With no deviceId it closes immediately.
            case 2003:
                if (isConfiguring && operType == 4) {
                    if (deviceId != null) {
                        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                        if (device != null && device.isOnline()) {
                            exitConfig();
                        }else {
                            handler.postDelayed(fallbackTask, 10 * 1000);
                        }
                    } else {
                        exitConfig();
                    }
                }
                break;
            // Closes the screen when a parsed message names this device with an officialId of
            // unbind or reset, but only while the session works on an existing device (operType 5
            // or 6).
            case 9017:
                if (msg.obj instanceof String) {
                    Msg deviceMsg = MsgParser.parseMsg((String) msg.obj);
                    if (deviceMsg != null && deviceId != null
                            && (operType == 6 || operType == 5)
                            && deviceId.equals(deviceMsg.getDeviceId())
                            && ("unbind".equals(deviceMsg.getOfficialId()) || "reset".equals(deviceMsg.getOfficialId()))) {
                        LogUtils.logError(TAG, "device has been deleted,finish");
                        finish();
                    }
                }
                break;
            // Handled only after bindDeviceByMac set isSharing and deviceMac is known.
            case 3014:
                if (isSharing && deviceMac != null && msg.obj != null) {
                    String mac = (String) msg.obj;
                    // The prefix that bindDeviceByMac adds is removed before comparing. Example:
                    // "MT-a1b2c3" matches a deviceMac of "A1B2C3" because the comparison ignores
                    // case.
                    mac = mac.replace("MT-", "");
                    if (!mac.equalsIgnoreCase(deviceMac)) {
                        break;
                    }
                    CommonUtils.showShortToastRes(R.string.share_device_success);
                    closeDialog();
                    finish();
                }
                break;
            case 3015:  //设备添加失败，予以提示
            {
                onConfigFailed(msg.obj);
                break;
            }
            // Config-type lookup failed; this fails the session only if a lookup was pending.
            case 2124:
                if (waitingModelInfo) {
                    waitingModelInfo = false;
                    onConfigFailed(null);
                }
                break;
            // The payload is cast to String unchecked.
            case 2096:
                onReceiveErrorMsg((String) msg.obj);
                break;
            // Fails the session and then closes the screen right away, so the failure screen is
            // not left on view.
            case 3018:
                onConfigFailed(null);
                finish();
                break;
            case 9027:
                finish();
                break;
            case 9028:
                onConfigFailed(null);
                break;
            // Turns a config-type answer into a model map with its id and pin, then applies it. A
            // null answer fails the session.
            case 2123:
                if (waitingModelInfo) {
                    waitingModelInfo = false;
                    DeviceConfigType type = (DeviceConfigType) msg.obj;
                    if (type != null) {
                        DeviceModelMapInfo deviceModelMapInfo = new DeviceModelMapInfo();
                        deviceModelMapInfo.setModel(type.getModelId());
                        deviceModelMapInfo.setModelPin(type.getModelPin());
                        applyModelMap(deviceModelMapInfo);
                    } else {
                        onConfigFailed(null);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarDarkFont(false)
                .keyboardEnable(true, 51)
                .init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_config_status);
    }

    /**
     * Returns from the location settings screen. The location, Bluetooth and start checks are the
     * same as in checkLocationPermission, except that the screen ends if location is still off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOCATION) {  //启动蓝牙过程中，打开GPS
            if (BleManager.getInstance().isLocationEnabled()) {
                if (BleManager.getInstance().isBleEnabled()) {
                    startBleConfig();
                } else {
                    BleManager.getInstance().openBle2();
                }
            } else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    /**
     * Stops the BLE session before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        cancelBleConfig();
        super.onBackPressed();
    }

    /**
     * Retry restarts the whole session straight through startBleConfig, skipping the permission
     * and location checks that processLogic goes through.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            cancelBleConfig();
            finish();
        } else if (id == R.id.retry_btn) {
            startBleConfig();
        } else if (id == R.id.tv_config_err_see_reason) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
            intent.putExtra("title", getString(R.string.conn_device));
            startActivity(intent);
        }
    }

    /**
     * Tears down the timer, the location updates, the BLE session and its listener, and all
     * animations.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timeoutTask);
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        cancelBleConfig();
        // Pairs with the addListener call in processLogic.
        BleManager.getInstance().removeListener(bleListener);

        // These animation fields are assigned only in processLogic, so this teardown relies on
        // processLogic having run.
        connDeviceImg.clearAnimation();
        sendInfoImg.clearAnimation();
        connWifiImg.clearAnimation();
        connNetworkImg.clearAnimation();
        connServerImg.clearAnimation();

        connDeviceAnim.cancel();
        sendInfoAnim.cancel();
        connWifiAnim.cancel();
        connNetworkAnim.cancel();
        connServerAnim.cancel();
        bleAnimatorSet.cancel();
        circle3Image.clearAnimation();
        circle3Anim.cancel();
    }

    /**
     * Continues the permission flow that checkPermission started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:   //6.0以上ble，权限，
                // Only the first result is checked. A grant moves on to the location-service
                // check; a denial or an empty result shows a toast and ends the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationPermission();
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
     * Reads the session parameters from the intent, resolves the model names, registers the BLE
     * listener, builds the animations and starts the permission or Bluetooth path that leads to
     * startBleConfig.
     */
    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topBar);
        titleText.setText(R.string.conn_device);
        AppContext.bleConfiguring = true;

        Intent intent = getIntent();
        wifiSsid = intent.getStringExtra("wifiSSID");
        wifiPwd = intent.getStringExtra("wifiPwd");
        addType = intent.getStringExtra("deviceAddType");
        configFrom = intent.getIntExtra("deviceConfigFrom", 1);
        oldModel = intent.getStringExtra("deviceOldModel");

        bleMac = intent.getStringExtra("bleDeviceMac");
        wifiModelType = intent.getIntExtra("bleWifiModelType", -1);

        LogUtils.logInfo(TAG, "配置来自 ：" + configFrom + ", mac : " + bleMac + ",wifiModelType : " + wifiModelType);
        // With type 1 the Wi-Fi and network rows are hidden because that module reports neither
        // stage. Type 2 keeps the rows as the layout defines them.
        if(wifiModelType != -1){
            configingLayout.setVisibility(View.VISIBLE);
            if(wifiModelType == 1){
                connWifiLayout.setVisibility(View.GONE);
                connNetworkLayout.setVisibility(View.GONE);
            }
        }else {
            configingLayout.setVisibility(View.GONE);
        }
        // addType overrides the model. Example: addType "700" with a deviceModel extra of "X" and
        // configFrom 1 gives deviceModel "yhsqgg" and, below, currentModel "X".
        if ("700".equals(addType)) {
            deviceModel = "yhsqgg";
        } else if ("400".equals(addType)) {
            deviceModel = "iyiilc";
            if (configFrom == 1) {
                oldModel = intent.getStringExtra("deviceModel");
            }
        } else {
            deviceModel = intent.getStringExtra("deviceModel");
        }

        // currentModel is what the device's reported model must later match in handleDeviceInfo
        // and applyModelMap.
        if (configFrom == 1) {
            currentModel = intent.getStringExtra("deviceModel");
        } else {
            currentModel = deviceModel;
        }

        operType = intent.getIntExtra("oper_type", 4);
        deviceConfigType = intent.getIntExtra("deviceConfigType", 3);
        // Only 5 and 6 take a deviceId; its stored Wi-Fi MAC becomes deviceMac so that
        // onFoundDevice can match on it.
        if (operType == 5 || operType == 6) {
            deviceId = intent.getStringExtra("deviceId");
            BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
            if (device != null) {
                deviceMac = device.getFormattedMac();
            } else {
                LogUtils.logInfo(TAG, "device null");
            }
        }
        // Must come before any configuration starts, otherwise early status callbacks would be
        // missed.
        BleManager.getInstance().addListener(bleListener);
        locationService = ((CloudWindowApp) (getApplication())).appHelper;
        circle3Anim = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        circle3Anim.setDuration(3000L);
        circle3Anim.setInterpolator(new LinearInterpolator());
        // Pulses circle1Image from scale 1.0 to 1.2 and back to 1.0 over 3 seconds, on both axes
        // together.
        ObjectAnimator objAnimatorX = ObjectAnimator.ofFloat(circle1Image, "scaleX", 1.0f, 1.2f,1.0f);
        ObjectAnimator objAnimatorY = ObjectAnimator.ofFloat(circle1Image, "scaleY", 1.0f, 1.2f,1.0f);
        // -1 is ValueAnimator.INFINITE, so the pulse repeats until bleAnimatorSet is cancelled.
        objAnimatorX.setRepeatCount(-1);
        objAnimatorX.setRepeatMode(ObjectAnimator.RESTART);
        objAnimatorY.setRepeatCount(-1);
        objAnimatorY.setRepeatMode(ObjectAnimator.RESTART);
        bleAnimatorSet.setDuration(3000);
        bleAnimatorSet.playTogether(objAnimatorX, objAnimatorY);
        bleAnimatorSet.start();

        circle3Image.startAnimation(circle3Anim);

        connDeviceAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connDeviceAnim.setDuration(2000L);
        connDeviceAnim.setInterpolator(new LinearInterpolator());

        sendInfoAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        sendInfoAnim.setDuration(2000L);
        sendInfoAnim.setInterpolator(new LinearInterpolator());

        connWifiAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connWifiAnim.setDuration(2000L);
        connWifiAnim.setInterpolator(new LinearInterpolator());
        connNetworkAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connNetworkAnim.setDuration(2000L);
        connNetworkAnim.setInterpolator(new LinearInterpolator());

        connServerAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connServerAnim.setDuration(2000L);
        connServerAnim.setInterpolator(new LinearInterpolator());

        // From API 23 the runtime location permission is needed before scanning, so
        // checkPermission leads the way. Older versions go straight to the Bluetooth check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            if (BleManager.getInstance().isBleEnabled()) {
                // Posted rather than called, so startBleConfig runs after processLogic has
                // returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        startBleConfig();
                    }
                });
            } else {
                // Configuration is not started here; a later BLE_ON status starts it through
                // onConfigStatus.
                BleManager.getInstance().openBle2();
            }
        }
    }

    @Override
    protected void setListener() {
        backImg.setOnClickListener(this);
        retryBtn.setOnClickListener(this);
        seeReasonBtn.setOnClickListener(this);
    }

    /**
     * 退出添加设备
     */
    private void exitConfig() {
        // Clearing isConfiguring first stops timeoutTask at its next run and makes handleMsg
        // ignore later 2003 and 2005 messages.
        isConfiguring = false;
        cancelBleConfig();
        finish();
    }

    /**
     * 检查系统定位是否开启，未开启时提示去设置
     */
    private void checkLocationPermission() {
        // When location is on, Bluetooth is checked: config starts if it is on, otherwise openBle2
        // is called. When location is off, a dialog offers the settings screen, whose result comes
        // back through onActivityResult.
        if (BleManager.getInstance().isLocationEnabled()) {
            if (BleManager.getInstance().isBleEnabled()) {
                startBleConfig();
            } else {
                BleManager.getInstance().openBle2();
            }
        } else {
            // The dialog cannot be dismissed by outside taps or back, so the user must either
            // cancel, which ends the screen, or open the settings.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            openLocationSettings(RootActivity.context);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Used when device info arrives while configStep is still stepTransported. The Wi-Fi, network
     * and server icons are then shown as finished, since the device has answered without reporting
     * those stages.
     */
    private void markLinkStepsDone() {
        if (configStep == stepTransported) {
            connWifiImg.clearAnimation();
            connWifiImg.setImageResource(R.drawable.icon_finish);
            connNetworkImg.clearAnimation();
            connNetworkImg.setImageResource(R.drawable.icon_finish);
            connServerImg.clearAnimation();
            connServerImg.setImageResource(R.drawable.icon_finish);
        }
    }

    /**
     * Offered when a new-type module reached the network but not the server during a new bind.
     * Confirm tries binding by Wi-Fi MAC, and cancel shows the same failure screen that
     * onConfigFailed shows otherwise.
     */
    private void showBindDialog(){
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogFactory.createDialog(AppContext.context, 1);
        dialog.setCancelable(false);
        dialog.hideTitle();
        dialog.setContent(getString(R.string.bind_when_device_not_con_server));
        dialog.setConfirmButton(R.string.confirm, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                bindDeviceByMac();
            }
        });
        dialog.setCancelButton(R.string.cancel, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                retryBtn.setVisibility(View.VISIBLE);
                errReasonLayout.setVisibility(View.VISIBLE);
                configingLayout.setVisibility(View.GONE);
                tipText.setText(R.string.config_err_phone_net_err);
                tipText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.theme_color_blue));
            }
        });
        dialog.show();
    }

    /**
     * Puts the screen back into the running state, resets every step icon to spinning, starts BLE
     * configuration and restarts the timeout tick. It is used for the first start, for retry and
     * for BLE_ON.
     */
    private void startBleConfig() {
        isConfiguring = true;
        configingView.setVisibility(View.VISIBLE);
        errView.setVisibility(View.GONE);

        if (!bleAnimatorSet.isRunning()) {
            bleAnimatorSet.start();
        }
        circle3Image.startAnimation(circle3Anim);

        // The location listener is registered only when AppConfig.soundEnabledFlag is set, but the
        // service is started either way.
        if (AppConfig.soundEnabledFlag) {
            locationService.registerListener(locationListener);
            locationService.start();
        }
        locationService.start();

        retryBtn.setVisibility(View.INVISIBLE);
        // Every step counts as not reached, so a failure before any status marks all five icons.
        configStep = stepIdle;

        connDeviceImg.setImageResource(R.drawable.icon_not_start);
        sendInfoImg.setImageResource(R.drawable.icon_not_start);
        connWifiImg.setImageResource(R.drawable.icon_not_start);
        connNetworkImg.setImageResource(R.drawable.icon_not_start);
        connServerImg.setImageResource(R.drawable.icon_not_start);

        connDeviceImg.startAnimation(connDeviceAnim);
        sendInfoImg.startAnimation(sendInfoAnim);
        connWifiImg.startAnimation(connWifiAnim);
        connNetworkImg.startAnimation(connNetworkAnim);
        connServerImg.startAnimation(connServerAnim);

        errReasonLayout.setVisibility(View.GONE);
        tipText.setText(R.string.device_config_connecting);
        tipText.setTextColor(ContextCompat.getColor(this, R.color.conn_tip_color_nor));

        // Starts the BLE configuration itself, choosing the target by bleMac, deviceMac or model.
        getSavedLanguage();
        // Any pending tick is removed first so that only one tick chain runs; without this a retry
        // would count two seconds per second.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 1000);
    }

    /**
     * Stops the session with the same priority used to start it: the BLE MAC, then the Wi-Fi MAC,
     * and only then the model. An empty string counts as missing.
     */
    private void cancelBleConfig() {
        if (!TextUtils.isEmpty(bleMac)) {
            BleManager.getInstance().stopConfigByMac(bleMac);
        } else if (!TextUtils.isEmpty(deviceMac)) {
            BleManager.getInstance().stopConfigByMac(deviceMac);
        } else {
            BleManager.getInstance().stopConfigByModel2(deviceModel);
        }
    }

    /**
     * Binds by Wi-Fi MAC when the device never reached the server. It needs both deviceMac and
     * deviceModel, and otherwise only logs.
     */
    private void bindDeviceByMac() {
        if (!TextUtils.isEmpty(deviceMac) && !TextUtils.isEmpty(deviceModel)) {
            isConfiguring = false;
            showDialog(getString(R.string.tip_wait));
            isSharing = true;
            configStep = stepBound;
            // Example: a deviceMac of "A1B2C3" is sent as "MT-a1b2c3". Message 3014 is later
            // matched against this after the prefix is removed.
            AccountDeviceRequests.bindDeviceByMac2("MT-"+deviceMac.toLowerCase(), deviceModel);
        } else {
            LogUtils.logInfo(TAG, "toBindDeviceByMac mCurrentConfigDeviceMac or currentConfigModel null");
        }
    }

    /**
     * Shows an explanation dialog before the runtime location request. With the permission already
     * granted it goes straight to the location-service check.
     */
    protected void checkPermission() {
        if (!BleManager.getInstance().hasLocationPermission()) {
            try {
                final Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request result comes back in onRequestPermissionsResult.
                        PermissionUtil.requestLocationPermission(BleConfigStatusActivity.this);
                        dialog.dismiss();
                        return;
                    }
                });
                // Cancel only dismisses the dialog; configuration is not started and the screen
                // stays open.
                dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        return;
                    }
                });

                dialog.show();
            } catch (Exception e) {
                LogUtils.logWarn(TAG, "checkPermission new dialog error:" + e.getMessage());
            }
        } else {
            checkLocationPermission();
        }
    }

    /**
     * Starts BLE configuration, passing the same first argument, the model, the old model and the
     * Wi-Fi credentials. The target is chosen by bleMac, then deviceMac, then the model alone, the
     * same order that cancelBleConfig uses.
     */
    protected void getSavedLanguage() {
        if (bleMac != null) {
            BleManager.getInstance().startConfigWithKeys("MTLINK", bleMac, deviceModel, oldModel, wifiSsid, wifiPwd);
        } else if (deviceMac != null) {
            BleManager.getInstance().startConfigByWifiMac2("MTLINK", deviceMac, deviceModel, oldModel, wifiSsid, wifiPwd);
        }else {
            BleManager.getInstance().startConfig2("MTLINK", deviceModel, oldModel, wifiSsid, wifiPwd);
        }
    }

    /**
     * For deviceModel "iyiilc" an error leads to the same config-type lookup used for an empty
     * third model. Any other model gets a toast and a stopped BLE session, and the failure screen
     * then comes from another path such as the timeout tick.
     */
    private void onReceiveErrorMsg(String errorMsg) {
        if ("iyiilc".equals(deviceModel)) {
            waitingModelInfo = true;
            currentModel = "iyiilc";
            AccountDeviceRequests.getDeviceConfigType("iyiilc");
        } else {
            CommonUtils.showShortToast(errorMsg);
            cancelBleConfig();
        }
    }

    /**
     * Ends the session and shows the failure screen. Step icons after configStep are marked as
     * failed, and the toast or dialog depends on operType and the error object, in this order:
     * operType 5, operType 6, a JSON error, a pending reset, a non-empty String, then a generic
     * failure.
     */
    protected void onConfigFailed(Object errorObj) {
        isConfiguring = false;
        elapsedSeconds = 0;

        cancelBleConfig();
        bleAnimatorSet.cancel();
        circle3Image.clearAnimation();

        configingView.setVisibility(View.GONE);
        errView.setVisibility(View.VISIBLE);
        // Each branch marks the current and all later stages. Example: with configStep at
        // stepWifi, only the network and server icons become not finished.
        if (configStep == stepIdle) {
            connDeviceImg.clearAnimation();
            connDeviceImg.setImageResource(R.drawable.icon_not_finish);
            sendInfoImg.clearAnimation();
            sendInfoImg.setImageResource(R.drawable.icon_not_finish);
            connWifiImg.clearAnimation();
            connWifiImg.setImageResource(R.drawable.icon_not_finish);
            connNetworkImg.clearAnimation();
            connNetworkImg.setImageResource(R.drawable.icon_not_finish);
            connServerImg.clearAnimation();
            connServerImg.setImageResource(R.drawable.icon_not_finish);

        } else if (configStep == stepConnected) {
            sendInfoImg.clearAnimation();
            sendInfoImg.setImageResource(R.drawable.icon_not_finish);
            connWifiImg.clearAnimation();
            connWifiImg.setImageResource(R.drawable.icon_not_finish);
            connNetworkImg.clearAnimation();
            connNetworkImg.setImageResource(R.drawable.icon_not_finish);
            connServerImg.clearAnimation();
            connServerImg.setImageResource(R.drawable.icon_not_finish);
        } else if (configStep == stepTransported) {
            connWifiImg.clearAnimation();
            connWifiImg.setImageResource(R.drawable.icon_not_finish);
            connNetworkImg.clearAnimation();
            connNetworkImg.setImageResource(R.drawable.icon_not_finish);
            connServerImg.clearAnimation();
            connServerImg.setImageResource(R.drawable.icon_not_finish);
        } else if (configStep == stepWifi) {
            connNetworkImg.clearAnimation();
            connNetworkImg.setImageResource(R.drawable.icon_not_finish);
            connServerImg.clearAnimation();
            connServerImg.setImageResource(R.drawable.icon_not_finish);
        } else if (configStep == stepNetwork) {
            connServerImg.clearAnimation();
            connServerImg.setImageResource(R.drawable.icon_not_finish);
        }
        // A new-type module that reached the network during a new bind gets the bind-by-MAC offer
        // instead of the retry screen.
        if(wifiModelType == 2 && configStep == stepNetwork && operType == 4){
            showBindDialog();
        }else {
            retryBtn.setVisibility(View.VISIBLE);
            errReasonLayout.setVisibility(View.VISIBLE);
            configingLayout.setVisibility(View.GONE);
            tipText.setText(R.string.config_err_phone_net_err);
            tipText.setTextColor(ContextCompat.getColor(this, R.color.theme_color_blue));
            if (operType == 5) {
                CommonUtils.showShortToastRes(R.string.tip_update_wifi_fail);
            } else if (operType == 6) {
                CommonUtils.showShortToastRes(R.string.tip_reset_device_fail);
            } else if (errorObj instanceof JSONObject) {
                JSONObject errJsonObj = (JSONObject) errorObj;
                int errCode = errJsonObj.optInt("code", -1);
                // Error code 20069 opens the bind-limit dialog only if device info was received;
                // otherwise it falls back to the generic toast.
                if (20069 != errCode || searchRspInfo == null) {
                    CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
                } else {  //用户设备达到绑定上限
                    final CloudDialog dialog1 = DialogFactory.createDialog(this, 1);
                    dialog1.setTitle(getString(R.string.notify_reset_wifi_change_title));
                    int bindLimit = 0;
                    try {
                        // bindLimit comes in as a string. A missing or non-numeric value leaves 0
                        // in the message.
                        bindLimit = Integer.valueOf(errJsonObj.optString("bindLimit"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog1.setContent(getString(R.string.tip_add_max_count, bindLimit));
                    ((CloudDialog.MessageDialog) dialog1).centerTitleLayout();
                    // The dialog stays up when the network or server check fails, so the user can
                    // try again; it is dismissed by hand only after the reset has been sent.
                    dialog1.setDismissOnConfirm(false);
                    dialog1.setConfirmButton(getString(R.string.reset), new CloudDialog.ClickCallback() {
                        @Override
                        public void onAction() {
                            if (!NetworkUtils.isNetworkAvailable(BleConfigStatusActivity.this)) {
                                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                                return;
                            }
                            if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                                CommonUtils.showShortToastRes(R.string.reset_fail);
                                return;
                            }
                            // Marked before the request, so the next failure without a JSON error
                            // is reported as a reset failure.
                            resetRequested = true;
                            AccountDeviceRequests.resetDevice2(searchRspInfo.getDeviceId(), searchRspInfo.getKey(), String.valueOf(searchRspInfo.getTimestamp()));
                            showDialog(getString(R.string.reset_loading), 60, false);
                            dialog1.dismiss();
                        }
                    });
                    dialog1.show();
                }
            } else if (resetRequested) {
                // A pending reset that failed clears its flag and closes the waiting dialog that
                // the bind-limit confirm opened.
                CommonUtils.showShortToastRes(R.string.reset_fail);
                resetRequested = false;
                closeDialog();
            } else if (errorObj instanceof String && !TextUtils.isEmpty((String) errorObj)) {
                // A non-empty String error, such as the model-mismatch text, is shown as it is.
                CommonUtils.showShortToast((String) errorObj);
            } else {
                CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
            }
        }
    }

    /**
     * Handles the device's answer once it has joined. It stops the timer and the BLE session, then
     * binds the device, updates it or resets it according to operType.
     */
    private void handleDeviceInfo(DeviceSearchRspInfo info) {
        markLinkStepsDone();

        // The device has answered, so the timeout no longer applies; the count is cleared for any
        // later retry.
        handler.removeCallbacks(timeoutTask);
        elapsedSeconds = 0;

        LogUtils.logInfo(TAG, "handleDeviceInfo 1");
        cancelBleConfig();
        // Kept for the bind-limit reset dialog in onConfigFailed.
        searchRspInfo = info;

        String did = info.getDeviceId();
        BaseDevice device = DeviceManager2.getInstance().findDevice(did);
        if (operType == 4) {
            LogUtils.logInfo(TAG, "handleDeviceInfo 2 :" + currentModel + "," + oldModel + "," + info.getDeviceModel());
            // The reported model must equal currentModel or oldModel, ignoring case; currentModel
            // must be non-null here. Example: currentModel "A1", oldModel "A0" and a reported "a0"
            // pass.
            if (!currentModel.equalsIgnoreCase(info.getDeviceModel())
                    && (oldModel == null || !oldModel.equalsIgnoreCase(info.getDeviceModel()))) {
                onConfigFailed(getString(R.string.device_model_not_match));
            } else if (device != null) {
                // A device already known to DeviceManager2 is not bound again; the screen closes
                // after broadcasting 3022.
                CommonUtils.showShortToastRes(R.string.tip_user_device_binded);
                BroadcastHandler.sendMsg(3022, null);
                finish();
            } else {
                // Set before the bind request so that a later failure leaves every icon as it is.
                configStep = stepBound;
                LogUtils.logInfo(TAG, "handleDeviceInfo 3 : ");
                // Binding needs a device id and a model that DeviceConfig knows a category for;
                // otherwise the session fails.
                if (info.getDeviceId() != null && DeviceConfig.hasDeviceCategory(info.getDeviceModel() )) {
                    deviceId = info.getDeviceId();
                    addDeviceToCloud(info);
                } else {
                    LogUtils.logInfo(TAG, "handleDeviceInfo 4 : ");
                    onConfigFailed(null);
                }
            }
        } else if (operType == 5) {
            // Broadcasts 3005 and 3022, shows a success toast and closes; no cloud request is made
            // here.
            BroadcastHandler.sendMsg(3005);
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_success);
            BroadcastHandler.sendMsg(3022, null);
            finish();
        } else if (operType == 6) {
            // The answering device must be the one being worked on before a reset is sent with its
            // key and timestamp.
            if (deviceId == null || !deviceId.equals(did)) {
                LogUtils.logError(TAG, "不该走到的地方，finish");
                onConfigFailed(null);
            } else {
                AccountDeviceRequests.resetDevice2(deviceId, info.getKey(), String.valueOf(info.getTimestamp()));
            }
        }

    }

    /**
     * Sends the bind with the device's key and timestamp and the last stored coordinates, which
     * may still be empty if no location fix arrived.
     */
    protected void addDeviceToCloud(DeviceSearchRspInfo info) {
        isSharing = false;
        AccountDeviceRequests.bindDevice(info.getDeviceId(), info.getDeviceModel(), info.getKey(), String.valueOf(info.getTimestamp()), null, AppContext.latitude, AppContext.longitude);
    }

    /**
     * Advances the step display for each BLE status. Success statuses mark one icon done and raise
     * configStep; failure statuses go to onConfigFailed, and BLE_ON restarts the session.
     */
    private void onConfigStatus(String mac, SteshBleManager.ConfigMessage status) {
        if (status == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_SUCCESS) {
            configStep = stepConnected;
            connDeviceImg.clearAnimation();
            connDeviceImg.setImageResource(R.drawable.icon_finish);
            // With no MAC from the intent, the first connected device becomes the target for all
            // later filtering and for cancelling.
            if (bleMac == null) {
                this.bleMac = mac;
            } else if (!bleMac.equals(mac)) {
                LogUtils.logInfo(TAG, "onReceiveConfigStatus currMac not equal mac");
            }
            configingLayout.setVisibility(View.VISIBLE);
            // The module type set here overrides any value from the intent or from onFoundDevice.
            if (BleManager.getInstance().isDeviceNotControllable(mac)) {//老的wifi模块，不可以控制
                LogUtils.logInfo(TAG, "onReceiveConfigStatus oldWifiModel");
                wifiModelType = 1;
                connWifiLayout.setVisibility(View.GONE);
                connNetworkLayout.setVisibility(View.GONE);
            } else {
                LogUtils.logInfo(TAG, "onReceiveConfigStatus newWifiModel");
                wifiModelType = 2;
                connWifiLayout.setVisibility(View.VISIBLE);
                connNetworkLayout.setVisibility(View.VISIBLE);
            }
        } else if (status == SteshBleManager.ConfigMessage.CONFIG_STATUS_TRANSPORT_SUCCESS) {
            configStep = stepTransported;
            sendInfoImg.clearAnimation();
            sendInfoImg.setImageResource(R.drawable.icon_finish);
            // An old-type module reports no Wi-Fi or network stage, so the step jumps to
            // stepNetwork. A later failure then marks only the server icon, and no bind-by-MAC
            // dialog appears because that needs type 2.
            if (wifiModelType == 1) {
                configStep = stepNetwork;
            }
        } else if (status == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_WIFI_SUCCESS) {
            configStep = stepWifi;
            connWifiImg.clearAnimation();
            connWifiImg.setImageResource(R.drawable.icon_finish);
        } else if (status == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_NET_SUCCESS) {
            configStep = stepNetwork;
            connNetworkImg.clearAnimation();
            connNetworkImg.setImageResource(R.drawable.icon_finish);
        } else if (status == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_SERVER_SUCCESS) {
            configStep = stepServer;
            connServerImg.clearAnimation();
            connServerImg.setImageResource(R.drawable.icon_finish);
        } else if (status == SteshBleManager.ConfigMessage.CONFIG_FAIL || status == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_WIFI_FAIL) {
            onConfigFailed(null);
        } else if (status == SteshBleManager.ConfigMessage.BLE_ON) {
            // Bluetooth has come on, so the session starts; this also completes the openBle2
            // paths.
            startBleConfig();
        } else if (status == SteshBleManager.ConfigMessage.BLE_OFF) {
            onConfigFailed(null);
        } else if (status == SteshBleManager.ConfigMessage.DEVICE_MODEL_ERROR) {
            onConfigFailed(getString(R.string.device_model_not_match));
        }
    }

    /**
     * The given context must be an Activity, since it is cast to start the settings screen for a
     * result; any other context throws ClassCastException.
     */
    private void openLocationSettings(Context context) {
        Intent turnOnGPSIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        Activity act = (Activity) context;
        act.startActivityForResult(turnOnGPSIntent,REQUEST_CODE_LOCATION);
    }

    /**
     * Sends the resolved model and pin to the device on the current BLE MAC. When configFrom is 1,
     * a mapped model that differs from currentModel, ignoring case, fails the session instead; a
     * null map does nothing.
     */
    private void applyModelMap(DeviceModelMapInfo deviceModelMapInfo) {
        if (deviceModelMapInfo != null) {
            if (configFrom == 1 && (currentModel == null || !currentModel.equalsIgnoreCase(deviceModelMapInfo.getModel()))) {
                onConfigFailed(getString(R.string.device_model_not_match));
            } else {
                currentModel = deviceModelMapInfo.getModel();
                DeviceModelInfo deviceModelInfo = new DeviceModelInfo();
                deviceModelInfo.setDeviceModel(currentModel);
                deviceModelInfo.setDevicePin(deviceModelMapInfo.getModelPin());
                deviceModelInfo.setMac(bleMac);
                BleManager.getInstance().sendDeviceModelInfo2(deviceModelInfo);
            }
        }

    }

}
