/*
 * Receiver that registers the app's configured id with the WeChat open SDK whenever any broadcast
 * reaches it.
 */
package com.garrevan.garrevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.define.AppConfig;

public class AppRegister extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// No app id here; registerApp below supplies it.
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
		// 将该app注册到微信
		msgApi.registerApp(AppConfig.wxAppId);
	}

}
