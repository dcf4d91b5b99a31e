/*
 * Sends a silent GET to `/version/{version}/android` with no progress display. A reply containing
 * "version" becomes an `AppVersion` stored in `AppContext.appVersion`, followed by broadcast 9000.
 * Both failure and network error broadcast 9029 with the inherited message.
 */
package com.garrevan.base.http;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheck extends HttpRequest {
    public final static String TAG = "g";

    public VersionCheck(String version) {
        method = "GET";
        path = "/version/" + version + "/android";
        this.showProgress = false;
        this.silent = true;
    }

    @Override
    protected void onSuccess(JSONObject content) throws JSONException {
        // Without a version field, `appVersion` stays unchanged and no broadcast is sent.
        if (!content.has("version")) {
            LogUtils.logWarn(TAG, "查询版本信息结果未返回最新版本号.");
            return;
        }

        AppVersion vi = new AppVersion();
        vi.setVersion(content.optString("version"));
        // The `opt` getters default absent numbers to 0 and absent strings to "".
        vi.setVersionCode(content.optInt("versionCode"));
        vi.setNote(content.optString("note"));
        vi.setUrl(content.optString("url"));
        vi.setMd5(content.optString("md5"));
        vi.setForce(content.optInt("force"));
        AppContext.appVersion = vi;
        BroadcastHandler.sendMsg(9000);
    }

    @Override
    protected void onFailure() {
        BroadcastHandler.sendMsg(9029, message);
    }

    @Override
    protected void onNetworkError() {
        BroadcastHandler.sendMsg(9029, message);
    }

}
