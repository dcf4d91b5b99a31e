/*
 * Runs a device's Wi-Fi provisioning screen. startConfig starts two channels at once: the
 * DeviceConfig helper, which reports through configListener, and a BLE configuration through the
 * BleManager singleton. BLE callbacks are filtered by currentMac and moved to the UI thread, while
 * helper results and server replies come back as numbered messages that handleMsg dispatches.
 * operType picks the follow-up: 4 binds the found device and waits for it to come online, 5
 * reports a Wi-Fi update, and 6 asks the server to reset the device. A runnable that ticks once a
 * second enforces the 120-second limit, and onConfigFailed is the shared failure path that resets
 * the UI and stops BLE work.
 */
package com.garrevan.garrevan.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
 * The activity is the click listener for the back, retry and see-reason views that setListener
 * wires up.
 */
public class WifiSmartConfigStatusActivityOld extends BaseActivity implements View.OnClickListener {
	
	private static String logTag = WifiSmartConfigStatusActivityOld.class.getSimpleName();
	
	/**
	 * Progress steps of the BLE flow, kept in configStep. onConfigFailed uses the current step to
	 * choose which of the three icons to mark as not finished. stepDeviceFound has no icon branch
	 * there, so a failure after the device was found leaves every icon as it is.
	 */
	private final int stepBleConnect = 0;                                           // 连接设备
	private final int stepConfigSent = 1;                                           // 发送设备ＷＩＦＩ信息
	private final int stepServerConnect = 2;                                        // 配网成功,设备连接服务器
	private final int stepDeviceFound = 3;                                          // 设备已找到,开始添加设备
	/**
	 * Timeout in milliseconds. timeoutRunnable ticks once a second and compares its counter with
	 * CONFIG_TIMEOUT/1000, so the limit is 120 ticks.
	 */
	private static final int CONFIG_TIMEOUT = 120 * 1000;
    private View backButton;
    private TextView titleText;
    private View topBar;
    private View configingStatusView;
    private View errorStatusView;
    private ImageView circle1Image;
    private ImageView circle3Image;
    private TextView connTipText;
    private View retryButton;
    private Animation rotateAnim;
    private AnimatorSet animatorSet = new AnimatorSet();
    private int configStep;
    private View configErrReasonLayout;
    private View seeReasonButton;
    private View configingStatusLayout;
    private TextView connNetworkText;
    private ImageView deviceIconView;
    private ImageView sendInfoIconView;
    private ImageView networkIconView;
    private TextView failReasonText;
    private Animation deviceIconAnim;
    private Animation sendInfoIconAnim;
    private Animation networkIconAnim;
    /**
     * True while the three step icons are not in use. showConfiguringState sets it false and
     * startConfig sets it back to true, so onConfigFailed changes icons only after a BLE device
     * was matched in the current attempt.
     */
    private boolean iconsIdle;
    /**
     * Set by stopConfig and cleared by startConfig; while it is set, a late onFoundDevice no
     * longer restarts the step icons through showConfiguringState.
     */
    private boolean isConfigStopped;
    
    private DeviceSearchRspInfo foundDeviceInfo;
    /**
     * Scan result kept by handleScanResultMsg after a bind request; the bind-limit dialog in
     * onConfigFailed reads its id, key and random to request a reset.
     */
    private ConfigResult configResult;
    
    protected LocationService locationHelper;
    
    /**
     * Set whenever openBle2 is asked to turn BLE on, so that the next onResume, after the system
     * prompt, can retry.
     */
    private boolean waitingLocationSettings;
    /**
     * Keeps the first onResume, which follows processLogic, from consuming
     * waitingLocationSettings.
     */
    private boolean isFirstResume;

    /**
     * Seconds counted by timeoutRunnable; reset to zero on each start, failure, scan result or
     * found device.
     */
    private int configElapsedSeconds = 0;
    protected DeviceConfig configHelper = null;
    public static final int REQUEST_LOCATION_SETTINGS = 101;
    /**
     * Marks that the bind-limit dialog has sent a reset request; the next failure without a String
     * or JSON payload reports the reset as failed and closes the loading dialog.
     */
    private boolean isReset=false;
    
    /**
     * True from startConfig until success or failure. It blocks a second startConfig, keeps
     * timeoutRunnable ticking, and gates the online and device-list checks.
     */
    private boolean isDeviceAdding = false;
    /**
     * MAC of the BLE device matched in onFoundDevice. Until it is set, the mac.equals(currentMac)
     * checks in bleConfigCallback are false, so config messages and device info from any device
     * are ignored.
     */
    private String currentMac;
    private String wifiSsid;
    private String wifiPwd;
    private String deviceModel;
    private String deviceOldModel;
    /**
     * Model passed to the BLE configuration and matched in onFoundDevice; processLogic sets it to
     * deviceModel except in the special add mode.
     */
    private String targetModel;
    /**
     * Id sent in the bind request. While it is non-null, a bind is pending and the online or
     * device-list messages may declare success.
     */
    private String addedDeviceId;
    
    /**
     * Values 4, 5 and 6 choose the bind, Wi-Fi update and reset follow-ups handled below.
     */
    private int operType;
    
    /**
     * Read only for operType 5 or 6, where it is compared with ids in found-device info, config
     * results and delete messages.
     */
    private String targetDeviceId;
    
    private int configType;
    
    public WifiSmartConfigStatusActivityOld() {
    	iconsIdle = true;
    	isConfigStopped = false;
    	waitingLocationSettings = false;
    	isFirstResume = true;
    }

	/**
	 * Registered on the BleManager singleton in processLogic and removed in onDestroy. Callbacks
	 * are filtered by currentMac, and UI work is posted with runOnUiThread because they may arrive
	 * on another thread.
	 */
	private BleManager.BleListener bleConfigCallback = new BleManager.BleListener() {
		@Override
		public void onConfig(String mac, SteshBleManager.ConfigMessage message) {
			LogUtils.logInfo(logTag, "onConfig mac, curMac: " + mac + "," + currentMac);
			if(mac != null && mac.equals(currentMac)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleBleConfigMessage(mac, message);
					}
				});
			}
		}

		@Override
		public void onReceiveDeviceInfo(DeviceSearchRspInfo info) {
			if(info != null) {
				LogUtils.logInfo(logTag, "onReceiveDeviceInfo mac, curMac: " + info.getMac() + "," + currentMac);
				if(info.getMac() != null && info.getMac().equals(currentMac)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleDeviceFound(info);
						}
					});
				}
			}
		}
		
		@Override
		public void onReceiveThirdModel(String mac, String thirdModel, String pin) {
			LogUtils.logInfo(logTag, "onReceiveThirdModel mac, curMac: " + mac + "," + currentMac);
			if(mac != null && mac.equals(currentMac)) {
				// Only sends the model lookup request; nothing on screen changes here.
				AccountDeviceRequests.getModelInfoByThirdModel2(thirdModel, pin);
			}
		}
		
		@Override
		public void onFoundDevice(FoundDevice foundDevice) {
			LogUtils.logInfo(logTag,"onFindDevice : "+foundDevice.getDeviceName()+", current model : "+targetModel);
			// Because && binds tighter than ||, a device matches when its model equals targetModel
			// or deviceOldModel, ignoring case. For example, with target "ab12" and old "ab11", a
			// found "AB11" matches through the old model.
			if (targetModel != null && targetModel.equalsIgnoreCase(foundDevice.getDeviceModel())
				|| (deviceOldModel != null && deviceOldModel.equalsIgnoreCase(foundDevice.getDeviceModel()))) {
				// From here on, only callbacks carrying this MAC pass the filters in this
				// listener.
				currentMac = foundDevice.getDeviceMac();
				showConfiguringState();
			}
		}
		
	};
	
	private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Only network-based fixes are used; other location types are ignored and do not stop
			// the service.
			if(location!=null&&location.getLocType()==BDLocation.TypeNetWorkLocation){
				// Double.MIN_VALUE is treated as the no-coordinate marker. Valid values go into
				// AppContext, where the bind requests read latitude and longitude.
				if (location.getLatitude()!=Double.MIN_VALUE&&location.getLongitude()!=Double.MIN_VALUE) {
					AppContext.longitude=String.valueOf(location.getLongitude());
					AppContext.latitude=String.valueOf(location.getLatitude());
					LogUtils.logError(logTag, "设备添加时所在位置：lon="+AppContext.longitude+" lat="+AppContext.latitude);
				}else {
					LogUtils.logError(logTag, "设备添加时所在位置:error");
				}
				// The service stops after the first network fix, valid or not, so coordinates are
				// taken at most once per start.
				locationHelper.stop();
			}
			
		}
	};

	private Handler handler = new Handler();
	
	/**
	 * Reschedules itself every second only while isDeviceAdding is true. Once onConfigFailed
	 * clears that flag, the run already posted does nothing and the chain ends. Example: starting
	 * from 0, the 120th tick reaches 120 >= 120 and fails the attempt.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		public void run() {
			try {
				if(isDeviceAdding) {
					configElapsedSeconds++;
					handler.postDelayed(this, 1 * 1000);
					if(configElapsedSeconds >= CONFIG_TIMEOUT/1000) {
						onConfigFailed(null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Posted by handleDevListMsg as a ten-second fallback. It declares success even if the device
	 * never reports online, and onConfigSuccess removes any copies still pending.
	 */
	private Runnable finishRunnable = new Runnable() {
		public void run() {
			 LogUtils.logInfo(logTag, "配网成功调用 finishRunnable");
			onConfigSuccess();
		}
	};

    @Override
    protected void findViewById() {
    	backButton = findViewById(R.id.back_img);
        titleText = (TextView) findViewById(R.id.title);
        topBar = findViewById(R.id.top);
        configingStatusView = findViewById(R.id.img_conn_status_configing);
        errorStatusView = findViewById(R.id.img_conn_status_err);
        circle1Image = (ImageView)findViewById(R.id.img_config_circle1);
        circle3Image = (ImageView)findViewById(R.id.img_config_circle3);
        connTipText = (TextView)findViewById(R.id.tv_conn_tip);
        retryButton = findViewById(R.id.retry_btn);
        configErrReasonLayout = findViewById(R.id.config_err_reason_layout);
        seeReasonButton = findViewById(R.id.tv_config_err_see_reason);
        connNetworkText = (TextView)findViewById(R.id.tv_device_conn_network);
        deviceIconView = (ImageView)findViewById(R.id.img_conn_device);
        sendInfoIconView = (ImageView)findViewById(R.id.img_send_info);
        networkIconView = (ImageView)findViewById(R.id.img_device_conn_network);
        failReasonText = (TextView)findViewById(R.id.tv_see_fail_reason);
        configingStatusLayout = findViewById(R.id.configing_status_layout);
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true, 51).init();
    }

    @Override
    protected void processLogic() throws Exception {
    	ImmersionBar.setTitleBar(this, topBar);
        titleText.setText(R.string.conn_device);
        Intent intentget = getIntent();
        wifiSsid = intentget.getStringExtra("wifiSSID");
        wifiPwd = intentget.getStringExtra("wifiPwd");
        deviceModel = intentget.getStringExtra("deviceModel");
        deviceOldModel = intentget.getStringExtra("deviceOldModel");
        // A missing oper_type falls back to 4, the bind flow.
        operType = intentget.getIntExtra("oper_type", 4);
		String addType = getIntent().getStringExtra("deviceAddType");
		LogUtils.logInfo(logTag, "添加方式 ："+addType);
		// In the special add mode, add types "700" and "100" configure against a fixed model
		// string instead of deviceModel; every other case uses deviceModel.
		if (AppContext.specialAddMode && ("700".equals(addType) || "100".equals(addType))) {
			targetModel = "yhsqgg";
		} else {
			targetModel = deviceModel;
		}
		configType = intentget.getIntExtra("deviceConfigType", 1);
        // Only the Wi-Fi update and reset flows carry a target device id.
        if(operType == 5 || operType == 6) {
        	targetDeviceId = intentget.getStringExtra("deviceId");
        }
	    locationHelper = ((CloudWindowApp) getApplication()).appHelper;
        
        // Registered before any configuration starts so early BLE callbacks reach this screen;
        // onDestroy removes it from the singleton.
        BleManager.getInstance().addListener(bleConfigCallback);
        
        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnim.setDuration(3000);
        rotateAnim.setInterpolator(new LinearInterpolator());
        // Pulses the inner circle from 1.0 to 1.2 and back every 3 seconds without end while the
        // outer circle spins. onConfigFailed cancels both, and startConfig restarts them.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(circle1Image, "scaleX", new float[]{1f, 1.2f, 1f});
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(circle1Image, "scaleY", new float[]{1f, 1.2f, 1f});
        animatorX.setRepeatCount(ValueAnimator.INFINITE);
        animatorX.setRepeatMode(ValueAnimator.RESTART);
        animatorY.setRepeatCount(ValueAnimator.INFINITE);
        animatorY.setRepeatMode(ValueAnimator.RESTART);
        animatorSet.setDuration(3000);
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.start();
        circle3Image.startAnimation(rotateAnim);
        //动画初始化
        deviceIconAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        deviceIconAnim.setDuration(2000);
        deviceIconAnim.setInterpolator(new LinearInterpolator());
        sendInfoIconAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        sendInfoIconAnim.setDuration(2000);
        sendInfoIconAnim.setInterpolator(new LinearInterpolator());
        networkIconAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        networkIconAnim.setDuration(2000);
        networkIconAnim.setInterpolator(new LinearInterpolator());
        configHelper = new DeviceConfig(this);
		// From API 23, BLE scanning needs runtime location permission, so that path checks
		// permission, then location services, then BLE. Older versions only need BLE to be on.
		if (Build.VERSION.SDK_INT >= 23) {
			getSavedLanguage();
		} else {
			if(BleManager.getInstance().isBleEnabled()) {
				// Posted rather than called directly, so it runs after processLogic returns.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						startConfig();
					}
				});
			} else {
				// Configuration resumes either from the BLE_ON message or from onResume after the
				// enable prompt.
				waitingLocationSettings = true;
				BleManager.getInstance().openBle2();
			}
		}
	}
    
    @Override
	protected void onStop() {
		super.onStop();
    	// BLE discovery stops whenever the screen leaves the foreground; configuration for the MAC
    	// is left running.
    	BleManager.getInstance().stopFindDevice2();
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		LogUtils.logInfo(logTag, "onResume : " + isFirstResume + "," + waitingLocationSettings);
		// Runs only on a resume that follows the BLE enable request, not on the first resume after
		// creation. After a 3-second delay it starts configuration only if BLE is still reported
		// off; when BLE is on, the BLE_ON branch of handleBleConfigMessage starts it instead.
		if(waitingLocationSettings && ! isFirstResume) {
			waitingLocationSettings = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!BleManager.getInstance().isBleEnabled()) {
						startConfig();
					}
				}
			}, 3000);
		}
		isFirstResume = false;
	}
    
	@Override
	protected void onDestroy() {
		// Detaches from the singleton's listener list, drops pending timer and success runnables,
		// releases location updates, cancels helper configuration and stops every animation, so
		// nothing fires on a destroyed activity.
		super.onDestroy();
		BleManager.getInstance().removeListener(bleConfigCallback);
		handler.removeCallbacks(timeoutRunnable);
		handler.removeCallbacks(finishRunnable);
		if (locationHelper!=null) {
			locationHelper.unregisterListener(locationListener);
			locationHelper.stop();
		}
		if(configHelper != null) {
    		configHelper.cancelConfig(deviceModel);
    	}
		if(animatorSet!=null){
			animatorSet.cancel();
		}
    	deviceIconView.clearAnimation();
    	sendInfoIconView.clearAnimation();
    	networkIconView.clearAnimation();
    	deviceIconAnim.cancel();
    	sendInfoIconAnim.cancel();
    	networkIconAnim.cancel();
	}

    @Override
    protected void setListener() {
        backButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        seeReasonButton.setOnClickListener(this);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_wifi_config_status_old);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            	if(configHelper != null) {
            		configHelper.cancelConfig(deviceModel);
            	}
            	BleManager.getInstance().stopFindDevice2();
            	BleManager.getInstance().stopConfigByMac(currentMac);
                finish();
        } else if (id == R.id.retry_btn) {
            	// Retry first checks Wi-Fi, then network, then server connection, and skips the
            	// server check for operType 5. Each failed check shows a toast and leaves the
            	// error screen as it is.
            	if(!NetworkUtils.isWifiConnected(this)) {
            		CommonUtils.showShortToastRes(R.string.tip_wifi_not_open);
            		return;
            	}
            	if(!NetworkUtils.isNetworkAvailable(this)) {
            		CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            		return;
            	}
            	
            	if(!RalvitraSDK.getMessageManager().isServerConnected() && operType != 5) {
            		CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
            		return;
            	}
            	startConfig();
        } else if (id == R.id.tv_config_err_see_reason) {
    			Intent intent = new Intent(this, WebViewActivity.class);
    			intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
    			intent.putExtra("title", getString(R.string.conn_device));
    			startActivity(intent);
        }
        
    }
    
    /**
     * The back key does the same cancellation as the back button before the default handling.
     */
    @Override
	public void onBackPressed() {
    	if(configHelper != null) {
    		configHelper.cancelConfig(deviceModel);
    	}
    	BleManager.getInstance().stopFindDevice2();
    	BleManager.getInstance().stopConfigByMac(currentMac);
		super.onBackPressed();
	}
    
    @Override
    protected void handleMsg(Message msgObj) {
        // In this class, configListener posts 3019 and 3022 through BroadcastHandler, and
        // handleDeviceFound also posts 3022. Unlisted codes go to handleExtraMsg.
        switch (msgObj.what) {
            case 2003:
                handleDevListMsg(msgObj);
                break;
            case 2005:
                handleDeviceOnlineMsg(msgObj);
                break;
            case 9001:
                handleConfigAbortMsg(msgObj);
                break;
            case 9017:
                handleDeviceDeletedMsg(msgObj);
                break;
            case 3022:
                handleConfigSuccessMsg(msgObj);
                break;
            case 3019:
            	handleScanResultMsg(msgObj);
            	break;
            case 3018:
            	handleServerUnconnectedMsg(msgObj);
            	break;
            case 3015:
            	showErrorMsg2(msgObj);
            	break;
            case 9027:
            	handleFinishMsg(msgObj, true);
            	break;
            case 9028:
            	handleFinishMsg(msgObj, false);
            	break;
            // Shows the server text and stops the BLE configuration without failing the attempt,
            // so the timer keeps running.
            case 2096:
            	CommonUtils.showShortToast((String) msgObj.obj);
            	BleManager.getInstance().stopConfigByMac(currentMac);
            	break;
			// Model lookup reply. A model that differs from deviceModel, ignoring case, fails the
			// attempt; a matching model is sent to the device over BLE together with its pin. Null
			// replies are ignored.
			case 2095:
				DeviceModelMapInfo info = (DeviceModelMapInfo) msgObj.obj;
				if (info != null) {
					if (deviceModel == null || !deviceModel.equalsIgnoreCase(info.getModel())) {
						onConfigFailed(getString(R.string.device_model_not_match));
					} else {
						// Takes the reply's spelling of the model, which may differ in case from
						// the intent value.
						deviceModel = info.getModel();
						DeviceModelInfo deviceModelInfo = new DeviceModelInfo();
						deviceModelInfo.setDeviceModel(deviceModel);
						deviceModelInfo.setDevicePin(info.getModelPin());
						BleManager.getInstance().sendDeviceModelInfo2(deviceModelInfo);
					}
				}
				break;
            default:
            	handleExtraMsg(msgObj);
                break;
        }
    }
    
	protected void showErrorMsg2(Message msgObj) {
    	String msg = null;
    	// Payloads that are not a String fall back to the generic failure message.
    	if(msgObj.obj instanceof String) {
    		msg = (String) msgObj.obj;
    	}
    	onConfigFailed(msg);
	}

	protected void handleServerUnconnectedMsg(Message msgObj) {
    	onConfigFailed(getString(R.string.server_unconnect));
	}
    
    /**
     * Succeeds only for operType 4, once the bound device is known and online on the server or the
     * LAN. Otherwise the message is ignored and the timer goes on.
     */
    protected void handleDeviceOnlineMsg(Message msgObj) {
    	if(isDeviceAdding) {
    		if(operType == 4) {
    			BaseDevice device = DeviceManager2.getInstance().findDevice(addedDeviceId);
    	    	if(device != null && (device.isOnline() || device.isLanOnline())) {
					 LogUtils.logInfo(logTag, "配网成功调用 onDeviceOnline");
    	    		onConfigSuccess();
    	    	} 
    		}
    	}
	}
    
    /**
     * Unlike the online message, this also needs a pending bind id. If the device is not online
     * yet, success is scheduled ten seconds later through finishRunnable; each such message posts
     * another copy, and onConfigSuccess removes them all.
     */
    protected void handleDevListMsg(Message msgObj) {
    	if(isDeviceAdding && addedDeviceId != null) {
    		if(operType == 4) {
    			BaseDevice device = DeviceManager2.getInstance().findDevice(addedDeviceId);
    	    	if(device != null && (device.isOnline() || device.isLanOnline())) {
					 LogUtils.logInfo(logTag, "配网成功调用 onGetDevList");
    	    		onConfigSuccess();
    	    	} else {
                    handler.postDelayed(finishRunnable, 10 * 1000);
    	    	}
    		}
    	}
	}
    
	/**
	 * Cancels the helper configuration even when no attempt is running, but fails the screen only
	 * while one is.
	 */
	protected void handleConfigAbortMsg(Message msgObj) {
		if(configHelper != null) {
    		configHelper.cancelConfig(deviceModel);
    	}
		if(isDeviceAdding) {
			onConfigFailed(null);
		}
	}
    
    protected void handleDeviceDeletedMsg(Message msgObj) {
    	if(msgObj.obj instanceof String) {
    		Msg msg = MsgParser.parseMsg((String) msgObj.obj);
    		// Closes the screen for operType 5 or 6 when a message reports the target device as
    		// unbound or reset; messages about other devices, or for other operation types, are
    		// ignored.
    		if(msg != null && targetDeviceId != null && (operType == 6 ||operType == 5) && targetDeviceId.equals(msg.getDeviceId()) ) {
    			if("unbind".equals(msg.getOfficialId()) || "reset".equals(msg.getOfficialId())) {
    				LogUtils.logError(logTag, "device has been deleted,finish");
    				finish();
    			}
    		}
    	}
    }
    
    private void onConfigSuccess() {
		
	   // Called from the online and device-list checks or from finishRunnable; removing the
	   // pending fallback first keeps success from being reported twice.
	   handler.removeCallbacks(finishRunnable);
	   
        BaseDevice device = DeviceManager2.getInstance().findDevice(addedDeviceId);
        // Devices that ViewUtils.isSpecialDevice flags get a type-matching page opened before this
        // screen finishes.
        if (ViewUtils.isSpecialDevice(device)) {
            Intent intent = AppPages.createIntent("app_device_type_match");
            intent.putExtra("deviceId", addedDeviceId);
            intent.putExtra("launchFrom", "addDevice");
            startActivity(intent);
        }
	    CommonUtils.showShortToastRes(R.string.share_device_success);
	    // Clearing the id and the adding flag stops later online or list messages and timer ticks
	    // from acting.
	    addedDeviceId = null;
	    isDeviceAdding = false;
	    
	    // finish当前页
	    BleManager.getInstance().stopFindDevice2();
	    BleManager.getInstance().stopConfigByMac(currentMac);
	    finish();
	}
	
	/**
	 * Runs when onFoundDevice matches a BLE device. It cancels the helper configuration and resets
	 * the three step icons to spinning not-started images at stepBleConnect.
	 */
	private void showConfiguringState() {
		if(!isConfigStopped) {
			iconsIdle = false;
			if(configHelper != null) {
				configHelper.cancelConfig(deviceModel);
				}
			configStep = stepBleConnect;
			deviceIconView.setImageResource(R.drawable.icon_not_start);
			sendInfoIconView.setImageResource(R.drawable.icon_not_start);
			networkIconView.setImageResource(R.drawable.icon_not_start);
			deviceIconView.startAnimation(deviceIconAnim);
			sendInfoIconView.startAnimation(sendInfoIconAnim);
			networkIconView.startAnimation(networkIconAnim);
			configErrReasonLayout.setVisibility(View.GONE);
			configingStatusLayout.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Handles results for a device already in DeviceManager2, plus the found-device paths that
     * post a null result. For operType 6 the result id must equal targetDeviceId before a reset is
     * requested, and the screen stays open; other types finish here.
     */
    protected void handleConfigSuccessMsg(Message msgObj) {
    	stopConfig();
    	ConfigResult result = (ConfigResult) msgObj.obj;
    	if(operType == 4) {
    		CommonUtils.showShortToastRes(R.string.tip_user_device_binded);
    	} else if(operType == 5) {
			BroadcastHandler.sendMsg(3005);
    		CommonUtils.showShortToastRes(R.string.tip_update_wifi_success);
    	} else if(operType == 6) {
			if(result.getDid() != null && result.getDid().equals(targetDeviceId)) {
				AccountDeviceRequests.resetDevice2(result.getDid(), result.getKey(), result.getRandom());
			} else {
				LogUtils.logError(logTag, "不该走到的地方，finish");
				onConfigFailed(null);
			}
		}
    	if(result != null && configHelper != null) {
    		// Passes the device id to the helper when ending its configuration; a null result
    		// skips this.
    		configHelper.cancelConfigWithReason(deviceModel, result.getDid());
		}
    	
    	if(operType != 6) {
    		finish();
    	}
    }
    
    /* 提交配网成功的设备，服务器处理 */
    protected void submitAddDevice(String deviceId, String productKey, String model, String timestamp) {
		// Sends the bind request with the coordinates currently stored in AppContext.
		AccountDeviceRequests.bindDevice(deviceId, productKey, model, timestamp, null, AppContext.latitude, AppContext.longitude);
    }
    
    protected void handleScanResultMsg(Message msgObj) {
        // Handles a result for a device not yet in DeviceManager2. The timer stops, but the
        // attempt stays in the adding state until an online or list message succeeds or a failure
        // arrives. Example: an id with a known category whose real code resolves sends the bind
        // and sets addedDeviceId; an unknown category or a null id fails.
        stopConfig();
        handler.removeCallbacks(timeoutRunnable);
        configElapsedSeconds = 0;
        ConfigResult result = (ConfigResult) msgObj.obj;
        if(result.getDid() != null && DeviceConfig.hasDeviceCategory(result.getModel())) {
            // A null real code means the intent model and the reported model do not match, and the
            // attempt fails with a type-mismatch toast.
            String realModel = DeviceConfig.getRealCode(deviceModel, result.getModel());
			if (realModel != null) {
				addedDeviceId = result.getDid();
				submitAddDevice(result.getDid(), realModel, result.getKey(), result.getRandom());
                this.configResult = result;
            } else {
                onConfigFailed(null);
                CommonUtils.showToastRes(RootActivity.context, R.string.tip_device_type_not_matching);
                LogUtils.logWarn(logTag, "扫码信息与设备信息不匹配");
            }
        } else {
            onConfigFailed(null);
		}
		
    	if(configHelper != null) {
    		configHelper.cancelConfigWithReason(deviceModel, result.getDid());
		}
    }

    /**
     * 9027 closes the screen; 9028 fails the attempt.
     */
    protected void handleFinishMsg(Message msgObj, boolean finish) {
		if (finish) {
			finish();
		} else {
			onConfigFailed(null);
		}
	}
    
    private void startConfig() {
    	// Does nothing while an attempt is running. Otherwise it resets the screen to the
    	// connecting state, restarts the timer, and starts the helper configuration with 1 as its
    	// fourth argument for operType 4 and 2 otherwise. It also starts the BLE configuration if
    	// BLE is on, and collects location only when AppConfig.soundEnabledFlag is set.
    	LogUtils.logInfo(logTag, "startConfig isDeviceAdding: " + isDeviceAdding);
    	if(isDeviceAdding) return;
    	retryButton.setVisibility(View.GONE);
        configingStatusView.setVisibility(View.VISIBLE);
        errorStatusView.setVisibility(View.GONE);
        if(!animatorSet.isRunning()){
        	animatorSet.start();
        }
    	circle3Image.startAnimation(rotateAnim);
    	connTipText.setText(R.string.device_config_connecting);
    	connTipText.setTextColor(ContextCompat.getColor(this, R.color.c3));
    	configErrReasonLayout.setVisibility(View.GONE);
    	configingStatusLayout.setVisibility(View.GONE);
    	isDeviceAdding = true;
    	configElapsedSeconds = 0;
    	// Removing before posting keeps a single timer chain running across retries.
    	handler.removeCallbacks(timeoutRunnable);
    	handler.postDelayed(timeoutRunnable, 1000);
        // In a new attempt the step icons stay idle until a BLE device is matched.
        iconsIdle = true;
        isConfigStopped = false;
		if (operType == 4) {
			configHelper.startConfig(deviceModel, wifiSsid, wifiPwd, 1, configListener);
		} else {
			configHelper.startConfig(deviceModel, wifiSsid, wifiPwd, 2, configListener);
		}
		if (BleManager.getInstance().isBleEnabled()) {
			LogUtils.logInfo(logTag, "startConfig mBleNetConfig: ");
			BleManager.getInstance().startConfig2("MTLINK", targetModel, deviceOldModel, wifiSsid, wifiPwd);
		}
		if (AppConfig.soundEnabledFlag) {
			locationHelper.registerListener(locationListener); // 注册定位监听
			locationHelper.start();
		}
    }
	
	/**
	 * A result for a device not yet in DeviceManager2 is posted as 3019, which leads to a new
	 * bind; a known device is posted as 3022. onFinish fails the attempt on the UI thread.
	 */
	private ConfigListener configListener = new ConfigListener() {
		@Override
		public void onDeviceAdded(ConfigResult result) {
			LogUtils.logInfo(logTag, "ConfigListener onSuccess : " + result.toString());
			String deviceId = result.getDid();
			if (DeviceManager2.getInstance().findDevice(deviceId) == null) {
				BroadcastHandler.sendMsg(3019, result);
			} else {
				BroadcastHandler.sendMsg(3022, result);
			}
		}

		@Override
		public void onFinish() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onConfigFailed(null);
				}
			});

		}

	    @Override
	    public void onStatusChanged(ApConfigCodeMessage apConfigCodeMessage) {
	    }
	};
    
    private void stopConfig() {
		// Marks the attempt stopped so late onFoundDevice calls do not restart the icons, and
		// stops BLE discovery and configuration; isDeviceAdding is left unchanged.
		isConfigStopped = true;
    	BleManager.getInstance().stopFindDevice2();
    	BleManager.getInstance().stopConfigByMac(currentMac);
    }
    
    protected void getSavedLanguage() {
		// Without location permission, shows a tip dialog whose confirm button requests the
		// permission, with the answer handled in onRequestPermissionsResult; cancel only closes
		// the dialog and leaves the screen idle. With permission, it goes straight to
		// checkLocationAndConfig.
		if (!BleManager.getInstance().hasLocationPermission()) {
			try {
				final Dialog tipDialog = new Dialog(this, R.style.all_dialog);
				tipDialog.setContentView(R.layout.location_permission_tip_dialog);
				tipDialog.setCanceledOnTouchOutside(false);
				tipDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PermissionUtil.requestLocationPermission(WifiSmartConfigStatusActivityOld.this);
						tipDialog.dismiss();
					}
				});
				tipDialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tipDialog.dismiss();
					}
				});
				tipDialog.show();
			} catch (Exception e) {
				LogUtils.logWarn(logTag, "checkPermission new dialog error:" + e.getMessage());
			}
		} else {
			checkLocationAndConfig();
		}
	}
    
    private void checkLocationAndConfig() {
		// Needs location services first, then BLE. With both on, configuration starts. With BLE
		// off, BleManager is asked to enable it and the screen waits. With location off, a
		// non-cancelable dialog appears: cancel finishes the screen, and the settings button opens
		// location settings for a result.
		if (BleManager.getInstance().isLocationEnabled()) {
			if(BleManager.getInstance().isBleEnabled()) {
				startConfig();
			} else {
				waitingLocationSettings = true;
				BleManager.getInstance().openBle2();
			}
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.notify_title)
					.setMessage(R.string.need_open_gps_notify)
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
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 4 is handled as the location permission answer. A grant continues with
			// checkLocationAndConfig; a denial or an empty result finishes the screen.
			case 4:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						checkLocationAndConfig();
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
		switch (requestCode) {
			case REQUEST_LOCATION_SETTINGS:
				// After the user returns from location settings, the checks of
				// checkLocationAndConfig run again, except that location still off finishes the
				// screen instead of asking again.
				if (BleManager.getInstance().isLocationEnabled()) {
					if(BleManager.getInstance().isBleEnabled()) {
						startConfig();
					} else {
						waitingLocationSettings = true;
						BleManager.getInstance().openBle2();
					}
				} else {
					CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
					finish();
				}
				break;
		}
	}
	
	private void handleDeviceFound(DeviceSearchRspInfo info) {
		// Ends the timer and BLE work and marks the network step done. For operType 4 it then
		// checks the model against deviceModel or deviceOldModel and either reports an existing
		// binding, sends the bind, or fails. For operType 5 it reports the Wi-Fi update and
		// finishes, and for operType 6 it requests a reset when the id matches targetDeviceId.
		handler.removeCallbacks(timeoutRunnable);
		configElapsedSeconds = 0;

		LogUtils.logInfo(logTag, "handleDeviceInfo 1");

		// 发送设备应答后即结束BLE配网流程
		BleManager.getInstance().stopFindDevice2();
		BleManager.getInstance().stopConfigByMac(currentMac);
        networkIconView.clearAnimation();
        networkIconView.setImageResource(R.drawable.icon_finish);
		
		foundDeviceInfo = info;
		String deviceId = info.getDeviceId();
		BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
		if(operType == 4) {
			LogUtils.logInfo(logTag, "handleDeviceInfo 2 :" + deviceModel + "," + deviceOldModel + "," + info.getDeviceModel());
			if(!deviceModel.equalsIgnoreCase(info.getDeviceModel())
					&& !(deviceOldModel != null && deviceOldModel.equalsIgnoreCase(info.getDeviceModel()))) {
				onConfigFailed(getString(R.string.device_model_not_match));
				return;
			}
			if(device != null) {
				// The device is already in DeviceManager2, so the screen shows the bound tip,
				// posts 3022 with no result and finishes without binding again.
				CommonUtils.showShortToastRes(R.string.tip_user_device_binded);
						BroadcastHandler.sendMsg(3022, null);
	    			finish();
	    		}
	    		else {
	    			configStep = stepDeviceFound;
	    			LogUtils.logInfo(logTag, "handleDeviceInfo 3 : ");
					if (info.getDeviceId() != null && DeviceConfig.hasDeviceCategory(info.getDeviceModel())) {
						// The bind here uses the model and key that the device reported, with its
						// timestamp as a string. isDeviceAdding stays true, so success waits for
						// an online or list message.
						addedDeviceId = info.getDeviceId();
						AccountDeviceRequests.bindDevice(info.getDeviceId(), info.getDeviceModel(), info.getKey(), String.valueOf(info.getTimestamp()), null, AppContext.latitude, AppContext.longitude);
	    			} else {
						LogUtils.logInfo(logTag, "handleDeviceInfo 4 : ");
	    				onConfigFailed(null);
	    			}
	            }
	    	} else if(operType == 5) {
				BroadcastHandler.sendMsg(3005);
	            CommonUtils.showShortToastRes(R.string.tip_update_wifi_success);
			BroadcastHandler.sendMsg(3022, null);
	    		finish();
	    	} else if(operType == 6) {
			if(targetDeviceId != null && targetDeviceId.equals(deviceId)) {
				AccountDeviceRequests.resetDevice2(targetDeviceId, info.getKey(), String.valueOf(info.getTimestamp()));
	    		} else {
	    			LogUtils.logError(logTag, "不该走到的地方，finish");
	    			onConfigFailed(null);
	    		}
	    	}
	}

	private void onConfigFailed(Object msg) {
		// Accepts null, a String shown as a toast, or a JSONObject reply. It always ends the
		// attempt, shows the generic failure toast, switches the screen to the error state and
		// stops BLE work. It then marks the step icon that was running and shows a message
		// specific to the case.
		isDeviceAdding = false;
		configElapsedSeconds = 0;// 停止计时
		CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
    	animatorSet.cancel();
    	circle3Image.clearAnimation();
    	configingStatusView.setVisibility(View.GONE);
    	errorStatusView.setVisibility(View.VISIBLE);
    	retryButton.setVisibility(View.VISIBLE);
    	connTipText.setText(R.string.config_err_phone_net_err);
    	connTipText.setTextColor(ContextCompat.getColor(this, R.color.theme_color_blue));
    	configErrReasonLayout.setVisibility(View.VISIBLE);
    	configingStatusLayout.setVisibility(View.GONE);
		
		BleManager.getInstance().stopFindDevice2();
		BleManager.getInstance().stopConfigByMac(currentMac);

		// Only the icon of the current step is marked not finished; steps already done keep their
		// finished icon. Example: failing after CONN_DEVICE_SUCCESS_OLD, at stepConfigSent, marks
		// only the send-info icon.
		if (!iconsIdle) {
			if (configStep == stepBleConnect) {
				deviceIconView.clearAnimation();
				deviceIconView.setImageResource(R.drawable.icon_not_finish);
			} else if (configStep == stepConfigSent) {
				sendInfoIconView.clearAnimation();
				sendInfoIconView.setImageResource(R.drawable.icon_not_finish);
			} else if (configStep == stepServerConnect) {
				networkIconView.clearAnimation();
				networkIconView.setImageResource(R.drawable.icon_not_finish);
				connNetworkText.setText(R.string.device_con_net_timeout);
			}
		}
		// operType 5 and 6 always get their own message, so String and JSON payloads are shown
		// only for other types.
		if (operType == 5) {
			CommonUtils.showShortToastRes(R.string.tip_update_wifi_fail);
		} else if (operType == 6) {
			CommonUtils.showShortToastRes(R.string.tip_reset_device_fail);
		} else if (msg instanceof String) {
			CommonUtils.showShortToast((String) msg);
		} else if (msg instanceof JSONObject) {
			final JSONObject object = (JSONObject) msg;
			// Code 20069 opens a dialog about the bind limit. bindLimit is parsed as an int and
			// falls back to 0 when missing or not numeric, so "5" shows 5. Confirm requests a
			// reset of the scanned device after network and server checks, then shows a loading
			// dialog.
			if (20069 == object.optInt("code", -1)) {
				final CloudDialog dialog = DialogFactory.createDialog(this, 1);
				dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));

				int count = 0;
				try {
					count = Integer.valueOf(object.optString("bindLimit"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.setContent(getString(R.string.tip_add_max_count, count));
				((CloudDialog.MessageDialog) dialog).centerTitleLayout(); // 显示message居中
				// Confirm does not close the dialog by itself, so it stays open when a check
				// fails; it is dismissed only after the reset is sent.
				dialog.setDismissOnConfirm(false);
				dialog.setConfirmButton(getString(R.string.reset), new CloudDialog.ClickCallback() {
					@Override
					public void onAction() {
						if (!NetworkUtils.isNetworkAvailable(WifiSmartConfigStatusActivityOld.this)) {
							CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
							return;
						}

						if (!RalvitraSDK.getMessageManager().isServerConnected()) {
							CommonUtils.showShortToastRes(R.string.reset_fail);
							return;
						}

						isReset = true;
						AccountDeviceRequests.resetDevice2(configResult.getDid(), configResult.getKey(), configResult.getRandom());
						showDialog(getString(R.string.reset_loading), 60, false);

						dialog.dismiss();
					}
				});
				dialog.show();
			}
		} else if (isReset) {
			isReset = false;
			CommonUtils.showShortToastRes(R.string.reset_fail);
			closeDialog();
		} else {
			CommonUtils.showShortToastRes(R.string.tip_add_device_fail);
		}
	}


	private void handleBleConfigMessage(String mac, SteshBleManager.ConfigMessage message) {
    	// Maps BLE config messages to progress. Device connected moves to stepConfigSent, server
    	// connected moves to stepServerConnect, and config sent marks the send icon done; failure
    	// and model errors fail the attempt. BLE_ON restarts the BLE configuration in a running
    	// attempt or starts a new attempt, and BLE_OFF stops configuration for the MAC.
    	if(message == SteshBleManager.ConfigMessage.CONFIG_SUCCESS_OLD) {
            sendInfoIconView.clearAnimation();
            sendInfoIconView.setImageResource(R.drawable.icon_finish);
        } else if(message == SteshBleManager.ConfigMessage.CONFIG_FAIL) {
    		onConfigFailed(null);
    	} else if(message == SteshBleManager.ConfigMessage.CONN_DEVICE_SUCCESS_OLD) {
            configStep = stepConfigSent;
            deviceIconView.clearAnimation();
            deviceIconView.setImageResource(R.drawable.icon_finish);
        } else if(message == SteshBleManager.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS_OLD) {
        	configStep = stepServerConnect;
        } else if(message == SteshBleManager.ConfigMessage.BLE_ON) {
    		LogUtils.logInfo(logTag, "BLE_ON : " + isDeviceAdding);
        	if(isDeviceAdding) {
        		BleManager.getInstance().startConfig2("MTLINK", targetModel, deviceOldModel,  wifiSsid, wifiPwd);
            } else {
            	startConfig();
            }
        } else if(message == SteshBleManager.ConfigMessage.BLE_OFF) {
        	BleManager.getInstance().stopConfigByMac(currentMac);
        } else if(message == SteshBleManager.ConfigMessage.DEVICE_MODEL_ERROR) {
			onConfigFailed(getString(R.string.device_model_not_match));
        }
    }

	private void openLocationSettings(Context c) {
        // Opens the system location settings for a result so onActivityResult can check again; the
        // Context passed in must be an Activity for the cast.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity)c).startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
    }
    
}
