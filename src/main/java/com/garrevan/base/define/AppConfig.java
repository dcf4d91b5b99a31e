package com.garrevan.base.define;

/**
 * 应用配置，启动时由CloudWindowApp从manifest的meta-data读入
 *
 */
public class AppConfig {
	// 平台ID (com.garrevan.platformId)
	public static int buildFlag;
	// app ID (com.garrevan.appId)
	public static String appCodeName;
	// 层级ID (com.garrevan.categoryId)，也是产品目录的名称
	public static String appChannel;
	// app标识 (com.category.app)
	public static String defaultAppName;
	// 支持AP配网 (support_ap)
	public static boolean forceUpdateFlag;
	// 使用新首页 (use_new_home_page)
	public static boolean networkCheckFlag = true;
	// 天气接口的appcode (ali.weather.code)
	public static String lastNewsToken;
	// 接口限制 (app.interface.limit)
	public static boolean voiceHelpFlag;
	// 友盟appkey (UMENG_APPKEY)
	public static String cachedToken;
	public static String wxAppId;
	public static String wxAppSecret;
	public static String qqAppId;
	public static String qqAppKey;
	public static String sinaAppId;
	public static String sinaAppSecret;
	// 1: 中文, 2: 英文 (app.support.language)
	public static int envTypeCode = 1;
	// 使用定位 (app.location)
	public static boolean soundEnabledFlag = true;
	// 对话框确认按钮居中 (dialog_positivebt_center)
	public static boolean testModeFlag;
	// 支持微信登录 (support_weixin_login)
	public static boolean debugEnabledFlag = true;
	// 支持友盟分享 (support_um_share)
	public static boolean protocolAgreedFlag = true;
	// 使用有赞商城 (use_youzan_mall)
	public static boolean developModeFlag;
	// app下载页面及接口地址
	public static String downloadPageUrl;
	public static String downloadApiUrl;
}
