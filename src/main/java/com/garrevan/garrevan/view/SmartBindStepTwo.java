/*
 * Runs the second step of putting a device onto Wi-Fi, used for adding a device and, by operType 5
 * or 6, for changing its Wi-Fi or resetting it. The user confirms the SSID (filled from the
 * current connection when it can be read) and a password, then the start button hands them to a
 * DeviceConfig with configListener. Results come back as numbered broadcast messages that
 * handleMsg routes to bind, success and failure handlers. These share the binding flag,
 * elapsedSeconds, deviceId and the handler's posted runnables. processLogic must run before the
 * start button is used, because it creates bindController and the first WifiUtil.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationService;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.baseapp.R;
import com.garrevan.util.ConfigListener;
import com.garrevan.util.ConfigResult;
import com.garrevan.view.custom.TextProgressBar;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

/**
 * Screen of the bind flow; the progress bar doubles as a cancel button while a configuration runs.
 */
public class SmartBindStepTwo extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = SmartBindStepTwo.class.getSimpleName();

    /**
     * Progress bar maximum: each tick adds 1000, so 60 ticks (one per second) fill it;
     * onBindFailed parks it at 60000 - 6000 = 54000, i.e. 90%.
     */
    protected static final int PROGRESS_MAX_MS = 60000;

    protected EditText wifiNameInput;

    protected EditText wifiPasswordInput;

    private TextView updateFailText;

    protected TextView failReasonButton;

    private TextView failReasonText;

    protected TextProgressBar bindProgress;

    private TextView openGpsText;

    protected Button bindButton;

    private WifiUtil wifiUtil = null;

    protected String deviceCode = null;

    protected String deviceModel;

    private ImageView pwdToggleIcon;

    /**
     * Starts false, so processLogic shows the password unmasked at first.
     */
    private boolean passwordHidden = false;

    private View pwdToggleContainer;

    private View progressLayout;

    /**
     * Replaced in processLogic by the "bindDevice" extra; "bind" sends model 1 to startConfig, any
     * other value sends 2.
     */
    protected String bindType = "bind";

    /**
     * Read from "oper_type" with default 4; 5 and 6 pick their own titles, button labels, toasts
     * and back-press messages, every other value uses the add texts.
     */
    protected int operType;

    /**
     * True from the start tap until failure, cancel, or checkBindResult; it blocks back navigation
     * and keeps progressTicker reposting.
     */
    protected boolean binding = false;

    /**
     * Number of ticks since the start tap; the bar shows 1000 times this value.
     */
    protected int elapsedSeconds = 0;

    protected DeviceConfig bindController = null;

    /**
     * Set by onBindFailed when a bind request is sent; checkBindResult does nothing while it is
     * null, and showBindSuccess clears it.
     */
    protected String deviceId;

    /**
     * Filled only for "rebind" and "reset" from the "deviceId" extra; compared against deletion
     * messages and the reset result.
     */
    private String boundDeviceId;

    /**
     * Becomes true once refreshWifiName reads an SSID, after which GPS changes no longer trigger a
     * re-read.
     */
    private boolean ssidKnown = false;

    /**
     * Used both as the receiver's filter and as the pattern in String.matches, which the literal
     * action string satisfies.
     */
    private String action = "android.location.PROVIDERS_CHANGED";

    protected LocationService locationService;

    /**
     * 监听GPS状态,gps开启,回调ssid
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(action)) {
                // Location must be on before the SSID can be read, so the re-read happens only
                // when it is enabled and no SSID is known yet.
                if (!ssidKnown && CommonUtils.isLocationEnabled(context)) {
                    refreshWifiName();
                }
            }
        }
    };

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ConnectivityManager.CONNECTIVITY_ACTION
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reuses wifiUtil, which refreshWifiName creates in processLogic before this receiver
            // is registered.
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifiState = wifiInfo.getState();
            // Only a connected Wi-Fi state overwrites the SSID field; a null SSID leaves the
            // user's text in place.
            if (null != wifiState && NetworkInfo.State.CONNECTED == wifiState) {
                String ssid = wifiUtil.getCurrentSsid();
                if (ssid != null) {
                    wifiNameInput.setText(ssid);
                }
            }
        }
    };

    protected Handler handler = new Handler();

    protected Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            try {
                // Reposts itself only while binding is true, so clearing the flag stops the ticks;
                // e.g. after 30 ticks the bar shows 30000 of 60000.
                if (binding) {
                    elapsedSeconds++;
                    handler.postDelayed(this, 1000);
                    int progress = 1000 * elapsedSeconds;
                    bindProgress.setProgress(progress);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private Runnable bindTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // Scheduled for 10 s by checkBindResult and treats the bind as successful without
            // checking the device's online state.
            showBindSuccess();
        }
    };

    private ConfigListener configListener = new ConfigListener() {

        @Override
        public void onDeviceAdded(ConfigResult result) {
            // A device id not yet in DeviceManager2 goes out as 3019, which handleMsg routes to
            // onBindFailed (where the bind request is sent); a known id goes out as 3022, routed
            // to onBindDone.
            String deviceId = result.getDid();
            if (DeviceManager2.getInstance().findDevice(deviceId) == null) {
                // 设备列表中尚无此设备时走绑定流程
                BroadcastHandler.sendMsg(3019, result);
            } else {
                BroadcastHandler.sendMsg(3022, result);
            }
        }

        @Override
        public void onStatusChanged(ConfigListener.ApConfigCodeMessage message) {}

        @Override
        public void onFinish() {
            // The failure UI touches views, so it is moved onto the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBindFailure((String) null);
                }
            });
        }
    };

    @Override
    public void back(View v) {
        // Same rule as onBackPressed: while a configuration runs, a toast for the current mode
        // replaces leaving.
        if (binding) {
            if (operType == 5) {
                CommonUtils.showShortToastRes(R.string.tip_device_updateing);
            } else if (operType == 6) {
                CommonUtils.showShortToastRes(R.string.tip_device_resetting);
            } else {
                CommonUtils.showShortToastRes(R.string.tip_device_adding);
            }
        } else {
            finish();
        }
    }

    protected void checkBoundDevice(Message msg) {
        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
        // Succeeds only if the tracked device is online through either the cloud or the LAN;
        // otherwise the message is ignored.
        if (device != null && (device.isOnline() || device.isLanOnline())) {
            showBindSuccess();
        }
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        wifiNameInput = (EditText) findViewById(R.id.bind_wifi_name);
        wifiPasswordInput = (EditText) findViewById(R.id.bind_wifi_password);
        progressLayout = findViewById(R.id.config_progress_layout);
        bindProgress = (TextProgressBar) findViewById(R.id.add_device_progress);
        failReasonButton = (TextView) findViewById(R.id.btn_fail_reason);
        failReasonText = (TextView) findViewById(R.id.txt_fail_reason);
        updateFailText = (TextView) findViewById(R.id.txt_update_wifi_fail);
        bindButton = (Button) findViewById(R.id.bind_step2_btn);
        pwdToggleIcon = (ImageView) findViewById(R.id.bind_device_hide_pwd);
        pwdToggleContainer = findViewById(R.id.hide_pwd_container);
        openGpsText = (TextView) findViewById(R.id.txt_open_gps);
    }

    protected void checkBindResult(Message msg) {
        // Acts only after a bind request has set deviceId; clearing binding stops the ticker, then
        // success is shown now if the device is online, or after 10 s through bindTimeoutTask.
        if (deviceId != null) {
            binding = false;
            // 提前绑定成功
            BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
            if (device != null && (device.isOnline() || device.isLanOnline())) {
                showBindSuccess();
            } else {
                handler.postDelayed(bindTimeoutTask, 10000);
            }
        }
    }

    protected void cancelConfig(Message msg) {
        if (bindController != null) {
            // The controller is told to stop even when nothing is binding; a failure message is
            // shown only if binding was still in progress.
            bindController.cancelConfig(deviceCode);
        }
        if (binding) {
            showBindFailure((String) null);
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        // Message codes come from configListener and other broadcasts; codes not listed here fall
        // through to handleExtraMsg.
        switch (msg.what) {
        case 2003:
            checkBindResult(msg);
            break;
        case 2005:
            checkBoundDevice(msg);
            break;
        case 9001:
            cancelConfig(msg);
            break;
        case 3018:
            onServerUnconnected(msg);
            break;
        case 9017:
            handleDeviceDeleted(msg);
            break;
        case 3022:
            onBindDone(msg);
            break;
        case 3019:
            onBindFailed(msg);
            break;
        case 9027:
            onBindFinished(msg, true);
            break;
        case 9028:
            onBindFinished(msg, false);
            break;
        case 3015:
            onDeviceFound(msg);
            break;
        default:
            handleExtraMsg(msg);
            break;
        }
    }

    protected void handleDeviceDeleted(Message msg) {
        // Only in update or reset mode with a known boundDeviceId: an "unbind" or "reset" deletion
        // for that same device closes the screen.
        if (msg.obj instanceof String) {
            Msg message = MsgParser.parseMsg((String) msg.obj);
            if (message != null && boundDeviceId != null
                    && (operType == 5 || operType == 6)) {
                if (boundDeviceId.equals(message.getDeviceId())) {
                    // 解绑成功删除设备指令
                    if ("unbind".equals(message.getOfficialId())
                            || "reset".equals(message.getOfficialId())) {
                        LogUtils.logError(TAG, "device has been deleted,finish");
                        finish();
                    }
                }
            }
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.device_bind_step_2);
    }

    @Override
    public void onBackPressed() {
        // Leaving mid-configuration is refused with a toast naming the running operation.
        if (binding) {
            if (operType == 5) {
                CommonUtils.showShortToastRes(R.string.tip_device_updateing);
            } else if (operType == 6) {
                CommonUtils.showShortToastRes(R.string.tip_device_resetting);
            } else {
                CommonUtils.showShortToastRes(R.string.tip_device_adding);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Flips passwordHidden and applies the matching input type and icon.
        if (viewId == R.id.hide_pwd_container) {
            if (passwordHidden) {
                passwordHidden = false;
                setPasswordHidden(false);
            } else {
                passwordHidden = true;
                setPasswordHidden(true);
            }
        } else if (viewId == R.id.bind_step2_btn) {
            // 检测网络状态-是否已连接WIFI
            if (!NetworkUtils.isWifiConnected(this)) {
                CommonUtils.showShortToastRes(R.string.tip_wifi_not_open);
                return;
            } else if (!NetworkUtils.isNetworkAvailable(this)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            // 更改wifi不受服务器连接状态影响
            if ((!RalvitraSDK.getMessageManager().isServerConnected()) && operType != 5) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                return;
            }
            String ssid = wifiNameInput.getText().toString();
            String pwd = wifiPasswordInput.getText().toString();
            // An empty SSID stops here with focus on the SSID field; an empty password is allowed.
            if (TextUtils.isEmpty(ssid)) {
                wifiNameInput.requestFocus();
                CommonUtils.showToastRes(context, R.string.tip_wifi_SSID_null);
                return;
            }
            // The password field is locked during configuration and unlocked by showBindFailure or
            // a tap on the progress bar.
            wifiPasswordInput.setFocusable(false);
            if (!TextUtils.isEmpty(pwd)) {
                wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            wifiPasswordInput.setCursorVisible(false);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // 开始设备绑定
            progressLayout.setVisibility(View.VISIBLE);
            bindButton.setVisibility(View.GONE);
            binding = true;
            elapsedSeconds = 0;
            bindProgress.setProgress(0);
            handler.postDelayed(progressTicker, 1000);
            int bindModel = bindType.equals("bind") ? 1 : 2;
            failReasonButton.setVisibility(View.INVISIBLE);
            bindController.startConfig(deviceCode, ssid, pwd, bindModel, configListener);
            // When enabled, the listener stores longitude and latitude in AppContext for
            // bindDevice and stops the location service after the first fix that is not a server
            // error.
            if (AppConfig.soundEnabledFlag) {
                locationService.registerListener(new BDAbstractLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        if (location != null) {
                            if (location.getLocType() != BDLocation.TypeServerError) { // 获取不到经纬度不更新数据
                                AppContext.longitude = String.valueOf(location.getLongitude());
                                AppContext.latitude = String.valueOf(location.getLatitude());
                                LogUtils.logError(TAG, "设备添加时所在位置：lon=" + AppContext.longitude + " lat="
                                        + AppContext.latitude);
                                locationService.stop();
                            }
                        }
                    }
                });
                locationService.start();// 定位SDK
            }
        } else if (viewId == R.id.add_device_progress) {
            // A tap on the progress bar cancels: the ticker stops, the button and password field
            // return, the controller is cancelled, and the password is shown unmasked with the
            // cursor at its end.
            handler.removeCallbacks(progressTicker);
            bindButton.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            wifiPasswordInput.setFocusable(true);
            wifiPasswordInput.setFocusableInTouchMode(true);
            wifiPasswordInput.setCursorVisible(true);
            wifiPasswordInput.requestFocus();
            binding = false;
            if (bindController != null) {
                bindController.cancelConfig(deviceCode);
            }
            elapsedSeconds = 0;
            String oldPass = wifiPasswordInput.getText().toString();
            wifiPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            if (!TextUtils.isEmpty(oldPass)) {
                wifiPasswordInput.setSelection(oldPass.length());
            }
        } else if (viewId == R.id.btn_fail_reason) { // 绑定失败原因
            // Opens the failure-reason page with the same bind type, code and model this screen
            // uses.
            Intent intent = AppPages.createIntent("app_bind_fail_reason");
            intent.putExtra("bindDevice", bindType);
            intent.putExtra("deviceCode", deviceCode);
            intent.putExtra("configType", 1);
            intent.putExtra("deviceModel", deviceModel);
            intent.putExtra("device_model_name", getIntent().getStringExtra("device_model_name"));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered once; IllegalArgumentException (receiver not registered)
        // is only logged, and the field is nulled so the step is not repeated.
        if (wifiReceiver != null) {
            try {
                unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException e) {
                LogUtils.logWarn(TAG, e.getMessage());
            }
            wifiReceiver = null;
        }
        if (gpsReceiver != null) {
            try {
                unregisterReceiver(gpsReceiver);
            } catch (IllegalArgumentException e) {
                LogUtils.logWarn(TAG, e.getMessage());
            }
            gpsReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 4: a grant re-reads the SSID, an empty result array shows a toast and
        // closes the screen, and a non-empty denial does nothing.
        switch (requestCode) {
        case 4:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshWifiName();
                }
            } else {
                CommonUtils.showToastRes(AppContext.application.getApplicationContext(),
                        R.string.tip_location_permission_not_allowed);
                finish();
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = getIntent();
        // Extras decide the mode, model and bind type before any text or code is chosen.
        operType = intent.getIntExtra("oper_type", 4);
        deviceModel = intent.getStringExtra("deviceModel");
        bindType = intent.getStringExtra("bindDevice");
        bindController = new DeviceConfig(this);
        if (operType == 5) {
            titleView.setText(R.string.menu_update_wifi);
            bindButton.setText(R.string.start_update);
        } else if (operType == 6) {
            titleView.setText(R.string.device_reset);
            bindButton.setText(R.string.start_reset);
        } else {
            titleView.setText(R.string.add_device);
        }

        LogUtils.logError(TAG, "BindType:" + bindType);
        // "bind" uses the scanned code, falling back to the model; "rebind" and "reset" use the
        // model and keep the device id; any other type leaves deviceCode null.
        if (bindType != null && bindType.equals("bind")) {
            deviceCode = intent.getStringExtra("deviceCode");
            if (deviceCode == null) {
                deviceCode = deviceModel;
            }
            LogUtils.logError(TAG, "Scan code:" + deviceCode);
        } else if (bindType != null && (bindType.equals("rebind") || bindType.equals("reset"))) { // 更换设备
            deviceCode = deviceModel;
            boundDeviceId = intent.getStringExtra("deviceId");
        }
        // Runs before registerReceiver so wifiReceiver finds wifiUtil already created.
        refreshWifiName();
        setPasswordHidden(passwordHidden);
        bindProgress.setMax(PROGRESS_MAX_MS);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, intentFilter);

        locationService = ((CloudWindowApp) getApplication()).appHelper;
        // On API levels above 23, with no location permission and no SSID read, a dialog offers
        // the permission request; cancel just closes it.
        if (Build.VERSION.SDK_INT > 23 && !PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && TextUtils.isEmpty(wifiNameInput.getText().toString())) {
            try {
                final Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtil.requestLocationPermission(SmartBindStepTwo.this);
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
            } catch (Exception ex) {
                LogUtils.logWarn(TAG, "processLogic new dialog error:" + ex.getMessage());
            }
        }
        // Registered last; from here on, location being switched on triggers an SSID re-read.
        registerReceiver(gpsReceiver, new IntentFilter(action));
    }

    @Override
    protected void setListener() {
        pwdToggleContainer.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        bindProgress.setOnClickListener(this);
        failReasonButton.setOnClickListener(this);
        // Handler for the "set now" link: without the location permission it shows the request
        // dialog; with it, it opens location settings if location is off.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    try {
                        final Dialog dialog = new Dialog(SmartBindStepTwo.this, R.style.all_dialog);
                        dialog.setContentView(R.layout.location_permission_tip_dialog);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PermissionUtil.requestLocationPermission(SmartBindStepTwo.this);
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
                    } catch (Exception ex) {
                        LogUtils.logWarn(TAG, "checkPermission new dialog error:" + ex.getMessage());
                    }
                } else {
                    if (!CommonUtils.isLocationEnabled(context)) {
                        CommonUtils.openLocationSettings(context);
                    }
                }
            }
        };
        String openGpsStr = getString(R.string.open_phone_gps);
        String setStr = getString(R.string.set_now);
        // The text is openGpsStr followed by setStr; only the setStr range, from
        // openGpsStr.length() to the combined length, turns red and clickable.
        SpannableString spannableString = new SpannableString(openGpsStr + setStr);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), openGpsStr.length(),
                openGpsStr.length() + setStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                clickListener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour but removes the default underline.
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickSpan, openGpsStr.length(), openGpsStr.length() + setStr.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        openGpsText.setText(spannableString);
        // LinkMovementMethod lets the ClickableSpan receive taps; the transparent highlight hides
        // the tap background.
        openGpsText.setHighlightColor(Color.TRANSPARENT);
        openGpsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void onDeviceFound(Message msg) {
        // A String payload becomes the failure toast; any other payload shows the default
        // add-failure text.
        String tip = null;
        if (msg.obj instanceof String) {
            tip = (String) msg.obj;
        }
        showBindFailure(tip);
    }

    protected void onServerUnconnected(Message msg) {
        showBindFailure(getString(R.string.server_unconnect));
    }

    private void showBindSuccess() {
        // Removes a pending bindTimeoutTask so success is not shown twice, then fills the bar to
        // its maximum before leaving.
        handler.removeCallbacks(bindTimeoutTask);
        bindProgress.setProgress(60000);
        bindProgress.setText(getString(R.string.add_ok));
        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
        // Devices that ViewUtils.isSpecialDevice accepts also open the type-match page, tagged as
        // launched from adding a device.
        if (ViewUtils.isSpecialDevice(device)) {
            Intent intent = AppPages.createIntent("app_device_type_match");
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("launchFrom", "addDevice");
            startActivity(intent);
        }
        CommonUtils.showShortToastRes(R.string.share_device_success);
        finish();
        deviceId = null;
    }

    private void refreshWifiName() {
        // Creates a fresh WifiUtil, enables Wi-Fi and scans before reading the current SSID.
        wifiUtil = new WifiUtil(context);
        wifiUtil.enableWifi();
        wifiUtil.startScan();
        String nw_id = wifiUtil.getCurrentSsid();
        LogUtils.logError(TAG, "RouteWifiSSID:" + nw_id);
        // A known SSID locks the field and hides the GPS hint; a null one leaves the field
        // editable and shows the hint so the user can turn on location.
        if (nw_id != null) {
            wifiNameInput.setText(nw_id);
            wifiNameInput.setFocusable(false);
            CommonUtils.setBackgroundCompat(wifiNameInput, null);
            openGpsText.setVisibility(View.GONE);
            ssidKnown = true;
        } else {
            wifiNameInput.setFocusable(true);
            CommonUtils.setBackgroundCompat(wifiNameInput, null);
            openGpsText.setVisibility(View.VISIBLE);
        }
    }

    protected void onBindFinished(Message msg, boolean isOnConfig) {
        // true closes the screen; false reports a failure.
        if (isOnConfig) {
            finish();
        } else {
            showBindFailure((String) null);
        }
    }

    protected void onBindDone(Message msg) {
        // "bind" here reports a failure with the already-bound toast; "rebind" broadcasts 3005 and
        // reports success; "reset" sends the reset request only when the returned id equals
        // boundDeviceId.
        ConfigResult rs = (ConfigResult) msg.obj;
        if ("bind".equals(bindType)) { // 绑定设备
            showBindFailure((String) null);
            CommonUtils.showShortToastRes(R.string.tip_user_device_binded);
        } else if ("rebind".equals(bindType)) {
            BroadcastHandler.sendMsg(3005);
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_success); // wifi更换成功
        } else if ("reset".equals(bindType) && rs.getDid() != null && rs.getDid().equals(boundDeviceId)) {
            AccountDeviceRequests.resetDevice2(rs.getDid(), rs.getKey(), rs.getRandom());
        }
        // In reset mode the screen stays open; handleDeviceDeleted closes it when the deletion
        // message for that device arrives.
        if (!"reset".equals(bindType)) {
            finish();
        }
    }

    protected void onBindFailed(Message msg) {
        // Stops the ticker and parks the bar at 90% (54000); binding stays true until
        // checkBindResult or a failure clears it.
        handler.removeCallbacks(progressTicker);
        elapsedSeconds = 0; // 结束时,进度条位置保持90%
        bindProgress.setProgress(PROGRESS_MAX_MS - PROGRESS_MAX_MS / 10);

        ConfigResult rs = (ConfigResult) msg.obj;
        // Continues only if a device id came back with a known category for its model, or the code
        // is "noScan"; everything else is a failure.
        if ((rs.getDid() != null && DeviceConfig.hasDeviceCategory(rs.getModel())) || "noScan".equals(deviceCode)) {
            if (deviceCode == null) {
                deviceCode = deviceModel; // 设备型号
            }
            // A null result means the scanned code does not match the reported model, which is
            // shown as a type mismatch.
            String realCode = DeviceConfig.getRealCode(deviceCode, rs.getModel());

            if (realCode != null) {
                // Recorded so checkBindResult and checkBoundDevice can look up this device later.
                deviceId = rs.getDid();
                // 完成绑定
                bindDevice(rs.getDid(), realCode, rs.getKey(), rs.getRandom());
            } else {
                showBindFailure((String) null);
                CommonUtils.showToastRes(context, R.string.tip_device_type_not_matching);
                LogUtils.logWarn(TAG, "扫码信息与设备信息不匹配"); // 扫码信息与设备信息不匹配
            }
        } else {
            showBindFailure((String) null);
        }
        if (bindController != null) {
            // The controller is stopped with the returned id on every path through this method.
            bindController.cancelConfigWithReason(deviceCode, rs.getDid());
        }
    }

    private void setPasswordHidden(boolean hidden) {
        if (hidden) {
            // Masking needs TYPE_CLASS_TEXT together with the password variation; the visible
            // branch sets only the variation.
            wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pwdToggleIcon.setImageResource(R.drawable.pwd_off);
        } else {
            wifiPasswordInput
                    .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            pwdToggleIcon.setImageResource(R.drawable.pwd_on);
        }
        // Keeps the cursor at the end after the input type changes.
        wifiPasswordInput.setSelection(wifiPasswordInput.getText().length());
    }

    protected void bindDevice(String deviceId, String scanCode, String deviceModel, String imei) {
        // Sends the key and random values in the third and fourth positions, plus whatever
        // coordinates the location listener last stored in AppContext.
        AccountDeviceRequests.bindDevice(deviceId, scanCode, deviceModel, imei, null, AppContext.latitude,
                AppContext.longitude);
    }

    protected void showBindFailure(String tip) {
        // Resets the run state and re-enables the password field so a new attempt can start from
        // the same button.
        binding = false;
        elapsedSeconds = 0;
        bindButton.setVisibility(View.VISIBLE);
        bindButton.setText(R.string.again);
        wifiPasswordInput.setFocusable(true);
        wifiPasswordInput.setFocusableInTouchMode(true);
        wifiPasswordInput.setCursorVisible(true);
        // Update mode shows an inline fail text; reset and add modes show the fail-reason button,
        // and only add mode uses the given tip as its toast.
        if (operType == 5) {
            updateFailText.setVisibility(View.VISIBLE);
            CommonUtils.showShortToastRes(R.string.tip_update_wifi_fail);
        } else if (operType == 6) {
            bindButton.setText(R.string.again_reset);
            failReasonButton.setText(getResources().getString(R.string.txt_reset_fail_reason));
            failReasonButton.setVisibility(View.VISIBLE);
            CommonUtils.showShortToastRes(R.string.tip_reset_device_fail);
        } else {
            failReasonButton.setText(getResources().getString(R.string.txt_fail_reason));
            failReasonButton.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(tip)) {
                CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
            } else {
                CommonUtils.showShortToast(tip);
            }
        }
        progressLayout.setVisibility(View.GONE);
        wifiPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

}
