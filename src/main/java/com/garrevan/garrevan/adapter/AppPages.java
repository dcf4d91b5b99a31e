package com.garrevan.garrevan.adapter;

import android.content.Intent;

/**
 * 页面跳转: 按页面名称创建Intent, 页面名称即AndroidManifest中Activity的intent-filter action.
 */
public class AppPages {

	public static Intent createIntent(String page) {
		return new Intent(page);
	}
}
