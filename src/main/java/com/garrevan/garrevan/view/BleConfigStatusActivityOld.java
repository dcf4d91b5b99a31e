/*
 * Runs a Bluetooth provisioning screen that brings one device, picked by the MAC address in the
 * launching intent, onto the network. It then binds it to the account, updates its Wi-Fi, or
 * resets it, depending on operType. processLogic reads the intent extras, registers configListener
 * with the shared BleManager and goes through the permission, location-service and Bluetooth
 * checks before calling startConfig. startConfig starts a one-second timer and the per-step
 * animations. Listener callbacks are filtered by bleMac and moved to the UI thread, where they
 * advance configStep or hand device info to handleDeviceInfo. Broadcast codes arriving in
 * handleMsg end the flow on success, removal or failure, and showFailure is the shared failure
 * path that stops configuration and picks the message to show.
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
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;

public class BleConfigStatusActivityOld extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag for every LogUtils call in this activity.
     */
    protected static String TAG = BleConfigStatusActivityOld.class.getSimpleName();
    // 从哪个入口进去配网
    private int configFrom;
    /**
     * Request code for the system location settings screen; onActivityResult uses it to check
     * location services and Bluetooth again when the user comes back.
     */
    public static final int REQUEST_CODE_LOCATION = 101;
    // wifi账号密码
    protected String wifiSsid;
    protected String wifiPassword;
    // 设备型号
    protected String intentModel;
    /**
     * Model that the device-reported model is compared against; it is the deviceModel extra when
     * configFrom is 1, otherwise intentModel, and message 2095 can replace it.
     */
    protected String model;
    /**
     * Defaults to 4; handleDeviceInfo binds a new device for 4, reports a Wi-Fi update for 5 and
     * sends a reset request for 6.
     */
    private int operType;
    /**
     * Second model accepted by the case-insensitive model check in handleDeviceInfo; it may be
     * null.
     */
    protected String oldModel;
    /**
     * The value "700" makes processLogic use a fixed model instead of the deviceModel extra.
     */
    protected String addType;
    // 跳转传过来
    private int configType;
    /**
     * Last device info accepted by handleDeviceInfo; null until then, and the reset dialog in
     * showFailure only appears when it is set.
     */
    private DeviceSearchRspInfo searchInfo;
    /**
     * Location service taken from the application object; onDestroy unregisters locationListener
     * from it and stops it.
     */
    protected LocationService locationHelper;
    private View backImage;
    private TextView titleText, networkText;
    private ImageView configCircle1, configCircle3;

    /**
     * True from startConfig until showFailure or exitConfig; timerTask only counts while it is
     * true, and codes 2005 and 2003 are ignored while it is false.
     */
    private boolean isConfiguring = false;
    /**
     * timerTask compares whole seconds, so the limit is 120000 / 1000 = 120 ticks of one second
     * each.
     */
    private static final int CONFIG_TIMEOUT_MS = 120000;  // 2分钟
    /**
     * Number of timer ticks so far; showFailure and handleDeviceInfo set it back to zero.
     */
    private int elapsedSeconds = 0;

    // 配置状态枚举
    private final int stepIdle = 0;             // 初始状态
    /**
     * Step values are ordered: startConfig resets to stepIdle and handleConfigMessage moves
     * forward, so showFailure can tell which step was in progress.
     */
    private final int stepDeviceConnected = 1;      // 2连接设备成功
    private final int stepServerConnected = 2;      // 3设备连接服务器成功
    private final int stepInfoReceived = 3;             // 4平台返回设备基本信息

    /**
     * Read by showFailure to decide which progress image to mark as failed; stepInfoReceived marks
     * none.
     */
    private int configStep;   // 手机连接设备，发送信息，连接网络，成功接收通知

    /**
     * bleMac filters every listener callback and is passed to each stopConfigByMac call. deviceId
     * comes from the intent for operType 5 or 6, and from the device report for operType 4.
     */
    private String deviceId, bleMac;
    /**
     * The three step animations are separate instances of one resource, so each step image can be
     * cleared on its own when that step finishes or fails.
     */
    private Animation rotateAnim,    // 转圈动画
            connDeviceAnim,     // 设备正在连接animation
            sendInfoAnim, netImageAnim;    // 正在传输信息,设备连接网络

    /**
     * Set when the reset request is sent from the dialog; the next showFailure that gets no JSON
     * data shows a reset failure, closes the loading dialog and clears this flag.
     */
    private boolean resetPending = false;
    private View topBar, retryButton, seeReasonText, configingLayout, configingStatusView, errStatusView;
    private TextView tipText, failReasonText;
    private View errReasonLayout;
    private ImageView deviceImage, sendInfoImage, netImage;

    private ImageView statusIcon;
    private ImageView extraIcon;


    /**
     * Every view stored here is used later without a null check by processLogic, startConfig,
     * showFailure or onDestroy, so each id must exist in the layout set by loadViewLayout.
     */
    @Override
    protected void findViewById() {
        backImage = findViewById(R.id.back_img);
        titleText = (TextView)findViewById(R.id.title);
        topBar = findViewById(R.id.top);

        configingStatusView = findViewById(R.id.img_conn_status_configing);
        errStatusView = findViewById(R.id.img_conn_status_err);
        configCircle1 = (ImageView) findViewById(R.id.img_config_circle1);
        configCircle3 = (ImageView) findViewById(R.id.img_config_circle3);
        networkText = (TextView) findViewById(R.id.tv_device_conn_network);

        deviceImage = (ImageView) findViewById(R.id.img_conn_device);
        sendInfoImage = (ImageView) findViewById(R.id.img_send_info);
        netImage = (ImageView) findViewById(R.id.img_device_conn_network);

        failReasonText = (TextView) findViewById(R.id.tv_see_fail_reason);
        retryButton = findViewById(R.id.retry_btn);
        tipText = (TextView) findViewById(R.id.tv_conn_tip);
        errReasonLayout = findViewById(R.id.config_err_reason_layout);
        seeReasonText = findViewById(R.id.tv_config_err_see_reason);
        configingLayout = findViewById(R.id.configing_status_layout);
    }

    /**
     * Handles app-wide broadcast codes; most branches act only when the payload or current state
     * belongs to this configuration.
     */
    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 2005:
                // While adding a device whose id is known, configuration ends successfully as soon
                // as DeviceManager2 reports that device online.
                if (isConfiguring && deviceId != null && operType == 4) {
                    BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                    if (device != null && device.isOnline()) {
                        exitConfig();
                    }
                }
                break;
            case 2003:
                if (isConfiguring && deviceId != null && operType == 4) {
                    BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                    if (device != null && device.isOnline()) {
                        exitConfig();
                    } else {
                        // If the device is not online yet, timeoutTask ends the screen after 10
                        // seconds whatever the device state.
                        handler.postDelayed(timeoutTask, 10000);
                    }
                }
                break;
            case 3018:
                // showFailure stops configuration and updates the views first, then the activity
                // closes.
                showFailure(null);
                finish();
                break;
            case 9017:
                // The payload must be a string that MsgParser can parse. During a Wi-Fi update or
                // reset, the screen closes when the same device reports an unbind or reset.
                if (msg.obj instanceof String) {
                    Msg msg2 = MsgParser.parseMsg((String)msg.obj);
                    if (msg2 != null && deviceId != null && (operType == 6 || operType == 5)) {
                        if (deviceId.equals(msg2.getDeviceId())&&("unbind".equals(msg2.getOfficialId())||"reset".equals(msg2.getOfficialId()))) {
                            LogUtils.logError(TAG, "device has been deleted,finish");
                            finish();
                        }
                    }
                }
                break;
            case 2095:
                // Model lookup result. When configFrom is 1, a null or different model fails the
                // flow; for example "AB12" and "ab12" match because the compare ignores case.
                DeviceModelMapInfo info = (DeviceModelMapInfo) msg.obj;
                if (info != null) {
                    if (configFrom == 1 && (model == null || !model.equalsIgnoreCase(info.getModel()))) {
                        showFailure(getString(R.string.device_model_not_match));
                        // Leaves the switch early so the mismatched model and pin are never sent
                        // to the device.
                        break;
                    }
                    model = info.getModel();
                    DeviceModelInfo modelInfo = new DeviceModelInfo();
                    modelInfo.setDeviceModel(model);
                    modelInfo.setDevicePin(info.getModelPin());
                    // Sends the resolved model and its pin to the device over Bluetooth so
                    // configuration can continue.
                    BleManager.getInstance().sendDeviceModelInfo2(modelInfo);
                }
                break;
            case 2096:
                // Shows the payload text and stops configuration for this MAC without using the
                // failure views.
                CommonUtils.showShortToast((String) msg.obj);
                BleManager.getInstance().stopConfigByMac(bleMac);
                break;
            case 9028:
                showFailure(null);
                break;
            case 3015:
                // The payload is passed through unchanged; showFailure accepts null, a String or a
                // JSONObject.
                showFailure(msg.obj);
                break;
            case 9027:
                finish();
                break;
        }
    }

    /**
     * Uses only network-type location fixes. It stores the coordinates as strings in AppContext,
     * where sendDeviceInfo reads them for the bind request.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null) {
                return;
            }
            if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                    // 获取纬度和经度，两个都需要判断
                    if (Double.MIN_VALUE == bdLocation.getLatitude() || Double.MIN_VALUE == bdLocation.getLongitude()) {
                        LogUtils.logError(TAG, "设备添加时所在位置:error");
                    } else {
                        AppContext.longitude = String.valueOf(bdLocation.getLongitude());
                        AppContext.latitude = String.valueOf(bdLocation.getLatitude());
                        LogUtils.logError(TAG, "设备添加时所在位置：" + "lon=" + AppContext.longitude + " lat=" + AppContext.latitude);
                    }
                    // Stops updates after the first network-type fix, whether or not coordinates
                    // were stored.
                    locationHelper.stop();
                }
            }
        }
    };

    /**
     * Receives BleManager callbacks for every device; each one is ignored unless its MAC equals
     * bleMac.
     */
    private BleManager.BleListener configListener = new BleManager.BleListener() {
        @Override
        public void onFoundDevice(FoundDevice info) {
            LogUtils.logInfo(TAG, "onFindDevice : " + info.getDeviceName());
        }

        @Override
        public void onReceiveDeviceInfo(final DeviceSearchRspInfo info) {
            if (info != null) {
                LogUtils.logInfo(TAG, "onReceiveDeviceInfo mac, curMac: " + info.getMac() + "," + bleMac);
                if (info.getMac() != null && info.getMac().equals(bleMac)) {
                    // Device info and config messages change views and shared state, so they are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleDeviceInfo(info);
                        }
                    });
                }
            }
        }

        @Override
        public void onConfig(final String mac, final SteshBleManager.ConfigMessage configMessage) {
            LogUtils.logInfo(TAG, "onConfig mac, curMac: " + mac + "," + bleMac);
            if (mac != null && mac.equals(bleMac)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleConfigMessage(mac, configMessage);
                    }
                });
            }
        }

        @Override
        public void onReceiveThirdModel(String mac, String thirdModel, String thirdModelExtr) {
            LogUtils.logInfo(TAG, "onReceiveThirdModel mac, curMac: " + mac + "," + bleMac);
            if (mac != null && mac.equals(bleMac)) {
                // Starts a model lookup from the device's third-party model without switching
                // threads; the activity gets the result as a broadcast code.
                AccountDeviceRequests.getModelInfoByThirdModel2(thirdModel, thirdModelExtr);
            }
        }
    };

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true, 51).init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_config_status_old);
    }

    /**
     * Same order of checks as checkLocationPermission, except that this closes the screen instead
     * of asking again when location services are still off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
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

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Stops configuration for this MAC before the default back handling closes the screen.
        BleManager.getInstance().stopConfigByMac(bleMac);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_img) {
            BleManager.getInstance().stopConfigByMac(bleMac);
            finish();
        } else if (v.getId() == R.id.retry_btn) {
            startConfig();
        } else if (v.getId() == R.id.tv_config_err_see_reason) {
            // Opens an in-app web page; the url and title extras are read by WebViewActivity.
            Intent intent = new Intent(BleConfigStatusActivityOld.this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
            intent.putExtra("title", getString(R.string.conn_device));
            startActivity(intent);
        }
    }

    /**
     * Created on the thread that builds the activity, so timerTask and timeoutTask run on that
     * thread and touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Reposts itself every second while isConfiguring is true. At tick 120 it calls showFailure,
     * which clears isConfiguring, so the tick already posted does nothing and the chain stops.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (isConfiguring) {
                    elapsedSeconds++;
                    handler.postDelayed(this, 1000);
                    if (elapsedSeconds >= CONFIG_TIMEOUT_MS / 1000) {
                        showFailure(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted by the code 2003 branch; when it runs it ends configuration and closes the screen.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            exitConfig();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending tick so the timer does not touch views after destruction.
        handler.removeCallbacks(timerTask);

        if (locationHelper != null) {
            locationHelper.unregisterListener(locationListener);
            locationHelper.stop();
        }
        // Stops the device configuration and removes the listener so BleManager callbacks no
        // longer reach this activity.
        BleManager.getInstance().stopConfigByMac(bleMac);
        BleManager.getInstance().removeListener(configListener);
        deviceImage.clearAnimation();
        sendInfoImage.clearAnimation();
        netImage.clearAnimation();
        // Cancels the step animations that startConfig may have left running.
        connDeviceAnim.cancel();
        sendInfoAnim.cancel();
        netImageAnim.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // 验证位置服务是否打开
                        checkLocationPermission();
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

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topBar);
        titleText.setText(R.string.conn_device);

        Intent intent = getIntent();
        wifiSsid = intent.getStringExtra("wifiSSID");
        wifiPassword = intent.getStringExtra("wifiPwd");

        addType = intent.getStringExtra("deviceAddType");
        configFrom = intent.getIntExtra("deviceConfigFrom", 1);

        bleMac = intent.getStringExtra("bleDeviceMac");
        LogUtils.logInfo(TAG, "配置来自 ：" + configFrom + ", mac : " + bleMac);

        // An add type of "700" replaces the intent model with a fixed value.
        if ("700".equals(addType)) {
            intentModel = "yhsqgg";
        } else {
            intentModel = intent.getStringExtra("deviceModel");
        }
        // Only configFrom 1 takes the raw deviceModel extra; any other value reuses intentModel,
        // which already has the "700" rule applied.
        if (configFrom == 1) {
            model = intent.getStringExtra("deviceModel");
        } else {
            model = intentModel;
        }
        oldModel = intent.getStringExtra("deviceOldModel");

        // Missing extras default to operType 4 and configType 3.
        operType = intent.getIntExtra("oper_type", 4);
        configType = intent.getIntExtra("deviceConfigType", 3);
        // Only Wi-Fi update and reset know the device id in advance; for adding it comes from the
        // device report.
        if(operType == 5||operType ==6){
            deviceId = intent.getStringExtra("deviceId");
        }
        BleManager.getInstance().addListener(configListener);
        locationHelper = ((CloudWindowApp) getApplication()).appHelper;

        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);// 加载动画资源文件
        rotateAnim.setDuration(3000);
        rotateAnim.setInterpolator(new LinearInterpolator());

        // Pulses the first circle from 1.0 to 1.2 and back on both axes together, repeating
        // without end, with a 3000 ms duration.
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(configCircle1, "scaleX", 1.0f, 1.2f, 1.0f);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(configCircle1, "scaleY", 1.0f, 1.2f, 1.0f);
        animatorScaleX.setRepeatCount(ObjectAnimator.INFINITE);
        animatorScaleX.setRepeatMode(ObjectAnimator.RESTART);
        animatorScaleY.setRepeatCount(ObjectAnimator.INFINITE);
        animatorScaleY.setRepeatMode(ObjectAnimator.RESTART);
        // animatorSet is declared further down, but field initializers run before any method, so
        // it is already set here.
        animatorSet.setDuration(3000);
        animatorSet.playTogether(animatorScaleX, animatorScaleY);
        animatorSet.start();
        configCircle3.startAnimation(rotateAnim);


        connDeviceAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connDeviceAnim.setDuration(2000);
        connDeviceAnim.setInterpolator(new LinearInterpolator());
        sendInfoAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        sendInfoAnim.setDuration(2000);
        sendInfoAnim.setInterpolator(new LinearInterpolator());
        netImageAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        netImageAnim.setDuration(2000);
        netImageAnim.setInterpolator(new LinearInterpolator());

        // From API 23 location access is a runtime permission, so the permission chain runs first.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermission();
        } else {
            if (BleManager.getInstance().isBleEnabled()) {
                // Posting delays startConfig until the current message on the main looper is done.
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
        backImage.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        seeReasonText.setOnClickListener(this);
    }

    /**
     * Success exit: clearing isConfiguring first stops the timer from failing while the activity
     * finishes.
     */
    private void exitConfig() {
        isConfiguring = false;
        BleManager.getInstance().stopConfigByMac(bleMac);
        finish();
    }

    private AnimatorSet animatorSet = new AnimatorSet();

    /**
     * With location services on, configuration starts if Bluetooth is on; otherwise Bluetooth is
     * turned on, and handleConfigMessage calls startConfig when BLE_ON arrives.
     */
    private void checkLocationPermission() {
        if (BleManager.getInstance().isLocationEnabled()) {
            if (BleManager.getInstance().isBleEnabled()) {
                startConfig();
            } else {
                BleManager.getInstance().openBle2();
            }
        } else {
            // The dialog cannot be cancelled, so the user must either leave the screen or open the
            // location settings.
            new AlertDialog.Builder(this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_notify).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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

    /**
     * The context is cast to Activity, so RootActivity.context must hold an Activity or the cast
     * throws.
     */
    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_LOCATION);
    }

    /**
     * Called from the permission chain, retry, onActivityResult and BLE_ON; it resets the screen
     * to the in-progress state each time.
     */
    private void startConfig() {
        isConfiguring = true;
        configingStatusView.setVisibility(View.VISIBLE);
        errStatusView.setVisibility(View.GONE);
        // Starts the pulse only if it is not running, so calling this again does not restart an
        // animation already in progress.
        if (!animatorSet.isRunning()) {
            animatorSet.start();
        }
        configCircle3.startAnimation(rotateAnim);

        // The location listener is registered only when AppConfig.soundEnabledFlag is set.
        if (AppConfig.soundEnabledFlag) {
            locationHelper.registerListener(locationListener);
            locationHelper.start();
        }
        locationHelper.start();

        retryButton.setVisibility(View.INVISIBLE);
        // Resets the step and the three progress images so a retry starts from the first step.
        configStep = stepIdle;
        deviceImage.setImageResource(R.drawable.icon_not_start);
        sendInfoImage.setImageResource(R.drawable.icon_not_start);
        netImage.setImageResource(R.drawable.icon_not_start);

        deviceImage.startAnimation(connDeviceAnim);
        sendInfoImage.startAnimation(sendInfoAnim);
        netImage.startAnimation(netImageAnim);

        errReasonLayout.setVisibility(View.GONE);
        configingLayout.setVisibility(View.VISIBLE);
        tipText.setText(R.string.device_config_connecting);
        tipText.setTextColor(ContextCompat.getColor(this, R.color.c3));
        getSavedLanguage();

        // Removes any pending tick before posting a new one, so repeated calls never run two timer
        // chains at once.
        handler.removeCallbacks(timerTask);
        handler.postDelayed(timerTask, 1000);
    }

    /**
     * 子类可覆盖的钩子，此处不做任何事
     */
    protected void getSavedLanguage() {

    }

    /**
     * Without location permission it only shows a dialog that can open the app settings, so
     * configuration starts later through another path. With permission it goes on to the
     * location-service check.
     */
    protected void checkPermission() {
        if (!BleManager.getInstance().hasLocationPermission()) {
            try {
                final Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        PermissionUtil.openAppSettings(BleConfigStatusActivityOld.this);
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } catch (Exception e) {
                // If the dialog cannot be built, the failure is only logged and the screen stays
                // idle.
                LogUtils.logWarn(TAG, "checkPermission new dialog error:" + e.getMessage());
            }
        } else {
            checkLocationPermission();
        }
    }

    /**
     * Stops configuration, switches to the error views and marks the unfinished step. The message
     * then depends on operType first and on data second: a JSONObject, a pending reset or a
     * non-empty String.
     */
    protected void showFailure(Object data) {
        isConfiguring = false;
        elapsedSeconds = 0;
        BleManager.getInstance().stopConfigByMac(bleMac);
        animatorSet.cancel();
        configCircle3.clearAnimation();

        configingStatusView.setVisibility(View.GONE);
        errStatusView.setVisibility(View.VISIBLE);

        // 进度中的动画结束
        if (configStep == stepIdle) {
            deviceImage.clearAnimation();
            deviceImage.setImageResource(R.drawable.icon_not_finish);
        } else if (configStep == stepDeviceConnected) {
            sendInfoImage.clearAnimation();
            sendInfoImage.setImageResource(R.drawable.icon_not_finish);
        } else if (configStep == stepServerConnected) {
            netImage.clearAnimation();
            netImage.setImageResource(R.drawable.icon_not_finish);
            networkText.setText(R.string.device_con_net_timeout);
        }
        retryButton.setVisibility(View.VISIBLE);
        errReasonLayout.setVisibility(View.VISIBLE);

        configingLayout.setVisibility(View.GONE);
        tipText.setText(R.string.config_err_phone_net_err);
        tipText.setTextColor(ContextCompat.getColor(this, R.color.theme_color_blue));
        if (operType == 5) {
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_fail);
        } else if (operType == 6) {
            CommonUtils.showShortToastRes(R.string.tip_reset_device_fail);
        } else if (data instanceof JSONObject) {
            final JSONObject temp = (JSONObject) data;
            // Needs code 20069 and a device report. For example, {"code":20069,"bindLimit":"3"}
            // shows the limit 3, while a bindLimit that is missing or not a number falls back to
            // 0.
            if (20069 == temp.optInt("code", -1) && searchInfo != null) {
                final CloudDialog dialog = DialogFactory.createDialog(this, 1);
                dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
                int bindLimit = 0;
                try {
                    bindLimit = Integer.valueOf(temp.optString("bindLimit"));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                dialog.setContent(getString(R.string.tip_add_max_count, bindLimit));
                ((CloudDialog.MessageDialog) dialog).centerTitleLayout();
                // The dialog stays open when the network or server check fails, so the user can
                // try again.
                dialog.setDismissOnConfirm(false);
                dialog.setConfirmButton(getString(R.string.reset), new CloudDialog.ClickCallback() {

                    @Override
                    public void onAction() {
                        if (!NetworkUtils.isNetworkAvailable(BleConfigStatusActivityOld.this)) {
                            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                        } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                            CommonUtils.showShortToastRes(R.string.reset_fail);
                        } else {
                            // Set before the request so a later failure is shown as a reset
                            // failure.
                            resetPending = true;
                            AccountDeviceRequests.resetDevice2(searchInfo.getDeviceId(), searchInfo.getKey(), String.valueOf(searchInfo.getTimestamp()));
                            showDialog(getString(R.string.reset_loading), 60, false);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            } else {
                CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
            }
        } else if (resetPending) {
            // A pending reset that fails without JSON data shows the reset failure and closes the
            // loading dialog opened by the confirm action.
            CommonUtils.showShortToastRes(R.string.reset_fail);
            resetPending = false;
            closeDialog();
        } else if ((data instanceof String) && !TextUtils.isEmpty((String) data)) {
            CommonUtils.showShortToast((String) data);
        } else {
            CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
        }
    }

    /**
     * Device report for bleMac: stops the timer and the Bluetooth configuration, marks the network
     * step done and then acts according to operType.
     */
    private void handleDeviceInfo(DeviceSearchRspInfo info) {
        handler.removeCallbacks(timerTask);
        elapsedSeconds = 0;

        LogUtils.logInfo(TAG, "handleDeviceInfo 1");
        BleManager.getInstance().stopConfigByMac(bleMac);
        netImage.clearAnimation();
        netImage.setImageResource(R.drawable.icon_finish);

        searchInfo = info;
        String devId = info.getDeviceId();
        BaseDevice dmi = DeviceManager2.getInstance().findDevice(devId);
        if (operType == 4) {
            LogUtils.logInfo(TAG, "handleDeviceInfo 2 :" + model + "," + oldModel + "," + info.getDeviceModel());
            // Accepts the report if it matches model or oldModel, ignoring case. For example,
            // model "X1" with oldModel "X0" accepts a reported "x0".
            if (!model.equalsIgnoreCase(info.getDeviceModel()) && (oldModel == null || !oldModel.equalsIgnoreCase(info.getDeviceModel()))) {
                // 判断设备型号是否匹配
                showFailure(getString(R.string.device_model_not_match));
            } else if (dmi != null) {
                CommonUtils.showShortToastRes(R.string.tip_user_device_binded);
                BroadcastHandler.sendMsg(3022, null);
                finish();
            } else {
                configStep = stepInfoReceived;
                LogUtils.logInfo(TAG, "handleDeviceInfo 3 : ");
                // Binding needs a device id and a model that DeviceConfig knows a category for;
                // otherwise the flow fails.
                if (info.getDeviceId() != null && DeviceConfig.hasDeviceCategory(info.getDeviceModel())) {
                    deviceId = info.getDeviceId();
                    sendDeviceInfo(info);
                } else {
                    LogUtils.logInfo(TAG, "handleDeviceInfo 4 : ");
                    showFailure(null);
                }
            }
        } else if (operType == 5) {
            // Wi-Fi update finishes as soon as the device reports, sending broadcasts 3005 and
            // 3022.
            BroadcastHandler.sendMsg(3005);
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_success);
            BroadcastHandler.sendMsg(3022, null);
            finish();
        } else if (operType == 6) {
            // A reset is requested only if the reporting device is the one passed in the intent.
            if(deviceId!=null&&deviceId.equals(devId)) {
                AccountDeviceRequests.resetDevice2(deviceId, info.getKey(), String.valueOf(info.getTimestamp()));
            }else{
                LogUtils.logError(TAG,"不该走到的地方，finish");
                showFailure(null);
            }
        }
    }

    /**
     * Sends the bind request with the device's key and timestamp and whatever coordinates
     * locationListener last stored in AppContext.
     */
    protected void sendDeviceInfo(DeviceSearchRspInfo info) {
        AccountDeviceRequests.bindDevice(info.getDeviceId(), info.getDeviceModel(), info.getKey(), String.valueOf(info.getTimestamp()), null, AppContext.latitude, AppContext.longitude);
    }

    /**
     * Maps each device config message to a step change, a restart or a failure; other messages are
     * ignored.
     */
    private void handleConfigMessage(String mac, SteshBleManager.ConfigMessage message) {
        if (message == SteshBleManager.ConfigMessage.CONFIG_SUCCESS_OLD) {
            sendInfoImage.clearAnimation();
            sendInfoImage.setImageResource(R.drawable.icon_finish);
        } else if (message == SteshBleManager.ConfigMessage.CONFIG_FAIL) {
            showFailure(null);
        } else if (message == SteshBleManager.ConfigMessage.CONN_DEVICE_SUCCESS_OLD) {
            // Marks device connection done; showFailure will now mark the send-info step instead.
            configStep = stepDeviceConnected;
            deviceImage.clearAnimation();
            deviceImage.setImageResource(R.drawable.icon_finish);
        } else if (message == SteshBleManager.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS_OLD) {
            // Only advances the step; the network image stays animated until handleDeviceInfo.
            configStep = stepServerConnected;
        } else if (message == SteshBleManager.ConfigMessage.BLE_ON) {
            // Bluetooth was turned on after a request, so configuration starts from the beginning.
            startConfig();
        } else if (message == SteshBleManager.ConfigMessage.BLE_OFF) {
            showFailure(null);
        } else if (message == SteshBleManager.ConfigMessage.DEVICE_MODEL_ERROR) {
            showFailure(getString(R.string.device_model_not_match));
        }
    }

}
