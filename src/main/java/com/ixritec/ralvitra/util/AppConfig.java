package com.ixritec.ralvitra.util;

/**
 * sdk的目录与运行参数
 */
public final class AppConfig {

    // 根目录，RalvitraSDK.init时设置
    public static String rootPath = null;

    public static String cloudWindowPath = null;

    public static String logPath = null;

    public static String cachePath = null;

    // 广播权限是否对外部应用
    public static boolean broadcastPermissionForOutside = true;

    // 局域网设备的端口(广播端口7680，json端口7682，见BroadcastThread)
    public static int lanPort = 7681;

    private AppConfig() {
    }

    /**
     * 是否可以使用局域网：有用户可以登录时才建立设备连接
     */
    public static boolean isActive() {
        return AppConfig2.currentUser != null && AppConfig2.currentUser.canLogin();
    }
}
