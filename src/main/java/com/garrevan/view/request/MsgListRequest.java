package com.garrevan.view.request;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言列表请求（分页）：成功时广播 10013（数据为返回的 JSON，data 为留言数组），失败时广播 10014
 */
public class MsgListRequest extends HttpRequest {

	public MsgListRequest(int page, int count) {
		this.method = "GET";
		this.path = "/board/msg?page=" + page + "&count=" + count;
		this.showProgress = false;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BroadcastHandler.sendMsg(10013, response);
	}

	@Override
	protected void onFailure() {
		BroadcastHandler.sendMsg(10014, message);
	}

	@Override
	protected void onNetworkError() {
		BroadcastHandler.sendMsg(10014, message);
	}
}
