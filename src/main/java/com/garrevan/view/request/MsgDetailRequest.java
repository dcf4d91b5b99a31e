package com.garrevan.view.request;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.Constant;
import com.garrevan.base.http.HttpRequest;
import com.garrevan.base.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言详情请求：成功时把详情保存为缓存目录下以留言ID命名的文件，失败时广播 10017
 */
public class MsgDetailRequest extends HttpRequest {

	private final String msgId;

	public MsgDetailRequest(String msgId) {
		this.method = "GET";
		this.path = "/board/msg/" + msgId;
		this.showProgress = false;
		this.msgId = msgId;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		File file = new File(Constant.cloudBaseDirAlt + File.separator + msgId);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(response.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			LogUtils.logWarn(TAG, "save message detail failed:" + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onFailure() {
		BroadcastHandler.sendMsg(10017, message);
	}

	@Override
	protected void onNetworkError() {
		BroadcastHandler.sendMsg(10017, message);
	}
}
