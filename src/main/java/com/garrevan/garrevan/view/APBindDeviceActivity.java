/*
 * Runs the add-device flow that configures a device over its own Wi-Fi access point. The user
 * enters the router SSID and password, and the step-2 click checks network, Wi-Fi and server
 * connection, then location permission and GPS, before Wi-Fi scanning and the progress ticker
 * start. Scan results are matched against the device model, and the router credentials go to
 * DeviceConfig.startConfigAlt. configListener turns the results into numeric message codes, which
 * handleMsg passes to onConfigResult, onBindSuccess or onApConfigCode. The flags isAdding, isScan
 * and the restore flags are shared by the click handlers, the broadcast receiver, the message
 * handler and the one Handler's runnables.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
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
import androidx.core.app.ActivityCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationService;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.util.ConfigListener;
import com.garrevan.util.ConfigResult;
import com.garrevan.view.custom.TextProgressBar;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.LoginHelper;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

import java.util.List;

import org.json.JSONObject;

public class APBindDeviceActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Request code used when opening the system location settings; onActivityResult matches on it
     * to resume the flow once the user returns.
     */
    public static final int REQUEST_LOCATION_CODE = 100;
    private TextView failReasonButton, gpsTipText;
    private EditText wifiNameInput, wifiPasswordInput;
    private Button step2Button;// "第二步"按钮
    private View configProgressLayout, backImage,hidePwdContainer;
    private ImageView hidePwdImage;
    /**
     * Starts false, so the password is shown in plain text until toggled; processLogic applies
     * this first state through togglePasswordVisibility.
     */
    private boolean pwdHidden = false;
    /**
     * Message 1007 only sends the bind when this flag is true, and sendBindRequest clears it
     * again; onApConfigCode also sets it on RESTORE_WIFI_FAIL.
     */
    private boolean restoreWifiSucceeded = false;//恢复原WiFi是否成功标志位
    private boolean restoreWifiFailed = false;//恢复原WiFi是否失败标志位 
    /**
     * True from the step-2 click until a failure, a cancel tap or a 2003 bind message. The ticker
     * r only reschedules itself while this is set, and back navigation is blocked while it is set.
     */
    private boolean isAdding = false;

    private static final String TAG = APBindDeviceActivity.class.getSimpleName();

    private String deviceModel, deviceCode, bindType;// 设备型号, 设备二维码，添加类型：绑定/重新绑定
    /**
     * Read from the "oper_type" extra, defaulting to 5; values 5 and 6 choose which "busy" toast
     * is shown when the user tries to leave during an add.
     */
    protected int operType;
    /**
     * Counted in seconds by r; the progress bar is set to currentTime * 1000, so the units match
     * PROGRESS_MAX.
     */
    private int currentTime = 0;// 当前设备添加的用时

    /**
     * A scan-results broadcast only starts AP matching while this is true; it is cleared once a
     * matching AP is found, so later scans do not start configuration a second time.
     */
    private boolean isScan = false;

    protected DeviceConfig bindManager = null;
    private TextProgressBar progressBar;
    /**
     * 180000 equals 180 ticks of 1000, so the bar is full at the moment r's 180-second timeout
     * fires.
     */
    private static final int PROGRESS_MAX = 180000;// 进度条最大值
    /**
     * Router SSID captured when configuration starts; the connectivity branch of wifiReceiver
     * compares the phone's current SSID against it.
     */
    private String bindSsId;// 绑定时连接的手机wifi名称
    /**
     * Set from the config result, or from the "deviceId" extra in reset mode; messages 2003 and
     * 2005 look it up in DeviceManager2 to see whether the device is online, and finishAddSuccess
     * clears it.
     */
    private String boundDeviceId;//绑定成功的设备ID

    /**
     * Marks a reset request in flight, so message 9027 and the generic failure branch of
     * showBindFailure pick reset-specific toasts and close the loading dialog.
     */
    private boolean isRest = false;

    protected int bindState;

    /**
     * Config result saved by onConfigResult with its model replaced by the resolved code;
     * sendBindRequest and the reset button in showBindFailure read its did, key and random.
     */
    private ConfigResult result;
    
    /**
     * Set by message 3014 and cleared on each new attempt; message 2003 only finishes the add
     * after this is set.
     */
    private boolean flag_bind_success = false;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * activity; onDestroy removes every callback and message posted to it.
     */
    private Handler handler = new Handler();
    
    /**
     * Set by AUTO_CHANGE_WIFI; it makes the connectivity branch of wifiReceiver skip one update of
     * the SSID field and is then cleared.
     */
    private boolean autoChangeWifi = false;

    /**
     * One-second progress ticker: each run adds a second, reschedules itself and redraws the bar,
     * and fails the add when the count reaches 180.
     */
    private Runnable r = new Runnable()// 更新UI的计时器
    {
        @Override
        public void run()
        {
            try
            {
                // The ticker stops by itself at the next run once isAdding is cleared, so callers
                // only need removeCallbacks to stop it at once.
                if (isAdding)
                {
                    currentTime += 1;
                    handler.postDelayed(this, 1000);// 循环定时给UI绘制进度
                    progressBar.setProgress(currentTime * 1000);// 进度条
                    int count = currentTime;
                    
                    // Example: on the 180th run currentTime is 180 and the bar reads 180000
                    // (full). showBindFailure then clears isAdding, so the run already posted on
                    // the line above returns without rescheduling.
                    if (count >= 180)
                    {
                        showBindFailure(null);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Fallback that finishes the screen 10 seconds after message 2003 if the device was not yet
     * online. finishAddSuccess removes it, so an earlier 2005 finish does not finish a second
     * time.
     */
    private Runnable removeTask = new Runnable()
    {
        @Override
        public void run()
        {
			finishAddSuccess();
        }
    };

	@Override
	protected void handleMsg(Message msg) {
		LogUtils.logError(TAG, " handleMsg :" + msg.what);
		// Numeric codes: 3019, 3022 and 2094 are the codes configListener sends; the other codes
		// are not sent from this class.
		switch (msg.what)// handle 消息处理
		{
			case 9028:
				showBindFailure(null);
				break;
			case 9027:// 重置设备返回
				// 9027 either confirms a reset started from the failure dialog, or closes the
				// screen when no reset is pending.
				if (isRest) {
					CommonUtils.showShortToastRes(R.string.reset_success);
					isRest = false;
					closeDialog();
				} else {
					finish();
				}
				break;
			case 2005:
				// Finishes only when the bound device is known to DeviceManager2 and reports
				// online; otherwise the message is ignored and removeTask or the ticker decides
				// the outcome.
				BaseDevice updatDevice = DeviceManager2.getInstance().findDevice(boundDeviceId);
				if(updatDevice != null && updatDevice.isOnline()){
					finishAddSuccess();
				}
				break;
			case 3015:
			case 3018:
				closeDialog();
				showBindFailure(null);// 弹出错误对话框
				break;
			case 2003:
			{
				// Needs both a device ID and a prior 3014. Clearing isAdding stops the ticker; if
				// the device is not online yet, removeTask finishes after 10000 ms unless a 2005
				// with an online device finishes sooner.
				if (boundDeviceId != null && flag_bind_success) {
					isAdding = false;
					BaseDevice dev = DeviceManager2.getInstance().findDevice(boundDeviceId);
					if(dev != null && dev.isOnline())
					{
					finishAddSuccess();
					}else{
						handler.postDelayed(removeTask, 10000);
					}
				}
			}
				break;
			case 1007:// 恢复原WiFi后请求绑定
				// The bind waits for onApConfigCode to report that the phone's Wi-Fi was restored,
				// because the request has to reach the server over the router.
				if(restoreWifiSucceeded)
				{
					sendBindRequest();
				}
				break;
			case 3014:
				flag_bind_success = true;
				break;
			case 3019:// 获取到配置结果，设备尚未添加
				onConfigResult((ConfigResult) msg.obj);
				break;
			case 3022:// 获取到配置结果，设备已存在
				onBindSuccess((ConfigResult) msg.obj);
				break;
			case 2094: // 配置过程状态码
				onApConfigCode((ConfigListener.ApConfigCodeMessage) msg.obj);
				break;	
			default:
				break;
		}
	}

    /**
     * Fills the widget fields that processLogic and setListener dereference, so it has to run
     * before either of them.
     */
    @Override
    protected void findViewById()
    {
        super.findViewById();

        backImage = findViewById(R.id.back_img);
        wifiNameInput = (EditText) findViewById(R.id.bind_wifi_name);
        wifiPasswordInput = (EditText) findViewById(R.id.bind_wifi_password);
        step2Button = (Button) findViewById(R.id.bind_step2_btn);
        configProgressLayout = findViewById(R.id.config_progress_layout);
        progressBar = (TextProgressBar) findViewById(R.id.add_device_progress);
        failReasonButton = (TextView) findViewById(R.id.btn_fail_reason);
        hidePwdImage = (ImageView) findViewById(R.id.bind_device_hide_pwd);
        hidePwdContainer = findViewById(R.id.hide_pwd_container);
        gpsTipText = (TextView) findViewById(R.id.txt_open_gps);
    }

    @Override
    protected void loadViewLayout()
    {
        setContentView(R.layout.activity_ap_bind_device);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_LOCATION_CODE:
            // Back from the location settings: with GPS now on, scanning restarts and, if an add
            // is pending, the ticker and the location listener start. With GPS still off, the
            // screen closes.
            if (isGpsEnabled(this)) {
                bindManager.startWifiScan();
                if (isAdding) {
                    handler.postDelayed(r, 1000);// 添加设备进度条
                    bindManager.startWifiScan();
                    if (AppConfig.soundEnabledFlag) {
                        mLocationService.registerListener(mListener);
                        mLocationService.start(); // 定位SDK
                    }
                }
            } else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
            break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Leaving is refused while an add runs; the toast text depends on operType (5, 6 or
        // anything else).
        if (isAdding)
        {// 设备添加中
            if (operType == 5) {
                CommonUtils.showShortToastRes(R.string.tip_device_updateing);
            } else if (operType == 6) {
                CommonUtils.showShortToastRes(R.string.tip_device_resetting);
            } else {
                
                CommonUtils.showShortToastRes(R.string.tip_device_adding);
            }
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.back_img)
        {// 返回退出
                // Same rule as onBackPressed: the back image does nothing but toast while an add
                // is in progress.
                if (isAdding)
                {
                    if (operType == 5) {
                        CommonUtils.showShortToastRes(R.string.tip_device_updateing);
                    } else if (operType == 6) {
                        CommonUtils.showShortToastRes(R.string.tip_device_resetting);
                    } else {
                        
                        CommonUtils.showShortToastRes(R.string.tip_device_adding);
                    }
                } else
                {
                    finish();
                }
        }
        else if (id == R.id.hide_pwd_container)
        {
                // Flips the flag and reapplies the input type and icon; the flag always matches
                // what the field shows.
                if(pwdHidden){
                    pwdHidden = false;
                    togglePasswordVisibility(pwdHidden);
                }else{
                    pwdHidden = true;
                    togglePasswordVisibility(pwdHidden);
                }
        }
        else if (id == R.id.bind_step2_btn)
        {// 第二步，点击添加设备后，立即判断环境，再弹出相应提示
                // Checks run in order: any network, then Wi-Fi, then the server connection. The
                // first check that fails shows its toast and stops the click.
                if (!NetworkUtils.isNetworkAvailable(this))
                {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                else if (!NetworkUtils.isWifiConnected(this))
                {
                    CommonUtils.showShortToastRes(R.string.tip_route_wifi_not_open);
                    return;
                }
                // 服务器未连接，给予提示
                else if (!RalvitraSDK.getMessageManager().isServerConnected())
                {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                    return;
                }
                String wifiSsId = wifiNameInput.getText().toString();
                String wifiPwd = wifiPasswordInput.getText().toString();
                // An empty SSID only moves focus to the field and shows a toast; no state changes
                // and nothing starts.
                if (TextUtils.isEmpty(wifiSsId))
                {
                    wifiNameInput.requestFocus();
                    CommonUtils.showToastRes(RootActivity.context, R.string.tip_wifi_SSID_null);
                } else
                {
                    // The password field is locked and masked (when non-empty) for the whole
                    // attempt; the cancel and failure paths unlock it.
                    wifiPasswordInput.setFocusable(false);                    
                    if(!TextUtils.isEmpty(wifiPwd)){
                        wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    wifiPasswordInput.setCursorVisible(false);
                    if (imm != null)
                    {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    failReasonButton.setVisibility(View.INVISIBLE);// 后续情况，让此按钮消失

                    configProgressLayout.setVisibility(View.VISIBLE);
                    step2Button.setVisibility(View.GONE);

                    // Resets per-attempt state. Setting isScan lets the next scan-results
                    // broadcast begin matching APs, and zeroing currentTime restarts the
                    // 180-second budget.
                    isAdding = true;// 修改isAdding状态，以整体控制进度条状态
                    restoreWifiSucceeded = false;//重置恢复WiFi相应结果位
                    flag_bind_success = false;
                    currentTime = 0;// 重置添加设备的进度值
                    progressBar.setProgress(0);
                    isScan = true;

                    // When permission and GPS are already fine, this starts the scan and the
                    // ticker immediately; otherwise the permission or GPS dialogs take over.
                    checkLocationPermission();
                }
        }
        else if (id == R.id.add_device_progress)
        {// 显示进度条时点击
                // Tapping the progress bar cancels the attempt: the step-2 button returns, the
                // password field unlocks, clearing isAdding stops the ticker, and the pending
                // configuration is cancelled.
                step2Button.setVisibility(View.VISIBLE);
                configProgressLayout.setVisibility(View.GONE);
                wifiPasswordInput.setFocusable(true);
                wifiPasswordInput.setFocusableInTouchMode(true);
                wifiPasswordInput.setCursorVisible(true);
                wifiPasswordInput.requestFocus();
                isAdding = false;// 修改isAdding状态，以整体控制进度条状态
                isScan = false;
                if (bindManager != null)
                {
                    bindManager.cancelConfig(deviceModel);
                }
                currentTime = 0;// 重置
                wifiPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        else if (id == R.id.btn_fail_reason)
        {
                // Opens the failure-reason screen with the same bind context plus deviceConfigType
                // 2.
                Intent intent = new Intent(this, AddFailReasonActivity.class);
                intent.putExtra("bindDevice", bindType);
                intent.putExtra("deviceCode", deviceCode);
                intent.putExtra("deviceModel", deviceModel);
                intent.putExtra("device_model_name", getIntent().getStringExtra("device_model_name"));
                intent.putExtra("oper_type", operType);
                intent.putExtra("deviceConfigType", 2);
                startActivity(intent);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes r, removeTask and any delayed login runnables, so none of them runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if(wifiReceiver != null){
            try
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is only logged.
                unregisterReceiver(wifiReceiver);
            }
            catch(IllegalArgumentException e)
            {
                LogUtils.logWarn(TAG, e.getMessage());
            }
            wifiReceiver = null;
        }
        if (mLocationService != null)
        {
            mLocationService.unregisterListener(mListener);
            mLocationService.stop();
        }
        if (bindManager != null) {
            bindManager.cancelConfig(deviceModel);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 4 is handled here; any other code goes to the superclass.
        if (requestCode == 4)
        {
            if (grantResults.length > 0)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // After the grant the SSID is read again, then the same start sequence as
                    // checkLocationPermission runs: scan, and when adding, the ticker and the
                    // location listener.
                    refreshRouteWifi();//刷新路由器SSID
                    bindManager.startWifiScan();
                    if (isAdding)
                    {
                        handler.postDelayed(r, 1000);
                        bindManager.startWifiScan();
                        if (AppConfig.soundEnabledFlag)
                        {
                            mLocationService.registerListener(mListener);
                            mLocationService.start(); // 定位SDK
                        }
                    }
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    // shouldShowRequestPermissionRationale is false once the user has chosen not
                    // to be asked again, so a plain denial re-shows the tip dialog and a permanent
                    // one closes the screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                    {
                        checkLocationPermission();
                    }
                    else
                    {
                        CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                        finish();
                    }
                }
            }
            else
            {
                // An empty result array (an interrupted request) is treated as a denial.
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void processLogic() throws Exception
    {
        bindManager = new DeviceConfig(this);

        final Intent intent = getIntent();
        // Defaults to 5 when the caller passes no operation type.
        operType = getIntent().getIntExtra("oper_type", 5); // 当前操作类型
        bindType = intent.getStringExtra("bindDevice");// 进入活动类型：绑定和重新绑定
        deviceModel = intent.getStringExtra("deviceModel");// 获取设备信息
        LogUtils.logError(TAG, "BindType:" + bindType);
        // Mode "bind" uses the scanned code and falls back to deviceModel without one; "rebind"
        // needs no extra data; "reset" reads the ID of the device to reset.
        if (bindType != null && bindType.equals("bind"))
        {
            deviceCode = intent.getStringExtra("deviceCode");// 获取扫码得到的二维码
            if (deviceCode == null) {
				deviceCode = deviceModel;
			}
            LogUtils.logError(TAG, "Scan code:" + deviceCode);
            
        }
        else if (bindType != null && bindType.equals("rebind"))
        {
            
        }
        else if (bindType != null && bindType.equals("reset"))
        {
            boundDeviceId = intent.getStringExtra("deviceId");// 要重置的设备ID
        }
        refreshRouteWifi();
        togglePasswordVisibility(pwdHidden);
        // 进度条最大值为3分钟
        progressBar.setMax(PROGRESS_MAX);

        titleView.setText(R.string.add_device);
    
        // The receiver listens for Wi-Fi scan results and connectivity changes; onDestroy
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// 网络状态改变的广播
        registerReceiver(wifiReceiver, intentFilter);
        // Has to be assigned before checkLocationPermission, which may register mListener on it.
        mLocationService = ((CloudWindowApp)getApplication()).appHelper;
        
        // At screen open isAdding is still false, so a granted permission with GPS on only starts
        // scanning; the ticker waits for the step-2 click.
        checkLocationPermission();
    }

    /**
     * Entry point for starting the scan: without fine-location permission it shows the tip dialog,
     * whose confirm button requests the permission (result in onRequestPermissionsResult) and
     * whose cancel button only dismisses it.
     */
    private void checkLocationPermission()
    {
        {
            if (!PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION"))
            {
                try
                {
                    Dialog common_confirm_dialog = new Dialog(this, R.style.all_dialog);
                    common_confirm_dialog.setContentView(R.layout.location_permission_tip_dialog);
                    common_confirm_dialog.setCanceledOnTouchOutside(false);
                  
                    common_confirm_dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            PermissionUtil.requestLocationPermission(APBindDeviceActivity.this);
                            common_confirm_dialog.dismiss();
                        }
                    });
                    common_confirm_dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            common_confirm_dialog.dismiss();
                        }
                    });
                    common_confirm_dialog.show();
                }
                catch (Exception ex)
                {
                    LogUtils.logWarn(TAG, "checkPermission new dialog error:" + ex.getMessage());
                }
            }
            else
            {
                // From API 23 GPS must also be on, which ensureGpsEnabled checks; below 23 the
                // scan starts directly.
                if(Build.VERSION.SDK_INT >= 23){
                    ensureGpsEnabled();
                }else{
                    bindManager.startWifiScan();
                    // The ticker and the location listener only start when an add is in progress;
                    // the location listener runs only when AppConfig.soundEnabledFlag is set.
                    if (isAdding)
                    {
                        handler.postDelayed(r, 1000);
                        bindManager.startWifiScan();
                        if (AppConfig.soundEnabledFlag)
                        {
                            mLocationService.registerListener(mListener);
                            mLocationService.start(); // 定位SDK
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setListener()
    {
        hidePwdContainer.setOnClickListener(this);
        backImage.setOnClickListener(this);
        step2Button.setOnClickListener(this);
        wifiNameInput.setOnClickListener(this);
        progressBar.setOnClickListener(this);
        failReasonButton.setOnClickListener(this);
        
        // Handler for the "set now" link: the same permission dialog as checkLocationPermission,
        // but when permission is already granted it only opens the location settings if location
        // is off, and starts no scan.
        final View.OnClickListener locationClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
                {
                    if (!PermissionUtil.hasPermission(RootActivity.context, "android.permission.ACCESS_FINE_LOCATION"))
                    {
                        try
                        {
                            Dialog common_confirm_dialog = new Dialog(APBindDeviceActivity.this, R.style.all_dialog);
                            common_confirm_dialog.setContentView(R.layout.location_permission_tip_dialog);
                            common_confirm_dialog.setCanceledOnTouchOutside(false);
                          
                            common_confirm_dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    PermissionUtil.requestLocationPermission(APBindDeviceActivity.this);
                                    common_confirm_dialog.dismiss();
                                }
                            });
                            common_confirm_dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    common_confirm_dialog.dismiss();
                                }
                            });
                            common_confirm_dialog.show();
                        }
                        catch (Exception ex)
                        {
                            LogUtils.logWarn(TAG, "checkPermission new dialog error:" + ex.getMessage());
                        }
                    }
                    else
                    {
                        if(!CommonUtils.isLocationEnabled(RootActivity.context)){
                            CommonUtils.openLocationSettings(RootActivity.context);
                        }
                    }
                }
            };
            
    String gpsTip = getString(R.string.open_phone_gps);
    String setNow = getString(R.string.set_now);
     // The tip text is gpsTip followed by setNow. Example: with lengths 10 and 4, the red,
     // clickable range is characters 10 to 14, the setNow part only.
     SpannableString connectWiFiTips = new SpannableString(gpsTip + setNow);
     connectWiFiTips.setSpan(new ForegroundColorSpan(0xFFFF0000), gpsTip.length(), gpsTip.length()+setNow.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
     connectWiFiTips.setSpan(new ClickableSpan(){

        @Override
        public void onClick(@NonNull View view)
        {
            locationClickListener.onClick(view);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }, gpsTip.length(), gpsTip.length()+setNow.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    gpsTipText.setText(connectWiFiTips);
    // A highlight colour of 0 removes the tap highlight; LinkMovementMethod is what delivers taps
    // to the ClickableSpan.
    gpsTipText.setHighlightColor(0);
    gpsTipText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Starts the scan when GPS is on. Otherwise it shows a non-cancelable dialog: cancel closes
     * the screen, and "setting" opens the location settings for a result handled in
     * onActivityResult.
     */
    private void ensureGpsEnabled()
    {
        if (isGpsEnabled(this))
        {
            bindManager.startWifiScan();
            if (isAdding)
            {
                handler.postDelayed(r, 1000);// 添加设备进度条
                bindManager.startWifiScan();
                if (AppConfig.soundEnabledFlag)
                {
                    mLocationService.registerListener(mListener);
                    mLocationService.start(); // 定位SDK
                }
            }
        }
        else
        {
            new AlertDialog.Builder(this).setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            openLocationSettings(RootActivity.context);
                        }
                    })
                    .setCancelable(false).show();
        }
    }
    
    /**
     * 刷新连接的路由器WiFi
     */
    @SuppressLint("NewApi")
    private void refreshRouteWifi(){
        // When no SSID can be read, the field stays editable and the GPS tip is shown; when one is
        // read, the field is filled, locked and the tip hidden.
        String wifiSsId = bindManager.getWifiUtil().getCurrentSsid();//获取当前连接的WiFi
        LogUtils.logError(TAG, "RouteWifiSSID :" + wifiSsId);
        if(wifiSsId != null)
        {
            wifiNameInput.setText(wifiSsId);
            wifiNameInput.setFocusable(false);
            wifiNameInput.setBackground(null);
            gpsTipText.setVisibility(View.GONE);
        }else{
            wifiNameInput.setFocusable(true);
            gpsTipText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 请求绑定
     */
    private void sendBindRequest()
    {
        // No bind is sent until onConfigResult has stored a result.
        if (result != null)
        {
            restoreWifiSucceeded = false;

            // Stops the ticker, so the 180-second timeout can no longer fire; from here the
            // outcome arrives as handler messages. 174000 of 180000 puts the bar at about 97%.
            handler.removeCallbacks(r);
            currentTime = 0;

            progressBar.setProgress(174000);
            
            // Coordinates are the strings mListener last stored in AppContext, so without a
            // network fix they are whatever AppContext already held.
            AccountDeviceRequests.bindDevice(result.getDid(), result.getModel(),
                result.getKey(),result.getRandom(), null,AppContext.latitude,AppContext.longitude);//添加经纬度
        }
    }
    
    /**
     * get location info
     */
    private BDAbstractLocationListener mListener = new BDAbstractLocationListener()
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {
            // Only network-based fixes are used; a coordinate equal to Double.MIN_VALUE is treated
            // as no position. The service stops after the first network fix, valid or not.
            if (null != location && location.getLocType() == BDLocation.TypeNetWorkLocation)
            {
                if ((location.getLatitude() != Double.MIN_VALUE) && (location.getLongitude() != Double.MIN_VALUE))
                {
                    AppContext.longitude = String.valueOf(location.getLongitude());
                    AppContext.latitude = String.valueOf(location.getLatitude());
                    LogUtils.logError(TAG, "设备添加时所在位置：lon=" + AppContext.longitude + " lat=" + AppContext.latitude);
                }
                else
                {
                    LogUtils.logError(TAG, "设备添加时所在位置:error");
                }
                mLocationService.stop();
            }
        }
    };
    protected LocationService mLocationService;
    /**
     * Removes removeTask first so a pending fallback cannot finish again, shows a full bar with
     * the success text, and clears boundDeviceId so a later 2003 is ignored.
     */
    private void finishAddSuccess() {
		handler.removeCallbacks(removeTask);
			progressBar.setProgress(PROGRESS_MAX);
			progressBar.setText(getString(R.string.add_ok));
			finish();
			boundDeviceId = null;
	}

    /**
     * 打开系统定位设置
     *
     * @param context
     */
    private void openLocationSettings(final Context context)
    {
        // The context is cast to Activity, so only an Activity context works; the result comes
        // back to onActivityResult under REQUEST_LOCATION_CODE.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_LOCATION_CODE);// 此为设置完成后返回到获取界面
    }

    /**
     * wifi扫描结果及网络状态变化的广播
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver()// 获取手机网络状态变化的广播信息
            {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()))
            {
                // Each scan is stopped and searched for an AP matching deviceModel, then for the
                // fixed fallback name; with no match a new scan starts, so scanning loops until a
                // match or until isScan is cleared.
                if (isScan)
                {
                    bindManager.stopWifiScan();
                    LogUtils.logInfo(TAG, "onReceive scan result: " + bindManager.getWifiUtil().getSsidList());
                    String apwifi = findMatchingScanWifi(deviceModel);
					if (apwifi == null) {
						String def = "yhsqgg";
						apwifi = findMatchingScanWifi(def);
					}
                    if (apwifi == null) {
                        bindManager.startWifiScan();
                    } else {
                        isScan = false;
                        // The router SSID is saved before the phone moves to the device AP, so the
                        // connectivity branch can later tell when the phone is back on the router.
                        bindSsId = CommonUtils.getTrimmedText(wifiNameInput);
                        bindManager.startConfigAlt(deviceModel, 1,bindSsId, CommonUtils.getTrimmedText(wifiPasswordInput),apwifi,configListener);
                    }
                }
            }
            else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                // 获取联网状态的NetworkInfo对象
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // On a Wi-Fi connection: if the phone rejoined the router after a failed restore,
                // the login is retried after 2000 ms.
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                //获取的State对象则代表着连接成功与否等状态
                NetworkInfo.State state = networkInfo.getState();
                //判断网络是否已经连接
                if(state != null && NetworkInfo.State.CONNECTED == state)
                {
                    String currentSsid = bindManager.getWifiUtil().getCurrentSsid();
                    LogUtils.logInfo(TAG, "onReceive State.CONNECTED current wifi: " +currentSsid);
                    if(bindSsId != null && bindSsId.equals(currentSsid) && restoreWifiFailed){
                        handler.postDelayed(new Runnable(){
                            @Override
                            public void run(){
                                LoginHelper.login2(APBindDeviceActivity.this, 10002, UserSession.currentUser);
                            }
                        }, 2000);//延迟2s再登录，等待云连接连通
                    }
                    
                    // The SSID field follows the router the phone joins, except after a
                    // configuration-driven switch (autoChangeWifi) or when the SSID contains the
                    // model or the fallback name. Example: model "X1" with SSID "AP_X1_01" leaves
                    // the field unchanged.
                    if(currentSsid != null && !autoChangeWifi && !currentSsid.contains(deviceModel)
                            && !currentSsid.contains("yhsqgg"))
                    {
                        wifiNameInput.setText(currentSsid);
                    }
                    autoChangeWifi = false;
                }
            }
        }
    };
    /**
     * Ends an attempt and restores the input UI. A String argument is shown as a toast; a
     * JSONObject with code 20069 opens the reset dialog; anything else, null included, gives a
     * reset or add-failure toast. Pending configuration is cancelled in every case.
     */
    private void showBindFailure(Object o) {
		isAdding = false;
		isScan = false;
		currentTime = 0;
		step2Button.setVisibility(View.VISIBLE);
		step2Button.setText(R.string.again);
		wifiPasswordInput.setFocusable(true);
		wifiPasswordInput.setFocusableInTouchMode(true);
		wifiPasswordInput.setCursorVisible(true);
		failReasonButton.setText(getResources().getString(
				R.string.txt_fail_reason));
		failReasonButton.setVisibility(View.VISIBLE);// 此按钮可以显示

		if (o instanceof String) {// 显示提示信息
			CommonUtils.showShortToast((String) o);
		} else if (o instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) o;
			int code = jsonObject.optInt("code", -1);
			if (20069 == code) {
				final CloudDialog dialog = DialogFactory.createDialog(this, 1);
				dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
				// Example: bindLimit "5" shows 5 in the message; a missing or non-numeric value
				// leaves 0.
				int bindLimit = 0;
				try {
					bindLimit = Integer.valueOf(jsonObject.optString("bindLimit"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.setContent(getString(
						R.string.tip_add_max_count, bindLimit));
				((CloudDialog.MessageDialog) dialog).centerTitleLayout();
				// The dialog stays open on confirm, so it closes only after the network and server
				// checks below pass.
				dialog.setDismissOnConfirm(false);
				dialog.setConfirmButton(getString(R.string.reset),
						new CloudDialog.ClickCallback() {

							@Override
							public void onAction() {
								if (!NetworkUtils.isNetworkAvailable(APBindDeviceActivity.this)) {
									CommonUtils
											.showShortToastRes(R.string.tip_network_unavailable);
									return;
								}
								// 服务器未连接，给予提示
								else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
									CommonUtils.showShortToastRes(R.string.reset_fail);
									return;
								}
								// The reset uses the stored result's did, key and random; the
								// 60-unit loading dialog stays until 9027 or a failure closes it.
								isRest = true;
								AccountDeviceRequests.resetDevice2(result.getDid(),
										result.getKey(), result.getRandom());
								showDialog(
										getString(R.string.reset_loading), 60, false);// 重置弹出对话框
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		} else {
			if (isRest) {// 重置错误提示
				CommonUtils.showShortToastRes(R.string.reset_fail);
				isRest = false;
				closeDialog();
			} else {
				CommonUtils.showShortToastRes(R.string.tip_add_device_fail);// 添加设备错误提示
			}
		}
		configProgressLayout.setVisibility(View.GONE);
		wifiPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		if (bindManager != null) {
			bindManager.cancelConfig(deviceModel);
		}
	}
    
	/**
	 * Returns the first scanned SSID whose second "_"-separated part equals the model, ignoring
	 * case. Example: "AB_x1_9" splits into ["AB","x1","9"] and matches model "X1". A null or empty
	 * model, or no scan list, gives null.
	 */
	private String findMatchingScanWifi(String deviceModel) {
		if (TextUtils.isEmpty(deviceModel)) {
			return null;
		}
		List<String> list = bindManager.getWifiUtil().getSsidList();
		if (null != list) {
			for (String ssId : list) {
				String[] ss = ssId.split("_");
				if (ss.length > 1 && ss[1].equalsIgnoreCase(deviceModel)) {
					return ssId;
				}
			}
		}
		return null;
	}
    
	/**
	 * Turns configuration callbacks into handler messages: 3019 when DeviceManager2 does not know
	 * the did yet, 3022 when it already does, and 2094 for each status code.
	 */
	private ConfigListener configListener = new ConfigListener() {
		@Override
		public void onDeviceAdded(ConfigResult configResult) {
			final String did = configResult.getDid();
			LogUtils.logInfo(TAG, "configListener onSuccess did : " + did);
			if ( DeviceManager2.getInstance().findDevice(did) == null){
				BroadcastHandler.sendMsg(3019, configResult);
			}else
				BroadcastHandler.sendMsg(3022, configResult);
		}

		@Override
		public void onStatusChanged(ConfigListener.ApConfigCodeMessage apConfigCode) {
			BroadcastHandler.sendMsg(2094, apConfigCode);
		}

		@Override
		public void onFinish() {
		}
		
	};

	/**
	 * true masks the password and shows the "off" icon; false shows it plainly. The cursor is
	 * moved to the end because changing the input type can move the selection.
	 */
	private void togglePasswordVisibility(boolean hidden)
	{
		if(hidden){
			wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			hidePwdImage.setImageResource(R.drawable.pwd_off);
		}else{
			wifiPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			hidePwdImage.setImageResource(R.drawable.pwd_on);
		}
		wifiPasswordInput.setSelection(wifiPasswordInput.getText().length());
	}
    
	/**
	 * 判断Gps是否可用
	 */
	private boolean isGpsEnabled(Context context) {
		if(Build.VERSION.SDK_INT < 23){
			return true;
		}
		LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	/**
	 * Runs when the configured device is already in DeviceManager2. In "bind" mode the
	 * already-bound message goes through showBindFailure; "rebind" sends 3005 with a success
	 * toast; "reset" asks for a reset only when the did matches boundDeviceId. Every mode except
	 * "reset" then closes the screen.
	 */
	protected void onBindSuccess(ConfigResult result) {
		if ("bind".equals(bindType))// 绑定成功
		{
			String info = getString(R.string.tip_user_device_binded);
			showBindFailure(info);
		} else if ("rebind".equals(bindType))// 重绑成功
		{
			BroadcastHandler.sendMsg(3005);
			CommonUtils.showShortToastRes(R.string.tip_update_wifi_success);
		} else if ("reset".equals(bindType)) {
			if (result.getDid() != null
					&& result.getDid().equals(boundDeviceId)) {
				AccountDeviceRequests.resetDevice2(result.getDid(),
						result.getKey(), result.getRandom());
			}
		}
		if(result != null){
			if (bindManager != null) {
				bindManager.cancelConfigWithReason(deviceModel, result.getDid());
			}
		}
		if (!"reset".equals(bindType)) {// 不是"reset"，则关闭此Activity
			finish();
		}
	}
	private void onApConfigCode(ConfigListener.ApConfigCodeMessage apConfigCode) {
		// PARAM_ERROR and ROUTE_WIFI_NOT_OPEN end the attempt with the generic failure toast.
		if (apConfigCode == ConfigListener.ApConfigCodeMessage.PARAM_ERROR) { // 请求参数错误
			showBindFailure(null);
		} else if (apConfigCode == ConfigListener.ApConfigCodeMessage.ROUTE_WIFI_NOT_OPEN) { // 路由器WIFI未打开
			showBindFailure(null);
		} else if (apConfigCode == ConfigListener.ApConfigCodeMessage.CONNECT_DEVICE_WIFI_FAILED) {
			// 连接设备WiFi失败，继续扫描
			isScan = true;
			// A failed connection to the device AP restarts scanning; isScan set to true lets the
			// next scan result try again.
			bindManager.startWifiScan();
		} else if (apConfigCode == ConfigListener.ApConfigCodeMessage.DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH) {
			// 设备型号不匹配
			showBindFailure(getString(R.string.tip_device_type_not_matching));
		}
		else if (apConfigCode == ConfigListener.ApConfigCodeMessage.RESTORE_WIFI_SUCCESS)
		{
			// The bind itself waits for message 1007, which checks this flag; the login runs 2000
			// ms later.
			restoreWifiSucceeded = true;//用于Acticity接收到广播后执行接下来的操作
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					LoginHelper.login2(APBindDeviceActivity.this, 10002, UserSession.currentUser);
				}
			}, 2000);//延迟2s登录，等待云连接连通
		}
		else if (apConfigCode == ConfigListener.ApConfigCodeMessage.RESTORE_WIFI_FAIL)
		{
			restoreWifiFailed = true;//用于Acticity接收到广播后执行接下来的操作
			// The success flag is also set here, so a later 1007 still sends the bind;
			// restoreWifiFailed makes wifiReceiver log in again once the phone rejoins bindSsId.
			restoreWifiSucceeded = true;
		}
		else if (apConfigCode == ConfigListener.ApConfigCodeMessage.AUTO_CHANGE_WIFI)
		{
			autoChangeWifi = true;
		}
	}
    
	private void onConfigResult(ConfigResult configResult) {
		// A missing did fails at once. Otherwise the model must be a known category and
		// getRealCode must resolve it against deviceCode before the result is stored.
		if (configResult.getDid() == null) {// 无效的did
			showBindFailure(null);
		} else {
			if (deviceCode == null) {// 直接添加无二维码
				deviceCode = deviceModel;
			}
			if (DeviceConfig.hasDeviceCategory(configResult.getModel())) {// 扫码设备是否匹配
				String realDriverCode = DeviceConfig.getRealCode(deviceCode, configResult.getModel());
				if (realDriverCode != null) {
					boundDeviceId = configResult.getDid();
					result = configResult;
					result.setModel(realDriverCode);
					// With the server connected the bind is sent now; otherwise it depends on a
					// later 1007 message with restoreWifiSucceeded set.
					if (RalvitraSDK.getMessageManager().isServerConnected()) {
						sendBindRequest();
					}
				} else {
					showBindFailure(null);
					CommonUtils.showToastRes(RootActivity.context, R.string.tip_device_type_not_matching);
					LogUtils.logInfo(TAG, "扫码信息与设备信息不匹配");
				}
			} else {// 扫码失败
				showBindFailure(null);
			}
		}
		// Configuration is cancelled on every path once a result arrives, success or not.
		if(bindManager != null){
			bindManager.cancelConfig(deviceModel);
		}
	}
}
