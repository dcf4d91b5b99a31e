/*
 * Runs a device's Wi-Fi provisioning screen. It starts a local configuration through DeviceConfig
 * and, when Bluetooth is on, a BLE configuration through BleManager in parallel, then binds,
 * updates or resets the device on the server depending on operType. Results arrive from
 * ConfigListener callbacks, BleListener callbacks and message codes dispatched by handleMsg.
 * ConfigListener.onDeviceAdded re-sends its result as codes 3019 or 3022, which handleMsg also
 * dispatches. Shared flags (isDeviceAdding, isFinished, isFirstConfig, configStep, currentMac)
 * coordinate these routes: startConfig sets them, showConfigProgress switches to the per-step
 * checklist once a device is found, and showConfigFailure or finishConfigSuccess end the attempt
 * through releaseConfig.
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
import com.garrevan.util.ConfigListener;
import com.garrevan.util.ConfigResult;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;

/**
 * Implements OnClickListener for only the back, retry and see-reason views wired in setListener;
 * all three go through onClick, which tells them apart by view id.
 */
public class WifiSmartConfigStatusActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = WifiSmartConfigStatusActivity.class.getSimpleName();
    private String wifiSsid;
    private String wifiPwd;
    /**
     * Model requested by the caller; it is passed to DeviceConfig and matched against models
     * reported by the device. onReceiveThirdModel can replace it and applyModelMap can change its
     * casing.
     */
    private String deviceModel;
    /**
     * Second model accepted as a match alongside configModel or deviceModel, in onFoundDevice and
     * handleDeviceInfo; may be null, and processLogic copies deviceModel into it for add type
     * "400".
     */
    private String deviceOldModel;
    /**
     * Model used to recognise discovered BLE devices, to start and stop BLE configuration and to
     * bind by MAC; processLogic sets it from deviceModel or from the add type.
     */
    private String configModel;
    /**
     * Selects the flow: 4 adds and binds a new device (the intent default), 5 reports a Wi-Fi
     * update, 6 requests a device reset; other values take none of these branches.
     */
    private int operType;
    private int deviceConfigType;
    private String deviceId;
    private DeviceConfig configHelper = null;
    /**
     * Set only when the limit dialog's reset button sends a reset request, so the next
     * showConfigFailure with no message shows the reset-failure toast and closes the wait dialog.
     */
    private boolean isResetting = false;
    /**
     * Local-config result saved by handleGetDeviceInfo; the bind-limit dialog in showConfigFailure
     * reads its did, key and random to request a reset.
     */
    private ConfigResult scanResult;
    private DeviceSearchRspInfo foundDeviceInfo;
    /**
     * Id of the device being bound; handleDeviceOnline, handleDeviceListReceived and
     * finishConfigSuccess look the device up by it, and finishConfigSuccess clears it.
     */
    private String addedDeviceId;
    /**
     * Wi-Fi MAC of the target device, taken from the matching BLE scan result or, for operType 5
     * and 6, from the known device; used for BLE config, stopping config, bind-by-MAC and the 3014
     * match.
     */
    private String configWifiMac;
    /**
     * MAC of the first device that reported a BLE connection; BLE callbacks from any other MAC are
     * ignored, and releaseConfig prefers it.
     */
    private String currentMac;
    /**
     * True when the device cannot be controlled over BLE; such devices skip the Wi-Fi and network
     * checklist rows, and their step jumps straight to stepNetConnected after data transfer.
     */
    private boolean isOldWifiModel;
    /**
     * Set by bindDeviceByMac so that a 3014 message carrying the matching MAC closes the screen;
     * handleDeviceInfo clears it before a normal bind.
     */
    private boolean isBinding;
    /**
     * Last checklist step reached, one of the step constants below; showConfigFailure uses it to
     * mark every later row as failed.
     */
    private int configStep;
    private Animation rotateAnim;

    protected LocationService locationClient;
    /**
     * True while an attempt is running: it blocks a second startConfig and keeps timeoutRunnable
     * counting, and every failure or success path clears it.
     */
    private boolean isDeviceAdding = false;
    /**
     * Seconds since startConfig, counted by timeoutRunnable; failure is reported when it reaches
     * 120.
     */
    private int configElapsedSec = 0;
    private static final int CONFIG_TIMEOUT_MS = 120000;

    private View configingIcon;
    private View errIcon;
    private ImageView circle1Img;
    private ImageView circle3Img;
    private TextView tvConnTip;
    /**
     * Created at field initialisation so startConfig can query isRunning; processLogic adds the
     * scale animators and starts it.
     */
    private AnimatorSet pulseAnimatorSet = new AnimatorSet();

    private ImageView imgConnDevice;
    private ImageView imgSendInfo;
    private ImageView imgConnWifi;
    private ImageView imgConnServer;
    private TextView tvConnServer;
    private ImageView imgConnNetwork;
    private TextView tvSeeFailReason;
    private View configingStatusLayout;
    private View connWifiLayout;
    private View connNetworkLayout;
    private View retryBtn;

    private Animation connDeviceAnim;
    private Animation sendInfoAnim;
    private Animation connWifiAnim;
    private Animation connNetworkAnim;
    private Animation connServerAnim;

    /**
     * Ordered checklist steps; showConfigFailure relies on the order, marking every row after the
     * stored step as not finished.
     */
    private final int stepNone = 0;
    private final int stepBleConnected = 1;
    private final int stepDataSent = 2;
    private final int stepWifiConnected = 3;
    private final int stepNetConnected = 4;
    private final int stepServerConnected = 5;
    private final int stepDeviceFound = 6;
    /**
     * True until showConfigProgress switches to the checklist; while true, showConfigFailure
     * leaves the row icons untouched and never offers bind-by-MAC.
     */
    private boolean isFirstConfig = true;
    /**
     * Set by markConfigDone once a device-info result arrives, so later discovery callbacks no
     * longer reset the checklist through showConfigProgress.
     */
    private boolean isFinished = false;
    /**
     * Set when Bluetooth had to be turned on; onResume consumes it on a later resume to schedule
     * another startConfig.
     */
    private boolean pendingLocationPermission = false;

    private View config_err_reason_layout;
    private View see_reason_btn;

    /**
     * Lets onResume skip the first resume, which follows creation and is not a return from the
     * Bluetooth prompt.
     */
    private boolean isFirstResume_ = true;

    private View backImg;
    private TextView titleText;
    private View topView;

    private CloudDialog cloudDialog;

    /**
     * Set while a config-type request started by onReceiveThirdModel is outstanding; only then do
     * codes 2123 and 2124 act, and each clears it.
     */
    private boolean isThirdModelPending = false;

    /**
     * Casts the context to Activity; checkLocationPermission passes RootActivity.context, so that
     * object must be an Activity. The result returns to onActivityResult under
     * REQUEST_LOCATION_SETTING.
     */
    private void openLocationSettings(Context context) {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(i, REQUEST_LOCATION_SETTING);// 此为设置完成后返回到获取界面
    }

    public static final int REQUEST_LOCATION_SETTING = 101;

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true, 51).init();
    }

    /**
     * After the location settings screen returns, repeats the checkLocationPermission decision:
     * start, turn Bluetooth on first, or leave with a toast if location is still off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCATION_SETTING) {
            if (BleManager.getInstance().isLocationEnabled()) {
                if (BleManager.getInstance().isBleEnabled()) {
                    startConfig();
                } else {
                    // Remembered so onResume can start config after the Bluetooth prompt is
                    // answered.
                    pendingLocationPermission = true;
                    BleManager.getInstance().openBle2();
                }
            } else {
                CommonUtils.showToastRes(AppContext.application.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    @Override
    protected void setListener() {
        backImg.setOnClickListener(this);
        retryBtn.setOnClickListener(this);
        see_reason_btn.setOnClickListener(this);
    }

    /**
     * Only request code 4 is handled here; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 4: location permission request
        if (requestCode != 4) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // A missing result or a first result other than 0 (PERMISSION_GRANTED) is treated as a
        // denial and closes the screen; a grant moves on to the location-service check.
        if (grantResults.length <= 0 || grantResults[0] != 0) {
            CommonUtils.showToastRes(AppContext.application.getApplicationContext(), R.string.tip_location_permission_not_allowed);
            finish();
        } else if (grantResults[0] == 0) {
            checkLocationPermission();
        }
    }

    /**
     * Routes numeric message codes to their handlers; codes not listed go to handleExtraMsg.
     */
    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 2003:
                handleDeviceListReceived(msg);
                break;
            case 2005:
                handleDeviceOnline(msg);
                break;
            case 3022:
                handleBindSuccess(msg);
                break;
            case 9001:
                handleBleOff(msg);
                break;
            case 9017:
                handleDeviceDeleted(msg);
                break;
            case 2095:
                // msg.obj must be a DeviceModelMapInfo here; a null object makes applyModelMap do
                // nothing.
                applyModelMap((DeviceModelMapInfo) msg.obj);
                break;
            case 2096:
                // Shows the string carried in msg.obj and stops BLE config without switching to
                // the failure UI.
                CommonUtils.showShortToast((String) msg.obj);
                releaseConfig();
                break;
            // Reply to the config-type request made in onReceiveThirdModel: the returned model id
            // and pin are wrapped in a DeviceModelMapInfo and checked like any other model map.
            case 2123:
                if (isThirdModelPending) {
                    isThirdModelPending = false;
                    DeviceConfigType configType = (DeviceConfigType) msg.obj;
                    if (configType != null) {
                        DeviceModelMapInfo mapInfo = new DeviceModelMapInfo();
                        mapInfo.setModel(configType.getModelId());
                        mapInfo.setModelPin(configType.getModelPin());
                        applyModelMap(mapInfo);
                    } else {
                        showConfigFailure(null);
                    }
                }
                break;
            case 2124:
                if (isThirdModelPending) {
                    isThirdModelPending = false;
                    showConfigFailure(null);
                }
                break;
            case 3014:
                // Only acts during bind-by-MAC. bindDeviceByMac sends "MT-" plus the lowercased
                // MAC, so the prefix is stripped and case ignored: for configWifiMac "AABBCC", an
                // incoming "MT-aabbcc" becomes "aabbcc" and matches.
                if (isBinding && configWifiMac != null) {
                    String boundMac = (String) msg.obj;
                    if (boundMac != null && boundMac.replace("MT-", "").equalsIgnoreCase(configWifiMac)) {
                        CommonUtils.showShortToastRes(R.string.share_device_success);
                        closeDialog();
                        finish();
                    }
                }
                break;
            case 3015:
                handleScanResult(msg);
                break;
            case 3018:
                handleServerUnconnected(msg);
                break;
            case 3019:
                handleGetDeviceInfo(msg);
                break;
            case 9027:
                handleResult(msg, true);
                break;
            case 9028:
                handleResult(msg, false);
                break;
            default:
                handleExtraMsg(msg);
                break;
        }
    }

    /**
     * Begins one configuration attempt: resets the status UI, starts the one-second timeout tick,
     * launches local config and, if Bluetooth is on, BLE config, and optionally starts location
     * updates. A repeat call during an attempt returns at once.
     */
    private void startConfig() {
        LogUtils.logInfo(TAG, "startConfig isDeviceAdding: " + isDeviceAdding);
        if (isDeviceAdding) {
            return;
        }

        retryBtn.setVisibility(View.GONE);
        configingIcon.setVisibility(View.VISIBLE);
        errIcon.setVisibility(View.GONE);
        // AnimatorSet.start on a running set would restart it, so it is only started when idle, as
        // after showConfigFailure cancelled it.
        if (!pulseAnimatorSet.isRunning()) {
            pulseAnimatorSet.start();
        }
        circle3Img.startAnimation(rotateAnim);
        tvConnTip.setText(R.string.device_config_connecting);
        tvConnTip.setTextColor(ContextCompat.getColor(this, R.color.conn_tip_color_nor));

        config_err_reason_layout.setVisibility(View.GONE);
        configingStatusLayout.setVisibility(View.GONE);

        isDeviceAdding = true;
        configElapsedSec = 0;
        // Removing any pending tick first keeps a single tick chain, so a retry does not count
        // twice as fast.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 1000);

        // A new attempt starts in the searching state; the checklist stays hidden until a device
        // is found.
        isFirstConfig = true;
        isFinished = false;

        // The fourth argument is 1 for operType 4 and 2 for every other operType; configListener
        // receives the results.
        if (operType == 4) {
            configHelper.startConfig(deviceModel, wifiSsid, wifiPwd, 1, configListener);
        } else {
            configHelper.startConfig(deviceModel, wifiSsid, wifiPwd, 2, configListener);
        }

        // BLE config runs only if Bluetooth is already on. It is keyed by configWifiMac, which is
        // null for an add until a device is found, and by configModel with deviceOldModel as an
        // alternative.
        if (BleManager.getInstance().isBleEnabled()) {
            LogUtils.logInfo(TAG, "startConfig mBleNetConfig: " );
            BleManager.getInstance().startConfigByWifiMac2("MTLINK", configWifiMac, configModel,deviceOldModel,
                    wifiSsid, wifiPwd);
        }

        // Location is only fetched when AppConfig.soundEnabledFlag is set; otherwise bind requests
        // use whatever AppContext.latitude and longitude already hold.
        if (AppConfig.soundEnabledFlag) {
            locationClient.registerListener(locationListener);
            locationClient.start();
        }

    }

    /**
     * Created during field initialisation, so it posts to the thread that constructs the activity,
     * the main thread; timeoutRunnable, finishRunnable and the delayed onResume start use it.
     */
    private Handler handler = new Handler();
    /**
     * Ticks once a second while isDeviceAdding holds. On the 120th tick, roughly two minutes after
     * startConfig, it calls showConfigFailure, which clears isDeviceAdding so the next tick stops
     * the chain.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isDeviceAdding) {
                    configElapsedSec++;
                    // Re-posting comes before the limit check; the tick already posted after the
                    // failure finds isDeviceAdding false and does not post again.
                    handler.postDelayed(this, 1000);
                    if (configElapsedSec >= 120) {
                        showConfigFailure(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted by handleDeviceListReceived as a 10-second fallback, so the add completes even if no
     * online status arrives; finishConfigSuccess removes it when success comes first.
     */
    private Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtils.logInfo(TAG, "配网成功调用 finishRunnable");
            finishConfigSuccess();
        }
    };
    // 本地配网结果的回调
    private ConfigListener configListener = new ConfigListener() {
        @Override
        public void onStatusChanged(ConfigListener.ApConfigCodeMessage codeMessage) {
        }

        // A result id not yet known to DeviceManager2 goes out as 3019 (handleGetDeviceInfo binds
        // it); a known id goes out as 3022 (handleBindSuccess treats it as already bound).
        @Override
        public void onDeviceAdded(ConfigResult result) {
            LogUtils.logInfo(TAG, "ConfigListener onSuccess : " + result.toString());
            String addedDeviceId = result.getDid();
            if (DeviceManager2.getInstance().findDevice(addedDeviceId) == null) {
                BroadcastHandler.sendMsg(3019, result);
            } else {
                BroadcastHandler.sendMsg(3022, result);
            }
        }

        // Called off the UI thread, so failure is shown via runOnUiThread; reaching onFinish
        // without an earlier result ends in the failure screen.
        @Override
        public void onFinish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConfigFailure(null);
                }
            });
        }
    };

    /**
     * Receives BLE config events; callbacks that touch views hop to the UI thread, and
     * device-specific ones are filtered by currentMac or by model.
     */
    private BleManager.BleListener bleListener = new BleManager.BleListener() {
        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo) {
            if (deviceSearchRspInfo != null) {
                LogUtils.logInfo(TAG, "onReceiveDeviceInfo mac, curMac: " + deviceSearchRspInfo.getMac() + "," +
                        currentMac);
                if (deviceSearchRspInfo.getMac() != null && deviceSearchRspInfo.getMac().equals(currentMac)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleDeviceInfo(deviceSearchRspInfo);
                        }
                    });
                }
            }
        }

        @Override
        public void onFoundDevice(FoundDevice device) {
            LogUtils.logInfo(TAG, "onFindDevice : " + device.getDeviceName() + ", current model : " + configModel);
            if ((operType == 5 || operType == 6)
                    && deviceId != null) {
                BaseDevice device2 = DeviceManager2.getInstance().findDeviceByMac(device.getWifiMac());
                if (device2 != null && deviceId.equals(device2.getId())) {
                    isOldWifiModel = !device.isCanBleControl();
                    showConfigProgress();
                }
            } else {
                if ((configModel != null && configModel.equalsIgnoreCase(device.getDeviceModel())) || (deviceOldModel != null && deviceOldModel.equalsIgnoreCase(device.getDeviceModel()))) {
                    configWifiMac = device.getWifiMac();
                    isOldWifiModel = !device.isCanBleControl();
                    showConfigProgress();
                }
            }
        }

        @Override
        public void onConfig(String mac, final SteshBleManager.ConfigMessage message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConfigStatus(mac, message);
                }
            });
        }

        @Override
        public void onReceiveThirdModel(String mac, String thirdModel, String model) {
            // 从蓝牙获取到第三方模组型号
            LogUtils.logInfo(TAG, "onReceiveThirdModel mac, curMac: " + mac + "," + currentMac);
            if (mac != null && mac.equals(currentMac)) {
                if (TextUtils.isEmpty(thirdModel)) {
                    if ("yhsqgg".equals(configModel)) {
                        isThirdModelPending = true;
                        // deviceModel is replaced before the lookup, so applyModelMap later
                        // compares the returned model with this value instead of the intent's.
                        deviceModel = "hdkkyq";
                        AccountDeviceRequests.getDeviceConfigType(deviceModel);
                    } else if ("iyiilc".equals(configModel)) {
                        isThirdModelPending = true;
                        deviceModel = "iyiilc";
                        AccountDeviceRequests.getDeviceConfigType(deviceModel);
                    } else {
                        showConfigFailure(null);
                    }
                } else {
                    DeviceModelMapInfo mapInfo = AppContext.modelMapInfoCache.get(thirdModel);
                    if (mapInfo != null) {
                        LogUtils.logInfo(TAG, "使用缓存中的model map : " + mapInfo.getThirdModel());
                        applyModelMap(mapInfo);
                    } else {
                        AccountDeviceRequests.getModelInfoByThirdModel2(thirdModel, model);
                    }
                }
            }
        }
    };

    /**
     * Undoes everything started here: BLE listener, pending ticks and finish fallback, location
     * updates, local config and all animations.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleManager.getInstance().removeListener(bleListener);
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(finishRunnable);

        if (locationClient != null) {
            locationClient.unregisterListener(locationListener);
            locationClient.stop();
        }
        if (configHelper != null) {
            configHelper.cancelConfig(deviceModel);
        }
        if (pulseAnimatorSet != null) {
            pulseAnimatorSet.cancel();
        }
        imgConnDevice.clearAnimation();
        imgSendInfo.clearAnimation();
        imgConnWifi.clearAnimation();
        imgConnNetwork.clearAnimation();
        imgConnServer.clearAnimation();
        connDeviceAnim.cancel();
        sendInfoAnim.cancel();
        connWifiAnim.cancel();
        connNetworkAnim.cancel();
        connServerAnim.cancel();
    }

    /**
     * 配置单台设备结束，BLE断开
     */
    private void releaseConfig() {
        // Stops BLE config by the most specific key known: the connected MAC, then the scanned
        // Wi-Fi MAC, and by configModel only when neither is set.
        if (!TextUtils.isEmpty(currentMac)) {
            BleManager.getInstance().stopConfigByMac(currentMac);
        } else if (!TextUtils.isEmpty(configWifiMac)) {
            BleManager.getInstance().stopConfigByMac(configWifiMac);
        } else {
            BleManager.getInstance().stopConfigByModel2(configModel);
        }
    }

    /**
     * On API 23 and later, shows an explanation dialog if location permission is missing;
     * confirming requests the permission (its result reaches onRequestPermissionsResult),
     * cancelling only dismisses. With the permission granted it goes straight to
     * checkLocationPermission.
     */
    protected void getSavedLanguage() {
        if (!BleManager.getInstance().hasLocationPermission()) {
            try {
                final Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtil.requestLocationPermission(WifiSmartConfigStatusActivity.this);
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
     * Checks that location services are on, then that Bluetooth is on. Both on starts config;
     * Bluetooth off asks for it and lets onResume resume later; location off offers settings or
     * leaving with a toast.
     */
    private void checkLocationPermission() {
        if (BleManager.getInstance().isLocationEnabled()) {
            if (BleManager.getInstance().isBleEnabled()) {
                startConfig();
            } else {
                pendingLocationPermission = true;
                BleManager.getInstance().openBle2();
            }
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.notify_title)
                .setMessage(R.string.need_open_gps_notify)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        CommonUtils.showToastRes(AppContext.application.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                        finish();
                    }
                })
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        openLocationSettings(RootActivity.context);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Switches to the five-row checklist once the target device is found: stops local config,
     * hides the Wi-Fi and network rows for devices without BLE control, and resets all rows to
     * spinning not-started icons. Once isFinished is set, it does nothing.
     */
    private void showConfigProgress() {
        if (isFinished) {
            return;
        }
        isFirstConfig = false;
        // Local config is cancelled because the BLE path has found the device and takes over from
        // here.
        if (configHelper != null) {
            configHelper.cancelConfig(deviceModel);
        }

        if (isOldWifiModel) { // 老WIFI设备
            connWifiLayout.setVisibility(View.GONE);
            connNetworkLayout.setVisibility(View.GONE);
        }

        // configStep restarts at stepNone, so a failure right after discovery marks all five rows
        // as failed.
        configStep = stepNone;
        imgConnDevice.setImageResource(R.drawable.icon_not_start);
        imgSendInfo.setImageResource(R.drawable.icon_not_start);
        imgConnWifi.setImageResource(R.drawable.icon_not_start);
        imgConnNetwork.setImageResource(R.drawable.icon_not_start);
        imgConnServer.setImageResource(R.drawable.icon_not_start);

        imgConnDevice.startAnimation(connDeviceAnim);
        imgSendInfo.startAnimation(sendInfoAnim);
        imgConnWifi.startAnimation(connWifiAnim);
        imgConnNetwork.startAnimation(connNetworkAnim);
        imgConnServer.startAnimation(connServerAnim);

        // 不显示重试操作
        config_err_reason_layout.setVisibility(View.GONE);
        configingStatusLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Back cancels local config and BLE config before closing. Retry requires Wi-Fi, a usable
     * network and, except for operType 5, a server connection before calling startConfig.
     * See-reason opens the failure help page in WebViewActivity.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            if (configHelper != null) {
                configHelper.cancelConfig(deviceModel);
            }
            releaseConfig();
            finish();
        } else if (id == R.id.retry_btn) {
            if (!NetworkUtils.isWifiConnected(this)) {
                CommonUtils.showShortToastRes(R.string.tip_wifi_not_open);
                return;
            }
            if(!NetworkUtils.isNetworkAvailable(this)){
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            // operType 5 may retry without a server connection; every other type needs the message
            // manager connected.
            if (!RalvitraSDK.getMessageManager().isServerConnected() && operType != 5) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                return;
            }

            startConfig();
        } else if (id == R.id.tv_config_err_see_reason) {
            Intent intent = new Intent(this,WebViewActivity.class);
            intent.putExtra("url",getString(R.string.url_config_device_fail_reason));
            intent.putExtra("title",getString(R.string.conn_device));
            startActivity(intent);
        }
    }

    /**
     * After the user answers the Bluetooth prompt, the next resume (never the first) clears the
     * pending flag and, after 3 seconds, calls startConfig when isBleEnabled reports false. The
     * BLE_ON config message also triggers startConfig.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LogUtils.logInfo(TAG, "onResume : " + isFirstResume_ + "," + pendingLocationPermission);
        if (pendingLocationPermission && !isFirstResume_) {
            pendingLocationPermission = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!BleManager.getInstance().isBleEnabled()) {
                        startConfig();
                    }
                }
            }, 3000);
        }
        isFirstResume_ = false;
    }

    /**
     * A String in msg.obj becomes the failure toast text; anything else fails with no extra
     * message.
     */
    protected void handleScanResult(Message msg) {
        String errMsg = null;
        if (msg.obj instanceof String) {
            errMsg = (String) msg.obj;
        }
        showConfigFailure(errMsg);
    }

    protected void handleServerUnconnected(Message msg) {
        showConfigFailure(getString(R.string.server_unconnect));
    }

    /**
     * Only for operType 4 during an attempt: the new device counts as added once DeviceManager2
     * reports it online or LAN-online.
     */
    protected void handleDeviceOnline(Message msg) {
        if (isDeviceAdding && operType == 4) {
            BaseDevice device = DeviceManager2.getInstance().findDevice(addedDeviceId);
            if (device != null && (device.isOnline() || device.isLanOnline())) {
                LogUtils.logInfo(TAG, "配网成功调用 onDeviceOnline");
                finishConfigSuccess();
            }
        }
    }

    /**
     * For operType 4 with a bind pending: if the fresh device list shows the device online, the
     * add completes now; otherwise finishRunnable completes it 10 seconds later.
     */
    protected void handleDeviceListReceived(Message msg) {
        if (isDeviceAdding && addedDeviceId != null && operType == 4) {
            BaseDevice device = DeviceManager2.getInstance().findDevice(addedDeviceId);
            if (device == null || !(device.isOnline() || device.isLanOnline())) {
                // Each such message posts another fallback; finishConfigSuccess removes the
                // pending ones on success.
                handler.postDelayed(finishRunnable, 10000);
                return;
            }
            LogUtils.logInfo(TAG, "配网成功调用 onGetDevList");
            finishConfigSuccess();
        }
    }

    /**
     * Bluetooth turning off cancels local config, and shows failure only if an attempt was
     * running.
     */
    protected void handleBleOff(Message msg) {
        if (configHelper != null) {
            configHelper.cancelConfig(deviceModel);
        }
        if (isDeviceAdding) {
            showConfigFailure(null);
        }
    }

    /**
     * For operType 5 and 6, closes the screen when msg.obj parses to an "unbind" or "reset"
     * message for deviceId; unparseable messages and other devices are ignored.
     */
    protected void handleDeviceDeleted(Message msg) {
        if (msg.obj instanceof String) {
            Msg cmd = MsgParser.parseMsg((String) msg.obj);
            if (cmd == null)
                return;
            if (deviceId != null && (operType == 6 || operType == 5)) {
                if (deviceId.equals(cmd.getDeviceId()) && ("unbind".equals(cmd.getOfficialId()) || "reset".equals(cmd.getOfficialId()))) {
                    LogUtils.logError(TAG, "device has been deleted,finish");
                    finish();
                }
            }
        }
    }

    /**
     * Completes a successful add: cancels the fallback, may open the type-match page first, shows
     * the success toast, clears the attempt state, stops BLE config and closes.
     */
    private void finishConfigSuccess() {
        handler.removeCallbacks(finishRunnable);

        // Devices flagged by ViewUtils.isSpecialDevice are sent to the "app_device_type_match"
        // page with their id; this screen then finishes behind it.
        if (ViewUtils.isSpecialDevice(DeviceManager2.getInstance().findDevice(addedDeviceId))) {
            Intent intent = AppPages.createIntent("app_device_type_match");
            intent.putExtra("deviceId",addedDeviceId);
            intent.putExtra("launchFrom","addDevice");
            startActivity(intent);
        }

        CommonUtils.showShortToastRes(R.string.share_device_success);
        addedDeviceId = null;
        isDeviceAdding = false;

        releaseConfig();
        finish();
    }

    /**
     * Handles a new device reported by local config (code 3019): marks config done, stops the
     * timeout, and binds when the result's model maps to deviceModel, failing otherwise.
     */
    protected void handleGetDeviceInfo(Message msg) {
        markConfigDone();
        handler.removeCallbacks(timeoutRunnable);
        configElapsedSec = 0;
        ConfigResult result = (ConfigResult) msg.obj;
        // Requires a device id and a model accepted by DeviceConfig.isValidLongKey;
        // DeviceConfig.getRealCode then returns the model to bind with, or null on a mismatch.
        if (result.getDid() != null && DeviceConfig.isValidLongKey(result.getModel())) {
            String matchedModel = DeviceConfig.getRealCode(deviceModel, result.getModel());
            if (matchedModel != null) {
                addedDeviceId = result.getDid();
                sendConfig(result.getDid(), matchedModel, result.getKey(), result.getRandom());
                // Kept so the bind-limit dialog in showConfigFailure can reset this device with
                // the same id, key and random.
                scanResult = result;
            } else {
                showConfigFailure(null);
                CommonUtils.showToastRes(RootActivity.context, R.string.tip_device_type_not_matching);
                LogUtils.logWarn(TAG, "扫码信息与设备信息不匹配");
            }
        } else {
            showConfigFailure(null);
        }
        // Local config is cancelled with the result's id on every path, success or failure.
        if (configHelper != null) {
            configHelper.cancelConfigWithReason(deviceModel, result.getDid());
        }
    }

    /**
     * Handles code 3022, sent when the device was already known or the BLE path finished for
     * operType 4 or 5; msg.obj may then be null. operType 4 and 5 close after the toast; operType
     * 6 requests a reset of the matching device and stays open.
     */
    protected void handleBindSuccess(Message msg) {
        markConfigDone();
        ConfigResult result = (ConfigResult) msg.obj;
        if (operType == 4) {
            CommonUtils.showShortToastRes(R.string.tip_user_device_binded);
        } else if (operType == 5) {
            BroadcastHandler.sendMsg(3005);
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_success);
        } else if (operType == 6) {
            if (result.getDid() != null && result.getDid().equals(deviceId)) {
                AccountDeviceRequests.resetDevice2(result.getDid(), result.getKey(), result.getRandom());
            } else {
                LogUtils.logError(TAG, "不该走到的地方，finish");
                showConfigFailure(null);
            }
        }
        if (result != null) {
            if (configHelper != null) {
                configHelper.cancelConfigWithReason(deviceModel, result.getDid());
            }
        }
        // operType 6 keeps the screen open after requesting the reset, leaving the outcome to a
        // later message.
        if (operType != 6) {
            finish();
        }
    }

    /**
     * Turns each BLE config message into checklist progress or an outcome: success messages tick
     * one row and advance configStep, failure messages go to showConfigFailure, and BLE_ON starts
     * a new attempt.
     */
    private void onConfigStatus(String mac, SteshBleManager.ConfigMessage message) {
        if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_SUCCESS) {
            configStep = stepBleConnected;
            imgConnDevice.clearAnimation();
            imgConnDevice.setImageResource(R.drawable.icon_finish);
            // The first MAC to connect becomes currentMac; a later different MAC is only logged
            // and does not replace it.
            if (currentMac == null) {
                currentMac = mac;
            } else if (!currentMac.equals(mac)) {
                LogUtils.logInfo(TAG, "onReceiveConfigStatus currMac not equal mac");
            }
            isOldWifiModel = BleManager.getInstance().isDeviceNotControllable(mac);
            LogUtils.logInfo(TAG, "onReceiveConfigStatus isOldWifiModel : " + isOldWifiModel);
            if (isOldWifiModel) {
                connWifiLayout.setVisibility(View.GONE);
                connNetworkLayout.setVisibility(View.GONE);
            }
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_TRANSPORT_SUCCESS) {
            // For devices without BLE control the Wi-Fi and network rows are hidden, so the step
            // jumps to stepNetConnected; a later failure for operType 4 then offers bind-by-MAC.
            configStep = stepDataSent;
            imgSendInfo.clearAnimation();
            imgSendInfo.setImageResource(R.drawable.icon_finish);
            if (isOldWifiModel) { // 老WIFI设备
                configStep = stepNetConnected;
            }
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_WIFI_SUCCESS) {
            configStep = stepWifiConnected;
            imgConnWifi.clearAnimation();
            imgConnWifi.setImageResource(R.drawable.icon_finish);
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_NET_SUCCESS) {
            configStep = stepNetConnected;
            imgConnNetwork.clearAnimation();
            imgConnNetwork.setImageResource(R.drawable.icon_finish);
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_SERVER_SUCCESS) {
            configStep = stepServerConnected;
            imgConnServer.clearAnimation();
            imgConnServer.setImageResource(R.drawable.icon_finish);
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_FAIL || message == SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_WIFI_FAIL) {
            showConfigFailure(null);
        } else if (message == SteshBleManager.ConfigMessage.BLE_ON) {
            startConfig();
        } else if (message == SteshBleManager.ConfigMessage.BLE_OFF) {
            showConfigFailure(null);
        } else if (message == SteshBleManager.ConfigMessage.DEVICE_MODEL_ERROR) {
            showConfigFailure(getString(R.string.device_model_not_match));
        } else if (message == SteshBleManager.ConfigMessage.DEVICE_NOT_IN_CONFIG) {
            showConfigFailure(null);
            CommonUtils.showShortToast(getString(R.string.device_not_in_config_status));
        }
    }

    /**
     * Used when device info arrives while the step is still stepDataSent: the Wi-Fi, network and
     * server rows never reported, so they are ticked as done.
     */
    private void resetStatusIcons() {
        if (configStep == stepDataSent) {
            imgConnWifi.clearAnimation();
            imgConnWifi.setImageResource(R.drawable.icon_finish);

            imgConnNetwork.clearAnimation();
            imgConnNetwork.setImageResource(R.drawable.icon_finish);

            imgConnServer.clearAnimation();
            imgConnServer.setImageResource(R.drawable.icon_finish);
        }
    }

    /**
     * Handles the device's own report after BLE config, matched by currentMac. It fixes the
     * checklist, stops the timeout and BLE config, then binds a new device (operType 4), reports
     * the update (operType 5) or requests a reset (operType 6).
     */
    private void handleDeviceInfo(DeviceSearchRspInfo result) {
        resetStatusIcons();
        handler.removeCallbacks(timeoutRunnable);
        configElapsedSec = 0;

        LogUtils.logInfo(TAG, "handleDeviceInfo 1");
        // BLE config is stopped before any server request, since the device has already reported.
        releaseConfig();

        // 上面处理了状态显示问题，这里额外处理
        imgConnNetwork.clearAnimation();
        imgConnNetwork.setImageResource(R.drawable.icon_finish);

        foundDeviceInfo = result;
        String devId = result.getDeviceId();
        BaseDevice device = DeviceManager2.getInstance().findDevice(devId);
        if (operType == 4) {
            LogUtils.logInfo(TAG, "handleDeviceInfo 2 :" + deviceModel + "," + deviceOldModel + "," + result.getDeviceModel());
            // 检查子设备型号是否匹配
            if (!deviceModel.equalsIgnoreCase(result.getDeviceModel())) {
                if (deviceOldModel == null || !deviceOldModel.equalsIgnoreCase(result.getDeviceModel())) {
                    showConfigFailure(getString(R.string.device_model_not_match));
                    return;
                }
            }

            // A device already known to DeviceManager2 is not bound again: the screen reports it
            // as bound, sends 3022 with no payload and closes.
            if (device != null) {
                CommonUtils.showShortToastRes(R.string.tip_user_device_binded);
                BroadcastHandler.sendMsg(3022, null);
                finish();
            } else {
                configStep = stepDeviceFound;
                LogUtils.logInfo(TAG, "handleDeviceInfo 3 : ");
                // The bind carries the device's key, its timestamp as a string, and the last
                // location stored in AppContext; completion is then awaited via handleDeviceOnline
                // or handleDeviceListReceived.
                if (result.getDeviceId() != null && DeviceConfig.isValidLongKey(result.getDeviceModel())) {
                    addedDeviceId = result.getDeviceId();
                    isBinding = false;
                    AccountDeviceRequests.bindDevice(result.getDeviceId(),
                            result.getDeviceModel(), result.getKey(), String.valueOf(result.getTimestamp()), null, AppContext.latitude, AppContext.longitude);
                } else {
                    LogUtils.logInfo(TAG, "handleDeviceInfo 4 : ");
                    showConfigFailure(null);
                    return;
                }
            }
        } else if (operType == 5) {
            BroadcastHandler.sendMsg(3005);
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_success);
            BroadcastHandler.sendMsg(3022, null);
            finish();
        } else if (operType == 6) {
            if (deviceId != null && deviceId.equals(devId)) {
                AccountDeviceRequests.resetDevice2(deviceId, result.getKey(), String.valueOf(result.getTimestamp()));
            } else {
                LogUtils.logError(TAG, "不该走到的地方，finish");
                showConfigFailure(null);
            }
        }
    }

    /**
     * isFinished stops showConfigProgress from restarting the checklist after a result;
     * releaseConfig stops BLE config.
     */
    private void markConfigDone() {
        isFinished = true;
        releaseConfig();
    }

    /**
     * Success closes the screen; failure goes to the failure UI, which for operType 5 and 6 shows
     * their fixed failure toasts.
     */
    protected void handleResult(Message msg, boolean isSuccess) {
        if (isSuccess) {
            finish();
        } else {
            showConfigFailure(null);
        }
    }

    /**
     * Offered when an add reached the network step but failed before the server: confirm binds by
     * MAC, cancel shows the same retry layout that showConfigFailure shows after this point. Any
     * dialog already showing is dismissed first, so only one is open.
     */
    private void showBindFailDialog() {
        if (cloudDialog != null && cloudDialog.isShowing()) {
            cloudDialog.dismiss();
        }
        cloudDialog = DialogFactory.createDialog(this, 1);
        cloudDialog.setCancelable(false);
        cloudDialog.hideTitle();
        cloudDialog.setContent(getString(R.string.bind_when_device_not_con_server));
        cloudDialog.setConfirmButton(R.string.confirm, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                bindDeviceByMac();
            }
        });
        cloudDialog.setCancelButton(R.string.cancel, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                retryBtn.setVisibility(View.VISIBLE);
                config_err_reason_layout.setVisibility(View.VISIBLE);
                configingStatusLayout.setVisibility(View.GONE);
                tvConnTip.setText(R.string.config_err_phone_net_err);
                tvConnTip.setTextColor(ContextCompat.getColor(AppContext.application,R.color.theme_color_blue));
            }
        });
        cloudDialog.show();
    }

    /**
     * Binds by MAC and model without waiting for the device to reach the server; both values are
     * required. isDeviceAdding is cleared so the timeout tick stops, and isBinding lets the
     * matching 3014 message finish the screen.
     */
    private void bindDeviceByMac(){
        if(TextUtils.isEmpty(configWifiMac) || TextUtils.isEmpty(configModel)){
            LogUtils.logInfo(TAG, "toBindDeviceByMac mCurrentConfigWifiMac or currentConfigModel null");
            return;
        }
        isDeviceAdding = false;
        showDialog(getString(R.string.tip_wait));

        isBinding = true;
        AccountDeviceRequests.bindDeviceByMac2("MT-" + configWifiMac.toLowerCase(),configModel);
    }

    /**
     * Ends the attempt as a failure: stops the tick, animations and BLE config, marks failed
     * checklist rows, then either offers bind-by-MAC or shows the retry layout plus a message that
     * depends on operType and the type of errMsg.
     */
    private void showConfigFailure(Object errMsg) {
        isDeviceAdding = false;
        configElapsedSec = 0;
        CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
        pulseAnimatorSet.cancel();
        circle3Img.clearAnimation();
        configingIcon.setVisibility(View.GONE);
        errIcon.setVisibility(View.VISIBLE);

        releaseConfig();
        if (!isFirstConfig) { // 若不是首次配网，一定会显示从哪一步开始失败的
            // Rows after the stored step turn to not-finished; for example, stepWifiConnected (3)
            // marks the network and server rows, while stepServerConnected and stepDeviceFound
            // change none.
            if (configStep == stepNone) {
                imgConnDevice.clearAnimation();
                imgConnDevice.setImageResource(R.drawable.icon_not_finish);

                imgSendInfo.clearAnimation();
                imgSendInfo.setImageResource(R.drawable.icon_not_finish);

                imgConnWifi.clearAnimation();
                imgConnWifi.setImageResource(R.drawable.icon_not_finish);

                imgConnNetwork.clearAnimation();
                imgConnNetwork.setImageResource(R.drawable.icon_not_finish);

                imgConnServer.clearAnimation();
                imgConnServer.setImageResource(R.drawable.icon_not_finish);
            } else if (configStep == stepBleConnected) {
                imgSendInfo.clearAnimation();
                imgSendInfo.setImageResource(R.drawable.icon_not_finish);

                imgConnWifi.clearAnimation();
                imgConnWifi.setImageResource(R.drawable.icon_not_finish);

                imgConnNetwork.clearAnimation();
                imgConnNetwork.setImageResource(R.drawable.icon_not_finish);

                imgConnServer.clearAnimation();
                imgConnServer.setImageResource(R.drawable.icon_not_finish);
            } else if (configStep == stepDataSent) {
                imgConnWifi.clearAnimation();
                imgConnWifi.setImageResource(R.drawable.icon_not_finish);

                imgConnNetwork.clearAnimation();
                imgConnNetwork.setImageResource(R.drawable.icon_not_finish);

                imgConnServer.clearAnimation();
                imgConnServer.setImageResource(R.drawable.icon_not_finish);
            } else if (configStep == stepWifiConnected) {
                imgConnNetwork.clearAnimation();
                imgConnNetwork.setImageResource(R.drawable.icon_not_finish);

                imgConnServer.clearAnimation();
                imgConnServer.setImageResource(R.drawable.icon_not_finish);
            } else if (configStep == stepNetConnected) {
                imgConnServer.clearAnimation();
                imgConnServer.setImageResource(R.drawable.icon_not_finish);
            }
            if (configStep == stepNetConnected && operType == 4) {
                // 需要添加到服务器失败重连UI
                showBindFailDialog();
                return;
            }
        }

        retryBtn.setVisibility(View.VISIBLE);
        config_err_reason_layout.setVisibility(View.VISIBLE);
        configingStatusLayout.setVisibility(View.GONE);

        tvConnTip.setText(R.string.config_err_phone_net_err);
        tvConnTip.setTextColor(ContextCompat.getColor(this,R.color.theme_color_blue));

        // operType 5 and 6 always get their own fixed toast, so errMsg is only read for other
        // operType values.
        if (operType == 5) {
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_fail);
        } else if (operType == 6) {
            CommonUtils.showShortToastRes(R.string.tip_reset_device_fail);
        } else if (errMsg instanceof String) {
            CommonUtils.showShortToast((String) errMsg);
        } else if (errMsg instanceof JSONObject) {
            // A JSON error is only acted on for code 20069, which opens a dialog offering a reset;
            // any other code adds no further message.
            JSONObject result = (JSONObject) errMsg;
            int resultCode = result.optInt("code", -1);
            if (20069 == resultCode) {
                final CloudDialog resetDialog = DialogFactory.createDialog(this, 1);
                resetDialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
                int maxCount = 0;
                try {
                    // bindLimit is parsed from a string; a missing or non-numeric value leaves 0
                    // in the dialog text.
                    maxCount = Integer.valueOf(result.optString("bindLimit"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                resetDialog.setContent(getString(R.string.tip_add_max_count, maxCount));
                ((CloudDialog.MessageDialog) resetDialog).centerTitleLayout();
                // The dialog stays open on confirm so a failed network or server check can be
                // retried; it is dismissed only after the reset request is sent.
                resetDialog.setDismissOnConfirm(false);
                resetDialog.setConfirmButton(getString(R.string.reset), new CloudDialog.ClickCallback() {
                    @Override
                    public void onAction() {
                        if (!NetworkUtils.isNetworkAvailable(WifiSmartConfigStatusActivity.this)) {
                            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                        } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                            CommonUtils.showShortToastRes(R.string.reset_fail);
                        } else {
                            isResetting = true;
                            // Uses scanResult from handleGetDeviceInfo; the wait dialog is shown
                            // with a 60-second limit while the reset result is pending.
                            AccountDeviceRequests.resetDevice2(scanResult.getDid(), scanResult.getKey(), scanResult.getRandom());
                            showDialog(getString(R.string.reset_loading), 60, false);
                            resetDialog.dismiss();
                        }
                    }
                });
                resetDialog.show();
            }
        } else {
            // With no usable errMsg, a reset started from the limit dialog reports reset failure
            // and closes its wait dialog; otherwise the generic add-failure toast is shown again.
            if (isResetting) {
                CommonUtils.showShortToastRes(R.string.reset_fail);
                isResetting = false;
                closeDialog();
            } else {
                CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
            }
        }
    }

    /**
     * Binds a device found by local config with the current stored location; handleGetDeviceInfo
     * passes the model returned by DeviceConfig.getRealCode, not the raw scan model.
     */
    protected void sendConfig(String valueOf, String configModel2,
                              String key, String timeStamp) {
        AccountDeviceRequests.bindDevice(valueOf, configModel2, key, timeStamp, null, AppContext.latitude, AppContext.longitude);
    }

    /**
     * Accepts a model map only when its model equals deviceModel ignoring case; deviceModel then
     * takes the map's casing, and the model and pin are sent to the device at currentMac. A
     * mismatch fails the attempt; a null map is ignored.
     */
    private void applyModelMap(DeviceModelMapInfo result) {
        if (result != null) {
            if (deviceModel != null && deviceModel.equalsIgnoreCase(result.getModel())) {
                deviceModel = result.getModel();
                DeviceModelInfo tmpInfo = new DeviceModelInfo();
                tmpInfo.setDeviceModel(deviceModel);
                tmpInfo.setDevicePin(result.getModelPin());
                tmpInfo.setMac(currentMac);
                BleManager.getInstance().sendDeviceModelInfo2(tmpInfo);
            } else {
                showConfigFailure(getString(R.string.device_model_not_match));
            }
        }
    }

    /**
     * Reads the intent extras, derives configModel, resolves the target MAC for operType 5 and 6,
     * registers the BLE listener, builds all animations and then runs the permission, location and
     * Bluetooth checks that lead to startConfig.
     */
    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topView);

        titleText.setText(R.string.conn_device);

        // Marks BLE configuration as in progress for the app; finish clears it again.
        AppContext.bleConfiguring = true;
        Intent intent = getIntent();
        wifiSsid = intent.getStringExtra("wifiSSID");
        wifiPwd = intent.getStringExtra("wifiPwd");
        deviceModel = intent.getStringExtra("deviceModel");
        deviceOldModel = intent.getStringExtra("deviceOldModel");
        operType = intent.getIntExtra("oper_type", 4);
        String addModetype = getIntent().getStringExtra("deviceAddType");
        LogUtils.logInfo(TAG, "添加方式 ：" + addModetype);

        // 增加限制对于某些类型
        if (AppContext.specialAddMode == true) {
            // 增加蓝牙模块配网取值的扩展处理
            if ("700".equals(addModetype) || "100".equals(addModetype)) {
                configModel = "yhsqgg";
            } else if ("400".equals(addModetype)) {
                configModel = "iyiilc";
                // For add type "400" configModel differs from deviceModel, so deviceModel is kept
                // as deviceOldModel and devices reporting either model still match.
                deviceOldModel = deviceModel;
            } else {
                configModel = deviceModel;
            }
        } else {
            configModel = deviceModel;
        }

        deviceConfigType = intent.getIntExtra("deviceConfigType", 1);
        // For operType 5 and 6 the device must already be known; if it is not, configWifiMac stays
        // null and releaseConfig falls back to stopping by model.
        if (operType == 5 || operType == 6) {
            deviceId = intent.getStringExtra("deviceId");
            BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
            if (device != null) {
                configWifiMac = device.getFormattedMac();
            } else {
                LogUtils.logInfo(TAG, "device null");
            }
        }

        locationClient = ((CloudWindowApp) getApplication()).appHelper;
        BleManager.getInstance().addListener(bleListener);

        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnim.setDuration(3000);
        rotateAnim.setInterpolator(new LinearInterpolator());

        // Pulses the first circle from scale 1 to 1.2 and back every 3 seconds, repeating until
        // showConfigFailure or onDestroy cancels the set.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(circle1Img, "scaleX", 1f, 1.2f, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(circle1Img, "scaleY", 1f, 1.2f, 1f);
        scaleXAnim.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnim.setRepeatMode(ObjectAnimator.RESTART);
        scaleYAnim.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnim.setRepeatMode(ObjectAnimator.RESTART);
        pulseAnimatorSet.setDuration(3000);
        pulseAnimatorSet.playTogether(scaleXAnim, scaleYAnim);
        pulseAnimatorSet.start();
        circle3Img.startAnimation(rotateAnim);

        // Each checklist row has its own spinner animation so onConfigStatus can stop rows one at
        // a time.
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

        configHelper = new DeviceConfig(this);
        // Runtime permission checks only exist from API 23; older versions go straight to the
        // Bluetooth check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getSavedLanguage();
        } else {
            if (BleManager.getInstance().isBleEnabled()) {
                // 延迟到下一个消息循环再开始配网
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startConfig();
                    }
                });
            } else {
                pendingLocationPermission = true;
                BleManager.getInstance().openBle2();
            }
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_wifi_config_status);
    }

    @Override
    protected void findViewById() {
        backImg = findViewById(R.id.back_img);
        titleText = (TextView) findViewById(R.id.title);
        topView = (View) findViewById(R.id.top);

        configingIcon = findViewById(R.id.img_conn_status_configing);
        errIcon = findViewById(R.id.img_conn_status_err);
        circle1Img = (ImageView) findViewById(R.id.img_config_circle1);
        circle3Img = (ImageView) findViewById(R.id.img_config_circle3);
        tvConnTip = (TextView) findViewById(R.id.tv_conn_tip);

        retryBtn = findViewById(R.id.retry_btn);
        config_err_reason_layout = (View) findViewById(R.id.config_err_reason_layout);
        see_reason_btn = (View) findViewById(R.id.tv_config_err_see_reason);

        tvConnServer = (TextView) findViewById(R.id.tv_conn_server);

        imgConnDevice = (ImageView) findViewById(R.id.img_conn_device);
        imgSendInfo = (ImageView) findViewById(R.id.img_send_info);
        imgConnWifi = (ImageView) findViewById(R.id.img_conn_wifi);
        imgConnServer = (ImageView) findViewById(R.id.img_conn_server);
        imgConnNetwork = (ImageView) findViewById(R.id.img_conn_network);

        tvSeeFailReason = (TextView) findViewById(R.id.tv_see_fail_reason);

        configingStatusLayout = (View) findViewById(R.id.configing_status_layout);
        connWifiLayout = (View) findViewById(R.id.conn_wifi_layout);
        connNetworkLayout = (View) findViewById(R.id.conn_network_layout);
    }

    /**
     * Stops local and BLE config before the default back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (configHelper != null) {
            configHelper.cancelConfig(deviceModel);
        }
        releaseConfig();
        super.onBackPressed();
    }

    /**
     * Clears the flag set in processLogic on every close path that goes through finish.
     */
    @Override
    public void finish() {
        super.finish();
        AppContext.bleConfiguring = false;
    }

    /**
     * Takes the first network-based fix with real coordinates, stores it as strings in AppContext
     * for bind requests, then stops the client; fixes of other types are ignored and updates
     * continue.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }

            if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                // Double.MIN_VALUE in either coordinate is treated as no position and logged as an
                // error, leaving the stored location unchanged.
                if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                    AppContext.longitude = String.valueOf(location.getLongitude());
                    AppContext.latitude = String.valueOf(location.getLatitude());
                    LogUtils.logError(TAG, "设备添加时所在位置：lon=" + AppContext.longitude + " lat=" + AppContext.latitude);
                } else {
                    LogUtils.logError(TAG, "设备添加时所在位置:error");
                }
                locationClient.stop();
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // BLE device scanning is stopped whenever the screen leaves the foreground.
        BleManager.getInstance().stopFindDevice2();
    }

}
