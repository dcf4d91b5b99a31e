// Stand-in for Umeng's share SDK configuration (com.umeng.socialize.PlatformConfig): keeps the app id,
// secret and file-provider authority that the app gives for each share platform.
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {

	private static class Platform {
		public String appId;
		public String appSecret;
		public String redirectUrl;
		public String fileProvider;
	}

	private static final Map<String, Platform> configs = new HashMap<String, Platform>();

	private static Platform getPlatform(String name) {
		synchronized (configs) {
			Platform p = configs.get(name);
			if (p == null) {
				p = new Platform();
				configs.put(name, p);
			}
			return p;
		}
	}

	private static void set(String name, String appId, String appSecret, String redirectUrl) {
		Platform p = getPlatform(name);
		p.appId = appId;
		p.appSecret = appSecret;
		p.redirectUrl = redirectUrl;
	}

	public static void setWeixin(String appId, String appSecret) {
		set("WEIXIN", appId, appSecret, null);
	}

	public static void setWXFileProvider(String authority) {
		getPlatform("WEIXIN").fileProvider = authority;
	}

	public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
		set("SINA", appKey, appSecret, redirectUrl);
	}

	public static void setSinaFileProvider(String authority) {
		getPlatform("SINA").fileProvider = authority;
	}

	public static void setQQZone(String appId, String appKey) {
		set("QQ", appId, appKey, null);
	}

	public static void setQQFileProvider(String authority) {
		getPlatform("QQ").fileProvider = authority;
	}
}
