package com.garrevan.view.request;

import android.os.Handler;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 食材列表请求：成功时广播 10007（数据为返回的 JSON，data 为食材数组），失败时广播 10008
 */
public class FoodListRequest extends HttpRequest {

	public FoodListRequest(Handler handler) {
		this.method = "GET";
		this.path = "/food/list";
		this.showProgress = false;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BroadcastHandler.sendMsg(10007, response);
	}

	@Override
	protected void onFailure() {
		BroadcastHandler.sendMsg(10008, message);
	}

	@Override
	protected void onNetworkError() {
		BroadcastHandler.sendMsg(10008, message);
	}
}
