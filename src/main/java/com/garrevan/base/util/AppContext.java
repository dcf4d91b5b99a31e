package com.garrevan.base.util;

import android.app.Application;
import android.content.Context;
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
    public static Context appContext;

    public static JSONObject appConfig;
    public static User currentUser = new User();
    public static User pendingUser = new User();

    public static DeviceAuth deviceSettings = new DeviceAuth();
    public static boolean firstLaunch;
    public static AppVersion appVersionInfo = null;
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

    public static Map<String, DeviceModelMapInfo> deviceModelMap = new Hashtable<>();

    public static void initUserData(String account, String password) {
        deviceSettings.setUserId(account);
        deviceSettings.setSecret(password);
        String[] keys = {};
        Object[] values = {};
        CacheManager.putAll(keys, values);
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(currentUser.getPassword());
    }

    public static Locale getLocale() {
        if (localeOverride) {
            // 1: 中文, 2: 英文
            if (1 == AppConfig.envTypeCode) {
                return Locale.CHINA;
            } else if (2 == AppConfig.envTypeCode) {
                return Locale.US;
            }
        }
        return appContext.getResources().getConfiguration().locale;
    }

    public static String nextSequence() {
        return String.valueOf(++requestSequence);
    }

    public static String currentSequence() {
        return String.valueOf(requestSequence);
    }
}
