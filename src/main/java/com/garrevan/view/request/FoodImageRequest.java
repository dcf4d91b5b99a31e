package com.garrevan.view.request;

import android.os.Handler;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 食材图片请求：成功时广播 10009（数据为图片名 name），失败时广播 10010
 */
public class FoodImageRequest extends HttpRequest {

	public FoodImageRequest(Handler handler) {
		this.method = "GET";
		this.path = "/food/image";
		this.showProgress = false;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BroadcastHandler.sendMsg(10009, response.optString("name"));
	}

	@Override
	protected void onFailure() {
		BroadcastHandler.sendMsg(10010, message);
	}

	@Override
	protected void onNetworkError() {
		BroadcastHandler.sendMsg(10010, message);
	}
}
