/*
 * Provisions a device over its own Wi-Fi hotspot. processLogic reads the router SSID, password,
 * device model and operation type from the launching intent, registers a receiver for scan and
 * connectivity broadcasts, starts the progress animations and posts startConfig. startConfig
 * resets the attempt flags, starts a one-second timeout tick and a Wi-Fi scan. When a scanned
 * hotspot matches the model, wifiReceiver hands the credentials to DeviceConfig.startConfigAlt.
 * Callbacks from configListener come back as numbered BroadcastHandler messages that handleMsg
 * dispatches to the result, binding and failure methods, which share the boolean fields below.
 */
package com.garrevan.garrevan.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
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
import com.garrevan.baseapp.R;
import com.garrevan.util.ConfigListener;
import com.garrevan.util.ConfigListener.ApConfigCodeMessage;
import com.garrevan.util.ConfigResult;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.adapter.LoginHelper;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

import java.util.List;

import org.json.JSONObject;

/**
 * Runs one provisioning attempt at a time, plus its retries; startConfig sets the boolean fields
 * below, onConfigFailed clears them, and handleMsg reads them to decide whether a late message
 * still belongs to the current attempt.
 */
public class WifiApConfigStatusActivity extends BaseActivity implements View.OnClickListener {
    private ImageView circle1Image;
    private TextView titleView5;
    private View topView;
    private TextView tipView;
    private View retryButton;
    private View backButton;

    private ImageView circle3Image;
    private Animation rotateAnimation;

    private String wifiSsid;
    private String wifiPassword;

    /**
     * True from startConfig until the bind request, completion or failure; timeoutRunnable only
     * keeps ticking while it is set, and message 2005 only completes an add while it is set.
     */
    private boolean configuring = false;
    /**
     * Set only when the device reports it could not return to the router network; the connectivity
     * branch of wifiReceiver then logs in again once the phone rejoins wifiSsid.
     */
    private boolean restoreFailed = false;
    /**
     * Device id from the accepted config result; getSavedLanguage looks it up to decide whether to
     * open the type-match page, then clears it.
     */
    private String pendingDeviceId;
    /**
     * Seconds counted by timeoutRunnable, compared with CONFIG_TIMEOUT_MS / 1000, which is 180.
     */
    private int elapsedSeconds = 0;

    // 操作类型 oper_type：4 添加设备，5 修改WiFi，6 重置设备
    private int operType;
    /**
     * Read from the intent only for operations 5 and 6, and replaced by the configured device id
     * in handleConfigResult; while it is null, messages 2003, 2005 and 9017 are ignored.
     */
    private String deviceId;

    private String deviceModel;
    private int deviceConfigType; // 配网方式

    protected DeviceConfig configManager = null;
    protected LocationService locationManager;
    private View configingImage;
    private View configErrImage;
    private ConfigResult configResult;
    /**
     * Set when the user confirms a reset from the bind-limit dialog, so the next failure without a
     * reason reports a reset failure and closes the loading dialog instead of showing the generic
     * toast.
     */
    private boolean resetting = false;
    // 等待扫描结果以查找设备所在wifi热点
    private boolean waitingScan = false;
    /**
     * Set by message 3014; message 2003 only completes an add when it is true.
     */
    private boolean deviceConnected = false;
    // 设备恢复路由WiFi结束
    private boolean restoreSuccess = false;
    /**
     * Three minutes, 180000 ms; timeoutRunnable divides it by 1000 to compare against its
     * one-second ticks.
     */
    private static final int CONFIG_TIMEOUT_MS = 3 * 60 * 1000;
    private View seeReasonView;
    private View configErrReasonLayout;
    /**
     * Pulses circle1Image; held in a field so startConfig, onConfigFailed and onDestroy can
     * restart or cancel the same set.
     */
    private AnimatorSet loadingAnimatorSet = new AnimatorSet();

    /**
     * Stores a network-based position fix in AppContext, where sendDeviceInfo reads it for the
     * bind request; fixes of other types are ignored and updates continue.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null && location.getLocType() == BDLocation.TypeNetWorkLocation) {
                if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    // A latitude or longitude equal to Double.MIN_VALUE is treated as no position,
                    // leaving the previous AppContext values in place.
                    if (location.getLatitude() != Double.MIN_VALUE
                            && location.getLongitude() != Double.MIN_VALUE) {
                        AppContext.longitude = String.valueOf(location.getLongitude());
                        AppContext.latitude = String.valueOf(location.getLatitude());
                        LogUtils.logError(TAG, "设备添加时所在位置：lon=" + AppContext.longitude + " lat=" + AppContext.latitude);
                    } else {
                        LogUtils.logError(TAG, "设备添加时所在位置:error");
                    }
                }
                // Stops after the first network fix, even when its coordinates were rejected.
                locationManager.stop();
            }
        }
    };
    /**
     * Turns DeviceConfig callbacks into BroadcastHandler messages, so the handling runs in
     * handleMsg rather than inside the callback.
     */
    private ConfigListener configListener = new ConfigListener() {

        @Override
        public void onDeviceAdded(ConfigResult result) {
            String onlName = result.getDid();
            LogUtils.logInfo(TAG, "configListener onSuccess did : " + onlName);
            // A device already in the local list goes to onDeviceBound through 3022; an unknown
            // one goes to handleConfigResult through 3019 to be bound.
            BaseDevice device = DeviceManager2.getInstance().findDevice(onlName);
            if (device == null) {
                BroadcastHandler.sendMsg(3019, result);
            } else {
                BroadcastHandler.sendMsg(3022, result);
            }
        }

        @Override
        public void onStatusChanged(ApConfigCodeMessage msg) {
            BroadcastHandler.sendMsg(2094, msg);
        }

        @Override
        public void onFinish() {
        }
    };

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // Scan broadcasts are ignored unless a scan was requested by startConfig, message
                // 3011 or a failed hotspot connection.
                if (waitingScan) {
                    configManager.stopWifiScan();
                    LogUtils.logInfo(TAG, "onReceive scan result: " + configManager.getWifiUtil().getScanResults());
                    // Tries the device model first, then the fixed fallback token; see
                    // findMatchingScanResult for how hotspot names are split and compared.
                    String deviceWifiSignal = findMatchingScanResult(deviceModel);
                    if (deviceWifiSignal == null) {
                        deviceWifiSignal = findMatchingScanResult("yhsqgg");
                    }
                    if (deviceWifiSignal == null) {
                        // 未搜索到指定热点继续搜索
                        configManager.startWifiScan();
                    } else {
                        // Cleared before starting, so a further scan broadcast does not start a
                        // second configuration run.
                        waitingScan = false;
                        // Passes the full matched hotspot SSID along with the router credentials
                        // and configListener.
                        configManager.startConfigAlt(deviceModel,//
                                1, wifiSsid, wifiPassword,//
                                deviceWifiSignal, configListener);
                    }
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                if (wifi != null && NetworkInfo.State.CONNECTED == wifi) {
                    String connWifiSsid = configManager.getWifiUtil().getCurrentSsid();
                    // Only after a reported restore failure: once the phone is back on the router
                    // SSID, it logs in again after 2 seconds, the same step the restore-success
                    // path takes.
                    if (wifiSsid != null && wifiSsid.equals(connWifiSsid) && restoreFailed) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LoginHelper.login2(WifiApConfigStatusActivity.this, 10002, UserSession.currentUser);
                            }
                        }, 2000);
                    }
                }
            }
        }
    };
    /**
     * Bound to the looper of the thread that constructs the activity; it carries the timeout tick,
     * the delayed success check and the delayed logins, and onDestroy removes all of them.
     */
    private Handler handler = new Handler();

    @Override
    protected void findViewById() {
        backButton = findViewById(R.id.back_img);
        titleView5 = (TextView) findViewById(R.id.title);
        topView = findViewById(R.id.top);
        configingImage = findViewById(R.id.img_conn_status_configing);
        configErrImage = findViewById(R.id.img_conn_status_err);
        circle1Image = (ImageView) findViewById(R.id.img_config_circle1);

        circle3Image = (ImageView) findViewById(R.id.img_config_circle3);
        tipView = (TextView) findViewById(R.id.tv_conn_tip);
        retryButton = findViewById(R.id.retry_btn);
        configErrReasonLayout = findViewById(R.id.config_err_reason_layout);
        seeReasonView = findViewById(R.id.tv_config_err_see_reason);
    }

    /**
     * Dispatches numbered messages from BroadcastHandler; the flag and operType checks in each
     * case decide whether a message still applies to the current attempt.
     */
    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 1007:
                // The bind request waits for the device to report its restore result;
                // sendDeviceInfo also does nothing until configResult is set.
                if (restoreSuccess) {
                    sendDeviceInfo();
                }
                break;
            case 2003: {
                // For an add after the device connected, it finishes at once if the device is
                // already online; otherwise successRunnable runs 10 seconds later and finishes
                // whether or not the device came online.
                if (deviceId != null && deviceConnected && operType == 4) {
                    BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                    if (device != null && device.isOnline()) {
                        getSavedLanguage();
                    } else {
                        handler.postDelayed(successRunnable, 10 * 1000);
                    }
                }
            }
            break;
            case 2005: {
                // While the attempt is still running, an add completes as soon as the device shows
                // up online in DeviceManager2.
                if (configuring && deviceId != null && operType == 4) {
                    BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                    if (device != null && device.isOnline()) {
                        getSavedLanguage();
                    }
                }
            }
            break;
            case 2094:
                onApConfigCode((ApConfigCodeMessage) msg.obj);
                break;
            case 3022:
                onDeviceBound((ConfigResult) msg.obj);
                break;
            // Each of these codes ends the attempt through onConfigFailed with no reason, so for
            // an add only the generic failure toast follows.
            case 3008:
            case 3009:
            case 3012:
            case 3024:
            case 3027:
            case 9028:
                onConfigFailed(null);
                break;
            case 3055:
                onConfigFailed(getString(R.string.tip_device_type_not_matching));
                break;
            case 9017:
                Object object = msg.obj;
                if (object instanceof String) {
                    Msg m = MsgParser.parseMsg((String) object);
                    if (m != null && deviceId != null) {
                        // For a Wi-Fi change or a reset, a server message that unbinds or resets
                        // this same device closes the screen, since there is nothing left to
                        // configure.
                        if ((operType == 6 || operType == 5)
                                && deviceId.equals(m.getDeviceId())
                                && ("unbind".equals(m.getOfficialId()) || "reset".equals(m.getOfficialId()))) {
                            LogUtils.logError(TAG, "device has been deleted,finish");
                            finish();
                        }
                    }
                }
                break;
            case 3011: // 获取设备搜索的wifi
                // Requests a scan through WifiUtil directly; the scan broadcast then runs the
                // hotspot matching in wifiReceiver.
                waitingScan = true;
                configManager.getWifiUtil().startScan();
                break;
            case 3014:
                deviceConnected = true;
                break;
            case 3015:
            case 3018:
                // Closes any loading dialog, such as the one shown for a reset, before switching
                // to the failure screen.
                closeDialog();
                onConfigFailed(null);
                break;
            case 3019:
                handleConfigResult((ConfigResult) msg.obj);
                break;
            case 9027:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar//
                .statusBarDarkFont(false)//
                .keyboardEnable(true, 51)//
                .init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_wifi_config_status);
    }

    @Override
    public void onBackPressed() {
        // Cancels any running configuration for this model before the screen closes.
        if (configManager != null) {
            configManager.cancelConfig(deviceModel);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_img:
                if (configManager != null) {
                    configManager.cancelConfig(deviceModel);
                }
                finish();
                break;
            case R.id.retry_btn: {
                // Retry needs Wi-Fi, a usable network and, except for a Wi-Fi change, a server
                // connection; each failed check shows a toast and leaves the failure screen in
                // place.
                if (!NetworkUtils.isWifiConnected(this)) {
                    CommonUtils.showShortToastRes(R.string.tip_wifi_not_open);
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(this)) { // 判断网络是否可用
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                if (!RalvitraSDK.getMessageManager().isServerConnected() && operType != 5) {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                    return;
                }
                startConfig();
            }
            break;
            case R.id.tv_config_err_see_reason:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
                intent.putExtra("title", getString(R.string.conn_device));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the timeout tick, success check and delayed logins, so none of them runs after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (wifiReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is logged, and the field is cleared so the step runs only
            // once.
            try {
                unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException e) {
                LogUtils.logWarn(TAG, e.getMessage());
            }
            wifiReceiver = null;
        }
        if (locationManager != null) {
            locationManager.unregisterListener(locationListener);
            locationManager.stop();
        }
        if (configManager != null) {
            configManager.cancelConfig(deviceModel);
        }
        if (loadingAnimatorSet != null) {
            loadingAnimatorSet.cancel();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topView);
        titleView5.setText(R.string.conn_device);
        Intent intent = getIntent();
        wifiSsid = intent.getStringExtra("wifiSSID");
        wifiPassword = intent.getStringExtra("wifiPwd");
        deviceModel = intent.getStringExtra("deviceModel");
        // The operation defaults to 4, adding a device, when the intent has none; deviceId is read
        // only for 5 and 6.
        operType = intent.getIntExtra("oper_type", 4);
        deviceConfigType = intent.getIntExtra("deviceConfigType", 2);
        if (operType == 5 || operType == 6) {
            deviceId = intent.getStringExtra("deviceId");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered before startConfig runs, so the first scan broadcast is not missed.
        registerReceiver(wifiReceiver, filter);

        locationManager = ((CloudWindowApp) getApplication()).appHelper;
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnimation.setDuration(3 * 1000);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(circle1Image, "scaleX", 1.0f, 1.2f, 1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(circle1Image, "scaleY", 1.0f, 1.2f, 1f);
        scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleXAnimator.setRepeatMode(ValueAnimator.RESTART);
        scaleYAnimator.setRepeatMode(ValueAnimator.RESTART);
        // Each pulse grows circle1Image to 1.2 times its size and back over 3 seconds, repeating
        // without end until cancelled.
        loadingAnimatorSet.setDuration(3 * 1000);
        loadingAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        loadingAnimatorSet.start();

        circle3Image.startAnimation(rotateAnimation);

        configManager = new DeviceConfig(this);
        // Posted rather than called, so startConfig runs after the setup above has returned.
        handler.post(new Runnable() {

            @Override
            public void run() {
                startConfig();
            }
        });
    }

    @Override
    protected void setListener() {
        backButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        seeReasonView.setOnClickListener(this);
    }

    /**
     * Sends the bind request for configResult with the last recorded location, and does nothing
     * until handleConfigResult has stored a result. Clearing configuring and the timeout first
     * stops the three-minute failure timer while the bind is pending.
     */
    private void sendDeviceInfo() {
        if (configResult != null) {
            restoreSuccess = false;
            configuring = false;
            handler.removeCallbacks(timeoutRunnable);
            elapsedSeconds = 0;
            AccountDeviceRequests.bindDevice(configResult.getDid(), configResult.getModel(), configResult.getKey(), configResult.getRandom(), null, AppContext.latitude, AppContext.longitude);
        }
    }

    /**
     * Ticks once a second while configuring and reschedules itself before the check; after 180
     * ticks it calls onConfigFailed, and the tick already posted then finds configuring false and
     * stops.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            try {
                if (configuring) {
                    elapsedSeconds++;
                    handler.postDelayed(this, 1000);
                    if (elapsedSeconds >= CONFIG_TIMEOUT_MS / 1000) {
                        onConfigFailed((Object) null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Puts the UI back in the connecting state, reversing what onConfigFailed shows, resets the
     * attempt flags, restarts the 180-second timer from zero and starts a scan for wifiReceiver to
     * answer. Both the first attempt and the retry button use it.
     */
    private void startConfig() {
        retryButton.setVisibility(View.INVISIBLE);
        configingImage.setVisibility(View.VISIBLE);
        configErrImage.setVisibility(View.GONE);
        if (!loadingAnimatorSet.isRunning()) {
            loadingAnimatorSet.start();
        }
        circle3Image.startAnimation(rotateAnimation);
        tipView.setText(R.string.device_config_connecting);
        tipView.setTextColor(ContextCompat.getColor(this, R.color.conn_tip_color_nor));
        configErrReasonLayout.setVisibility(View.INVISIBLE);
        configuring = true;
        restoreSuccess = false;
        deviceConnected = false;
        waitingScan = true;
        elapsedSeconds = 0;
        // Removing the callback before posting keeps a single tick chain when retry is pressed
        // while an earlier tick is still queued.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 1000);
        configManager.startWifiScan();
        // Location is only requested when AppConfig.soundEnabledFlag is set; otherwise the bind
        // uses whatever coordinates AppContext already holds.
        if (AppConfig.soundEnabledFlag) {
            locationManager.registerListener(locationListener);
            locationManager.start();
        }
    }

    /**
     * Delayed check queued by message 2003 when the new device is not yet online; it completes the
     * flow regardless.
     */
    private Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            getSavedLanguage();
        }
    };

    /**
     * Completes the flow. It opens the type-match page when ViewUtils.isSpecialDevice accepts the
     * pending device, shows the success toast and finishes. Removing successRunnable first keeps a
     * queued 10-second check from running the same steps a second time.
     */
    private void getSavedLanguage() {
        handler.removeCallbacks(successRunnable);
        BaseDevice device = DeviceManager2.getInstance().findDevice(pendingDeviceId);
        if (ViewUtils.isSpecialDevice(device)) {
            Intent intent = AppPages.createIntent("app_device_type_match");
            intent.putExtra("deviceId", pendingDeviceId);
            intent.putExtra("launchFrom", "addDevice");
            startActivity(intent);
        }
        CommonUtils.showShortToastRes(R.string.share_device_success);
        configuring = false;
        pendingDeviceId = null;
        finish();
    }

    /**
     * Stops the attempt and switches to the failure screen with the retry button and the reason
     * link. Further toasts depend on the operation: 5 and 6 get their own message. For an add, a
     * String reason is shown as it is, and a JSONObject with code 20069 opens the bind-limit
     * dialog. Any other reason shows a reset failure if a reset is pending, or the generic failure
     * otherwise.
     */
    private void onConfigFailed(Object reason) {
        waitingScan = false;
        configuring = false;
        elapsedSeconds = 0;
        CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
        loadingAnimatorSet.cancel();
        circle3Image.clearAnimation();
        configingImage.setVisibility(View.GONE);
        configErrImage.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        tipView.setText(R.string.config_err_phone_net_err);
        tipView.setTextColor(ContextCompat.getColor(this, R.color.theme_color_blue));
        configErrReasonLayout.setVisibility(View.VISIBLE);
        if (operType == 5) {
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_fail);
        } else if (operType == 6) {
            CommonUtils.showShortToastRes(R.string.tip_reset_device_fail);
        } else {
            if (reason instanceof String) {
                CommonUtils.showShortToast((String) reason);
            } else if (reason instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) reason;
                // A missing code reads as -1, so only an explicit 20069 opens the dialog; other
                // JSON reasons add no further message.
                int code = jsonObject.optInt("code", -1);
                if (20069 == code) {
                    String bingLimit = jsonObject.optString("bindLimit");
                    // If bindLimit is absent or not numeric, the parse throws and the dialog shows
                    // a limit of 0.
                    int limit = 0;
                    try {
                        limit = Integer.valueOf(bingLimit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //未解绑错误展示
                    final CloudDialog dialog = DialogFactory.createDialog(this, 1);
                    dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
                    dialog.setContent(getString(R.string.tip_add_max_count, limit));
                    ((CloudDialog.MessageDialog) dialog).centerTitleLayout();
                    // The dialog stays open on confirm, so the checks below can refuse without
                    // closing it; it is dismissed only after the reset request is sent.
                    dialog.setDismissOnConfirm(false);
                    dialog.setConfirmButton(getString(R.string.reset), new CloudDialog.ClickCallback() {
                        @Override
                        public void onAction() {
                            if (!NetworkUtils.isNetworkAvailable(WifiApConfigStatusActivity.this)) {
                                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                                return;
                            }
                            if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                                CommonUtils.showShortToastRes(R.string.reset_fail);
                                return;
                            }

                            // Set before the request, so a later failure without a reason reports
                            // a reset failure and closes this loading dialog.
                            resetting = true;
                            AccountDeviceRequests.resetDevice2(configResult.getDid(), configResult.getKey(), configResult.getRandom());
                            showDialog(getString(R.string.reset_loading), 60, false);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            } else {
                if (resetting) {
                    CommonUtils.showShortToastRes(R.string.reset_fail);
                    resetting = false;
                    closeDialog();
                } else {
                    CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
                }
            }
        }
    }

    /**
     * Returns the first scanned SSID whose second underscore-separated part equals did, ignoring
     * case. For did "abc", the SSID "X_ABC_01" splits into X, ABC and 01 and matches, while a name
     * with no underscore has one part and is skipped. An empty did or a missing list gives null.
     */
    private String findMatchingScanResult(String did) {
        if (TextUtils.isEmpty(did)) {
            return null;
        }
        List<String> scanResults = configManager.getWifiUtil().getSsidList();
        if (scanResults != null) {
            for (String w : scanResults) {
                String[] params = w.split("_");
                if (params.length > 1) {
                    if (params[1].equalsIgnoreCase(did)) {
                        return w;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Accepts a result only when it has a device id, DeviceConfig knows a category for its model,
     * and getRealCode reconciles that with the model from the intent; the reconciled code then
     * replaces the result's model before binding. Any other result ends in onConfigFailed.
     */
    private void handleConfigResult(ConfigResult result) {
        if (result.getDid() != null) {
            if (DeviceConfig.hasDeviceCategory(result.getModel())) {
                String deviceCategory = DeviceConfig.getRealCode(deviceModel, result.getModel());
                if (deviceCategory != null) {
                    deviceId = result.getDid();
                    pendingDeviceId = deviceId;
                    configResult = result;
                    configResult.setModel(deviceCategory);
                    // Binds at once when the server is connected; otherwise message 1007 sends the
                    // bind later, once restoreSuccess is set.
                    if (RalvitraSDK.getMessageManager().isServerConnected()) {
                        sendDeviceInfo();
                    }
                } else {
                    onConfigFailed((Object) null);
                    CommonUtils.showToastRes(RootActivity.context, R.string.tip_device_type_not_matching);
                    LogUtils.logInfo(TAG, "扫码信息与设备信息不匹配");
                }
            } else {
                onConfigFailed((Object) null);
            }
        } else {
            onConfigFailed((Object) null);
        }
        // Configuration is cancelled whether or not the result was accepted.
        if (configManager != null) {
            configManager.cancelConfig(deviceModel);
        }
    }

    /**
     * Handles a result for a device already in the local list. An add only reports that the device
     * is already bound. A Wi-Fi change broadcasts 3005 and reports success. A reset sends a reset
     * request only when the id equals the expected deviceId. The screen stays open only for a
     * reset.
     */
    protected void onDeviceBound(ConfigResult result) {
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
                onConfigFailed((Object) null);
            }
        }
        if (configManager != null) {
            // Unlike the other cancel paths, this one passes the device id along with the model.
            configManager.cancelConfigWithReason(deviceModel, result.getDid());
        }
        if (operType != 6) {
            finish();
        }
    }

    /**
     * Maps progress codes to actions. Parameter errors and router Wi-Fi errors fail, a failed
     * hotspot connection starts a new scan, and a model mismatch fails with that text. Restore
     * success sets restoreSuccess and logs in after 2 seconds. Restore failure sets both flags, so
     * message 1007 can still send the bind, and wifiReceiver logs in once the phone rejoins the
     * router SSID.
     */
    private void onApConfigCode(ApConfigCodeMessage msg) {
        if (msg == ApConfigCodeMessage.PARAM_ERROR) { // 下发配置信息参数有误
            onConfigFailed((Object) null);
        } else if (msg == ApConfigCodeMessage.ROUTE_WIFI_NOT_OPEN) { // WIFI未打开
            onConfigFailed((Object) null);
        } else if (msg == ApConfigCodeMessage.CONNECT_DEVICE_WIFI_FAILED) { // 连接设备wifi热点失败
            waitingScan = true;
            configManager.startWifiScan();
        } else if (msg == ApConfigCodeMessage.DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH) { // 设备配网型号不匹配
            onConfigFailed(getString(R.string.tip_device_type_not_matching));
        } else if (msg == ApConfigCodeMessage.RESTORE_WIFI_SUCCESS) { // 恢复路由wifi成功
            restoreSuccess = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoginHelper.login2(WifiApConfigStatusActivity.this, 10002, UserSession.currentUser);
                }
            }, 2000);
        } else if (msg == ApConfigCodeMessage.RESTORE_WIFI_FAIL) { // 恢复路由wifi失败
            restoreFailed = true;
            restoreSuccess = true;
        }
    }
}
