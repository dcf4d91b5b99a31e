/*
 * Shows one device's control page as an HTML page in a WebView and passes device events between
 * the messaging SDK, the BLE manager and the page's scripts. processLogic picks the device id,
 * with the intent extra taking precedence over the saved one, and queries the device's status. For
 * admin devices it also registers a BLE listener, and then initWebView loads the page from bundled
 * assets or from downloaded resources; the page stays hidden until showWebViewIfReady sees its
 * index.html. handleMsg receives numbered messages, filters them by device id, and either forwards
 * JSON to the page through callJs or opens other screens and dialogs. For an admin device that is
 * offline, a chain of permission, location-service and Bluetooth checks ends in showBleConnecting,
 * and scan results reach onDeviceFound, which connects when the MAC matches. finish, onDestroy and
 * onStop undo the listener, the scan, the WebView and the SDK foreground state.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.FoundDevice;
import com.ralvitra.bleconfig.SteshBleManager;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.DeviceJsBridge;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.data.DBUtil;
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
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.helper.DeviceResourceLoader;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.adapter.ShareManager;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.manager.message.device.DeviceInfoReportMessage;
import com.ixritec.ralvitra.util.EnumData;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ShowDevice extends BaseContainer {
    private static final String TAG = ShowDevice.class.getSimpleName();
    /**
     * Request code for the system location settings screen; onActivityResult matches it to
     * continue the Bluetooth step once the user comes back.
     */
    public static final int REQUEST_CODE_LOCATION = 400;
    protected WebView webView;
    private String resourceRootUrl;
    private String indexUrl;

    /**
     * Set once in processLogic from DeviceManager2; if the lookup returns null the page finishes
     * before any WebView setup, and the message handlers compare incoming ids against this object.
     */
    protected BaseDevice device = null;

    private CloudDialog commonDialog;

    /**
     * Counts re-requests of the user list after errors. Case 2057 re-requests while the count is
     * at most 3, so starting at 1 gives three retries (1→2, 2→3, 3→4) before a fourth error stops
     * the check.
     */
    private int userListRetryCount = 1;
    /**
     * True while a delete is waiting for the user list; case 2056 acts only when it is set and
     * clears it, so a user-list reply that no delete started is ignored.
     */
    private boolean checkingHost = false;
    /**
     * Created when the activity is constructed, so its delayed runnables run on that thread's
     * looper; used to delay the BLE scan start and the state sync after a BLE link change.
     */
    private Handler handler = new Handler();
    /**
     * Records that showResourceError changed the status bar color, so showWebViewIfReady knows to
     * restore the half-transparent color once the page shows.
     */
    private boolean resourceError;
    /**
     * True from the start of a BLE connect attempt until this device's online or offline message
     * (2005/2006) arrives or the timeout callback runs; while it is set, message 9032 leaves the
     * progress dialog open.
     */
    private boolean bleConnecting = false;
    /**
     * The same 60 seconds drives both the progress dialog shown by showBleConnecting and the
     * timeout callback that ends the scan and disconnects.
     */
    private final int timeoutSeconds = 60;
    private BleManager.BleListener bleListener;
    private Dialog bleDialog;
    private View loadingLayout;
    private View errorLayout;
    private View errorReloadLayout;
    private View reloadButton;
    private TextView titleView;
    /**
     * Device id that survives recreation: onCreate reads it from the saved bundle, processLogic
     * replaces it with the intent extra when one is present, and onSaveInstanceState writes it
     * back out.
     */
    private String restoredDeviceId = null;

    @Override
    protected void handleMsg(Message msg) {
        // Without a WebView no case can update the page, so every message is dropped here,
        // including the ones that would close the page.
        if (webView == null) {
            LogUtils.logWarn(TAG, "初始化webview出错，无法显示设备详情");
            return;
        }
        switch (msg.what) {
            // These four codes all leave the page through exit, which dismisses any open dialog
            // before finishing.
            case 1001:
            case 1021:
            case 3003:
            case 2060:
                exit();
                break;
            case 2061://设备状态上报
                handleStatusChange((String) msg.obj);
                break;
            case 2005:
            case 2006: {//设备上下线，同步到H5
                // Both codes carry a device id; messages for other devices are skipped. A match
                // ends any BLE connect attempt, pushes the current online state into the page and
                // closes the progress dialog.
                if (msg.obj == null) {
                    break;
                }
                if (device == null || !device.getId().equals(msg.obj)) {
                    break;
                }
                bleConnecting = false;
                WebViewHelper.syncOnlineState(device, webView);
                closeDialog();
                break;
            }
            case 2082://设备故障上报
                String json = (String) msg.obj;
                LogUtils.logError(TAG, "h5 fault=" + json);
                handleFault(json);
                break;
            case 2011:
                // Sends the device's current name to the page's updateDeviceName function.
                callJs("updateDeviceName", device.getName());
                break;
            case 2081:
                String data = (String) msg.obj;
                // Menu status JSON is forwarded only when its from field names this device; the
                // field is stripped first, so {"from":"X","a":1} reaches menuPost as {"a":1}. A
                // parse failure is logged and the message is dropped.
                if (data != null) {
                    try {
                        JSONObject json2 = new JSONObject(data);
                        String from = json2.optString("from");
                        if (device.getId().equals(from)) {
                            json2.remove("from");
                            callJs("menuPost", json2.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.logWarn(TAG, "DEVICE_MENU_STATUS_CHANGE error:" + e.getMessage());
                    }
                }
                break;
            case 1007:
            case 1010:
            case 1011:
                // These codes close an open dialog only in debug mode; in normal mode they are
                // ignored.
                if (AppContext.debugMode) {
                    closeDialog();
                }
                break;
            case 9027:
                // Closes the page only when the message names this device.
                if (device != null && device.getId().equals((String) msg.obj)) {
                    finish();
                }
                break;
            case 2035: {//重命名设备
                // Rename needs both a network and a server connection; when one is missing a toast
                // names it, and the network is checked before the server. The share and delete
                // cases use the same check.
                if (NetworkUtils.isNetworkAvailable(this) && RalvitraSDK.getMessageManager().isServerConnected()) {
                    showRenameDialog(device);
                } else if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                }
                break;
            }
            case 2032: {//分享设备
                if (device == null) {
                    break;
                }
                if (NetworkUtils.isNetworkAvailable(this) && RalvitraSDK.getMessageManager().isServerConnected()) {
                    // The share page receives the device id carried in the message rather than the
                    // one held in device.
                    Intent intent = AppPages.createIntent("app_share_device");
                    intent.putExtra("deviceId", (String) msg.obj);
                    startActivity(intent);
                } else if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                }
                break;
            }
            case 2033: {//设备消息列表
                // Opens the message list limited to the device message type and to the device id
                // from the message.
                Intent intent = AppPages.createIntent("app_msg_list");
                intent.putExtra("msgType", "typeDevice");
                intent.putExtra("deviceId", (String) msg.obj);
                startActivity(intent);
                break;
            }
            case 2034:
                // shareDevice does its own connectivity check before building the share content.
                shareDevice();
                break;
            case 2036: {//删除设备
                if (NetworkUtils.isNetworkAvailable(this) && RalvitraSDK.getMessageManager().isServerConnected()) {
                    // Devices with an unknown product id go straight to the unbind dialog. For the
                    // others the user list is fetched first, and its reply in case 2056 (or 2057
                    // on error) decides between unbinding and a host transfer.
                    if (device.isPidUnknown()) {
                        showDeleteDialog(device);
                    } else {
                        AccountDeviceRequests.getDeviceUsers2(device.getId());//请求主人列表
                    }
                    // Set in both branches; a user-list reply is acted on only while this is true.
                    checkingHost = true;
                } else if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                }
                break;
            }
            case 2037:
                startRebindGuide(device);
                break;
            case 2055: {//设备用户列表
                Intent intent = AppPages.createIntent("app_device_users");
                intent.putExtra("did", device.getId());
                startActivity(intent);
                break;
            }
            case 2056: {
                LogUtils.logError(TAG, "get user list success");
                // When containsHostUser reports true and the list holds more than one user, the
                // transfer dialog is shown. Otherwise, when that check is false or the current
                // user is the only one, the plain unbind dialog opens. For example, three users
                // including the current host lead to the transfer dialog, and a single user leads
                // to unbind.
                if (msg.obj != null && checkingHost) {
                    checkingHost = false;
                    List<User> users = (List<User>) msg.obj;
                    LogUtils.logError(TAG, "检查当前用户是否设备的主人");
                    if (DeviceHelper.containsHostUser(users) && users.size() != 1) {//是否主人
                        if (users.size() > 1) {
                            showTransferHostDialog(device, users);
                        }
                    } else {
                        showDeleteDialog(device);
                    }
                }
                break;
            }
            case 2057: {
                LogUtils.logError(TAG, "get user list error:" + msg.obj);
                // Re-requests the list while retries remain. Once they are used up, clearing
                // checkingHost makes a later successful reply be ignored.
                if (device != null && device.getId() != null && userListRetryCount <= 3) {
                    userListRetryCount++;
                    AccountDeviceRequests.getDeviceUsers2(device.getId());//重新请求主人列表
                } else {
                    checkingHost = false;
                }
                break;
            }
            case 2064: {
                DeviceInfoReportMessage message = (DeviceInfoReportMessage) msg.obj;
                // Wraps the report's product, key and result as strings in an "as" object. For
                // example, product P, key K and result R give
                // {"as":{"1004":"P","1005":"K","1006":"R"}}, which is posted to the page.
                callJs("post", "{\"as\":{\"1004\":\"" + message.getProduct() + "\",\"1005\":\""
                        + message.getKey() + "\",\"1006\":\"" + message.getResult() + "\"}}");
                break;
            }
            case 2120:
                // Re-queries the status through the SDK only for this device; the answer comes
                // back as a status report (2061).
                if (device != null && device.getId() != null && device.getId().equals((String) msg.obj)) {
                    RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                }
                break;
            case 9001://设备离线时通知H5
                // The page's offline() is called only when the device is offline both in the cloud
                // and on the LAN.
                if (device != null && !device.isLanOnline() && !device.isOnline()) {
                    if (webView != null) {
                        webView.loadUrl("javascript:offline()");
                    }
                }
                break;
            case 2030:
                // The reload finished; onReloadDeviceRes checks the model and either loads the
                // page or shows the error view.
                onReloadDeviceRes((String) msg.obj);
                break;
            case 2039:
                if (device != null) {
                    Intent intent = AppPages.createIntent("app_device_about");
                    // The attr extra is passed only when the message carries data, as its string
                    // form.
                    if (msg.obj != null) {
                        intent.putExtra("attr", msg.obj.toString());
                    }
                    intent.putExtra("deviceId", device.getId());
                    startActivity(intent);
                }
                break;
            case 9018:
                handleUnreadMsg(msg);
                break;
            case 9017:
                handleDeviceDeleted(msg);
                break;
            case 9032:
                // Closes the dialog unless a BLE connect attempt is in progress, so the connecting
                // dialog stays up until the device reports a state or the timeout ends it.
                if (!bleConnecting) {
                    closeDialog();
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void findViewById() {
        webView = (WebView) findViewById(R.id.web_device);
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.error_layout);
        errorReloadLayout = findViewById(R.id.error_reload_layout);
        reloadButton = findViewById(R.id.reload_btn);
        titleView = (TextView) findViewById(R.id.title);
        // Tapping reload while the reload view is already visible does nothing, so repeated taps
        // don't call reloadDeviceRes again.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!errorReloadLayout.isShown()) {
                    showReloadError();
                }
            }
        });
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        // The default status bar is half transparent; showResourceError switches it to the title
        // color, and showWebViewIfReady switches it back.
        mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.show_device);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only set on recreation; processLogic overrides it with the intent extra when the intent
        // carries one.
        if (savedInstanceState != null) {
            restoredDeviceId = savedInstanceState.getString("deviceId");
            LogUtils.logInfo(TAG, "onCreate restoredDeviceId : " + restoredDeviceId);
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // An intent extra takes precedence over an id restored from the saved state.
        String devId = getIntent().getStringExtra("deviceId");
        if (devId != null) {
            restoredDeviceId = devId;
        }
        device = DeviceManager2.getInstance().findDevice(restoredDeviceId);
        // Finishing here means initWebView never runs, so the later code can rely on device being
        // set.
        if (device == null) {
            LogUtils.logWarn(TAG, "processLogic device null");
            finish();
            return;
        }
        titleView.setText(R.string.load_error);
        AppContext.skipBleScan = false;//允许扫描蓝牙设备
        // Status is queried only for devices reachable in the cloud or on the LAN. With
        // networkCheckFlag set it is always queried; without it, only when there is no cached
        // status JSON or the last query failed.
        if (device.isOnline() || device.isLanOnline()) {
            if (AppConfig.networkCheckFlag) {
                RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
            } else {
                if (device.getStatusJson() == null || device.isQueryFailed()) {
                    RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                }
            }
        }
        // Bundled (built-in) devices skip the version check and don't set currentDeviceId;
        // onDestroy clears currentDeviceId again.
        if (!device.isBuiltIn()) {
            // 检测设备版本(包括资源文件)
            AccountDeviceRequests.getDeviceVersion2(device.getId());
            AppContext.currentDeviceId = device.getId();
        }

        // The page stays hidden behind the loading view until showWebViewIfReady finds its
        // index.html loaded.
        webView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        LogUtils.logInfo(TAG, "processLogic : " + device.isAdmin());
        // Only admin devices listen to BLE. Of the callbacks, only onConfig and onFoundDevice act;
        // the listener is removed again in finish.
        if (device.isAdmin()) {
            bleListener = new BleManager.BleListener() {
                @Override
                public void onQuery(String deviceBleMacAddress, String jsonRsp) {

                }

                @Override
                public void onPost(String macAddress, String post) {
                }

                @Override
                public void onAlarm(String deviceBleMacAddress, String json) {

                }

                @Override
                public void onConfig(String deviceMac, SteshBleManager.ConfigMessage config) {
                    // The callback's work is moved to the UI thread because it opens a dialog.
                    // BLE_ON, for example after the user enables Bluetooth from showOpenBleDialog,
                    // continues into showBleConnecting.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (config == SteshBleManager.ConfigMessage.BLE_ON) {
                                showBleConnecting();
                            }
                        }
                    });
                }

                @Override
                public void onFoundDevice(FoundDevice foundDevice) {
                    onDeviceFound(foundDevice);
                }

                @Override
                public void onFault(String deviceBleMacAddress, String json) {

                }
            };
            BleManager.getInstance().addListener(bleListener);
        }
        // Runs last because it needs both device and the views found earlier.
        initWebView();
    }

    /**
     * Shows the error view without the reload sub-view and recolors the status bar, setting
     * resourceError so the color is restored later.
     */
    private void showResourceError() {
        LogUtils.logInfo(TAG, "deviceResError 资源异常: ");
        resourceError = true;
        if (mImmersionBar != null) {
            mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.bg_title).init();
        }
        loadingLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorReloadLayout.setVisibility(View.GONE);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        ProgressBar progressBar = new ProgressBar(RootActivity.context, null, android.R.attr.progressBarStyle);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminateDrawable(RootActivity.context.getResources().getDrawable(R.anim.progress));
        progressBar.requestLayout();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Both this hook and progress reaching 100 call showWebViewIfReady. The method
                // returns early once the WebView is shown, so the second call does nothing.
                showWebViewIfReady(view);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged; the loading view stays until a page finishes.
                LogUtils.logWarn(TAG, "webDevice onReceivedError : " + failingUrl + "," + errorCode + "," + description);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                LogUtils.logWarn(TAG, "webDevice onReceivedError : " + request.getUrl() + "," + error.toString());

            }

            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // A second trigger for reveal, covering loads where progress reaches 100 without a
                // finished-page callback arriving first.
                if (100 == newProgress) {
                    showWebViewIfReady(view);
                }
            }
        });
        WebSettings webSettings = webView.getSettings();
        // 如果访问的页面中有Javascript，则webview必须设置支持Javascript
        webSettings.setAppCacheEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setJavaScriptEnabled(true);
        // Never serves cached copies, so a page reloaded after onReloadDeviceRes reads the
        // resource files as they are now.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Fixes text zoom at 100 percent so the page layout ignores the system font scale.
        webSettings.setTextZoom(100);
        // Remote debugging of page contents is turned on only for debuggable builds on API 19 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        //Enabling file access
        webSettings.setAllowFileAccess(true);
        // Pages may open file URLs, but on API 16 and above a page loaded from a file URL cannot
        // read other file URLs or other origins from script.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Consumes long presses so the WebView shows no text selection or context menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Registered before the first loadUrl, so the page's scripts find the bridge object as
        // soon as they run.
        addJsInterface(device.getId());

        //内置设备从assets加载
        if (device.isBuiltIn()) {
            // Built-in devices load their page from the app's assets under a folder named by model
            // key.
            webView.loadUrl("file:///android_asset/" + device.getModelKey() + "/index.html");
        } else {
            // On API 24 and above the root is a content URI from this app's fileProvider
            // authority; below that it is a plain file URI. showWebViewIfReady compares page URLs
            // against this root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(
                        ShowDevice.this,
                        getPackageName() + ".fileProvider",
                        new File(AppContext.cloudWindowPath));
                resourceRootUrl = contentUri.toString();
            } else {
                resourceRootUrl = Uri.fromFile(new File(AppContext.cloudWindowPath)).toString();
            }
            // The index URL is the root, a separator, the model key and "/index.html";
            // onReloadDeviceRes reloads this same URL.
            indexUrl = resourceRootUrl + File.separator + device.getModelKey() + "/index.html";
            LogUtils.logInfo(TAG, "url : " + indexUrl);
            // Loads only when checkDeviceRes accepts the device's resources; otherwise the error
            // view replaces the loading view.
            if (DeviceResourceLoader.checkDeviceRes(device, true)) {
                LogUtils.logInfo(TAG, "initWebView 资源正常: ");
                webView.loadUrl(indexUrl);
                errorLayout.setVisibility(View.GONE);
                errorReloadLayout.setVisibility(View.GONE);
                // An admin device that is offline both in the cloud and on the LAN starts the
                // permission, location and Bluetooth chain to reach it over BLE.
                if (!device.isOnline() && !device.isLanOnline() && device.isAdmin()) {
                    checkPermission();
                }
            } else {
                showResourceError();
            }
        }
    }

    /**
     * Shows the error view with the reload sub-view and starts reloadDeviceRes; the result comes
     * back as message 2030.
     */
    private void showReloadError() {
        loadingLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorReloadLayout.setVisibility(View.VISIBLE);
        DeviceResourceLoader.reloadDeviceRes(device);
    }

    /**
     * 根据定位和蓝牙状态选择下一步
     */
    private void checkLocationPermission() {
        // Location services on and Bluetooth off leads to the open-Bluetooth dialog, and both on
        // starts the connect attempt. Location off shows a dialog that can't be cancelled by the
        // back key.
        if (BleManager.getInstance().isLocationEnabled()) {
            if (!BleManager.getInstance().isBleEnabled()) {
                showOpenBleDialog();
            } else {
                showBleConnecting();
            }
        } else {
            // 手机gps定位未打开
            new AlertDialog.Builder(this).setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_scan_ble)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining location shows a toast and closes the page, since the BLE
                            // path can't continue.
                            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the settings screen; onActivityResult repeats the location and
                            // Bluetooth checks when the user returns.
                            openLocationSettings(AppContext.context);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * 跳转到系统gps设置界面
     */
    private void openLocationSettings(Context context) {
        Intent locateIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The context passed in must be an Activity, or the cast throws ClassCastException.
        Activity activity = (Activity) context;
        activity.startActivityForResult(locateIntent, REQUEST_CODE_LOCATION);
    }

    /**
     * 提示打开蓝牙
     */
    private void showOpenBleDialog() {
        // Dismisses any earlier instance first so repeated calls never stack two dialogs.
        if (bleDialog != null && bleDialog.isShowing()) {
            bleDialog.dismiss();
        }
        bleDialog = new Dialog(this, R.style.all_dialog);
        bleDialog.setCanceledOnTouchOutside(false);
        bleDialog.setContentView(R.layout.dialog_open_ble);
        bleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the BLE manager to turn Bluetooth on; the listener's BLE_ON callback then
                // starts the connect attempt.
                BleManager.getInstance().openBle2();
                bleDialog.dismiss();
            }
        });
        bleDialog.show();
    }


    /**
     * 蓝牙查询UI弹框
     */
    private void showBleConnecting() {
        // Runs only while the device can't be reached by cloud, LAN or an existing BLE link, so a
        // reachable device never gets the connecting dialog.
        if (device != null && !device.isOnline() && !device.isLanOnline() && !device.isConnected()) {
            bleConnecting = true;
            showDialog(R.layout.dialog_ble_con_tip, getString(R.string.ble_connecting), timeoutSeconds, true);
            // After 1000 ms the timeout callback is attached and the scan restarts. Stopping
            // before starting makes sure a scan already running doesn't keep going alongside the
            // new one.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTimeoutCallback(timeoutSeconds, new CloudDialog.ClickCallback() {
                        @Override
                        public void onAction() {
                            // On timeout the attempt is abandoned: the flag is cleared, the scan
                            // stops and any partial link to the device is dropped.
                            bleConnecting = false;
                            BleManager.getInstance().stopFindDevice2();
                            BleManager.getInstance().disconnect(device);
                        }
                    });
                    BleManager.getInstance().stopFindDevice2();
                    BleManager.getInstance().startFindDevice();
                }
            }, 1000);

        }
    }

    /**
     * 重命名设备对话框
     *
     * @param target 待修改设备
     */
    private void showRenameDialog(final BaseDevice target) {
        // Prefills the current name and limits input to 40 characters.
        commonDialog = DialogFactory.createDialog(this, 6);
        commonDialog.setTitle(getString(R.string.menu_edit));
        commonDialog.setContent(target.getName());
        ((CloudDialog.MessageDialog) commonDialog).setMaxLength(40);
        CommonUtils.addDecimalFilter(((CloudDialog.MessageDialog) commonDialog).getEditText(), 0);
        commonDialog.show();
        commonDialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                String name = ((CloudDialog.MessageDialog) commonDialog).getEditText().getText().toString();
                // On this branch the same-name toast is shown and the dialog is kept open so the
                // user can edit the name.
                if (DeviceHelper.isDeviceAvailable(name) && (!DeviceHelper.isDeviceAvailable(name) || !name.equals(target.getName()))) {
                    CommonUtils.showShortToastRes(R.string.same_name_tip);
                    commonDialog.setDismissOnConfirm(false);
                } else {
                    // Sends the rename request and lets the dialog close; the new name reaches the
                    // page later through message 2011.
                    AccountDeviceRequests.renameDevice(target.getId(), name);
                    commonDialog.setDismissOnConfirm(true);
                }

            }
        });
    }

    /**
     * 添加供网页调用的JS对象
     */
    protected void addJsInterface(String devId) {
        WebView cloudWebView = webView;
        DeviceJsBridge cloudObj = new DeviceJsBridge(devId, this);
        // Page scripts reach the bridge through the global name cloud, tied to this device id.
        cloudWebView.addJavascriptInterface(cloudObj, "cloud");//供js中调用
    }


    /**
     * 解除设备绑定对话框
     *
     * @param target 解除设备
     */
    private void showDeleteDialog(final BaseDevice target) {
        commonDialog = DialogFactory.createDialog(this, 1);
        commonDialog.setTitle(R.string.menu_del);
        commonDialog.setContent(getString(R.string.tip_del, target.getName()));
        commonDialog.show();
        commonDialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                // Network availability is checked when the user confirms rather than when the
                // dialog opens, since it can change in between.
                if (!NetworkUtils.isNetworkAvailable(ShowDevice.this)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                AccountDeviceRequests.unbindDevice2(target);
            }
        });
    }

    /**
     * 直接调用JavaScript函数
     *
     * @param funcName js函数名
     * @param json     参数json
     */
    protected void callJs(String funcName, String json) {
        // 转义后放入js单引号字符串
        String safeJson = json == null ? null : json.replace("\\", "\\\\").replace("'", "\\'");
        // The call is guarded by typeof, so a page that lacks the function only logs a console
        // message. A null json is formatted as the text null and arrives as the string 'null'.
        String url = "javascript:" + "if(typeof %s == 'function') { %s('%s') } else { console.log('function: %s not defined') }";
        url = String.format(url, funcName, funcName, safeJson, funcName);
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void exit() {
        // Dismisses any open dialog before leaving, so it isn't left attached to a finished
        // activity.
        closeDialog();
        finish();
    }


    public void back(View view) {
        finish();
    }


    @Override
    public void finish() {
        // Finishing removes the BLE listener and stops the scan so the listener no longer reacts,
        // and admin devices also drop their BLE link. exit, the back handlers and the delete
        // handlers all pass through here.
        super.finish();
        if (bleListener != null) {
            BleManager.getInstance().removeListener(bleListener);
            BleManager.getInstance().stopFindDevice2();
        }
        if (device != null && device.isAdmin()) {
            BleManager.getInstance().disconnect(device);
        }
    }

    /**
     * Message strings are parsed, and for this device the unread count for the current user and
     * device type is read from the database and sent to the page as a string, for example "3".
     */
    private void handleUnreadMsg(Message msg) {
        if (msg.obj instanceof String) {
            Msg mMsg = MsgParser.parseMsg((String) msg.obj);
            if (mMsg != null) {
                if (device.getId().equals(mMsg.getDeviceId())) {
                    int unreadMsgCount = DBUtil.getInstance().countUnreadMsgs(mMsg.getDeviceId(), "typeDevice", AppContext.currentUser.getUid());
                    //更新h5未读消息
                    callJs("updateUnreadMsgCount", String.valueOf(unreadMsgCount));
                }
            }
        }
    }

    /**
     * 显示WebView和控制框
     */
    private void showWebViewIfReady(WebView view) {
        String realUrl = view.getUrl();
        // A null URL happens before any page has loaded; the call is ignored until a later
        // callback.
        if (device == null || realUrl == null) {
            return;
        }
        //判断是否是本地文件URL
        boolean isDownloadedResUrl = (resourceRootUrl != null && realUrl.startsWith(resourceRootUrl)) || realUrl.startsWith("file:///android_asset/");
        // Checking that the WebView is not yet shown makes the repeated calls from the
        // page-finished and progress hooks sync the state only until the page is revealed.
        if (isDownloadedResUrl && !webView.isShown()) {
            WebViewHelper.syncOnlineState(device, webView);
            // Only the index page reveals the WebView; other local files loaded first keep the
            // loading view.
            if (realUrl.endsWith("index.html")) {
                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                errorReloadLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                LogUtils.logInfo(TAG, "setWebViewShow webDevice VISIBLE");
                //资源异常时改过状态栏颜色，这里恢复
                if (mImmersionBar != null && resourceError) {
                    mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
                }
            }
        }
    }


    private void handleFault(String json) {
        if (json != null) {
            try {
                JSONObject json2 = new JSONObject(json);
                String from;
                // A sid field takes precedence over from, so {"sid":"A","from":"B"} is treated as
                // coming from A. The original JSON, unchanged, is passed to the page's fault
                // function.
                if (json2.has("sid")) {
                    from = json2.optString("sid");
                } else {
                    from = json2.optString("from");
                }

                if (device.getId().equals(from)) {
                    callJs("fault", json);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logWarn(TAG, "DEVICE_FAULT_CHANGE error:" + e.getMessage());
            }
        }
    }

    private void handleStatusChange(String json) {
        if (json != null) {

            try {
                JSONObject json2 = new JSONObject(json);
                String from;
                // Same sender rule as handleFault: sid first, then from. A match posts the whole
                // status JSON to the page's post function, and a parse error is logged.
                if (json2.has("sid")) {
                    from = json2.optString("sid");
                } else {
                    from = json2.optString("from");
                }
                if (device.getId().equals(from)) {
                    callJs("post", json);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logWarn(TAG, "DEVICE_STATUS_CHANGE error:" + e.getMessage());
            }
        }
    }

    /**
     * 按蓝牙别名匹配后处理状态上报
     */
    private void handleStatusChangeForAlias(String alias, String json) {
        // BLE reports carry the BLE address that onDeviceFound stored as the device alias, so they
        // are matched on that before the usual id check.
        if (alias != null && alias.equals(device.getAlias())) {
            handleStatusChange(json);
        }
    }

    /**
     * 按蓝牙别名匹配后处理故障上报
     */
    private void handleFaultForAlias(String alias, String json) {
        if (alias != null && alias.equals(device.getAlias())) {
            handleFault(json);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history and leaves the page only when there is no
        // earlier entry.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            exit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is detached from its parent before destroy, and its cache and history are
        // cleared first.
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        // Cleared so other code no longer sees this device as the one being viewed.
        AppContext.currentDeviceId = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pauses the page through WebViewHelper while the activity is not in front; onResume
        // resumes it.
        WebViewHelper.pauseWebView(webView);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.logError(TAG, "onSaveInstanceState : " + restoredDeviceId);
        // Saves the id that processLogic resolved, so a recreated activity can find the same
        // device even without the intent extra.
        outState.putString("deviceId", restoredDeviceId);
    }

    protected void shareDevice() {
        // The share panel opens only when online and connected to the server. The content is
        // filled in after initShare and before openShare.
        if (NetworkUtils.isNetworkAvailable(this) && RalvitraSDK.getMessageManager().isServerConnected()) {
            ShareManager shareManager = new ShareManager(this);
            shareManager.initShare();
            setupShareContent(shareManager);
            shareManager.openShare();
        } else if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
        } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
        }
    }


    /**
     * 更新设备状态
     */
    private void updateDeviceState(String nodeId, boolean isOnline) {
        // Only the device whose alias matches the BLE node is updated. After 200 ms a connected
        // device is queried over BLE, and in either case the page gets the new online state.
        if (nodeId != null && nodeId.equals(device.getAlias())) {
            device.setConnected(isOnline);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (device.isConnected()) {
                        BleManager.getInstance().deviceQuery2(device.getAlias());
                    }
                    WebViewHelper.syncOnlineState(device, webView);
                }
            }, 200);
        }
    }

    /**
     * 设置分享设备链接的内容（文字说明+下载/购买链接）
     */
    private void setupShareContent(ShareManager shareManager) {
        if (device != null) {
            // The catalog name chooses the link. The two listed catalog codes share the buy link
            // with the buy wording; every other product, including one with no catalog name,
            // shares the download page with the download wording.
            String catalogName = ProductCatalog.getInstance().getCategoryNameByCode(device.getModelId());
            String devCname = device.getName();
            String shareUrl;
            String shareContent;
            if (catalogName != null && (catalogName.equals("300SCT007P01") || catalogName.equals("300SCT007P04"))) {
                shareUrl = getResources().getString(R.string.buy_url);
                shareContent = getString(R.string.share_content_device, devCname, getResources().getString(R.string.buy), shareUrl);
            } else {
                shareUrl = AppConfig.downloadPageUrl;
                shareContent = getString(R.string.share_content_device, devCname, getResources().getString(R.string.download), shareUrl);
            }
            LogUtils.logError(TAG, "device share content:" + shareContent);
            shareManager.setShareDescription(shareContent);
            shareManager.setShareTitle(getString(R.string.share_device_category, devCname));
            shareManager.setShareUrl(shareUrl);
            shareManager.setShareImage(R.drawable.ic_launcher_rectangular);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        ViewGlobal.context = this;
        WebViewHelper.resumeWebView(webView);

        // isSdkReady is cleared by onStop when the app leaves the foreground. On the first resume
        // after that, the SDK is marked ready, the status of an online device is re-queried if the
        // subscription was dropped, and the SDK is told it runs in front.
        if (!CloudWindowApp.isSdkReady){
            CloudWindowApp.isSdkReady = true;
            //sdk恢复运行,重新订阅设备状态
            if(RalvitraSDK.getMessageManager().isUnsubscribe()) {
                if(device.isOnline() || device.isLanOnline()) {
                    RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                }
            }
            RalvitraSDK.getMessageManager().runInFront();
        }

        AppContext.skipBleScan = false;//允许扫描蓝牙设备
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a move of the whole app to the background records this; switching to another screen
        // of the app keeps the SDK marked ready.
        if (!CommonUtils.isRunningForeground(this)){
            //不在前台时记录运行状态
            CloudWindowApp.isSdkReady = false;
            RalvitraSDK.getMessageManager().recordRunningStatus(true);
        }
    }

    /**
     * 扫描到蓝牙设备时，按wifi mac匹配当前设备并连接
     */
    private void onDeviceFound(FoundDevice foundDevice) {
        // Matches are ignored once the device is reachable by cloud or LAN, or while skipBleScan
        // is set; processLogic and onResume both clear skipBleScan.
        if (device == null || device.isOnline() || device.isLanOnline()) {
            return;
        }
        if (AppContext.skipBleScan) {
            return;
        }
        String wifiMac = foundDevice.getWifiMac();//wifi mac
        if (wifiMac != null && device.getFormattedMac() != null && !device.isConnected()) {
            // Colons are stripped and case is ignored, so a scanned "AA:BB:CC:DD:EE:FF" matches a
            // formatted MAC of "aabbccddeeff". A match stops the scan before connecting.
            if (wifiMac.replaceAll(":", "").equalsIgnoreCase(device.getFormattedMac())) {
                BleManager.getInstance().stopFindDevice2();
                // The BLE address is stored as the alias that handleStatusChangeForAlias,
                // handleFaultForAlias and updateDeviceState later match on.
                device.setAlias(foundDevice.getDeviceMac());
                BleManager.getInstance().connectDevice3(foundDevice.getDeviceMac(), device.getDoubledLanPin(), true);
            }
        }
    }

    protected void checkPermission() {
        // Without location permission an explanation dialog comes first. Confirming requests the
        // permission, and the answer arrives in onRequestPermissionsResult. Cancelling leaves the
        // page open with no BLE attempt.
        if (!BleManager.getInstance().hasLocationPermission()) {
            try {

                final Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtil.requestLocationPermission(ShowDevice.this);
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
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
     * 定位权限申请结果
     *
     * @param requestCode  请求的requestCode
     * @param permissions  contains the requested permissions.
     * @param grantResults contains the grant results for the
     *                     corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                // For request code 4, a granted first result continues into the location and
                // Bluetooth checks. An empty result array shows a toast and closes the page, and a
                // denied first result does nothing further.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkLocationPermission();
                    }
                } else {
                    CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Returning from the location settings repeats the same branch as
            // checkLocationPermission. If location is still off, a toast is shown and the page
            // closes instead of asking again.
            if (BleManager.getInstance().isLocationEnabled()) {
                //判断蓝牙是否可用
                if (!BleManager.getInstance().isBleEnabled()) {
                    showOpenBleDialog();
                } else {
                    showBleConnecting();
                }
            } else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    /**
     * 主人删除设备前，提示转让主人
     */
    private void showTransferHostDialog(final BaseDevice target, final List<User> users) {
        commonDialog = DialogFactory.createDialog(this, 1);
        commonDialog.setTitle(R.string.menu_del);
        commonDialog.setContent(getString(R.string.host_delete_warn));
        commonDialog.show();
        commonDialog.setConfirmButton(R.string.go_tranfer, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                // The arrays hold every user whose host flag is 0 and are sized one less than the
                // list. For example, three users with one host give two nicknames, and each list
                // position maps to the same index in uids.
                final String[] nicknames = new String[users.size() - 1];
                final String[] uids = new String[users.size() - 1];
                int i = 0;
                for (User user : users) {
                    if (user.getHost() == 0) {
                        nicknames[i] = user.getNickname();
                        uids[i] = user.getUid();
                        i++;
                    }
                }
                // Reuses the inherited dialog field for the picker and then for the confirmation,
                // so each step replaces the one before.
                dialog = DialogFactory.createDialog(ShowDevice.this, 3);
                dialog.setTitle(R.string.title_transfer_host_to);
                dialog.setItems(nicknames);
                dialog.show();
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        dialog = DialogFactory.createDialog(ShowDevice.this, 1);
                        dialog.setContent(getString(R.string.tip_tranfer_warn, nicknames[position]));
                        dialog.hideTitle();
                        dialog.show();
                        dialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
                            @Override
                            public void onAction() {
                                if (!NetworkUtils.isNetworkAvailable(ShowDevice.this)) {
                                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                                    return;
                                }
                                // Confirming unbinds this device as the host and names the picked
                                // user's uid as the one to receive the device.
                                AccountDeviceRequests.unbindDeviceByRole(target.getId(),
                                        EnumData.UnbindType.HOST_UNBIND, uids[position]);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 重新加载了资源，要重新加载H5
     *
     * @param modelId
     */
    private void onReloadDeviceRes(String modelId) {
        LogUtils.logInfo(TAG, "onReloadDeviceRes : " + modelId);
        // Replies for other models are ignored. A model whose type status is Normal reloads
        // indexUrl, and any other status shows the error view without the reload sub-view.
        if (device != null && modelId != null && modelId.equals(device.getModelId())) {
            DeviceType deviceType = DeviceTypeManager.getInstance().findDeviceType(modelId);
            if (deviceType.getStatus() == DeviceType.Status.Normal) {
                LogUtils.logInfo(TAG, "onReloadDeviceRes 正常重新加载");
                webView.loadUrl(indexUrl);
            } else {
                LogUtils.logInfo(TAG, "onReloadDeviceRes 异常");
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                errorReloadLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 开始重新绑定
     */
    public void startRebindGuide(BaseDevice device) {
        // The extra is 2 for admin devices and 1 for others, and the guide is opened as a rebind
        // of this device with its id and model.
        int bleWifiModelType = device.isAdmin() ? 2 : 1;
        Intent intent = AppPages.createIntent("app_add_guide");
        intent.putExtra("bindDevice", "rebind");
        intent.putExtra("deviceId", device.getId());
        intent.putExtra("deviceModel", device.getModelId());
        intent.putExtra("oper_type", 5);
        intent.putExtra("bleWifiModelType", bleWifiModelType);
        startActivity(intent);
    }

    /**
     * 设备被解绑或重置时退出当前页面
     */
    protected void handleDeviceDeleted(Message msg) {
        // Closes the page only when the parsed message names this device and its official id is
        // unbind or reset.
        if (msg.obj instanceof String) {
            Msg mMsg = MsgParser.parseMsg((String) msg.obj);
            if (mMsg != null) {
                if (device.getId().equals(mMsg.getDeviceId()) && ("unbind".equals(mMsg.getOfficialId()) || "reset".equals(mMsg.getOfficialId()))) {
                    LogUtils.logError(TAG, "device has been deleted by host, finish");
                    finish();
                }
            }
        }
    }

}
