/*
 * Generic request that records its outcome for the caller to inspect instead of acting on it. A
 * success stores the response and sets finished. An error response stores the error JSON with
 * finished false. A network error sets failed. Callers poll isFinished, isFailed and getResult to
 * tell these cases apart.
 */
package com.garrevan.base.http;

import com.garrevan.base.define.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest extends HttpRequest {
    public static final String TAG = "f";

    private JSONObject result;
    private boolean finished;
    private boolean failed;
    private String extra;
    private boolean needAuth = true;

    public CustomRequest(String path, String method, String extra) {
        this.method = method;
        this.path = path;
        this.extra = extra;
    }

    public CustomRequest(String path, String method) {
        this.method = method;
        this.path = path;
    }

    @Override
    protected void onSuccess(JSONObject response) throws JSONException {
        finished = true;
        result = response;
    }
    
    @Override
    protected void onErrorResponse(JSONObject json) {
        // A non-null result with finished false marks an error response. Before any callback,
        // result is null.
        finished = false;
        result = json; 
    }

    @Override
    public String getUrl() {
        // Absolute URLs pass through; a relative path such as "/items" becomes
        // ServerConfig.apiV2Base + "/items".
        if(path.contains("http://")||path.contains("https://")) return path;
        return ServerConfig.apiV2Base + path;
    }

    @Override
    protected void onNetworkError() {
        finished = false;
        failed = true;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }

    public JSONObject getResult() {
        return result;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isFailed() {
        return failed;
    }

}
