/*
 * GET for a path the caller supplies, which reports its outcome to a Handler. Success posts
 * MSG_SUCCESS with the fileName as obj. Failure and network errors both post MSG_FAILURE with
 * this.message. getUrl returns the path unchanged, with no base prefix added.
 */
package com.garrevan.base.http;

import android.os.Handler;
import android.os.Message;

import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadRequest extends HttpRequest {

    public static final String TAG = "b";

    public static final int MSG_SUCCESS = 1;
    public static final int MSG_FAILURE = 0;

    /**
     * Must be non-null, because every outcome except a missing fileName posts a message to it.
     */
    private Handler handler;

    public FileDownloadRequest(String path, Handler handler) {
        this.method = "GET";
        this.showProgress = false;
        
        this.path = path;
        this.handler = handler;
    }

    @Override
    protected void onSuccess(JSONObject response) throws JSONException {
        // A response without fileName is only logged and sends no message, so a handler waiting
        // for a result hears nothing.
        if (!response.has("fileName")) {
            Logger.logWarn(TAG, "请求错误码文件返回结果异常.");
            return;
        }
        // Message.obtain takes a message from Android's shared pool instead of allocating a new
        // one.
        Message msg = Message.obtain();
        msg.what = MSG_SUCCESS;
        msg.obj = response.getString("fileName");
        handler.sendMessage(msg);
    }

    @Override
    protected void onFailure() {
        Logger.logWarn(TAG, "文件下载失败 - " + this.message);
        
        Message msg = Message.obtain();
        msg.what = MSG_FAILURE;
        msg.obj = this.message;
        handler.sendMessage(msg);
    }

    @Override
    protected void onNetworkError() {
        Logger.logWarn(TAG, "文件下载失败 - " + this.message);
        
        Message msg = Message.obtain();
        msg.what = MSG_FAILURE;
        msg.obj = this.message;
        handler.sendMessage(msg);
    }
    
    @Override
    public String getUrl() {
        return path;
    }

}
