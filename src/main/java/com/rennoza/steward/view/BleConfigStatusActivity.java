/*
 * Runs a Bluetooth provisioning screen that sends Wi‑Fi credentials to a nearby device, shows
 * progress for each step, and then binds, updates or resets that device depending on operType.
 * processLogic reads the intent extras, registers bleConfigListener, builds the animations and,
 * after the permission, location and Bluetooth checks, calls startConfig, which starts device
 * discovery and a one-second timeout tick. BleManager callbacks and the broadcast codes handled in
 * handleMsg advance configStep and swap icons, and they end in handleDeviceInfo, showConfigFailure
 * or stopConfig. Shared fields such as bleDeviceMac, wifiMac, currentModel, configModel and
 * waitingForFound carry state between these callbacks, and unregisterDevice stops the BLE session
 * using whichever identifier is known.
 */
package com.rennoza.steward.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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
import com.rennoza.steward.R;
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
import com.garrevan.bean.DeviceConfigType;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;

/**
 * Implements OnClickListener so that setListener can route the back icon, the retry button and the
 * fail-reason link to one onClick method.
 */
public class BleConfigStatusActivity extends com.garrevan.garrevan.view.BaseActivity implements
        View.OnClickListener {

    /**
     * Request code for the system location settings screen opened by openLocationSettings;
     * onActivityResult matches it to check location and Bluetooth again.
     */
    public static final int REQUEST_LOCATION = 101;
    protected static String TAG = com.garrevan.garrevan.view.BleConfigStatusActivity.class.getSimpleName();
    /**
     * timeoutRunnable counts whole seconds against this value, so 120000 ms means failure after
     * 120 ticks of one second each.
     */
    private static final int CONFIG_TIMEOUT_MS = 120000;
    private View backIcon, topLayout;
    private TextView titleTextView;
    private View imgConnStatusConfiging;
    private View imgConnStatusErr;
    private ImageView imgConfig1;
    private ImageView imgConfig3;
    private TextView tipTextView;
    private View reconnectBtn;
    private TextView tvSeeFailReason;
    private ImageView imgConnectDevice;
    private ImageView imgSendInfo;
    private ImageView imgConWifi;
    private ImageView imgConServer;
    /**
     * Pulsing scale effect on imgConfig1, configured in processLogic. startConfig restarts it only
     * when it is not already running, and showConfigFailure cancels it.
     */
    private AnimatorSet animatorSet = new AnimatorSet();
    private ImageView imgConNetwork;
    private TextView tvConnServer;
    /**
     * Alternative model that handleDeviceInfo also accepts when the model reported by the device
     * does not equal configModel.
     */
    protected String oldModel;
    /**
     * Model used for device matching in onFoundDevice, for stopping by model in unregisterDevice
     * and for binding by MAC; for addType "700" or "400" it is fixed rather than taken from the
     * intent.
     */
    protected String currentModel;
    /**
     * Model the device is expected to report and the one sent to it by applyDeviceModel;
     * onFoundDevice, onReceiveThirdModel and applyDeviceModel may replace it.
     */
    protected String configModel;
    private int configType;//配置方式
    /**
     * Kept by handleDeviceInfo so the bind-limit reset dialog in showConfigFailure can pass its
     * device id, key and timestamp to resetDevice2.
     */
    private DeviceSearchRspInfo deviceSearchInfo;
    /**
     * Set when the user confirms a reset from the bind-limit dialog; a later failure that carries
     * no JSONObject then shows reset_fail, clears this flag and closes the waiting dialog.
     */
    private boolean resetPending = false;
    /**
     * True only after bindDeviceByMac; while set, broadcast 3014 with a matching MAC finishes the
     * activity. addDevice clears it.
     */
    private boolean sharePending;
    /**
     * Read from "oper_type" with default 4: 4 ends in binding a new device in handleDeviceInfo, 5
     * in a Wi‑Fi update success message, 6 in a resetDevice2 request.
     */
    private int operType;
    /**
     * Taken from the intent for operType 5 and 6, or from the reported device info just before
     * addDevice for operType 4.
     */
    private String deviceId;
    protected String wifiSsid;
    protected String wifiPwd;
    protected String addType;
    protected LocationService locationHelper;
    /**
     * Read from "deviceConfigFrom" with default 1; it selects how onFoundDevice picks a device
     * from its advertised name and whether applyDeviceModel insists that the model equals
     * configModel.
     */
    private int configFrom;
    private View errReasonLayout, configingStatusLayout, connWifiLayout, connNetworkLayout;
    private View tvSeeReason;
    private String wifiMac;  // 设备的WiFi MAC地址
    private String bleDeviceMac;
    /**
     * Type 2 shows the Wi‑Fi and network rows; type 1 hides them, and onConfigStatus then jumps to
     * STEP_CONNECT_NETWORK as soon as the transport succeeds.
     */
    private int wifiModelType;  // -1 未扫描   1 oldWifiModel   2 newWifiModel
    private CloudDialog confirmDialog;
    /**
     * timeoutRunnable stops rescheduling itself once this is false, and the 2005 and 2003 branches
     * of handleMsg act only while it is true.
     */
    private boolean configRunning = false;//需要配网的时候为true
    /**
     * Seconds counted by timeoutRunnable; showConfigFailure and handleDeviceInfo reset it to 0.
     */
    private int elapsedSeconds = 0;
    /**
     * 0:空闲
     * 1:连接设备
     * 2:发送WiFi信息
     * 3:连接WiFi
     * 4:连接网络
     * 5:连接服务器
     * 6:配置成功后绑定操作
     */
    private final int STEP_IDLE = 0;
    private final int STEP_CONNECT_DEVICE = 1;
    private final int STEP_SEND_INFO = 2;
    private final int STEP_CONNECT_WIFI = 3;
    private final int STEP_CONNECT_NETWORK = 4;
    private final int STEP_CONNECT_SERVER = 5;
    private final int STEP_BIND_DONE = 6;
    /**
     * Furthest step the device has confirmed. showConfigFailure marks every row after it as not
     * finished; for example, STEP_SEND_INFO (2) leaves the device and send rows finished and fails
     * the Wi‑Fi, network and server rows.
     */
    private int configStep;
    private Animation connDeviceAnim, sendInfoAnim, connWifiAnim, connNetworkAnim, connServerAnim, circleRotateAnim;
    /**
     * Set just before a getDeviceConfigType request, so only the first 2123 or 2124 reply after it
     * is acted on; the handler clears it again.
     */
    private boolean needModelDetect;
    /**
     * True from startConfig until a config session has been started for a discovered device; while
     * true, onFoundDevice selects the device by name instead of updating the progress layout.
     */
    private boolean waitingForFound = false;
    /**
     * Stores the phone's coordinates in AppContext so addDevice can send them with the bind
     * request, and stops locationHelper after the first fix whose type is 161.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null && location.getLocType() == 161) {
                if (location.getLocType() == 161) {
                    // A coordinate equal to Double.MIN_VALUE counts as invalid, so AppContext
                    // keeps its previous values and only an error is logged.
                    if ((location.getLatitude() != Double.MIN_VALUE) && (location.getLongitude() != Double.MIN_VALUE)) {
                        AppContext.longitude = String.valueOf(location.getLongitude());
                        AppContext.latitude = String.valueOf(location.getLatitude());
                        LogUtils.info(TAG, "设备添加时所在位置：lon=" + AppContext.longitude + " lat=" + AppContext.latitude);
                    } else {
                        LogUtils.info(TAG, "设备添加时所在位置:error");
                    }
                    locationHelper.stop();
                }
            }
        }
    };
    /**
     * Registered in processLogic and removed in onDestroy. Each callback ignores devices other
     * than bleDeviceMac, and the UI-changing work is run through runOnUiThread.
     */
    private BleManager.BleListener bleConfigListener = new BleManager.BleListener() {
        @Override
        public void onConfig(final String mac, final SteshBleManager.ConfigMessage message) {
            LogUtils.debug(TAG, "onConfig mac, curMac: " + mac + ","
                    + bleDeviceMac);
            // While bleDeviceMac is still null, status from any MAC is accepted; onConfigStatus
            // then adopts that MAC on a connect success.
            if (mac != null && (null == bleDeviceMac || mac.equals(bleDeviceMac))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConfigStatus(mac, message);
                    }
                });
            }
        }

        @Override
        public void onFoundDevice(FoundDevice info) {
            LogUtils.debug(TAG, "onFindDevice : " + info.getDeviceName()
                    + ", current model : " + currentModel + "," + info.getWifiMac() + "," + wifiMac + "," + bleDeviceMac + "," + info.getDeviceMac());
            if (waitingForFound) {
                // The advertised name is split on '_'; for example, "X_iyiilc_ABC" gives macs[1] =
                // "iyiilc" and macs[2] = "ABC", while "X_M1" gives only macs[1] = "M1".
                String[] macs = info.getDeviceName().split("_");
                if (configFrom == 1) {
                    // Three-part names lead to config only for "iyiilc": the third part is looked
                    // up as a model, and waitingForFound stays true so that the 2095 reply in
                    // handleMsg starts config once the returned model equals configModel.
                    if (macs.length > 2) {
                        String middleName = macs[2];
                        if ("iyiilc".equals(macs[1])) {
                            AccountDeviceRequests.getModelInfoByThirdModel2(middleName, "HUM");
                            bleDeviceMac = info.getDeviceMac();
                            currentModel = configModel;
                        }
                    } else {
                        // Two-part names must carry configModel itself, and config then starts
                        // straight away with the stored Wi‑Fi SSID and password.
                        if (macs[1].equals(configModel)) {
                            bleDeviceMac = info.getDeviceMac();
                            currentModel = configModel;
                            BleManager.getInstance().startConfigWithKeys("MTLINK", bleDeviceMac, currentModel, oldModel, wifiSsid, wifiPwd);
                            waitingForFound = false;
                        }
                    }
                } else if (configFrom == 2) {
                    // With configFrom 2 the device was chosen earlier by BLE MAC; a two-part name
                    // overrides both currentModel and configModel before config starts.
                    if (bleDeviceMac.equals(info.getDeviceMac())) {
                        if (macs.length > 2) {
                            BleManager.getInstance().startConfigWithKeys("MTLINK", bleDeviceMac, currentModel, oldModel, wifiSsid, wifiPwd);
                            waitingForFound = false;
                        } else {
                            String newModel = macs[1];
                            currentModel = newModel;
                            configModel = newModel;
                            BleManager.getInstance().startConfigWithKeys("MTLINK", bleDeviceMac, currentModel, oldModel, wifiSsid, wifiPwd);
                            waitingForFound = false;
                        }
                    }
                }
            } else {
                // Outside the waiting phase, flag decides whether this advertisement belongs to
                // the device being configured: for operType 5 or 6 with a deviceId it must match
                // the stored Wi‑Fi MAC, otherwise the BLE MAC, then currentModel, then oldModel.
                boolean flag;
                if (operType == 5 && deviceId != null || operType == 6 && deviceId != null) {
                    if (info.getWifiMac() != null && info.getWifiMac().equals(wifiMac)) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    if (bleDeviceMac != null && bleDeviceMac.equalsIgnoreCase(info.getDeviceMac())) {
                        flag = true;
                    } else {
                        if (null != currentModel && currentModel.equalsIgnoreCase(info.getDeviceModel())) {
                            flag = true;
                        } else {
                            if (null != oldModel && oldModel.equalsIgnoreCase(info.getDeviceModel())) {
                                flag = true;
                            } else {
                                flag = false;
                            }
                        }
                    }
                }

                if (flag) {
                    wifiMac = info.getWifiMac();
                    // The layout is chosen only once, while wifiModelType is still -1; a later
                    // CONNECT_SUCCESS in onConfigStatus can still override it.
                    if (-1 == wifiModelType) {
                        configingStatusLayout.setVisibility(View.VISIBLE);
                        if (info.isCanBleControl()) {
                            LogUtils.debug(TAG, "onFoundDevice newWifiModel");
                            wifiModelType = 2;//两步骤
                            connWifiLayout.setVisibility(View.VISIBLE);
                            connNetworkLayout.setVisibility(View.VISIBLE);
                        } else {
                            LogUtils.debug(TAG, "onFoundDevice oldWifiModel");
                            //旧方式
                            wifiModelType = 1;
                            connWifiLayout.setVisibility(View.GONE);
                            connNetworkLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        public void onReceiveDeviceInfo(final DeviceSearchRspInfo info) {
            if (info != null) {
                LogUtils.debug(TAG, "onReceiveDeviceInfo mac, curMac: " + info.getMac() + ","
                        + bleDeviceMac);
                // A null bleDeviceMac never matches here, so device info is handled only after the
                // MAC is known.
                if (info.getMac() != null && info.getMac().equals(bleDeviceMac))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleDeviceInfo(info);
                        }
                    });
            }
        }

        @Override
        public void onReceiveThirdModel(String mac, String thirdModel, String model) {
            LogUtils.debug(TAG, "onReceiveThirdModel mac, curMac: " + mac + ","
                    + bleDeviceMac);
            if (mac != null && mac.equals(bleDeviceMac)) {
                if (TextUtils.isEmpty(thirdModel)) {
                    //添加hdkkyq 设备
                    if ("yhsqgg".equals(currentModel)) {
                        needModelDetect = true;
                        configModel = "hdkkyq";
                        AccountDeviceRequests.getDeviceConfigType("hdkkyq");
                    } else if ("iyiilc".equals(currentModel)) {
                        needModelDetect = true;
                        configModel = "iyiilc";
                        AccountDeviceRequests.getDeviceConfigType("iyiilc");
                    } else {
                        showConfigFailure(null);
                    }
                } else {
                    DeviceModelMapInfo info = AppContext.modelMapInfoCache.get(thirdModel);
                    if (info != null) {
                        LogUtils.debug(TAG, "使用缓存中的model map : " + info.getThirdModel());
                        applyDeviceModel(info);
                    } else {
                        AccountDeviceRequests.getModelInfoByThirdModel2(thirdModel, model);
                    }
                }
            }
        }
    };
    /**
     * Posted with a 10 s delay from the 2003 branch when the device is not yet online; it ends the
     * session and finishes.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            stopConfig();
        }
    };
    private Handler handler = new Handler();
    /**
     * Reschedules itself every second while configRunning is set. On the 120th tick it calls
     * showConfigFailure, which clears configRunning, so the tick already queued returns at the
     * first check.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!configRunning) {
                    return;
                }
                elapsedSeconds++;
                // Posting before the limit check queues one extra tick; that tick exits because
                // showConfigFailure has cleared configRunning.
                handler.postDelayed(this, 1000);
                if (elapsedSeconds >= CONFIG_TIMEOUT_MS / 1000) {
                    showConfigFailure(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void findViewById() {
        backIcon = findViewById(R.id.back_img);
        titleTextView = (TextView) findViewById(R.id.title);
        topLayout = findViewById(R.id.top);
        imgConnStatusConfiging = findViewById(R.id.img_conn_status_configing);
        imgConnStatusErr = findViewById(R.id.img_conn_status_err);

        imgConfig1 = (ImageView) findViewById(R.id.img_config_circle1);
        imgConfig3 = (ImageView) findViewById(R.id.img_config_circle3);
        tvConnServer = (TextView) findViewById(R.id.tv_conn_server);

        imgConnectDevice = (ImageView) findViewById(R.id.img_conn_device);
        imgSendInfo = (ImageView) findViewById(R.id.img_send_info);
        imgConWifi = (ImageView) findViewById(R.id.img_conn_wifi);
        imgConServer = (ImageView) findViewById(R.id.img_conn_server);
        imgConNetwork = (ImageView) findViewById(R.id.img_conn_network);

        tvSeeFailReason = (TextView) findViewById(R.id.tv_see_fail_reason);
        reconnectBtn = findViewById(R.id.retry_btn);
        tipTextView = (TextView) findViewById(R.id.tv_conn_tip);
        errReasonLayout = findViewById(R.id.config_err_reason_layout);
        tvSeeReason = findViewById(R.id.tv_config_err_see_reason);
        configingStatusLayout = findViewById(R.id.configing_status_layout);
        connWifiLayout = findViewById(R.id.conn_wifi_layout);
        connNetworkLayout = findViewById(R.id.conn_network_layout);
    }

    @Override
    public void finish() {
        super.finish();
        AppContext.bleConfiguring = false;
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 9027:
                finish();
                break;
            case 2005:
                // Only for operType 4 with a known deviceId: the screen closes once DeviceManager2
                // reports that device as online.
                if (configRunning && null != deviceId && operType == 4) {
                    BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                    if (null != device && device.isOnline()) {
                        stopConfig();
                    }
                }
                break;
            case 2003:
                // If the bound device is not online yet it gets 10 s through finishRunnable; with
                // no deviceId at all the session ends immediately.
                if (configRunning && operType == 4 && null != deviceId) {
                    BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                    if (null != device && device.isOnline()) {
                        stopConfig();
                    } else {
                        handler.postDelayed(finishRunnable, 10 * 1000);
                    }
                } else if (configRunning && operType == 4 && null == deviceId) {
                    stopConfig();
                }
                break;
            case 3014:
                // The MAC in msg.obj is compared after removing "MT-" and ignoring case;
                // bindDeviceByMac sent "MT-" plus the lowercased wifiMac, so "MT-a1b2" matches a
                // wifiMac of "A1B2".
                if (sharePending && null != wifiMac) {
                    String macId = (String) msg.obj;
                    if (macId != null && macId.replace("MT-", "").equalsIgnoreCase(wifiMac)) {
                        CommonUtils.showShortToastRes(R.string.share_device_success);
                        closeDialog();
                        finish();
                    }
                }
                break;
            case 2095:
                // Model map reply: while still waiting for a discovered device it starts config
                // only when the model equals configModel, and otherwise it is forwarded to the
                // device through applyDeviceModel.
                DeviceModelMapInfo deviceModelMapInfo = (DeviceModelMapInfo) msg.obj;
                if (waitingForFound) {
                    if (configModel.equals(deviceModelMapInfo.getModel())) {
                        BleManager.getInstance().startConfigWithKeys("MTLINK", bleDeviceMac, configModel, oldModel, wifiSsid, wifiPwd);
                        LogUtils.debug(TAG, "handleMsg config: " + wifiMac + "," + bleDeviceMac + "," + configModel);
                        waitingForFound = false;
                    }
                } else {
                    applyDeviceModel(deviceModelMapInfo);
                }
                break;
            case 2096:
                onConfigError((String) msg.obj);
                break;
            case 2123:
                if (needModelDetect) {
                    needModelDetect = false;
                    // The config type's model id and pin are repacked as a DeviceModelMapInfo so
                    // that applyDeviceModel can send them; a null reply fails the config.
                    DeviceConfigType deviceConfigType = (DeviceConfigType) msg.obj;
                    if (null == deviceConfigType) {
                        showConfigFailure(null);
                    } else {
                        DeviceModelMapInfo info = new DeviceModelMapInfo();
                        info.setModel(deviceConfigType.getModelId());
                        info.setModelPin(deviceConfigType.getModelPin());
                        applyDeviceModel(info);
                    }
                }
                break;
            case 2124:
                if (needModelDetect) {
                    needModelDetect = false;
                    showConfigFailure(null);
                }
                break;
            // The server payload is passed on, so showConfigFailure can react to a JSONObject
            // error code or show a string message.
            case 3015:
                showConfigFailure(msg.obj);
                break;
            case 9028:
                showConfigFailure(null);
                break;
            // Unlike the other failure codes, this one also closes the screen after showing the
            // failure state.
            case 3018:
                showConfigFailure(null);
                finish();
                break;
            case 9017:
                // Parses a pushed message; in the Wi‑Fi update or reset flows the screen closes
                // when the message names this deviceId with an "unbind" or "reset" official id.
                if (msg.obj instanceof String) {
                    String content = (String) msg.obj;
                    Msg myMsg = MsgParser.parseMsg(content);
                    if (myMsg != null && deviceId != null) {
                        if (operType == 6 || operType == 5) {
                            if (deviceId.equals(myMsg.getDeviceId()) && ("unbind".equals(myMsg.getOfficialId()) || "reset".equals(myMsg.getOfficialId()))) {
                                LogUtils.info(TAG, "device has been deleted,finish");
                                finish();
                            }
                        }
                    }
                }
                break;

        }
    }


    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarColor(R.color.bg_title).init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_config_status);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCATION) {
            if (BleManager.getInstance().isLocationEnabled()) {
                if (BleManager.getInstance().isBleEnabled()) {
                    startConfig();
                } else {
                    BleManager.getInstance().openBle2();
                }
            } else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        unregisterDevice();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            unregisterDevice();
            finish();
        } else if (id == R.id.retry_btn) {
            startConfig();
        } else if (id == R.id.tv_config_err_see_reason) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
            intent.putExtra("title", getString(R.string.conn_device));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing both runnables keeps the timeout and the delayed finish from running after
        // destroy; the BLE listener and every view animation are released after that.
        super.onDestroy();
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(finishRunnable);
        if (locationHelper != null) {
            locationHelper.unregisterListener(locationListener);
            locationHelper.stop();
        }
        unregisterDevice();
        BleManager.getInstance().removeListener(bleConfigListener);
        imgConnectDevice.clearAnimation();
        imgSendInfo.clearAnimation();
        imgConWifi.clearAnimation();
        imgConNetwork.clearAnimation();
        imgConServer.clearAnimation();
        connDeviceAnim.cancel();
        sendInfoAnim.cancel();
        connWifiAnim.cancel();
        connNetworkAnim.cancel();
        connServerAnim.cancel();
        animatorSet.cancel();
        imgConfig3.clearAnimation();
        circleRotateAnim.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                } else {
                    CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topLayout);
        titleTextView.setText(R.string.conn_device);
        // Global flag that finish() clears again.
        AppContext.bleConfiguring = true;
        Intent intent = getIntent();
        wifiSsid = intent.getStringExtra("wifiSSID");
        wifiPwd = intent.getStringExtra("wifiPwd");
        addType = intent.getStringExtra("deviceAddType");
        configFrom = intent.getIntExtra("deviceConfigFrom", 1);

        oldModel = intent.getStringExtra("deviceOldModel");
        bleDeviceMac = intent.getStringExtra("bleDeviceMac");
        wifiModelType = intent.getIntExtra("bleWifiModelType", -1);
        LogUtils.debug(TAG, "配置来自 ：" + configFrom + ", mac : " + bleDeviceMac + ",wifiModelType : " + wifiModelType);
        // A layout type passed in the intent preselects the rows; -1 hides the status layout until
        // onFoundDevice or onConfigStatus decides.
        if (wifiModelType != -1) {
            configingStatusLayout.setVisibility(View.VISIBLE);
            if (wifiModelType == 1) {
                connWifiLayout.setVisibility(View.GONE);
                connNetworkLayout.setVisibility(View.GONE);
            }
        } else {
            configingStatusLayout.setVisibility(View.GONE);
        }

        // Example: addType "400", configFrom 1 and deviceModel "M" give currentModel "iyiilc",
        // oldModel "M" and configModel "M"; with another configFrom, configModel would be
        // "iyiilc".
        if ("700".equals(addType)) {
            currentModel = "yhsqgg";
        } else if ("400".equals(addType)) {
            currentModel = "iyiilc";
            if (configFrom == 1) {
                oldModel = intent.getStringExtra("deviceModel");
            }
        } else {
            currentModel = intent.getStringExtra("deviceModel");
        }
        if (configFrom == 1) {
            configModel = intent.getStringExtra("deviceModel");
        } else {
            configModel = currentModel;
        }
        operType = intent.getIntExtra("oper_type", 4);
        configType = intent.getIntExtra("deviceConfigType", 3);

        // For Wi‑Fi update or reset the stored device supplies wifiMac, which onFoundDevice uses
        // to recognise it.
        if (operType == 5 || operType == 6) {
            deviceId = intent.getStringExtra("deviceId");
            BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
            if (null != device) {
                wifiMac = device.getFormattedMac();
            } else {
                LogUtils.debug(TAG, "device null");
            }
        }
        // The listener is attached before any config can start, so the first status and discovery
        // callbacks are not missed.
        BleManager.getInstance().addListener(bleConfigListener);
        locationHelper = ((CloudWindowApp) getApplication()).appHelper;
        circleRotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        circleRotateAnim.setDuration(3000);
        circleRotateAnim.setInterpolator(new LinearInterpolator());
        // Scales imgConfig1 from 1.0 to 1.2 and back over 3000 ms, repeating without end.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(imgConfig1, "scaleX", 1.0f, 1.2f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(imgConfig1, "scaleY", 1.0f, 1.2f, 1.0f);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.RESTART);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatMode(ObjectAnimator.RESTART);
        animatorSet.setDuration(3000);
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.start();
        imgConfig3.startAnimation(circleRotateAnim);

        // Five identical counter-clockwise spinners, one per progress row, each turning once every
        // 2000 ms until its step finishes or fails.
        connDeviceAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connDeviceAnim.setDuration(2000);
        connDeviceAnim.setInterpolator(new LinearInterpolator());

        sendInfoAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        sendInfoAnim.setDuration(2000);
        sendInfoAnim.setInterpolator(new LinearInterpolator());

        connWifiAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connWifiAnim.setDuration(2000);
        connWifiAnim.setInterpolator(new LinearInterpolator());

        connNetworkAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connNetworkAnim.setDuration(2000);
        connNetworkAnim.setInterpolator(new LinearInterpolator());

        connServerAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connServerAnim.setDuration(2000);
        connServerAnim.setInterpolator(new LinearInterpolator());
        // From Android M on, the runtime permission flow in checkPermission leads to startConfig;
        // older versions only need Bluetooth on, and the posted runnable runs startConfig after
        // processLogic returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            if (BleManager.getInstance().isBleEnabled()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        startConfig();
                    }
                });
            } else {
                BleManager.getInstance().openBle2();
            }
        }
    }

    @Override
    protected void setListener() {
        backIcon.setOnClickListener(this);
        reconnectBtn.setOnClickListener(this);
        tvSeeReason.setOnClickListener(this);
    }

    private void stopConfig() {
        // Clearing configRunning first stops the timeout tick before the session is stopped and
        // the screen closes.
        configRunning = false;
        unregisterDevice();
        finish();
    }

    private void requestLocationPermission() {
        // Requires the system location service to be on before starting; if it is off, a
        // non-cancelable dialog either finishes the screen or opens location settings.
        if (BleManager.getInstance().isLocationEnabled()) {
            if (BleManager.getInstance().isBleEnabled()) {
                startConfig();
            } else {
                BleManager.getInstance().openBle2();
            }
        } else {
            new AlertDialog.Builder(BleConfigStatusActivity.this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLocationSettings(RootActivity.context);
                }
            }).setCancelable(false).show();
        }
    }

    private void showFinishedIcons() {
        // Called when device info arrives; if the last reported step was STEP_SEND_INFO, the
        // Wi‑Fi, network and server rows are marked finished as well.
        if (configStep == STEP_SEND_INFO) {
            imgConWifi.clearAnimation();
            imgConWifi.setImageResource(R.drawable.icon_finish);

            imgConNetwork.clearAnimation();
            imgConNetwork.setImageResource(R.drawable.icon_finish);

            imgConServer.clearAnimation();
            imgConServer.setImageResource(R.drawable.icon_finish);
        }
    }

    /**
     * 设备未连接服务器时，提示直接绑定设备
     */
    private void showNotConnectServerDialog() {
        // Shown only by showConfigFailure when a two-step device reached the network but not the
        // server while binding; confirm binds by MAC, and cancel shows the normal failure layout.
        if (null != confirmDialog && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = DialogFactory.createDialog(AppContext.context, 1);
        confirmDialog.setCancelable(false);
        confirmDialog.hideTitle();
        confirmDialog.setContent(getString(R.string.bind_when_device_not_con_server));
        confirmDialog.setConfirmButton(R.string.confirm, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                bindDeviceByMac();
            }
        });
        confirmDialog.setCancelButton(R.string.cancel, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                reconnectBtn.setVisibility(View.VISIBLE);
                errReasonLayout.setVisibility(View.VISIBLE);
                configingStatusLayout.setVisibility(View.GONE);
                tipTextView.setText(R.string.config_err_phone_net_err);
                tipTextView.setTextColor(ContextCompat.getColor(AppContext.context, R.color.theme_color_blue));
            }
        });
        confirmDialog.show();
    }

    private void startConfig() {
        // Resets every row to not-started with a spinner, sets configStep to idle and
        // waitingForFound, restarts discovery and starts a new timeout chain; the retry button and
        // BLE_ON also call it.
        configRunning = true;
        imgConnStatusConfiging.setVisibility(View.VISIBLE);
        imgConnStatusErr.setVisibility(View.GONE);
        if (!animatorSet.isRunning()) {
            animatorSet.start();
        }
        imgConfig3.startAnimation(circleRotateAnim);
        // The location listener is registered only when this flag is set, so AppContext
        // coordinates are refreshed only in that case.
        if (AppConfig.soundEnabledFlag) {
            locationHelper.registerListener(locationListener);
            locationHelper.start();
        }
        locationHelper.start();
        reconnectBtn.setVisibility(View.INVISIBLE);

        configStep = STEP_IDLE;
        imgConnectDevice.setImageResource(R.drawable.icon_not_start);
        imgSendInfo.setImageResource(R.drawable.icon_not_start);
        imgConWifi.setImageResource(R.drawable.icon_not_start);
        imgConNetwork.setImageResource(R.drawable.icon_not_start);
        imgConServer.setImageResource(R.drawable.icon_not_start);

        imgConnectDevice.startAnimation(connDeviceAnim);
        imgSendInfo.startAnimation(sendInfoAnim);
        imgConWifi.startAnimation(connWifiAnim);
        imgConNetwork.startAnimation(connNetworkAnim);
        imgConServer.startAnimation(connServerAnim);

        errReasonLayout.setVisibility(View.GONE);
        tipTextView.setText(R.string.device_config_connecting);
        tipTextView.setTextColor(ContextCompat.getColor(this, R.color.conn_tip_color_nor));
        // Stops and restarts device search; results arrive in onFoundDevice while waitingForFound
        // is true.
        getSavedLanguage();
        waitingForFound = true;
        // Removing any pending tick first keeps a single one-second chain when retry is pressed
        // during a running attempt.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 1000);
    }

    private void unregisterDevice() {
        // Uses the most specific identifier known: the BLE MAC, else the Wi‑Fi MAC, else stopping
        // by currentModel; only one stop call is made.
        if (!TextUtils.isEmpty(bleDeviceMac)) {
            BleManager.getInstance().stopConfigByMac(bleDeviceMac);
            return;
        }
        if (!TextUtils.isEmpty(wifiMac)) {
            BleManager.getInstance().stopConfigByMac(wifiMac);
            return;
        }
        BleManager.getInstance().stopConfigByModel2(currentModel);
    }

    private void bindDeviceByMac() {
        // Binding needs both values; otherwise nothing happens and the confirm dialog simply
        // closes. For example, wifiMac "A1B2C3" is bound as "MT-a1b2c3", which the 3014 branch
        // then matches.
        if (TextUtils.isEmpty(wifiMac) || TextUtils.isEmpty(currentModel)) {
            LogUtils.debug(TAG, "toBindDeviceByMac mCurrentConfigDeviceMac or currentConfigModel null");
            return;
        }
        configRunning = false;
        showDialog(getString(R.string.tip_wait));
        sharePending = true;
        this.configStep = STEP_BIND_DONE;
        AccountDeviceRequests.bindDeviceByMac2("MT-" + wifiMac.toLowerCase(), currentModel);
    }

    protected void checkPermission() {
        // Without the permission, an explanatory dialog appears first; confirm requests the
        // permission with its result arriving in onRequestPermissionsResult, and cancel only
        // closes the dialog, so config does not start.
        if (!BleManager.getInstance().hasLocationPermission()) {
            try {
                final Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PermissionUtil.requestLocationPermission(BleConfigStatusActivity.this);
                                dialog.dismiss();
                            }
                        });
                dialog.findViewById(R.id.cancle).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            } catch (Exception e) {
                LogUtils.error(TAG, "checkPermission new dialog error:" + e.getMessage());
            }
        } else {
            requestLocationPermission();
        }
    }

    protected void getSavedLanguage() {
        // Called from startConfig on every attempt.
        BleManager.getInstance().stopFindDevice2();            // 先停止一次搜索
        BleManager.getInstance().startFindDevice();
    }

    /**
     * 绑定设备添加失败 遥控器子码信息获取失败之类的
     */
    protected void showConfigFailure(Object msg) {
        // Stops the timer and BLE session, switches to the error icon, and marks the rows after
        // configStep as failed; msg may be null, a String or a JSONObject from the server.
        configRunning = false;
        elapsedSeconds = 0;
        unregisterDevice();
        animatorSet.cancel();
        imgConfig3.clearAnimation();
        imgConnStatusConfiging.setVisibility(View.GONE);
        imgConnStatusErr.setVisibility(View.VISIBLE);
        if (configStep == STEP_IDLE) {
            imgConnectDevice.clearAnimation();
            imgConnectDevice.setImageResource(R.drawable.icon_not_finish);

            imgSendInfo.clearAnimation();
            imgSendInfo.setImageResource(R.drawable.icon_not_finish);

            imgConWifi.clearAnimation();
            imgConWifi.setImageResource(R.drawable.icon_not_finish);

            imgConNetwork.clearAnimation();
            imgConNetwork.setImageResource(R.drawable.icon_not_finish);

            imgConServer.clearAnimation();
            imgConServer.setImageResource(R.drawable.icon_not_finish);
        } else if (configStep == STEP_CONNECT_DEVICE) {
            imgSendInfo.clearAnimation();
            imgSendInfo.setImageResource(R.drawable.icon_not_finish);

            imgConWifi.clearAnimation();
            imgConWifi.setImageResource(R.drawable.icon_not_finish);

            imgConNetwork.clearAnimation();
            imgConNetwork.setImageResource(R.drawable.icon_not_finish);

            imgConServer.clearAnimation();
            imgConServer.setImageResource(R.drawable.icon_not_finish);
        } else if (configStep == STEP_SEND_INFO) {
            imgConWifi.clearAnimation();
            imgConWifi.setImageResource(R.drawable.icon_not_finish);

            imgConNetwork.clearAnimation();
            imgConNetwork.setImageResource(R.drawable.icon_not_finish);

            imgConServer.clearAnimation();
            imgConServer.setImageResource(R.drawable.icon_not_finish);

        } else if (configStep == STEP_CONNECT_WIFI) {
            imgConNetwork.clearAnimation();
            imgConNetwork.setImageResource(R.drawable.icon_not_finish);

            imgConServer.clearAnimation();
            imgConServer.setImageResource(R.drawable.icon_not_finish);

        } else if (configStep == STEP_CONNECT_NETWORK) {
            imgConServer.clearAnimation();
            imgConServer.setImageResource(R.drawable.icon_not_finish);
        }
        // The only path that offers bind-by-MAC; every other case shows the retry button, the
        // fail-reason link and a toast.
        if (wifiModelType == 2 && configStep == STEP_CONNECT_NETWORK && operType == 4) {
            showNotConnectServerDialog();
        } else {
            reconnectBtn.setVisibility(View.VISIBLE);
            errReasonLayout.setVisibility(View.VISIBLE);
            configingStatusLayout.setVisibility(View.GONE);
            tipTextView.setText(R.string.config_err_phone_net_err);
            tipTextView.setTextColor((ContextCompat.getColor(this, R.color.theme_color_blue)));
            // Wi‑Fi update and reset have their own failure toasts; for binding, a JSONObject with
            // code 20069 and known device info offers a reset dialog.
            if (operType == 5) {
                CommonUtils.showShortToastRes(R.string.tip_update_wifi_fail);
            } else if (operType == 6) {
                CommonUtils.showShortToastRes(R.string.tip_reset_device_fail);
            } else if (msg instanceof JSONObject) {
                JSONObject descObj = (JSONObject) msg;
                if (20069 == descObj.optInt("code", -1) && null != deviceSearchInfo) {
                    final CloudDialog dialog = DialogFactory.createDialog(this, 1);
                    dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
                    int restCnt = 0;
                    try {
                        // A bindLimit that is missing or not numeric leaves the count shown in the
                        // message at 0.
                        restCnt = Integer.valueOf(descObj.optString("bindLimit"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    dialog.setContent(getString(R.string.tip_add_max_count, restCnt));
                    ((CloudDialog.MessageDialog) dialog).centerTitleLayout();
                    // The dialog stays open when the network or server check fails, so the user
                    // can try again; it is dismissed only once the reset request is sent.
                    dialog.setDismissOnConfirm(false);
                    dialog.setConfirmButton(getString(R.string.reset), new CloudDialog.ClickCallback() {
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
                            resetPending = true;
                            AccountDeviceRequests.resetDevice2(deviceSearchInfo.getDeviceId(), deviceSearchInfo.getKey(), String.valueOf(deviceSearchInfo.getTimestamp()));
                            showDialog(getString(R.string.reset_loading), 60, false);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
                }
            } else if (resetPending) {
                CommonUtils.showShortToastRes(R.string.reset_fail);
                resetPending = false;
                closeDialog();
            } else {
                // A non-empty string message replaces the generic failure toast.
                if (msg instanceof String) {
                    String errMsg = (String) msg;
                    if (!TextUtils.isEmpty(errMsg)) {
                        CommonUtils.showShortToast(errMsg);
                        return;
                    }
                }
                CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
            }
        }
    }

    private void onConfigError(String errMsg) {
        // For "iyiilc" an error starts model detection through the config type instead of failing;
        // the 2123 or 2124 reply decides the result.
        if ("iyiilc".equals(currentModel)) {
            needModelDetect = true;
            configModel = "iyiilc";
            AccountDeviceRequests.getDeviceConfigType("iyiilc");
        } else {
            CommonUtils.showShortToast(errMsg);
            unregisterDevice();
        }
    }

    private void handleDeviceInfo(DeviceSearchRspInfo info) {
        // Final step of a config: it stops the timeout and the BLE session and keeps the info for
        // a possible reset dialog.
        showFinishedIcons();
        handler.removeCallbacks(timeoutRunnable);
        elapsedSeconds = 0;
        LogUtils.debug(TAG, "handleDeviceInfo 1");

        unregisterDevice();
        deviceSearchInfo = info;
        String deviceID = info.getDeviceId();
        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceID);
        if (operType == 4) {
            LogUtils.debug(TAG, "handleDeviceInfo 2 :" + configModel + "," + oldModel + "," + info.getDeviceModel());
            // Example: configModel "A", oldModel "B" and a reported model "b" match through
            // oldModel; a reported "C" fails with device_model_not_match.
            boolean isMatch = configModel.equalsIgnoreCase(info.getDeviceModel());
            if (!isMatch) {
                isMatch = (null != oldModel && oldModel.equalsIgnoreCase(info.getDeviceModel()));
            }
            if (!isMatch) {
                showConfigFailure(getString(R.string.device_model_not_match));
                return;
            }
            // A device already in DeviceManager2 is not bound again; broadcast 3022 is sent and
            // the screen closes.
            if (null != device) {
                CommonUtils.showShortToastRes(R.string.tip_user_device_binded);
                BroadcastHandler.sendMsg(3022, null);
                finish();
            } else {
                this.configStep = STEP_BIND_DONE;
                LogUtils.debug(TAG, "handleDeviceInfo 3 : ");
                // Binding needs a device id and a model with a known category; otherwise the
                // config fails with the generic message.
                if (null != info.getDeviceId() && DeviceConfig.hasDeviceCategory(info.getDeviceModel())) {
                    this.deviceId = info.getDeviceId();
                    addDevice(info);
                } else {
                    LogUtils.debug(TAG, "handleDeviceInfo 4 : ");
                    showConfigFailure(null);
                }
            }
        } else if (operType == 5) {
            BroadcastHandler.sendMsg(3005);
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_success);
            BroadcastHandler.sendMsg(3022, null);
            finish();
        } else if (operType == 6) {
            // A reset is sent only when the reported device is the one this screen was opened for;
            // any other device fails the config.
            if (null != deviceId && deviceId.equals(deviceID)) {
                AccountDeviceRequests.resetDevice2(this.deviceId, info.getKey(), String.valueOf(info.getTimestamp()));
            } else {
                LogUtils.info(TAG, "不该走到的地方，finish");
                showConfigFailure(null);
            }
        }
    }

    protected void addDevice(DeviceSearchRspInfo info) {
        // Clearing sharePending keeps a 3014 broadcast from finishing the screen during a normal
        // bind; the coordinates are whatever AppContext holds at this moment.
        sharePending = false;
        AccountDeviceRequests.bindDevice(info.getDeviceId(), info.getDeviceModel(), info.getKey(), String.valueOf(info.getTimestamp()), null, AppContext.latitude, AppContext.longitude);
    }

    private void onConfigStatus(String mac, SteshBleManager.ConfigMessage message) {

        // Each status sets configStep and marks its row finished. Failure statuses and Bluetooth
        // turned off go to showConfigFailure, and Bluetooth turned on restarts the config.
        if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_SUCCESS) {
            this.configStep = STEP_CONNECT_DEVICE;
            imgConnectDevice.clearAnimation();
            imgConnectDevice.setImageResource(R.drawable.icon_finish);
            if (null == bleDeviceMac) {
                bleDeviceMac = mac;
            } else {
                if (!bleDeviceMac.equals(mac)) {
                    LogUtils.debug(TAG, "onReceiveConfigStatus currMac not equal mac");
                }
            }

            this.configingStatusLayout.setVisibility(View.VISIBLE);

            // The device's controllability at connect time decides the one-step or two-step
            // layout, overriding the layout chosen in onFoundDevice.
            if (BleManager.getInstance().isDeviceNotControllable(mac)) {
                LogUtils.debug(TAG, "onReceiveConfigStatus oldWifiModel");
                wifiModelType = 1;//一步式
                connWifiLayout.setVisibility(View.GONE);
                connNetworkLayout.setVisibility(View.GONE);
            } else {
                LogUtils.debug(TAG, "onReceiveConfigStatus newWifiModel");
                wifiModelType = 2;//两步骤
                connWifiLayout.setVisibility(View.VISIBLE);
                connNetworkLayout.setVisibility(View.VISIBLE);
            }

        } else if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_TRANSPORT_SUCCESS) {
            this.configStep = STEP_SEND_INFO;
            imgSendInfo.clearAnimation();
            imgSendInfo.setImageResource(R.drawable.icon_finish);
            // One-step devices skip the Wi‑Fi and network rows, so a later failure marks only the
            // server row as failed.
            if (wifiModelType == 1) {
                configStep = STEP_CONNECT_NETWORK;
            }
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_WIFI_SUCCESS) {
            this.configStep = STEP_CONNECT_WIFI;
            imgConWifi.clearAnimation();
            imgConWifi.setImageResource(R.drawable.icon_finish);
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_NET_SUCCESS) {
            this.configStep = STEP_CONNECT_NETWORK;
            imgConNetwork.clearAnimation();
            imgConNetwork.setImageResource(R.drawable.icon_finish);
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_SERVER_SUCCESS) {
            this.configStep = STEP_CONNECT_SERVER;
            imgConServer.clearAnimation();
            imgConServer.setImageResource(R.drawable.icon_finish);
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_FAIL || message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_WIFI_FAIL) {
            showConfigFailure(null);
        } else if (message == SteshBleManager.ConfigMessage.BLE_ON) {
            startConfig();
        } else if (message == SteshBleManager.ConfigMessage.BLE_OFF) {
            //如果蓝牙功能被用户关闭，则直接提示添加失败
            showConfigFailure(null);
        } else if (message == SteshBleManager.ConfigMessage.DEVICE_MODEL_ERROR) {
            showConfigFailure(getString(R.string.device_model_not_match));
        }

    }

    private void openLocationSettings(Context context) {
        // The result comes back to onActivityResult under REQUEST_LOCATION; the given context must
        // be an Activity for the cast to work.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_LOCATION);
    }

    private void applyDeviceModel(DeviceModelMapInfo deviceModelMapInfo) {
        // A null map is ignored. With configFrom 1 the model must equal configModel, ignoring
        // case; configModel then takes the map's spelling and is sent with the pin to the device
        // at bleDeviceMac.
        if (null != deviceModelMapInfo) {

            if (configFrom == 1) {
                boolean isMatch = (null != configModel && configModel.equalsIgnoreCase(deviceModelMapInfo.getModel()));
                if (!isMatch) {
                    showConfigFailure(getString(R.string.device_model_not_match));
                    return;
                }
            }
            configModel = deviceModelMapInfo.getModel();
            DeviceModelInfo deviceModelInfo = new DeviceModelInfo();
            deviceModelInfo.setDeviceModel(configModel);
            deviceModelInfo.setDevicePin(deviceModelMapInfo.getModelPin());
            deviceModelInfo.setMac(bleDeviceMac);
            BleManager.getInstance().sendDeviceModelInfo2(deviceModelInfo);
        }
    }

}
