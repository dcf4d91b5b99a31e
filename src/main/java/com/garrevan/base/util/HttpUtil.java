/*
 * Sends HttpRequest objects through the HttpClient singleton after checking the URL. A request
 * whose URL is not an http or https URL is logged as a warning and never sent. execute, send and
 * executeSync only delegate to the two send paths.
 */
package com.garrevan.base.util;

import com.garrevan.base.http.HttpRequest;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtil {
	
	public static void sendRequestWithParams(HttpRequest request, Map<String, String> params) {
		if (isValidUrl(request.getUrl())) {
			HttpClient.getInstance().send(request, params);
		}
		else {
			LogUtils.logWarn("Http", "invalidate url:" + request.getUrl());
		}
	}
	
	/**
	 * Passes null params, so it still uses the two-argument client send rather than send(request).
	 */
	public static void sendRequestWithoutParams(HttpRequest request) {
		sendRequestWithParams(request, null);
	}
	
	public static void sendRequest(HttpRequest request) {
		if (isValidUrl(request.getUrl())) {
			HttpClient.getInstance().send(request);
		}
		else {
			LogUtils.logWarn("Http", "invalidate url:" + request.getUrl());
		}
	}
	
	
	public static void execute(HttpRequest request, Map<String, String> params) {
		sendRequestWithParams(request, params);
	}

	public static void execute(HttpRequest request) {
		sendRequest(request);
	}

	public static void send(HttpRequest request) {
		sendRequest(request);
	}

	public static void executeSync(HttpRequest request) {
		sendRequest(request);
	}

	private static boolean isValidUrl(String url) {
		String regex = "^https?://.+";
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(url);
		return m.matches();
	}
	
}
