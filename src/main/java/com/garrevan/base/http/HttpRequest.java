/*
 * Base type for HTTP requests: it holds request settings and response state, and its empty hooks
 * are overridden by subclasses. parseResponse turns the response body into one of two paths.
 * Success goes to onSuccess; an error code sets message from ErrorCodes and calls onErrorResponse,
 * which by default calls onFailure. A connection failure goes through onConnectFailed, which sets
 * a localized message and then calls onNetworkError.
 */
package com.garrevan.base.http;

import android.text.TextUtils;

import com.garrevan.base.R;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
	protected static final String TAG = "a";

	public static final int MODE_DEFAULT = 0;
	public static final int MODE_ALTERNATE = 1;
	public static final String	TIMEOUT_KEY = "timeout";


	protected String					method = "GET";
	protected String					path = null;
	protected String					data;
	protected String					message;
	protected String					code;
	protected boolean					retryable = false;
	protected int						priority = 1;
	protected boolean					showProgress = true;
	protected boolean					cancelled = false;
	protected int						errorType = 0;
	protected int						progress = 0;
	protected String					content;
	protected boolean					silent = false;
	protected int						errorCode;

	/**
	 * Sets message before calling onFailure, so the hook can read it with getMessage.
	 */
	public void applyMessage(String message) {
		this.message = message;
		onFailure();
	}

	/**
	 * JSON that does not parse, and any JSONException from onSuccess, propagate to the caller.
	 * getString turns a numeric code into text, so {"code":0} counts as success.
	 */
	public boolean parseResponse(String s) throws JSONException {
		if (TextUtils.isEmpty(s)) {
			Logger.logWarn(TAG, "HTTP请求返回的数据为空.");
			return false;
		}

		JSONObject response = new JSONObject(s);
		if (response.has("code")) {
			code = response.getString("code");
			if ("0".equals(code)) {
			    onSuccess(response);
				return true;
			} else {
			    message = ErrorCodes.getInstance().getMessage(code);
			    onErrorResponse(response);
				return false;
			}
		} else {
		    // A body with no "code" field is treated as success.
		    onSuccess(response);
		}
		
		return true;
	}
	
	protected void onSuccess(JSONObject json) throws JSONException {
	}

	/**
	 * The argument is ignored; every cancel broadcasts message 2012 with the localized cancel
	 * text.
	 */
	protected void onCancel(int i) {
		BroadcastHandler.sendMsg(2012, CommonUtils.getString3(R.string.cancel));
	}

	public String getData() {
		return data;
	}

	public String getMethod() {
		return method;
	}

	public String getContent() {
		return content;
	}

	protected void onFailure() {
	}

	protected void onNetworkError() {
	}

	public int getErrorType() {
		return errorType;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * For path "/login" this gives apiV2Base + "/app/login". A null path is concatenated as the
	 * text "null".
	 */
	public String getUrl() {
		return ServerConfig.apiV2Base + "/app" + path;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isSilent() {
		return silent;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void onConnectFailed() {
		message = CommonUtils.getString3(R.string.tip_server_unconnect);
		onNetworkError();
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setContent(String content) {
		this.content = content;
	}

	protected void onErrorResponse(JSONObject response) {
		onFailure();
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	/**
	 * Subclasses may override this; the base returns null.
	 */
	public String getExtra() {
		return null;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void onProgress(int progress) {
	}
}
