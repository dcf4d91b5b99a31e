/*
 * Opens the dialer with value filled in as a tel: number, only when value is digits only;
 * ACTION_DIAL does not place the call. Always returns true.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.container.XmlContainer;

/**
 * 打开拨号界面并填入一个电话号码
 */
public class DialAction extends BaseAction {
	
	@Override
	public boolean perform(XmlContainer container, Context context, Object ... args) {
		if (value != null && CommonUtils.isDigitsOnly(value)) {
			// 打开拨号界面
			context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ value)));
		}
		return true;
	}
}
