package com.garrevan.view.request;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场景详情请求：成功时广播 10011（数据为返回的 JSON 文字，data 为场景的设备数组），失败时广播 10012
 */
public class SceneDetailRequest extends HttpRequest {

	public SceneDetailRequest(String sceneId) {
		this.method = "GET";
		this.path = "/scene/" + sceneId;
		this.showProgress = false;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BroadcastHandler.sendMsg(10011, response.toString());
	}

	@Override
	protected void onFailure() {
		BroadcastHandler.sendMsg(10012, message);
	}

	@Override
	protected void onNetworkError() {
		BroadcastHandler.sendMsg(10012, message);
	}
}
