/*
 * Sets up the application separately in each process it runs in. onCreate first records the
 * context and builds the cache and log paths. In a named process it then installs the crash
 * handler, copies manifest meta-data into AppConfig, picks the server environment and applies any
 * stored server addresses. It starts RalvitraSDK in every process except ":remote", and only the
 * main process (no ":CloudService" either) sets up BLE, messaging, cache, the user session and
 * optional mall loading. Logging and the share SDKs start once the protocol has been agreed. Font
 * scale is held at the default through getResources.
 */
package com.garrevan.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CrashHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DeviceUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.bean.YouZanMallHomeInfo;
import com.garrevan.garrevan.adapter.ServerMessageHandler;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.ApiClient;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.http.HttpCallback;

import java.io.File;
import java.util.HashMap;

public class CloudWindowApp extends Application {
	private static final String TAG = CloudWindowApp.class.getSimpleName();
	
	/**
	 * Created and registered with the SDK message manager only in the main process. In other
	 * processes it stays null.
	 */
	public static ServerMessageHandler messageListener;
	public static boolean isSdkReady = false;
	public static boolean isForeground = false;
	public static boolean isDebugMode = false;
	public LocationService appHelper;
	public YouZanMallHomeInfo mallHomeInfo;
	/**
	 * 0 means not loaded yet. 3 means the URL and client id arrived, 1 means incomplete data or a
	 * timeout or connection error, and 2 means any other failure. Every outcome posts message 1045
	 * so listeners can read the new state.
	 */
	public int mallHomeState = 0;
	protected String baseDir;
	
	private void loadMallHomeUrl() {
		ApiClient.getShopUrl(new HttpCallback<YouZanMallHomeInfo>() {

			@Override
			public void onSuccess(YouZanMallHomeInfo data) {
				LogUtils.logWarn(TAG, "getMallHomeUrl onSuccess");
				try {
					if (data != null && data.getUrl() != null && data.getClientId() != null) {
						mallHomeInfo = data;
						mallHomeState = 3;
					} else {
						mallHomeState = 1;
					}
				} catch (Exception e) {
					mallHomeState = 1;
				}
				BroadcastHandler.sendMsg(1045);
			}

			@Override
			public void onFailed(String error) {
				// timeout or connection exception
				if ("{\"code\":\"-3003\",\"msg\":\"http请求超时\"}".equals(error) || "{\"code\":\"-3004\",\"msg\":\"http连接异常\"}".equals(error)) {
					mallHomeState = 1;
				} else {
					mallHomeState = 2;
				}
				BroadcastHandler.sendMsg(1045);
				LogUtils.logWarn(TAG, "getMallHomeUrl onFailed:" + error);
			}
		});
	}

	// 第三方分享SDK初始化
	private void initShareSdks() {
		UMConfigure.init(this, null, null, 1, null);
		// This authority must match a FileProvider declared in the manifest, since WeChat, Weibo
		// and QQ all share files through it.
		String authority = this.getPackageName() + ".fileprovider";
		PlatformConfig.setWeixin(AppConfig.wxAppId, AppConfig.wxAppSecret);
		PlatformConfig.setWXFileProvider(authority);
		PlatformConfig.setSinaWeibo(AppConfig.sinaAppId, AppConfig.sinaAppSecret, "http://sns.whalecloud.com");
		PlatformConfig.setSinaFileProvider(authority);
		PlatformConfig.setQQZone(AppConfig.qqAppId, AppConfig.qqAppKey);
		PlatformConfig.setQQFileProvider(authority);
		Tencent.setIsPermissionGranted(true);
	}

	/**
	 * The pid argument is ignored. The name comes from DeviceUtils, the same way onCreate gets it.
	 */
	protected String getProcessName(Context context, int pid) {
		return DeviceUtils.getCurrentProcessName(true, context);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here, before onCreate, so classes in secondary dex files can be
		// loaded during startup.
		MultiDex.install(this);
	}

	protected void initCacheDirs() {
		// The paths nest one inside another. A baseDir of /x gives cloudBaseDir /x/garrevan,
		// cloudBaseDirAlt /x/garrevan/cloudWindow and logDir /x/garrevan/cloudWindow/log.
		baseDir = ImageStorageUtils.getExternalDir(this, "").getAbsolutePath();
		Constant.cloudBaseDir = baseDir + File.separator + "garrevan";
		Constant.cloudBaseDirAlt = Constant.cloudBaseDir + File.separator + "cloudWindow";
		Constant.logDir = Constant.cloudBaseDirAlt + File.separator + "log";
		AppContext.cloudWindowPath = Constant.cloudBaseDirAlt;
	}

	protected void initLanguage() {
		// envTypeCode 1 selects prodEnv, and any other value selects intlEnv. This has to run
		// after loadMetaData, which sets envTypeCode (default 1).
		if (1 == AppConfig.envTypeCode) {
			ServerConfig.switchEnvironment(ServerConfig.prodEnv);
		} else {
			ServerConfig.switchEnvironment(ServerConfig.intlEnv);
		}
	}

	// 限制系统字体
	@Override
	public Resources getResources() {
		// When the system font scale is not 1.0, the whole configuration is reset to defaults, not
		// just fontScale, so text ignores the user's font size setting.
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if (config.fontScale != 1.0f) {
			config = new Configuration();
			config.setToDefaults();
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return res;
	}

	//限制系统字体
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.fontScale != 1.0f) {
			// Calling getResources applies the default-configuration reset before the change is
			// passed on to super.
			getResources();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		long start = System.currentTimeMillis();
		// This is set first so that any later code reading AppContext.context, such as
		// parseServerError, finds this instance.
		AppContext.context = this;
		initCacheDirs();
		LogUtils.logInfo(TAG, "");
		String processName = DeviceUtils.getCurrentProcessName(true, this);
		LogUtils.logError(TAG, "================CloudWindowApp Created!===================" + "processName=" + processName);
		// When the process name cannot be found, all setup is skipped and only the launch time is
		// logged.
		if (processName != null) {
			CrashHandler.getInstance().init(this);

			// Reads the properties from the manifest meta-data.
			ApplicationInfo info = null;
			try {
				info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (info != null) {
				loadMetaData(info);
			}
			initLanguage();

			HashMap<String, String> addrMap = null;
			try {
				addrMap = DBUtil.getInstance().getServerAddresses();
			} catch (Exception e) {
				LogUtils.logWarn(TAG, "onCreate error : " + e.getMessage());
			}
			if (addrMap != null) {
				String apiAddress = addrMap.get("API_ADDR");
				String loginAddress = addrMap.get("LOGIN_ADDR");
				ServerConfig.apiBase = apiAddress;
				ServerConfig.apiV1Base = ServerConfig.apiBase + "/v1";
				ServerConfig.apiV2Base = ServerConfig.apiBase + "/v1";
				ServerConfig.userUrl = ServerConfig.apiV1Base + "/user";
				ServerConfig.deviceUrl = ServerConfig.apiV1Base + "/device";
				ServerConfig.appUrl = ServerConfig.apiV1Base + "/app";
				ServerConfig.infoUrl = ServerConfig.apiV1Base + "/info";
				ServerConfig.familyUrl = ServerConfig.apiV1Base + "/family";
				ServerConfig.deviceRuleUrl = ServerConfig.apiV1Base + "/deviceRule";
				ServerConfig.nlsHost = loginAddress.split(":")[0];
				ServerConfig.nlsPort = Integer.parseInt(loginAddress.split(":")[1]);
			}
			// The download URLs are built after any override, so they use the apiV1Base that is
			// actually in effect.
			AppConfig.downloadPageUrl = ServerConfig.apiV1Base + "/" + "downloadApp/page" + "/" + AppConfig.appCodeName;
			AppConfig.downloadApiUrl = ServerConfig.apiV1Base + "/" + "downloadApp" + "/" + AppConfig.appCodeName;
			if (!processName.contains(":remote")) {
				AppContext.application = this;
				// The server is reset before init so the SDK starts with the addresses chosen
				// above.
				RalvitraSDK.resetServer(ServerConfig.apiBase, ServerConfig.nlsHost, ServerConfig.nlsPort);
				RalvitraSDK.init(this, String.valueOf(AppConfig.buildFlag), AppConfig.appCodeName, baseDir, null);
				if (!processName.contains(":CloudService")) {
					BleManager.getInstance().init2();
					messageListener = new ServerMessageHandler();
					RalvitraSDK.getMessageManager().addListener(messageListener);
					CacheManager.init();
					// Copies the stored user from AppContext into UserSession. The openId is
					// filled from the stored uid.
					UserSession.currentUser.setUsername(AppContext.currentUser.getUsername());
					UserSession.currentUser.setLoginName(AppContext.currentUser.getLoginName());
					UserSession.currentUser.setPassword(AppContext.currentUser.getPassword());
					UserSession.currentUser.setOpenId(AppContext.currentUser.getUid());
					UserSession.currentUser.setType(AppContext.currentUser.getType());
					UserSession.currentUser.setTelephone(AppContext.currentUser.getTelephone());
					// Reads the manifest's use_youzan_mall flag, default false. When it is true,
					// the mall home URL is fetched in the background.
					AppConfig.developModeFlag = info.metaData.getBoolean("use_youzan_mall", false);
					if (AppConfig.developModeFlag) {
						loadMallHomeUrl();
					}
					if (AppConfig.protocolAgreedFlag) {
						LogUtils.logInfo(TAG, "um 预初始化");
						UMConfigure.preInit(this.getApplicationContext(), null, null);
					}
					// The cached read_and_agree_protocol flag decides whether full logging and SDK
					// setup run now. Until then, BLE file logging is switched off.
					boolean flag = CacheManager.getBoolean("read_and_agree_protocol", false);
					LogUtils.logInfo(TAG, "test : " + flag);
					if (flag) {
						initSdks();
					} else {
						BleManager.getInstance().configureLog(false, 3, Constant.logDir);
						BleManager.getInstance().enableModelLog2(false, 3, Constant.logDir);
					}
				}
			}
		}
		LogUtils.logError(TAG, "application launch time:" + (System.currentTimeMillis() - start));
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only on emulated devices, never when a process is killed on a
		// real device.
		LogUtils.logError(TAG, "================CloudWindowApp onTerminate!===================");
		super.onTerminate();
		String processName = DeviceUtils.getCurrentProcessName(true, this);
		if (processName == null) {
			return;
		}
		// Only the main process, with neither ":CloudService" nor ":remote" in its name, destroys
		// the SDK.
		boolean uiProcess = !processName.contains(":CloudService") && !processName.contains(":remote");
		if (uiProcess) {
			RalvitraSDK.destroy();
		}
	}

	/**
	 * Missing int keys read as 0, and missing booleans read as false unless a default is given. An
	 * appId or categoryId of 0 only logs a warning; startup goes on regardless.
	 */
	private void loadMetaData(ApplicationInfo info) {
		int buildFlag = info.metaData.getInt("com.garrevan.platformId");
		int appCodeName = info.metaData.getInt("com.garrevan.appId");
		int appChannel = info.metaData.getInt("com.garrevan.categoryId");
		String title = info.metaData.getString("com.category.app");
		String lastServerName = info.metaData.getString("ali.weather.code");
		boolean forceUpdateFlag = info.metaData.getBoolean("support_ap");
		boolean networkCheckFlag = info.metaData.getBoolean("use_new_home_page", true);
		LogUtils.logError(TAG, "平台ID为:" + buildFlag + " appId=" + appCodeName + " 层级id=" + appChannel + " app标识=" + title + " supprotAp=" + forceUpdateFlag
				+ " userNewHomePage=" + networkCheckFlag);
		if (appCodeName == 0) {
			LogUtils.logWarn(TAG, "未配置app did，应用无法正常运行");
		}
		if (appChannel == 0) {
			LogUtils.logWarn(TAG, "未配置category did，应用无法正常运行");
		}
		AppConfig.buildFlag = buildFlag;
		AppConfig.appCodeName = String.valueOf(appCodeName);
		AppConfig.appChannel = String.valueOf(appChannel);
		AppConfig.defaultAppName = title;
		AppConfig.forceUpdateFlag = forceUpdateFlag;
		AppConfig.networkCheckFlag = networkCheckFlag;
		Constant.cachedLabel = AppConfig.appChannel;
		// lastNewsToken keeps its earlier value when the meta-data entry is missing or empty.
		if (!TextUtils.isEmpty(lastServerName)) {
			AppConfig.lastNewsToken = lastServerName;
		}
		AppConfig.voiceHelpFlag = info.metaData.getBoolean("app.interface.limit", false);
		String umToken = info.metaData.getString("UMENG_APPKEY");
		String wxAppId = info.metaData.getString("wx_app_id");
		String wxSecret = info.metaData.getString("wx_app_key");
		int qqAppId = info.metaData.getInt("qq_app_id");
		String qqAppKey = info.metaData.getString("qq_app_key");
		int sinaAppId = info.metaData.getInt("sina_app_id");
		String sinaAppKey = info.metaData.getString("sina_app_key");
		// cachedToken keeps its earlier value when UMENG_APPKEY is missing.
		if (umToken != null) {
			AppConfig.cachedToken = umToken;
		}
		AppConfig.wxAppId = wxAppId;
		AppConfig.wxAppSecret = wxSecret;
		// String.valueOf turns a missing qq_app_id into "0". sinaAppId below behaves the same way.
		AppConfig.qqAppId = String.valueOf(qqAppId);
		AppConfig.qqAppKey = qqAppKey;
		AppConfig.sinaAppId = String.valueOf(sinaAppId);
		AppConfig.sinaAppSecret = sinaAppKey;
		AppConfig.envTypeCode = info.metaData.getInt("app.support.language", 1);
		AppConfig.soundEnabledFlag = info.metaData.getBoolean("app.location", true);
		AppConfig.testModeFlag = info.metaData.getBoolean("dialog_positivebt_center", false);
		AppConfig.debugEnabledFlag = info.metaData.getBoolean("support_weixin_login", true);
		AppConfig.protocolAgreedFlag = info.metaData.getBoolean("support_um_share", true);
	}

	/**
	 * Turns on BLE and SDK logging at level 3 into Constant.logDir. It registers the WeChat API
	 * when debugEnabledFlag is set and starts the share SDKs when protocolAgreedFlag is set, then
	 * creates the LocationService.
	 */
	public void initSdks() {
		LogUtils.initLogFile();
		LogUtils.logInfo(TAG, "initSdks");
		BleManager.getInstance().configureLog(true, 3, Constant.logDir);
		BleManager.getInstance().enableModelLog2(true, 3, Constant.logDir);
		RalvitraSDK.enableLog(true, true, 3);
		RalvitraSDK.setLogPath(this, Constant.logDir);
		RalvitraSDK.enableServiceLog(true, Constant.logDir, 3);
		if (AppConfig.debugEnabledFlag) {
			IWXAPI api = WXAPIFactory.createWXAPI(this, null);
			api.registerApp(AppConfig.wxAppId);
		}
		if (AppConfig.protocolAgreedFlag) {
			initShareSdks();
		}
		appHelper = new LocationService(this.getApplicationContext());
	}
}
