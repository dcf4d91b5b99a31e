package com.garrevan.base.util;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以key登记的页面，clear()时全部释放
 *
 */
public class PageStack {
	private static final Map<String, Activity> pages = new LinkedHashMap<String, Activity>();

	public static synchronized void register(String key, Activity activity) {
		pages.put(key, activity);
	}

	public static synchronized void clear() {
		pages.clear();
	}
}
