package com.garrevan.view.request;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.http.HttpRequest;

/**
 * 标记留言已读/未读：失败时广播 10015
 */
public class MarkReadRequest extends HttpRequest {

	public MarkReadRequest(String msgId, String read) {
		this.method = "PUT";
		this.path = "/board/msg/" + msgId + "/read";
		this.data = "{\"read\":\"" + read + "\"}";
		this.showProgress = false;
	}

	@Override
	protected void onFailure() {
		BroadcastHandler.sendMsg(10015, message);
	}

	@Override
	protected void onNetworkError() {
		BroadcastHandler.sendMsg(10015, message);
	}
}
