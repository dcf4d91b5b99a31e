/*
 * Holds process-wide static state for the app: application and context references, the current and
 * pending users, device credentials, many feature and UI flags, the device-list load state, the
 * user's role, and BLE configuration fields. Fields are public and mutable, so any code can read
 * or set them, and every caller in the process sees the change. A few helpers read this state.
 * getLocale needs context set before it can fall back to the system locale, isLoggedIn reads
 * currentUser, and nextSequence and currentSequence share one private counter.
 */
package com.garrevan.base.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.domain.DeviceAuth;
import com.garrevan.base.domain.User;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppContext {
    public static Application application;
    public static Context context;

    public static JSONObject appConfig;
    /**
     * currentUser and pendingUser start as empty User objects, not null, so their getters can be
     * called before any login.
     */
    public static User currentUser = new User();
    public static User pendingUser = new User();

    public static DeviceAuth deviceSettings = new DeviceAuth();
    public static boolean firstLaunch;
    public static AppVersion appVersion = null;
    public static boolean networkReady = true;
    public static boolean offlineMode = false;
    public static boolean debugMode = false;
    public static boolean cloudEnabled = false;
    public static boolean localeOverride = false;
    public static boolean pushEnabled = false;
    public static boolean autoLogin = false;
    public static String lastAccount;
    public static boolean sslEnabled = false;
    public static boolean syncEnabled = true;
    public static boolean notifyEnabled = true;

    public static String cloudWindowPath = "file:///mnt/sdcard/appdata/cloudWindow";

    public static String selectedRegion = null;
    public static int selectedTab = 0;

    public static boolean keepAlive = true;
    public static boolean restarting = false;
    public static boolean upgrading = false;

    public static String pushChannel = null;
    public static String deviceToken = null;
    public static boolean bindingInProgress = false;

    public static int NO_VALUE = -1;
    public static int LANG_ZH = 1;
    public static int LANG_EN = 2;
    public static int LANG_AUTO = 0;
    public static int UNSET = -1;

    public static String appKey;
    public static String appSecret;

    private static int requestSequence;

    public static Map<String, Integer> counterMap = new HashMap<String, Integer>();

    /**
     * Hashtable synchronizes each call and rejects null keys and values, unlike the HashMap fields
     * in this class.
     */
    public static Map<String, DeviceModelMapInfo> modelMapInfoCache = new Hashtable<>();

    // 设备列表的加载状态
    public static final int DEVICE_LIST_INIT = 0;
    public static final int DEVICE_LIST_LOADING = 1;
    public static final int DEVICE_LIST_LOADED = 2;
    public static final int DEVICE_LIST_FAILED = 3;
    /**
     * stateLoading is the same value as DEVICE_LIST_LOADING (1); stateRefreshing (4) lies outside
     * the DEVICE_LIST_ codes 0 to 3.
     */
    public static final int stateLoading = DEVICE_LIST_LOADING;
    public static final int stateRefreshing = 4;
    /**
     * Holds one of the codes above and starts at DEVICE_LIST_INIT.
     */
    public static int deviceListState = DEVICE_LIST_INIT;

    // 当前用户在家庭中的角色
    public static final int ROLE_HOST = 1;
    public static final int ROLE_GUEST = 2;
    /**
     * 0 matches neither ROLE_HOST nor ROLE_GUEST, so it marks a role not yet set.
     */
    public static int currentRole = 0;

    // 当前界面
    public static Context currentContext;
    public static Activity currentActivity;
    public static Handler handler;

    public static boolean loggedIn = false;
    public static boolean loginRequired = false;
    public static boolean loginWaitingFlag = false;
    public static boolean registerLogin = false;
    public static boolean splashShown = false;
    public static boolean initialized = false;
    public static boolean refreshPending = false;
    public static boolean fetchUserInfo = true;
    public static boolean phoneLogin = true;
    public static User thirdPartyUser;
    public static String sessionId;
    public static String avatarBase64;
    public static int region;

    // 沉浸式状态栏
    public static boolean immersionEnabled = true;
    public static boolean fullScreen = false;
    // 收到结果后关闭加载框
    public static boolean autoCloseLoading = true;
    public static boolean closeDialogOnResult = true;
    public static boolean showLoadingDialog = true;
    public static boolean dialogEnabled = true;
    public static boolean foregroundServiceEnabled = false;
    public static boolean pendingResumeNotify = false;
    public static boolean installPermissionPending = false;

    // 正在配网
    public static boolean bleConfiguring = false;
    public static boolean keepBleConnection = false;
    public static boolean skipBleScan = false;
    public static boolean specialAddMode = false;
    public static String defaultApPassword;
    public static String currentDeviceId;
    public static String resetDeviceId;
    public static String otaDeviceId;
    public static String appFrom;

    public static String latitude;
    public static String longitude;
    public static JSONObject networkTypeJson;
    public static Map<String, Integer> networkTypeMap = new HashMap<String, Integer>();

    /**
     * Stores the account and password on deviceSettings as its user id and secret.
     */
    public static void initUserData(String account, String password) {
        deviceSettings.setUserId(account);
        deviceSettings.setSecret(password);
        String[] keys = {};
        Object[] values = {};
        CacheManager.putAll(keys, values);
    }

    /**
     * Login is judged by a non-empty password on currentUser, not by the loggedIn flag;
     * TextUtils.isEmpty treats null and "" alike.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(currentUser.getPassword());
    }

    public static Locale getLocale() {
        // AppConfig.envTypeCode picks the locale only while localeOverride is set. Without the
        // override, or with any code other than 1 or 2, the device configuration decides, which
        // needs context to be set first.
        if (localeOverride) {
            // 1: 中文, 2: 英文
            if (1 == AppConfig.envTypeCode) {
                return Locale.CHINA;
            } else if (2 == AppConfig.envTypeCode) {
                return Locale.US;
            }
        }
        return context.getResources().getConfiguration().locale;
    }

    public static Boolean getNeedLogin() {
        return Boolean.valueOf(loginRequired);
    }

    /**
     * Uses pre-increment, so the first call returns "1". After Integer.MAX_VALUE the int wraps to
     * a negative value.
     */
    public static String nextSequence() {
        return String.valueOf(++requestSequence);
    }

    /**
     * Returns the last issued number without advancing it, or "0" before any nextSequence call.
     */
    public static String currentSequence() {
        return String.valueOf(requestSequence);
    }
}
