/*
 * Silent GET for /error/{version}/file, the download step that ErrorCodeMd5Request sends when the
 * local error codes are out of date. A response carrying fileName makes ErrorCodes reload its
 * properties. Failures are only logged together with this.message.
 */
package com.garrevan.base.http;

import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeFileRequest extends HttpRequest {
    
    public static final String TAG = "c";

    public ErrorCodeFileRequest(String version) {
        this.method = "GET";
        this.path = "/error/" + version + "/file";
        this.showProgress = false;
        
        this.silent = true;
    }
    

    @Override
    protected void onSuccess(JSONObject response) throws JSONException {
        // Without fileName nothing is reloaded, so the error codes already loaded stay in use.
        if (!response.has("fileName")) {
            Logger.logWarn(TAG, "请求错误码文件返回结果异常.");
            return;
        } 
        Logger.logError(TAG, "错误码文件下载成功.");
        ErrorCodes.getInstance().loadProperties();
    }
    
    @Override
    protected void onFailure() {
        Logger.logWarn(TAG, "错误码文件下载失败 - " + this.message);
    }

    @Override
    protected void onNetworkError() {
        Logger.logWarn(TAG, "错误码文件下载失败 - " + this.message);
    }
}
