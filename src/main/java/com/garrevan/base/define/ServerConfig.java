/*
 * Keeps process-wide, mutable endpoint settings in static fields: integer environment flags plus
 * API, web, NLS and ds host values. switchEnvironment compares its argument with the flags in a
 * fixed order and overwrites the matching group of values. Most branches then call useV1Base to
 * rebuild the per-module v1 URLs from the new apiBase. The URLs are strings joined once, so a new
 * apiBase reaches them only through these methods.
 */
package com.garrevan.base.define;

import com.garrevan.base.util.AppContext;

/**
 * 常用url及地址列表
 *
 */
public class ServerConfig {
	//生产环境
	public static int prodEnv;

	//测试环境
	public static int testEnv = 1;
	
	//演示环境
	public static int demoEnv = 2;
	
	//IP直连服务器地址
	public static int localIpEnv = 3;
	
	//合作方生产环境
	public static int partnerEnv = 4;
	
	//合作方测试环境
	public static int partnerTestEnv = 5;
	
	// 国际环境
	public static int intlEnv = 6;
	
	// 开发环境
    public static int devEnv = 7;
    
    // 第三方环境
    public static int oemEnv = 8;
    
    // 后台开发服务器环境
    public static int devServerEnv = 9;
    
    /**
     * Flag value 10, matched only by its own branch of switchEnvironment.
     */
    public static int hwEnv = 10;

    /**
     * Flag value 11, checked last in switchEnvironment.
     */
    public static int vendorEnv = 11;
    
	// NLS服务器地址
	public static String nlsHost = "nls.alpha.example";
	// NLS端口号
	public static int nlsPort = 6779;
	// 运营服服务器地址
	public static String apiBase = "http://newapi.alpha.example";
	// 网页地址
	public static String webBase = "https://app.beta.example";
	// 运营服接口地址
	public static String apiV2Base = apiBase + "/v2.0";
	/**
	 * These are computed once, at class initialisation, from the starting apiBase, and useV1Base
	 * must build exactly the same suffixes.
	 */
	public static String apiV1Base = apiBase + "/v1";
    public static String userUrl = apiV1Base + "/user";
    public static String deviceUrl = apiV1Base + "/device";
    public static String appUrl = apiV1Base + "/app";
    public static String infoUrl = apiV1Base + "/info";
    public static String familyUrl = apiV1Base + "/family";
    public static String deviceRuleUrl = apiV1Base + "/deviceRule";
    public static String dataUrl = apiV1Base + "/data";

	public static String dsHost = "ds.alpha.example";

	/**
	 * 10080 equals 7 × 24 × 60; only the prod, test and demo branches reassign it.
	 */
	public static int weekMinutes = 10080;
	    
	/**
	 * The private constructor blocks instances, since all state is static.
	 */
	private ServerConfig() {
	}

	/** The v1 API base and its per-module URLs, under the current apiBase. */
	private static void useV1Base() {
		// Every other URL below is derived from this one, so it must be assigned first.
		apiV1Base = apiBase + "/v1";
		userUrl = apiV1Base + "/user";
		deviceUrl = apiV1Base + "/device";
		appUrl = apiV1Base + "/app";
		infoUrl = apiV1Base + "/info";
		familyUrl = apiV1Base + "/family";
		deviceRuleUrl = apiV1Base + "/deviceRule";
		dataUrl = apiV1Base + "/data";
	}

	/**
	 * prodEnv has no initialiser, so an argument of 0 selects production. Flags that match no
	 * branch leave every field unchanged. The flags are non-final, so if two share a value, the
	 * earlier branch wins.
	 */
	public static void switchEnvironment(int envFlag) {
		// This branch sets apiV2Base, the NLS values, dsHost and weekMinutes, but does not call
		// useV1Base.
		if(envFlag == prodEnv) {
			apiBase = "http://newapi.alpha.example";
			apiV2Base = apiBase + "/v2.0";
			nlsHost = "nls.alpha.example";
			nlsPort = 6779;
			dsHost = "ds.alpha.example";
			weekMinutes = 10080;
		} else if(envFlag == testEnv) {
			apiBase = "http://test.alpha.example:11086";
			apiV2Base = apiBase + "/v2.0";
			useV1Base();
			nlsHost = "test.alpha.example";
			nlsPort = 36779;
			dsHost = "test.alpha.example";
			weekMinutes = 10088;
		} else if (envFlag == demoEnv) {
			apiBase = "http://demo.alpha.example:20086";
			apiV2Base = apiBase + "/v2.0";
			useV1Base();
			nlsHost = "demo.alpha.example";
			nlsPort = 7778;
			dsHost = "demo.alpha.example";
			weekMinutes = 7777;
		} else if(envFlag == localIpEnv) {
			apiBase = "http://203.0.113.10:11086";
			apiV2Base = apiBase + "/v2.0";
			useV1Base();
			nlsHost = "203.0.113.10";
			nlsPort = 6779;
			dsHost = "203.0.113.10";
		} else if (envFlag == partnerTestEnv) {
			apiBase = "https://papi.test.gamma.example";
            // From here on, apiV2Base uses the "/v1" suffix, so it is the same as apiV1Base.
            apiV2Base = apiBase + "/v1";
            useV1Base();

			nlsHost = "nls.test.gamma.example";
			nlsPort = 10006;
		} else if (envFlag == partnerEnv) {
			apiBase = "https://papi.beta.example";
            apiV2Base = apiBase + "/v1";
            useV1Base();

			nlsHost = "nls.alpha.example";
			nlsPort = 6779;
		} else if (envFlag == intlEnv) {
			//国际环境
			apiBase = "http://app-intl.beta.example:11086";
            apiV2Base = apiBase + "/v1";
            useV1Base();

			nlsHost = "ls-intl.beta.example";
			nlsPort = 6779;

			// Only this branch writes AppContext.region; other branches leave whatever value it
			// already holds.
			AppContext.region = 2;
		} else if (envFlag == devEnv) {
			// This branch assigns the same values as the devServerEnv branch.
			apiBase = "http://192.168.0.188:2013";
            apiV2Base = apiBase + "/v1";
            useV1Base();

			nlsHost = "192.168.0.188";

			nlsPort = 7778;
		} else if (envFlag == oemEnv) {
			// 第三方环境
			apiBase = "http://openapi.delta.example";
            apiV2Base = apiBase + "/v1";
            useV1Base();

			nlsHost = "ls.delta.example";

			nlsPort = 7778;
		} else if (envFlag == devServerEnv) {
			// 后台开发服务器环境
			apiBase = "http://192.168.0.188:2013";
            apiV2Base = apiBase + "/v1";
            useV1Base();

			nlsHost = "192.168.0.188";

			nlsPort = 7778;
		} else if (envFlag == hwEnv) {
			apiBase = "https://hwpapi.gamma.example";
            apiV2Base = apiBase + "/v1";
            useV1Base();

			nlsHost = "hwnls.gamma.example";
			nlsPort = 6779;
		} else if (envFlag == vendorEnv) {
			apiBase = "https://papi.epsilon.example";
            apiV2Base = apiBase + "/v1";
            useV1Base();

			nlsHost = "nls.epsilon.example";
			nlsPort = 6779;
		}

	}

}
