/*
 * First step of the error-code refresh: a silent GET of /error/{version}/md5. It compares the
 * server md5 with a hash of the locally cached error-code file. On a match, ErrorCodes reloads
 * straight away. On a mismatch, an ErrorCodeFileRequest for the same version is sent, and that
 * request does the reload after the download.
 */
package com.garrevan.base.http;

import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeMd5Request extends HttpRequest {
    
    public static final String TAG = "d";

    /**
     * Keeps the version so the follow-up file request targets the same version path.
     */
    private String errorCode2;

    public ErrorCodeMd5Request(String version) {
        this.method = "GET";
        this.path = "/error/" + version + "/md5";
        this.showProgress = false;
        
        this.errorCode2 = version;
        this.silent = true;
    }
    

    @Override
    protected void onSuccess(JSONObject response) throws JSONException {
        if (!response.has("md5")) {
            Logger.logWarn(TAG, "请求错误码md5返回结果异常.");
            return;
        }
        
        String serverMd5 = response.getString("md5");
        String localErrorCodes = ImageStorageUtils.readCachedText("", ErrorCodes.errorCodesFileName);
        String localMd5 = CommonUtils.hashHexTrimmed(localErrorCodes, 32);
        // equals is case-sensitive, so a server hash that differs only in letter case counts as
        // changed and triggers a download.
        if (serverMd5.equals(localMd5)) {
            Logger.logError(TAG, "本地错误码文件已经是最新版本.");
            ErrorCodes.getInstance().loadProperties();
        } else {
            Logger.logError(TAG, "错误码文件有更新，需要下载.");
            HttpUtil.send(new ErrorCodeFileRequest(this.errorCode2));
        }
    }
    
    @Override
    protected void onFailure() {
        Logger.logWarn(TAG, "错误码文件Md5请求失败 - " + this.message);
    }

    @Override
    protected void onNetworkError() {
        Logger.logWarn(TAG, "错误码文件Md5请求失败 - " + this.message);
    }
}
