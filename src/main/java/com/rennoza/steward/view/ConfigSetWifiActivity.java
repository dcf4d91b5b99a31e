/*
 * Collects the Wi-Fi name and password a device should join and hands them, with device details
 * from the launching intent, to the next provisioning page. On start it resolves the device add
 * type, loads the last cached SSID and password, and registers receivers for connectivity and
 * location-provider changes. On Android 6.0 and later it then takes the user through location
 * permission and location services before the router's SSID is read again. refreshWifiState fills
 * the form from the connected router and is called from initWifiUtil, the Wi-Fi receiver and
 * onResume. The next-step button runs a chain of checks, then startConfigFlow picks the target
 * page by add type and launch source and caches what was sent. A run of fast touches on the title
 * area opens a module log menu.
 */
package com.rennoza.steward.view;

import android.Manifest;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.view.custom.LinearLayoutView;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;

public class ConfigSetWifiActivity extends BaseActivity implements View.OnClickListener, LinearLayoutView.KeyBordStateListener {
    private static final String TAG = ConfigSetWifiActivity.class.getSimpleName();

    private View backImg;// 试图对象
    private ImageButton funButton;
    private TextView step2Button;// 试图对象
    private EditText wifiNameEdit;// 定义编辑名字的对象，即wifi名字
    private EditText wifiPasswordEdit;// 定义编辑密码的对象，即wifi密码
    /**
     * Recreated by each initWifiUtil call; processLogic creates it before anything reads it.
     */
    private WifiUtil wifiUtil = null;
    /**
     * These two start as the values cached by the last hand-off and are overwritten with the
     * trimmed form text in startConfigFlow; refreshWifiState restores the password only when this
     * cached SSID equals the router's.
     */
    private String wifiSsid;
    private String wifiPassword;
    private String deviceModel;// 设备型号
    /**
     * Taken from the intent, or looked up from the product catalog by model; startConfigFlow
     * branches on it.
     */
    private String addType;
    /**
     * Request code for the location settings screen; onActivityResult uses it to decide whether to
     * continue or close the page.
     */
    public static final int REQUEST_LOCATION_SETTING = 100;
    /**
     * True while refreshWifiState has found a router SSID; onResume skips refreshing while it is
     * set, so a resume does not reset the password field.
     */
    private boolean routerConnected;
    /**
     * Gates gpsReceiver: while true, location changes do not re-run initWifiUtil.
     */
    private boolean locationChecking = false;
    private TextView titleText;
    private View topView;
    /**
     * Lets the non-2.4 GHz warning appear at most once per page load; the tap that shows it is
     * swallowed and the next tap proceeds.
     */
    private boolean tip24gShown;
    private ImageView wifiTipImage;
    private TextView wifiTipText1;
    private TextView wifiTipText2;
    private View wifiSettingLayout;
    private ImageView wifiSettingImage;
    private LinearLayoutView rootLayout;

    private Handler handler = new Handler();
    private ImageView hidePwdImage;
    private boolean passwordVisible;//true密码可見，false密碼不可見
    /**
     * Kept so that opening the menu again first dismisses an instance that is still showing.
     */
    private CloudDialog modelLogDialog;


    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_config_set_wifi);
        ListViewHelper.setTransparentStatusBar(this);
    }

    @Override
    protected void findViewById() {
        backImg = findViewById(R.id.back_img);
        funButton = (ImageButton) findViewById(R.id.btn_fun1);
        step2Button = (TextView) findViewById(R.id.bind_step2_btn); // 定义第一页下一步按钮对象
        wifiNameEdit = (EditText) findViewById(R.id.bind_wifi_name);// 定义名字编辑框
        wifiPasswordEdit = (EditText) findViewById(R.id.bind_wifi_password);// 定义密码编辑框
        titleText = findViewById(R.id.title);
        topView = findViewById(R.id.top);
        wifiTipImage = findViewById(R.id.img_wifi_tip);
        wifiTipText1 = findViewById(R.id.tv_wifi_tip1);
        wifiTipText2 = findViewById(R.id.tv_wifi_tip2);
        hidePwdImage = findViewById(R.id.bind_device_hide_pwd);
        rootLayout = findViewById(R.id.root_layout);
        wifiSettingLayout = findViewById(R.id.img_to_wifi_setting_layout);
        wifiSettingImage = findViewById(R.id.img_to_wifi_setting);
    }

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topView);
        titleText.setText(R.string.set_device_wifi);
        // Passes false here, the opposite of the true that the model log menu passes when module
        // logging is switched on.
        BleManager.getInstance().requestReceiveModelLog2(false);

        // Both extras may be null; a model that arrives without an add type is resolved through
        // the catalog, trying it as a category code first and then as a model name.
        deviceModel = getIntent().getStringExtra("deviceModel");
        addType = getIntent().getStringExtra("deviceAddType");
        if (addType == null && deviceModel != null) {
            Category category = ProductCatalog.getInstance().getCategoryByCode(deviceModel);
            if (category == null) {
                category = ProductCatalog.getInstance().getCategoryByModel(deviceModel);
            }
            if (category != null) {
                addType = category.getType();
            }
        }
        // Read before initWifiUtil so that its refreshWifiState can put back the password saved
        // for the same network.
        wifiSsid = CacheManager.getString2("wifiSSID", ""); /* 获取缓存的wifi的名称 */
        wifiPassword = CacheManager.getString2("wifiPassword", ""); /* 获取缓存的wifi的密码 */
        // Both receivers are unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, intentFilter); /*注册网路状态监听，广播接收器*/

        IntentFilter gpsIntentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gpsReceiver, gpsIntentFilter); /*注册GPS监听，广播接收器*/

        // Runs before permission is checked, so wifiUtil is non-null for the check below; through
        // refreshWifiState it also enables the next-step button.
        initWifiUtil();
        // On older versions no location permission dialog is shown from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {/*如果android版本大于等于6.0*/
            getSavedLanguage();
        }

        // Must come after initWifiUtil, whose refresh enables the button; this turns it off again
        // when Wi-Fi is not connected.
        if (!wifiUtil.isWifiConnected(AppContext.context)) { /* 如果没有连接到Wifi */
            LogUtils.logInfo(TAG, "processLogic wifi disable");
            wifiTipImage.setImageResource(R.drawable.icon_no_wifi);
            wifiTipText1.setText(R.string.config_device_sel_err_tip1);
            wifiTipText2.setText(R.string.config_device_sel_err_tip2);
            step2Button.setEnabled(false);
        }
        passwordVisible = false;
        tip24gShown = false;
    }

    @Override
    protected void setListener() {
        backImg.setOnClickListener(this);
        funButton.setOnClickListener(this);
        step2Button.setOnClickListener(this);
        hidePwdImage.setOnClickListener(this);
        rootLayout.setKeyBordStateListener(this);
        wifiSettingImage.setOnClickListener(this);
        // Every touch on the title area feeds the gesture counter in showModelLogMenu; returning
        // false does not consume the event.
        topView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showModelLogMenu();
                return false;
            }
        });
    }

    /**
     * 获取权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 4 is handled as the location permission answer: only the first result
        // decides, and an empty result array counts as a denial and closes the page. Any other
        // code goes to the base class.
        if (requestCode == 4) {
            for (int i = 0; i < grantResults.length; i++) {
                LogUtils.logInfo(TAG, "onRequestPermissionsResult grantResult : " + grantResults[i]);
            }
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted: continue to the location-services check, which may open system
                    // settings.
                    requestLocationService();
                } else {
                    CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
            } else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        } else if (id == R.id.bind_step2_btn) {
            // The checks run in this order and the first failure shows its toast and stops:
            // location enabled, Wi-Fi connected, network reachable, SDK message server connected,
            // SSID not empty, then the 2.4 GHz band.
            if (!BleManager.getInstance().isLocationEnabled()) { /* 判断定位接口是否打开 */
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

            String name = wifiNameEdit.getText().toString(); /*获取输入的wifi名称*/
            String pwd = wifiPasswordEdit.getText().toString(); /*获取输入的wifi密码*/

            if (TextUtils.isEmpty(name)) { /* 判断用户是否输入了Wifi名称 */
                CommonUtils.showToastRes(RootActivity.context, R.string.tip_wifi_SSID_null);
                return;
            }
            // Example: on a 5 GHz network the first tap shows the tip and returns; tip24gShown is
            // then true, so a second tap goes on to the hand-off whatever the band.
            if (!tip24gShown && !NetworkUtils.is24GHzWifi()) {
                show24gTipDialog();
                return;
            }

            //隐藏密码
            wifiPasswordEdit.setFocusable(false);
            if (!TextUtils.isEmpty(pwd)) {
                wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Setting the flag to true before toggling makes the toggle land on the masked
                // input and closed-eye icon, leaving passwordVisible false.
                passwordVisible = true;
                togglePasswordVisibility();
            }
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            wifiPasswordEdit.setCursorVisible(false);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            startConfigFlow();/* 开始进入配网流程 */
        } else if (id == R.id.bind_device_hide_pwd) {
            togglePasswordVisibility();
        } else if (id == R.id.img_to_wifi_setting) {
            // The connectivity receiver updates the form when the user switches networks here and
            // returns.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from location settings is handled: location now on continues with
        // initWifiUtil, anything else shows a toast and ends the page.
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logInfo(TAG, "onActivityResult requestCode : " + requestCode);
        if (requestCode == REQUEST_LOCATION_SETTING) { /*回到本页面时，判断定位状态*/
            boolean gpsEnable = BleManager.getInstance().isLocationEnabled();/* 判断gps状态 */
            if (gpsEnable) { /*如果GPS是打开的*/
                initWifiUtil();
            } else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    /**
     * 监听wifi网络状态
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiConNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifiState = wifiConNetworkInfo.getState();

            // Connected restores the normal tips and refills the form, which re-enables the
            // button; disconnected shows the error tips and disables it. Other states, such as
            // connecting, leave the page unchanged.
            if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) { // 判断是否正在使用WIFI网络
                wifiTipImage.setImageResource(R.drawable.icon_config_device_tip);
                wifiTipText1.setText(R.string.config_device_sel_tip1);
                wifiTipText2.setText(R.string.config_device_sel_tip2);
                refreshWifiState();
            } else if (NetworkInfo.State.DISCONNECTED == wifiState) {//wifi没有打开
                wifiTipImage.setImageResource(R.drawable.icon_no_wifi);
                wifiTipText1.setText(R.string.config_device_sel_err_tip1);
                wifiTipText2.setText(R.string.config_device_sel_err_tip2);
                step2Button.setEnabled(false);
            }
        }
    };

    /**
     * Re-runs initWifiUtil when location providers change and location is now on, unless
     * locationChecking is set; location being turned off does nothing here.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfo(TAG, "gpsReceiver : " + intent.getAction());
            if (intent.getAction() != null && intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) { /*如果是GPS状态有变化的动作*/
                if (!locationChecking && CommonUtils.isLocationEnabled(context)) {
                    initWifiUtil();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wifiReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is logged instead of crashing; nulling the field makes a later pass skip
                // it.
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
    protected void handleMsg(Message msg) {/* 可在该方法做更新UI操作 */
        // The three listed message codes close the page; every other message is ignored.
        switch (msg.what) {
            case 3014:
            case 3022:
            case 9027:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes only while no router SSID has been read; once one is shown, later resumes rely
        // on wifiReceiver for changes and keep the password the user typed.
        if (!routerConnected) {
            refreshWifiState();
        }
        // 获取焦点
        wifiPasswordEdit.setFocusable(true);
        // Undoes the focus and cursor removal done in onClick before the hand-off, so the password
        // is editable again on return.
        wifiPasswordEdit.setEnabled(true);
        wifiPasswordEdit.setFocusableInTouchMode(true);
        wifiPasswordEdit.requestFocus();
        wifiPasswordEdit.setCursorVisible(true);
    }

    /**
     * Empty hook applied to the outgoing intent just before it is started; a subclass can override
     * it to add extras.
     */
    protected void prepareIntent(Intent intent) {
    }

    /**
     * 改变密码可见类型
     */
    private void togglePasswordVisibility() {
        // True means the password is currently shown, so it gets masked with the closed-eye icon;
        // false does the reverse. The flag is flipped afterwards, so successive calls alternate.
        if (passwordVisible) {
            wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdImage.setImageResource(R.drawable.pwd_off);
        } else {
            wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hidePwdImage.setImageResource(R.drawable.pwd_on);
        }
        // Puts the caret after the last character once the input type has changed.
        wifiPasswordEdit.setSelection(wifiPasswordEdit.getText().length());
        passwordVisible = !passwordVisible;
    }

    /**
     * These two track the run of quick touches for showModelLogMenu.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;

    private void showModelLogMenu() {
        long currentTimeMillis = System.currentTimeMillis();
        // Counts touches that arrive less than 300 ms after the previous one and drops to zero
        // after any slower gap. Example: after a slow touch, touches at 0, 200, 400 and 600 ms
        // give counts 0, 1, 2 and 3, so the menu opens on the fourth.
        if (currentTimeMillis - lastClickTime < 300) {
            clickCount++;
        } else {
            clickCount = 0;
        }

        lastClickTime = currentTimeMillis;

        if (clickCount >= 3) {
            String[] options = getResources().getStringArray(R.array.model_log_option);
            if (modelLogDialog != null && modelLogDialog.isShowing()) {
                modelLogDialog.dismiss();
            }
            modelLogDialog = DialogFactory.createDialog(this, 3);
            modelLogDialog.setTitle(getString(R.string.model_log));
            modelLogDialog.setItems(options);
            modelLogDialog.getDialog().setCanceledOnTouchOutside(false);
            modelLogDialog.show();
            modelLogDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Option 0 turns module logging on, writing under the ModelLog folder of the
                    // app log directory, and starts receiving logs; option 1 opens the log list
                    // page. Any choice closes the menu.
                    if (0 == position) {
                        BleManager.getInstance().enableModelLog2(true, 3, Constant.logDir + File.separator + "ModelLog");
                        BleManager.getInstance().requestReceiveModelLog2(true);
                        CommonUtils.showShortToast(getString(R.string.model_log_has_open));
                        LogUtils.logInfo(TAG, "模块日志接收开启");
                    } else if (1 == position) {
                        startActivity(AppPages.createIntent("app_model_log_list"));
                    }
                    modelLogDialog.dismiss();
                }
            });
            // Reset so the menu needs a fresh run of fast touches to open again.
            clickCount = 0;
        }
    }

    /**
     * Wi-Fi配网流程控制
     */
    private void startConfigFlow() {
        LogUtils.logInfo(TAG, "toConfig addType : " + addType);
        Intent intent = null;
        // The launch source defaults to 1 when the caller gave none.
        int configFrom = getIntent().getIntExtra("deviceConfigFrom", 1);
        LogUtils.logInfo(TAG, "配置来自 ：" + configFrom);
        // The trimmed values replace the cached ones and are what gets sent and cached below.
        wifiSsid = CommonUtils.getTrimmedText(wifiNameEdit);// 获取WIFI名称
        wifiPassword = CommonUtils.getTrimmedText(wifiPasswordEdit);// 获取WIFI密码
        // Branch order matters: add types 700 and 800, then launch source 2, go to the BLE status
        // page with config type 3 before add type 900 is tested. Example: add type 900 from source
        // 1 goes to the soft AP page with type 2, but from source 2 it goes to the BLE page. The
        // soft AP branch is the only one that does not forward deviceConfigFrom.
        if ("700".equals(addType) || "800".equals(addType)) {
            intent = AppPages.createIntent("app_ble_config_status");
            intent.putExtra("deviceConfigType", 3);
            intent.putExtra("deviceConfigFrom", configFrom);
        } else if (configFrom == 2) {
            intent = AppPages.createIntent("app_ble_config_status");
            intent.putExtra("deviceConfigType", 3);
            intent.putExtra("deviceConfigFrom", configFrom);
        } else if ("900".equals(addType)) {
            intent = AppPages.createIntent("app_wifi_ap_config_status");/*soft ap 配网流程*/
            intent.putExtra("deviceConfigType", 2);
        } else {
            intent = AppPages.createIntent("app_ble_config_status");
            intent.putExtra("deviceConfigType", 3);
            intent.putExtra("deviceConfigFrom", configFrom);
        }

        if (intent != null) {
            // Device details from the launching intent pass through unchanged, with 4 for
            // oper_type and -1 for bleWifiModelType when the caller gave none.
            intent.putExtra("wifiSSID", wifiSsid);
            intent.putExtra("wifiPwd", wifiPassword);
            intent.putExtra("deviceModel", deviceModel);
            intent.putExtra("bleDeviceMac", getIntent().getStringExtra("bleDeviceMac"));
            intent.putExtra("deviceOldModel", getIntent().getStringExtra("deviceOldModel"));
            intent.putExtra("deviceAddType", addType);
            intent.putExtra("deviceId", getIntent().getStringExtra("deviceId"));
            intent.putExtra("oper_type", getIntent().getIntExtra("oper_type", 4));
            intent.putExtra("bleWifiModelType", getIntent().getIntExtra("bleWifiModelType", -1));
            prepareIntent(intent);
            startActivity(intent);
        }
        // The sent SSID and password are cached after the next page is started, so a return to
        // this page or a later visit can prefill the password for the same network.
        CacheManager.putAll(new String[]{"wifiSSID", "wifiPassword"},
                new String[]{wifiSsid, wifiPassword});
    }

    /**
     * 检测权限
     */
    protected void getSavedLanguage() {
        // Background location is only logged; fine location alone decides the path.
        boolean bFineLocation = PermissionUtil.hasPermission((Context) this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean bBackgroupLocation = PermissionUtil.hasPermission((Context) this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LogUtils.logInfo(TAG, "checkPermission 1,2,3: " + bFineLocation + "," + bBackgroupLocation);
        // Without fine location a tip dialog is shown: confirm requests the permission, whose
        // answer comes back through onRequestPermissionsResult, while cancel just closes it and
        // leaves the page open without location.
        if (!bFineLocation) {
            try {
                final Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
            // Permission already held: go straight to the location-services check.
            requestLocationService();
        }
    }

    /**
     * 请求启动GPS,如果没有打开则先请求打开，打开后再回到本页面
     */
    private void requestLocationService() {
        boolean gpsEnable = BleManager.getInstance().isLocationEnabled();
        LogUtils.logInfo(TAG, "requestLocationService location open : " + gpsEnable);
        // Location on continues with initWifiUtil. Otherwise a dialog that back cannot dismiss
        // offers two ways out: cancel shows a toast and finishes, settings opens the location
        // screen whose return is handled in onActivityResult.
        if (gpsEnable) {
            initWifiUtil();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                                    finish();
                                }
                            }).setPositiveButton(R.string.setting,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    startLocationSettings(RootActivity.context);
                                }
                            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void startLocationSettings(Context context) {
        // The context is cast to Activity to get a result callback; any failure, including that
        // cast, shows a toast and closes the page.
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ((Activity) context).startActivityForResult(intent, REQUEST_LOCATION_SETTING);
        } catch (Exception e) {
            LogUtils.logWarn(TAG, "startActivityLocationSetting err : " + e.getMessage());
            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_can_not_set_location);
            finish();
        }
    }

    /**
     * 刷新WIFI状态
     */
    private void refreshWifiState() {
        // A non-null SSID means the phone is on a router: the name field is filled and locked, and
        // the cached password is restored only when its SSID matches. Example: cached SSID Home
        // with router Home restores the cached password; router Office leaves the field empty.
        String RouteWifiSSID = wifiUtil.getWifiSsid(AppContext.context);
        LogUtils.logError(TAG, "RouteWifiSSID:" + RouteWifiSSID);
        if (RouteWifiSSID != null) { // 判断RouteWifiSSID是否为空(连上了wifi路由)
            routerConnected = true;
            wifiNameEdit.setText(RouteWifiSSID); // 设置wifi的名称
            wifiNameEdit.setFocusable(false);// 设置wifi编辑框不可编辑
            // Clears the background of the locked name field.
            CommonUtils.setBackgroundCompat(wifiNameEdit, null);
            step2Button.setEnabled(true);
            if (RouteWifiSSID.equals(wifiSsid) && wifiPassword != null) { // 更具wifi的名字判断是否有密码
                wifiPasswordEdit.setText(wifiPassword);
                wifiPasswordEdit.setSelection(wifiPassword.length());
            } else {
                wifiPasswordEdit.setText("");
                wifiPasswordEdit.setSelection(0);
            }
        } else { // 否则
            routerConnected = false;
            wifiNameEdit.setFocusable(true); // 设置wifi编辑框允许编辑
            // With no router SSID the name becomes editable and the button stays enabled; the
            // empty-name check in onClick catches a blank name.
            step2Button.setEnabled(true);
            wifiPasswordEdit.setText("");
            wifiPasswordEdit.setSelection(0);
        }
    }

    @Override
    public void stateChange(int stateType) {
        // The tip image is hidden while the keyboard is up and shown again when it closes; any
        // other state value is ignored.
        switch (stateType) {
            case 0: /*键盘消失*/
                wifiTipImage.setVisibility(View.VISIBLE);
                break;
            case 1: /*键盘显示*/
                wifiTipImage.setVisibility(View.GONE);
                break;
        }
    }

    private void show24gTipDialog() {
        Dialog wifiConnectTipDialog = new Dialog(this, R.style.all_dialog);
        wifiConnectTipDialog.setCanceledOnTouchOutside(false);
        wifiConnectTipDialog.setContentView(R.layout.dialog_not_24g_tip);
        wifiConnectTipDialog.findViewById(R.id.tv_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiConnectTipDialog.dismiss();
            }
        });
        wifiConnectTipDialog.show();
        // Marked as soon as the dialog opens, so the next tap on the next-step button skips the
        // band check.
        tip24gShown = true;
    }

    private void initWifiUtil() {
        // Builds a fresh WifiUtil on each call, asks it to enable Wi-Fi, then refills the form;
        // called on start, after location is confirmed and whenever location turns on.
        wifiUtil = new WifiUtil(RootActivity.context);
        wifiUtil.enableWifi();
        refreshWifiState();
    }

    /**
     * Sets the status bar color to the title background and keeps the builder in mImmersionBar.
     */
    @Override
    protected void initImmersionBar() {
        (mImmersionBar = ImmersionBar.with(this)).statusBarColor(R.color.bg_title).init();
    }
}
