/*
 * Stand-in route of the cloud for WeChat sign-in (part of the cloud stand-in, see CloudServer): the exchange
 * of the code that WeChat hands the app for WeChat's access token. Sign-in is not rebuilt: the exchange is
 * refused unless a test's own call (accept) says which code of which app id stands for which WeChat user.
 *
 *   GET /v1/user/weixin/accessToken?appid=..&code=..   WXAccessTokenInfo {access_token, openid, ...}
 */
package stub.cloud;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeixinRoutes {

    private final Map<String, JsonObject> accepted = new LinkedHashMap<>();

    public static WeixinRoutes install(CloudServer cloud) {
        WeixinRoutes routes = new WeixinRoutes();
        cloud.route("GET", "/v1/user/weixin/accessToken", false, call -> {
            JsonObject token;
            synchronized (routes) {
                token = routes.accepted.get(call.query.get("appid") + " " + call.query.get("code"));
            }
            if (token == null) {
                throw new CloudServer.Refused(CloudServer.CODE_AUTH, "code refused");
            }
            return token;
        });
        return routes;
    }

    /** The test's own call: this code, handed to the app with this app id, is WeChat user openId's. */
    public synchronized void accept(String appId, String code, String openId, String accessToken) {
        JsonObject token = new JsonObject();
        token.addProperty("access_token", accessToken);
        token.addProperty("openid", openId);
        token.addProperty("expires_in", "7200");
        accepted.put(appId + " " + code, token);
    }
}
