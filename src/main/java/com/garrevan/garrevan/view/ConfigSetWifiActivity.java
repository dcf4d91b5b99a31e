/*
 * Lets the user confirm the Wi-Fi name and password for a device being set up, then opens one of
 * several configuration-status screens that receive them. processLogic works out the device add
 * type, restores the last used SSID and password from the cache, registers a connectivity receiver
 * and a location-provider receiver, and starts a chain that ends in initWifiUtil: permission
 * check, then location service check, then reading the current SSID into the form. refreshWifiInfo
 * is the shared step that fills the fields and the wifiConnected flag; the receivers, onResume and
 * onActivityResult call it again when conditions change. The next-step button runs a series of
 * checks, then startConfig picks the target screen, copies the intent extras and caches the
 * credentials. onDestroy unregisters both receivers.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.LinearLayoutView;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;

public class ConfigSetWifiActivity extends BaseActivity implements View.OnClickListener, LinearLayoutView.KeyBordStateListener {

    /**
     * Tag passed to every LogUtils call in this class.
     */
    private static final String TAG = ConfigSetWifiActivity.class
            .getSimpleName();

    private EditText wifiNameInput;

    private EditText wifiPasswordInput;

    private View backImg;

    /**
     * Replaced with a new instance on every initWifiUtil call; refreshWifiInfo dereferences it, so
     * initWifiUtil must run before any refresh.
     */
    private WifiUtil wifiUtil = null;

    private TextView titleText;

    /**
     * 顶部自定义导航
     */
    private View topView;

    private TextView step2Button;

    private ImageView wifiTipImage;

    private TextView wifiTipText1;

    private TextView wifiTipText2;

    /**
     * Cached credentials from the last configuration; startConfig overwrites them with the trimmed
     * inputs, and refreshWifiInfo refills the password only when the current SSID equals wifiSsid.
     */
    private String wifiSsid;
    private String wifiPassword;

    private ImageButton funButton;

    /**
     * Both come from the launching intent; deviceAddType may instead be resolved from the product
     * catalog in processLogic and decides the target screen in startConfig.
     */
    private String deviceModel;
    private String deviceAddType;
    private ImageView hidePwdButton;
    /**
     * Holds the state currently shown; togglePasswordVisible applies the opposite state and then
     * flips this flag.
     */
    private boolean passwordVisible;
    /**
     * The 2.4 GHz warning is shown at most once per screen instance; on the next tap the check is
     * skipped and configuration proceeds on any band.
     */
    private boolean not24gTipShown;
    /**
     * True once refreshWifiInfo has read a non-null SSID; while true, onResume skips the refresh
     * and only the connectivity receiver updates the form.
     */
    private boolean wifiConnected;
    private LinearLayoutView rootLayout;
    private View wifiSettingLayout;
    private ImageView wifiSettingImage;

    @Override
    protected void handleMsg(Message msg) {
        // Each of these three message codes closes the screen; any other code is ignored.
        switch (msg.what) {
            case 3014:
                this.finish();
				break;
			case 3022:
				this.finish();
				break;
			case 9027:
				this.finish();
				break;
        }
    }

    @Override
    protected void setListener() {
        backImg.setOnClickListener(this);
        funButton.setOnClickListener(this);
        step2Button.setOnClickListener(this);
        hidePwdButton.setOnClickListener(this);
        rootLayout.setKeyBordStateListener(this);
        wifiSettingImage.setOnClickListener(this);
        // Returning false lets the touch go on to normal handling; every motion event on the bar,
        // not only taps, feeds the hidden log-dialog counter.
        topView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showModelLogDialog();
                return false;
            }
        });
    }

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topView);

        titleText.setText(R.string.set_device_wifi);
        // Called with false on entry; option 0 of the hidden log dialog calls it again with true.
        BleManager.getInstance().requestReceiveModelLog2(false);
        deviceModel = getIntent().getStringExtra("deviceModel");
        deviceAddType = getIntent().getStringExtra("deviceAddType");
        // The catalog is consulted only when the caller gave a model but no add type: first by
        // code, then by model. If both fail the type stays null and startConfig falls through to
        // the smart-config screen unless configFrom is 2.
        if (deviceAddType == null && deviceModel != null) {
            Category category = ProductCatalog.getInstance().getCategoryByCode(deviceModel);
            if (category == null){
                category = ProductCatalog.getInstance().getCategoryByModel(deviceModel);
            }
            if (category != null ){
                deviceAddType = category.getType();
            }
        }
        // Empty string is the default, so a first visit gives no cached password match unless the
        // SSID is also empty.
        wifiSsid = CacheManager.getString2("wifiSSID", "");
        wifiPassword = CacheManager.getString2("wifiPassword", "");
        // Both receivers are unregistered in onDestroy; registering them here ties their lifetime
        // to this screen.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(wifiStateReceiver, filter);
        IntentFilter filter2 = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.registerReceiver(gpsReceiver, filter2);
        // Runs before the permission check so wifiUtil is non-null for the connection test below;
        // later steps of the location chain call it again.
        initWifiUtil();

        // Runtime permissions exist from API 23; older versions skip the dialog and request chain
        // entirely.
        if (Build.VERSION.SDK_INT >= 23) {// Android 6.0
            checkLocationPermission();
        }

        // refreshWifiInfo above always enables the button, so this branch must come after it to
        // leave the button disabled when Wi-Fi is off.
        if (!wifiUtil.isWifiConnected(AppContext.context)) {
            LogUtils.logInfo(TAG, "processLogic wifi disable");
            wifiTipImage.setImageResource(R.drawable.icon_no_wifi);
            wifiTipText1.setText(R.string.config_device_sel_err_tip1);
            wifiTipText2.setText(R.string.config_device_sel_err_tip2);
            step2Button.setEnabled(false);
        }
        passwordVisible = false;
        not24gTipShown = false;
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_config_set_wifi);
        ListViewHelper.setTransparentStatusBar(this);
    }

    @Override
    protected void findViewById() {
        backImg = findViewById(R.id.back_img);
        funButton = (ImageButton) findViewById(R.id.btn_fun1);
        step2Button = (TextView) findViewById(R.id.bind_step2_btn);

        wifiNameInput = (EditText) findViewById(R.id.bind_wifi_name);
        wifiPasswordInput = (EditText) findViewById(R.id.bind_wifi_password);
        titleText = (TextView) findViewById(R.id.title);
        topView = findViewById(R.id.top);
        wifiTipImage = (ImageView) findViewById(R.id.img_wifi_tip);
        wifiTipText1 = (TextView) findViewById(R.id.tv_wifi_tip1);
        wifiTipText2 = (TextView) findViewById(R.id.tv_wifi_tip2);
        hidePwdButton = (ImageView) findViewById(R.id.bind_device_hide_pwd);
        rootLayout = (LinearLayoutView) findViewById(R.id.root_layout);
        wifiSettingLayout = findViewById(R.id.img_to_wifi_setting_layout);
        wifiSettingImage = (ImageView) findViewById(R.id.img_to_wifi_setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!wifiConnected) {
            refreshWifiInfo();
        }
        // onClick removes focus and hides the cursor before leaving, so returning to this screen
        // restores an editable, focused password field.
        wifiPasswordInput.setFocusable(true);
        wifiPasswordInput.setEnabled(true);
        wifiPasswordInput.setFocusableInTouchMode(true);
        wifiPasswordInput.requestFocus();
        wifiPasswordInput.setCursorVisible(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
			finish();
        } else if (id == R.id.bind_step2_btn) {
            // Checks run in order and the first failure shows its toast and stops: location, Wi-Fi
            // connection, network reachability, then the SDK server connection.
            if(!BleManager.getInstance().isLocationEnabled()) {
                CommonUtils.showShortToastRes(R.string.tip_location_permission_not_allowed);
                return;
            }
            if (!NetworkUtils.isWifiConnected(this)) {
                CommonUtils.showShortToastRes(R.string.tip_wifi_not_open);
                return;
            } else if (!NetworkUtils.isNetworkAvailable(this)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                return;
            }

            //Wi-Fi 名
            String wifiSSID = wifiNameInput.getText().toString();
            //Wi-Fi 密码
            String wifiPasswordHex = wifiPasswordInput.getText().toString();

            // An empty SSID is rejected; the password may be empty and is then passed on as an
            // empty string.
            if(TextUtils.isEmpty(wifiSSID)){
                CommonUtils.showToastRes(RootActivity.context, R.string.tip_wifi_SSID_null);
                return;
            }
            // First tap on a non-2.4 GHz network shows the warning and returns; not24gTipShown is
            // now true, so a second tap continues.
            if(!not24gTipShown && !NetworkUtils.is24GHzWifi()){
                showNot24gTip();
                return;
            }
            wifiPasswordInput.setFocusable(false);
            // Forces the masked state before leaving: with passwordVisible set to true, the toggle
            // applies the password type and the pwd_off icon and flips the flag to false, so the
            // field ends masked and in sync with its flag.
            if(!TextUtils.isEmpty(wifiPasswordHex)){
                wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordVisible = true;
                togglePasswordVisible();
            }

            // Hides the keyboard using the clicked button's window token before the next screen
            // opens.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            wifiPasswordInput.setCursorVisible(false);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            startConfig();
        } else if (id == R.id.bind_device_hide_pwd) {
            togglePasswordVisible();
        } else if (id == R.id.img_to_wifi_setting) {
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
		}

    }

    /**
     * With passwordVisible false the text becomes visible and the icon pwd_on; with true it is
     * masked and the icon pwd_off. The caret is moved to the end after the input type change, then
     * the flag is flipped.
     */
    private void togglePasswordVisible(){
        if(passwordVisible){
            wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdButton.setImageResource(R.drawable.pwd_off);
        } else {
            wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hidePwdButton.setImageResource(R.drawable.pwd_on);
        }
        wifiPasswordInput.setSelection(wifiPasswordInput.getText().length());
        passwordVisible = !passwordVisible;
    }

    /**
     * Request code for the location settings screen, matched in onActivityResult.
     */
    public static final int REQUEST_LOCATION_SETTING = 100;
    /**
     * Counter and timestamp for detecting a fast burst of touches on the title bar in
     * showModelLogDialog.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;
    private CloudDialog modelLogDialog;

    /**
     * Chooses the status screen: add type 700 or 800 opens the BLE status screen with configType
     * 3; any other type with configFrom 2 opens the same screen; type 900 opens the AP screen with
     * configType 2; everything else, including a null type, opens smart config with configType 1.
     * configFrom defaults to 1 and is forwarded only in the BLE cases.
     */
    private void startConfig(){
        LogUtils.logInfo(TAG, "toConfig addType : " + deviceAddType);
        Intent intent = null;
        int configFrom = getIntent().getIntExtra("deviceConfigFrom", 1);
        LogUtils.logInfo(TAG, "配置来自 ：" + configFrom);

        // Trimmed values are what get sent and cached, so surrounding spaces typed in either field
        // are dropped.
        wifiSsid = CommonUtils.getTrimmedText(wifiNameInput);
        wifiPassword = CommonUtils.getTrimmedText(wifiPasswordInput);

        if ("700".equals(deviceAddType) || "800".equals(deviceAddType)) {
            intent = AppPages.createIntent("app_ble_config_status");
            intent.putExtra("deviceConfigType", 3);
            intent.putExtra("deviceConfigFrom", configFrom);
        } else {
            if (configFrom == 2) {
                intent = AppPages.createIntent("app_ble_config_status");
                intent.putExtra("deviceConfigType", 3);
                intent.putExtra("deviceConfigFrom", configFrom);
            } else if ("900".equals(deviceAddType)) {
                intent = AppPages.createIntent("app_wifi_ap_config_status");
                intent.putExtra("deviceConfigType", 2);
            } else {
                intent = AppPages.createIntent("app_wifi_smart_config_status");
                intent.putExtra("deviceConfigType", 1);
            }
        }
        if(intent != null){
            intent.putExtra("wifiSSID", wifiSsid);
            intent.putExtra("wifiPwd", wifiPassword);
            intent.putExtra("deviceModel", deviceModel);
            intent.putExtra("bleDeviceMac", getIntent().getStringExtra("bleDeviceMac"));
            intent.putExtra("deviceOldModel", getIntent().getStringExtra("deviceOldModel"));
            intent.putExtra("deviceAddType", deviceAddType);
            intent.putExtra("deviceId", getIntent().getStringExtra("deviceId"));
            // Defaults apply when the caller did not supply them: oper_type 4 and bleWifiModelType
            // -1.
            intent.putExtra("oper_type", getIntent().getIntExtra("oper_type", 4));
            intent.putExtra("bleWifiModelType", getIntent().getIntExtra("bleWifiModelType", -1));
            // Runs after all extras are set and just before launch, so a subclass can add or
            // replace extras.
            prepareIntent(intent);
            startActivity(intent);
        }
        
        // Cached after launching so the next visit on the same SSID refills the password in
        // refreshWifiInfo.
        CacheManager.putAll(
                new String[]{
                        "wifiSSID",
                        "wifiPassword"
                },
                new String[]{
                        wifiSsid,
                        wifiPassword
                }
        );
    }

    /**
     * Empty here; subclasses override it to adjust the outgoing intent.
     */
    protected void prepareIntent(Intent intent) {}

    /**
     * Reacts to connectivity broadcasts using the Wi-Fi network's state: CONNECTED restores the
     * normal tip and refreshes the fields, which also re-enables the button; DISCONNECTED shows
     * the no-Wi-Fi tip and disables the button. Intermediate states such as connecting change
     * nothing.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State state = info.getState();
            if (null != state) {
                if (NetworkInfo.State.CONNECTED == state) {
                    wifiTipImage.setImageResource(R.drawable.icon_config_device_tip);
                    wifiTipText1.setText(R.string.config_device_sel_tip1);
                    wifiTipText2.setText(R.string.config_device_sel_tip2);
                    refreshWifiInfo();
                } else if (NetworkInfo.State.DISCONNECTED == state) {
                    wifiTipImage.setImageResource(R.drawable.icon_no_wifi);
                    wifiTipText1.setText(R.string.config_device_sel_err_tip1);
                    wifiTipText2.setText(R.string.config_device_sel_err_tip2);
                    step2Button.setEnabled(false);
                }
            }
        }
    };

    /**
     * When location providers change and location is now on, rebuilds wifiUtil and rereads the
     * SSID, since recent Android versions hide the real SSID without location access.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfo(TAG, "gpsReceiver : " + intent.getAction());
            // The action is compared with matches, a regular expression, but the exact action
            // string still matches itself.
            if (intent.getAction() != null && intent.getAction().matches("android.location.PROVIDERS_CHANGED")){
                if(!gpsChecking) {
                    if (CommonUtils.isLocationEnabled(context)) {
                        initWifiUtil();
                    }
                }
            }
        }
    };

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that is caught and logged, and each field is nulled so a repeat call skips it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.wifiStateReceiver != null) {
            try {
                this.unregisterReceiver(this.wifiStateReceiver);
            } catch (IllegalArgumentException e) {
                LogUtils.logWarn(TAG, e.getMessage());
            }
            this.wifiStateReceiver = null;
        }
        if(this.gpsReceiver != null){
            try {
                this.unregisterReceiver(this.gpsReceiver);
            } catch (IllegalArgumentException e) {
                LogUtils.logWarn(TAG, e.getMessage());
            }
            this.gpsReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 4 is handled here; any other code goes to the superclass.
        switch (requestCode) {
        case 4:
            for (int i = 0; i < grantResults.length; i++) {
                LogUtils.logInfo(TAG, "onRequestPermissionsResult grantResult : " + grantResults[i]);
            }
            // An empty result array means the request was interrupted and is treated like a
            // denial: toast and close. A grant of the first permission moves on to the location
            // service check.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 被允许
                    requestLocationService();
                } else {
                    CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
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

    /**
     * Touches less than 300 ms apart raise the counter; a longer gap resets it to 0. With one tap
     * giving a down and an up event, touches at 0, 100, 200 and 300 ms give counts 0, 1, 2, 3, and
     * the dialog opens on the fourth.
     */
    private void showModelLogDialog() {
        if ((System.currentTimeMillis() - lastClickTime) < 300) {
            clickCount++;
        } else {
            clickCount = 0;
        }
        lastClickTime = System.currentTimeMillis();
        if (clickCount >= 3) {
            final String[] items = getResources().getStringArray(R.array.model_log_option);
            // An open dialog is dismissed before a new one is built, so repeated bursts never
            // stack dialogs.
            if (modelLogDialog != null && modelLogDialog.isShowing()) {
                modelLogDialog.dismiss();
            }
            modelLogDialog = DialogFactory.createDialog(this, 3);
            modelLogDialog.setTitle(getString(R.string.model_log));
            modelLogDialog.setItems(items);
            modelLogDialog.getDialog().setCanceledOnTouchOutside(false);
            modelLogDialog.show();
            // The listener is attached after show; position 0 turns module logging on with files
            // under Constant.logDir/ModelLog, position 1 opens the log list, and every choice
            // dismisses the dialog.
            modelLogDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position){
                        case 0:
                            BleManager.getInstance().enableModelLog2(true, 3, Constant.logDir + File.separator + "ModelLog");
                            BleManager.getInstance().requestReceiveModelLog2(true);
                            CommonUtils.showShortToast(getString(R.string.model_log_has_open));
                            LogUtils.logInfo(TAG, "模块日志接收开启");
                            break;
                        case 1:
                            startActivity(AppPages.createIntent("app_model_log_list"));
                            break;
                    }
                    modelLogDialog.dismiss();
                }
            });
            // Reset so the next dialog needs a fresh burst of touches.
            clickCount = 0;
        }
    }

    /**
     * Called by rootLayout's keyboard listener: state 0 shows the tip image and 1 hides it; other
     * values are ignored.
     */
    @Override
    public void stateChange(int state) {
        switch (state){
            case 0:
                wifiTipImage.setVisibility(View.VISIBLE);
                break;
            case 1:
                wifiTipImage.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Called from processLogic, the location receiver, requestLocationService and
     * onActivityResult; each call makes a new WifiUtil, asks it to enable Wi-Fi and refreshes the
     * form.
     */
    private void initWifiUtil(){
        wifiUtil = new WifiUtil(RootActivity.context);
        // 启动wifi
        wifiUtil.enableWifi();

        refreshWifiInfo();
    }

    /**
     * With an SSID, locks the name field, removes its background and refills the password only on
     * a cached match; e.g. cached HomeNet with abc12345 and current HomeNet fills the password
     * with the caret at 8, while current Office clears it. Without an SSID, the name field stays
     * editable for manual entry. The button is enabled either way.
     */
    private void refreshWifiInfo() {
        String SSID = wifiUtil.getWifiSsid(AppContext.context);
        LogUtils.logError(TAG, "RouteWifiSSID:" + SSID);
        if (SSID != null) {
            wifiConnected = true;
            wifiNameInput.setText(SSID);
            wifiNameInput.setFocusable(false);
            CommonUtils.setBackgroundCompat(wifiNameInput, null);
            step2Button.setEnabled(true);
            if(SSID.equals(wifiSsid) && wifiPassword != null){
                wifiPasswordInput.setText(wifiPassword);
                wifiPasswordInput.setSelection(wifiPassword.length());
            } else {
                wifiPasswordInput.setText("");
                wifiPasswordInput.setSelection(0);
            }
        } else {
            wifiConnected = false;
            wifiNameInput.setFocusable(true);
            step2Button.setEnabled(true);
            wifiPasswordInput.setText("");
            wifiPasswordInput.setSelection(0);
        }
    }

    private Handler handler = new Handler();
    private boolean gpsChecking = false;

    /**
     * With location on, goes straight to initWifiUtil. Otherwise a non-cancelable dialog leaves
     * two exits: cancel closes the screen with a toast, settings opens the location settings
     * screen.
     */
    private void requestLocationService(){
        boolean locationOpen = BleManager.getInstance().isLocationEnabled();
        LogUtils.logInfo(TAG, "requestLocationService location open : " + locationOpen);
        if(locationOpen){
            initWifiUtil();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startLocationSetting(RootActivity.context);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The flag is set as soon as the dialog shows, not when it is dismissed, so the next tap on
     * the button proceeds.
     */
    private void showNot24gTip(){
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_not_24g_tip);
        dialog.findViewById(R.id.tv_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        not24gTipShown = true;
    }

    /**
     * Both permissions are logged, but only fine location decides the flow. When missing, an
     * explanatory dialog appears; confirm requests the permission, whose result arrives in
     * onRequestPermissionsResult, while cancel only dismisses and leaves the screen without
     * location access.
     */
    protected void checkLocationPermission() {

        boolean locationPermission = PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");

        boolean backgroundLocationPermssion = PermissionUtil.hasPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION");

        LogUtils.logInfo(TAG, "checkPermission 1,2,3: " + locationPermission + "," + backgroundLocationPermssion);

        if (!locationPermission) {
            // 检测权限
            try {
                final Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        PermissionUtil.requestLocationPermission(ConfigSetWifiActivity.this);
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
                LogUtils.logWarn(TAG, "checkPermission new dialog error:" + e.getMessage());
            }
        } else {
            requestLocationService();
        }
    }

    /**
     * The context is cast to Activity; a failed cast or a missing settings screen lands in the
     * catch, which shows a toast and closes this screen. The result returns to onActivityResult
     * only when the context is this activity.
     */
    private void startLocationSetting(Context context) {
        try{
            Intent intentSetting = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ((Activity)context).startActivityForResult(intentSetting, REQUEST_LOCATION_SETTING);
        } catch (Exception e){
            LogUtils.logWarn(TAG, "startActivityLocationSetting err : " + e.getMessage());
            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_can_not_set_location);
            finish();
        }
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        // Resizes the layout for the keyboard and keeps the keyboard hidden on entry, even though
        // onResume focuses the password field.
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN).init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logInfo(TAG, "onActivityResult requestCode : " + requestCode);
        // After returning from location settings, continues the chain if location is now on;
        // otherwise closes the screen, since the SSID cannot be read without it.
        if (REQUEST_LOCATION_SETTING == requestCode) {
            if(BleManager.getInstance().isLocationEnabled()){
                initWifiUtil();
            } else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

}
