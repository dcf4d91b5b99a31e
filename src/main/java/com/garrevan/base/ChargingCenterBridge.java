/*
 * Gives a WebView page a JavaScript bridge for closing the page, opening other screens, showing a
 * toast and sending HTTP requests. Each call is logged and then turned into a numeric message
 * posted through BroadcastHandler, which the native side handles. httpAsyncReq turns a JSON
 * parameter string into a map and sends it to a path under ServerConfig.apiV1Base. It replies with
 * message 9048, whose JSON echoes the caller's flag so the page can match replies to requests. A
 * failure also posts 9049 with a readable message built by parseServerError.
 */
package com.garrevan.base;

import android.webkit.JavascriptInterface;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.HttpProxy;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargingCenterBridge {
    private static final String TAG = "b";

    @JavascriptInterface
    public void close() {
        String TAG = "ChargingCenterNative";
        LogUtils.logInfo(TAG, "close");
        BroadcastHandler.sendMsg(2060);
    }

    /**
     * The flag is never read, only copied into each reply. type chooses the HTTP verb, ignoring
     * case.
     */
    @JavascriptInterface
    public void httpAsyncReq(final int flag, String type, String urlV2, String paramsMap, boolean needLoginFlag) {
        LogUtils.logInfo("ChargingCenterNative", "httpAsyncReq : " + flag + "," + type + "," + urlV2 + "," + paramsMap);
        HttpCallback<Custom> callback = new HttpCallback<Custom>() {

            @Override
            public void onFailed(String error) {
                try {
                    JSONObject responseObj = new JSONObject();
                    JSONObject errorObj = new JSONObject();
                    // The code -1 wraps a failure into the same flag/data shape that onSuccess
                    // uses, so the page reads both replies the same way.
                    errorObj.put("code", -1);
                    errorObj.put("msg", error);
                    responseObj.put("flag", flag);
                    responseObj.put("data", errorObj);
                    BroadcastHandler.sendMsg(9048, responseObj.toString());
                } catch (Exception ex) {
                    LogUtils.logWarn(TAG, "httpAsyncReq error : " + ex.getMessage());
                    BroadcastHandler.sendMsg(9049, AppContext.context.getString(R.string.tip_server_unconnect));
                }
                // After the 9048 reply, the raw error is mapped for display. For example,
                // {"code":"-3003",...} becomes the ErrorCodes message for "-3003", and a non-JSON
                // string becomes the tip_server_unconnect text.
                BroadcastHandler.sendMsg(9049, parseServerError(error));
            }

            @Override
            public void onSuccess(Custom response) {
                try {
                    JSONObject responseObj = new JSONObject();
                    responseObj.put("flag", flag);
                    // The response content must be a JSON object. Plain text or an array throws
                    // here and is passed to onFailed.
                    responseObj.put("data", new JSONObject(response.getContent()));
                    BroadcastHandler.sendMsg(9048, responseObj.toString());
                } catch (Exception ex) {
                    LogUtils.logWarn(TAG, "httpAsyncReq error : " + ex.getMessage());
                    // Because this string is not JSON, parseServerError in onFailed returns the
                    // tip_server_unconnect text.
                    this.onFailed(AppContext.context.getString(R.string.tip_server_unconnect));
                }

            }
        };
        // A LinkedHashMap keeps insertion order, so need_login comes first and is followed by the
        // page's keys in their JSON order.
        Map<String, Object> params = new LinkedHashMap<>();
        if (needLoginFlag) {
            params.put("need_login", "");
        }
        if (paramsMap != null) {
            JSONObject paramObj;
            try {
                paramObj = new JSONObject(paramsMap);
                for (Iterator<String> the = paramObj.keys(); the.hasNext(); ) {
                    String key = the.next();
                    // opt keeps each value's JSON type (number, boolean, nested object) rather
                    // than turning it into a string.
                    params.put(key, paramObj.opt(key));
                }
            } catch (Exception ex) {
                // If paramsMap is malformed, the constructor throws before any key is copied. The
                // request still goes out with only need_login, if that was set.
                LogUtils.logWarn(TAG, "httpAsyncReq error : " + ex.getMessage());
            }
        }
        // For example, urlV2 "charge/list" gives apiV1Base + "/charge/list", because
        // File.separator is "/" on Android.
        String url = ServerConfig.apiV1Base + File.separator + urlV2;
        // Any verb other than these four sends no request, so neither callback runs and the page
        // gets no reply.
        if ("POST".equalsIgnoreCase(type)) {
            HttpProxy.instance().post(url, params, callback);
        } else if ("PUT".equalsIgnoreCase(type)) {
            HttpProxy.instance().put(url, params, callback);
        } else if ("GET".equalsIgnoreCase(type)) {
            HttpProxy.instance().get(url, params, callback);
        } else if ("DELETE".equalsIgnoreCase(type)) {
            HttpProxy.instance().delete(url, params, callback);
        }
    }

    @JavascriptInterface
    public void jumpRecRecord() {
        LogUtils.logInfo("ChargingCenterNative", "jumpRecRecord");
        BroadcastHandler.sendMsg(9051);
    }

    @JavascriptInterface
    public void jumpSelectDevice() {
        LogUtils.logInfo("ChargingCenterNative", "jumpSelectDevice");
        BroadcastHandler.sendMsg(9050);
    }

    @JavascriptInterface
    public void showToast(String msg) {
        LogUtils.logInfo("ChargingCenterNative", "showToast : " + msg);
        CommonUtils.showShortToast(msg);
    }

    /**
     * Returns the input unchanged when it is JSON without a "code" key. It maps "code" through
     * ErrorCodes when the key is present, and returns the tip_server_unconnect string when the
     * input is not JSON. getString also accepts a numeric code and turns it into text.
     */
    public static String parseServerError(String error) {
        String ret = error;
        String errorCode;
        try {
            JSONObject obj = new JSONObject(error);
            if (obj.has("code")) {
                errorCode = obj.getString("code");
                ret = ErrorCodes.getInstance().getMessage(errorCode);
            }
        } catch (JSONException ex) {
            LogUtils.logWarn("ChargingCenterNative", "服务器返回数据异常");
            ret = AppContext.context.getString(R.string.tip_server_unconnect);
        }
        return ret;
    }
}
