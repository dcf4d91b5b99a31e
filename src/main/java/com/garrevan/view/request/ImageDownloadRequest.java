package com.garrevan.view.request;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言图片下载：请求完成时广播 10018，列表据此刷新
 */
public class ImageDownloadRequest extends HttpRequest {

	private final String url;

	public ImageDownloadRequest(String url) {
		this.method = "GET";
		this.url = url;
		this.showProgress = false;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BroadcastHandler.sendMsg(10018);
	}
}
