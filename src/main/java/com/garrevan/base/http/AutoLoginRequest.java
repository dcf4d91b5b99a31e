/*
 * Builds and handles a signed POST to a store RPC service that logs the current app user in
 * automatically. buildAutoLoginParams RSA-encrypts the login name with an embedded public key and
 * places it in a JSON content field. It then adds fixed RPC fields and a seconds timestamp, and
 * signs the set. parseResponse stores the returned session id in AppContext and broadcasts message
 * 9022. The params can only be built while a user is logged in.
 */
package com.garrevan.base.http;

import android.text.TextUtils;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.RsaUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginRequest extends HttpRequest {

    public static final String TAG = "e";

    public AutoLoginRequest() {
        this.method = "POST";
        this.path = "https://store.shop.example/index.php/openapi/rpc/service";
        this.showProgress = false; 
    }

    @Override
    public boolean parseResponse(String s) throws JSONException {
        // Empty input returns false and malformed JSON throws. Success needs response.success == 1
        // and a session_id; any missing key falls through to false.
        if (TextUtils.isEmpty(s)) return false;
        JSONObject response = new JSONObject(s);
        if (response.has("response")) {
            JSONObject respon = response.getJSONObject("response");
            if (respon.has("success")) {
                int success = respon.getInt("success");
                if (success == 1) {
                    if (respon.has("session_id")) {
                        AppContext.sessionId = respon.getString("session_id");
                        BroadcastHandler.sendMsg(9022);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String getUrl() {
        return this.path;
    }

    /**
     * Double hash: hash the source to 32 hex chars and uppercase it, then append the secret, hash
     * and uppercase again.
     */
    private String sign(String secret, String source) {
        String verifySign = CommonUtils.hashHexTrimmed(source, 32).toUpperCase(Locale.getDefault());
        verifySign = CommonUtils.hashHexTrimmed(verifySign + secret, 32).toUpperCase(Locale.getDefault());
        return verifySign;
    }

    public Map<String, String> buildAutoLoginParams() {
        // Returns null rather than a map, so callers must check for null before sending.
        if (!AppContext.isLoggedIn()) {
            Logger.logWarn(TAG, "尚未登陆成功，不能访问商城.");
            return null;
        }

        String username = AppContext.currentUser.getLoginName();
        // getBytes uses the platform default charset, so the encrypted bytes depend on it.
        byte[] in = username.getBytes();

        JSONObject secretKey = new JSONObject();
        try {
            String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCQ4wcXkmYztAEYMvGWGyEt/gesvD1neA8miHQD+nZG/E/meCW5uJUZ4S2O2gmbYVSrfxkTRaWe+YvvB7jUXR2wup+UZ5llnwbGg8iyLVYo0orA2JN8JeDNF7iEif+zMXws1v96WBmiv4BHLNBtKuBRlsxaK20Q9uv4qy4s4JziCQIDAQAB";
            byte[] key = RsaUtil.encryptByPublicKey(in, publicKey);
            String retora = FileUtil.decodeBase64ToString(key);
            secretKey.put("secretKey", retora);
        } catch (Exception e) {
            Logger.logWarn(TAG, "第三方系统登录,生成secretKey时出错："+e.getMessage());
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("flag", "G+");
        params.put("content", secretKey.toString());
        params.put("charset", "utf-8");
        params.put("method", "member.autologin");
        // Whole seconds: for example, 1234567890123 ms becomes 1234567890.
        long timestamp = System.currentTimeMillis() / 1000;
        String ts = "" + timestamp;
        params.put("timestamp", ts);
        params.put("type", "json");
        params.put("ver", "1");

        // The signed string joins each key and its value in alphabetical key order. It must match
        // the params above exactly, or the signature will not verify. The sign field itself is
        // left out.
        String source = "charset" + "utf-8" + "content" + secretKey.toString() + "flag" + "G+" + "method" + "member.autologin" + "timestamp"
                + ts + "type" + "json" + "ver" + "1";
        params.put("sign", sign("YOUR_SIGN_SECRET", source));
        return params;
    }


}
