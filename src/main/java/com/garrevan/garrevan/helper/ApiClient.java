/*
 * Static wrappers that turn app actions into HTTP calls against the app's servers. Most methods
 * join a base address from ServerConfig with path segments taken from their arguments and fill a
 * fresh LinkedHashMap, so parameters keep the order they are put in. They then hand url,
 * parameters and callback to the shared HttpProxy instance as a GET, POST, PUT or DELETE. Every
 * method returns void, and the outcome goes to the ICallback passed in. checkWxAccessToken
 * differs: it runs its own request through HttpUtil on a new thread and calls the callback itself.
 */
package com.garrevan.garrevan.helper;

import android.text.TextUtils;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.http.CustomRequest;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.domain.DeviceType;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.util.RalvitraUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Posts feedback text and a contact string for one catalog, with catalogId as a path segment,
     * e.g. catalogId "abc" posts to appUrl + "/feedback/abc".
     */
    public static void submitFeedback(String catalogId, String content, String contact, ICallback callback) {
        String url = ServerConfig.appUrl + "/feedback/" + catalogId;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("content", content);
        params.put("contact", contact);
        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * Reads version info for the Android build of a catalog, sending the string form of the
     * current AppContext locale as the locale parameter.
     */
    public static void getVersionInfo(String catalogId, ICallback callback) {
        String url = ServerConfig.appUrl + "/version/" + catalogId + "/android";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("locale", AppContext.getLocale().toString());
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Requests the archive for one catalog, with the catalog name as the path segment before
     * "/zip".
     */
    public static void getCatalogZip(String catalog, ICallback callback) {
        String url = ServerConfig.appUrl + "/catalog/" + catalog + "/zip";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("", catalog);
        HttpProxy.instance().get(url, params, callback);
    }


    /**
     * Fetches the list under familyUrl; need_login is the only parameter, sent with an empty
     * value.
     */
    public static void getList(ICallback callback) {
        String url = ServerConfig.familyUrl + "/list";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Posts the base info request with locale, appId and a fixed osName of "android", in that
     * insertion order.
     */
    public static void getBaseInfo(String appId, String model, ICallback callback) {
        String url = ServerConfig.appUrl + "/base";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("locale", AppContext.getLocale().toString());
        params.put("appId", appId);
        params.put("osName", "android");
        params.put("", model);
        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * Same path as getCardZip with "/md5" appended; the parameter map stays empty, so only the
     * path selects the result.
     */
    public static void getCardZipMd5(String appId, ICallback callback) {
        String url = ServerConfig.infoUrl + "/find/cards/" + appId + "/zip/md5";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Requests the card archive for appId; the request carries no parameters.
     */
    public static void getCardZip(String appId, ICallback callback) {
        String url = ServerConfig.infoUrl + "/find/cards/" + appId + "/zip";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * The path is appended to deviceUrl exactly as given, so it must bring its own leading slash,
     * e.g. "/status" gives deviceUrl + "/status".
     */
    public static void getByPath(String path, ICallback callback) {
        String url = ServerConfig.deviceUrl + "" + path;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Posts to familyUrl + "/validate/" + code, sending value under the status key.
     */
    public static void validateCode(String code, String value, ICallback callback) {
        String url = ServerConfig.familyUrl + "/validate/" + code;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("status", value);
        HttpProxy.instance().post(url, params, callback);
    }
    /**
     * The open argument becomes the last path segment under infoUrl + "/content/".
     */
    public static void getContent(String open, ICallback callback) {
        String url = ServerConfig.infoUrl + "/content/" + open;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Looks up one device by macID under familyUrl + "/devices/".
     */
    public static void getDevice(String macID, ICallback callback) {
        String url = ServerConfig.familyUrl + "/devices/" + macID;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Requests the start page for deviceID with an empty parameter map and no need_login entry.
     */
    public static void getStartPage(String deviceID, ICallback callback) {
        String url = ServerConfig.appUrl + "/startpage/" + deviceID;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        HttpProxy.instance().get(url, params, callback);
    }


    /**
     * Posts macs as one string, so the caller decides how several addresses are joined.
     */
    public static void getDeviceRelation(String macs, ICallback callback) {
        String url = ServerConfig.apiV1Base + "/device/deviceDevices/relation";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("macs", macs);
        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * The status argument is sent under the key named key.
     */
    public static void search(String status, ICallback callback) {
        String url = ServerConfig.familyUrl + "/search";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("key", status);
        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * fuid goes into the path after "/yimaShop/login/".
     */
    public static void getShopLogin(String fuid, ICallback callback) {
        String url = ServerConfig.userUrl + "/yimaShop/login/" + fuid;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Builds the query string by plain concatenation, sending accessToken as appid and dids as
     * code, so both values must already be fit for a URL; the parameter map is null.
     */
    public static void getWeixinAccessToken(String accessToken, String dids, ICallback callback) {
        String url = ServerConfig.userUrl + "/weixin/accessToken?appid=" + accessToken + "&code=" + dids;
        HttpProxy.instance().get(url, null, callback);
    }

    /**
     * Posts fuid and dids to familyUrl + "/share" together with need_login.
     */
    public static void shareDevices(String fuid, String dids, ICallback callback) {
        String url = ServerConfig.familyUrl + "/share";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("fuid", fuid);
        params.put("dids", dids);
        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * The int version is concatenated into the path, e.g. name "fw" and version 12 give infoUrl +
     * "/latest/fw/12".
     */
    public static void getLatestVersion(String name, int version, ICallback callback) {
        String url = ServerConfig.infoUrl + "/latest/" + name + "/" + version;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Checks an access token and openid against the sns/auth endpoint; the url parameter holds the
     * token. The work runs on a new thread, so the callback is also called on that thread, not on
     * the caller's.
     */
    public static void checkWxAccessToken(final String url, final String openId, final ICallback callback) {
        final String url2 = "https://api.weixin.qq.com/sns/auth?access_token=" + url + "&openid=" + openId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A plain GET built with CustomRequest, bypassing HttpProxy.
                CustomRequest request2 = new CustomRequest(url2, "GET");
                request2.setShowProgress(false);
                // getResult is read straight after execute returns, so the result must already be
                // filled in when execute comes back; the second argument is null.
                HttpUtil.execute(request2, null);
                JSONObject result = request2.getResult();
                // Success needs errcode "0" and an errmsg field; optString also turns a numeric 0
                // into "0", so both forms pass.
                if (result != null && result.optString("errcode").equals("0") && result.has("errmsg")) {
                    // Only an HttpCallback receives the outcome here: true when errmsg is an empty
                    // string, false for any other text. A callback of another type gets no call on
                    // this path.
                    if (callback != null && callback instanceof HttpCallback) {
                        ((HttpCallback) callback).onSuccess(Boolean.valueOf(result.optString("errmsg", "false").equals("")));
                        return;
                    }
                    return;
                }
                // A null result or any other errcode falls through to a warning and onFailed with
                // an empty message.
                LogUtils.logWarn("CustomRequestManager", "checkWXAccessTokenValid 接口异常");
                if (callback != null) {
                    callback.onFailed("");
                }
            }
        }).start();
    }

    /**
     * Sends a PUT to familyUrl + "/" + uid with the new relationName.
     */
    public static void updateRelationName(String uid, String relationName, ICallback callback) {
        String url = ServerConfig.familyUrl + "/" + uid;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("relationName", relationName);
        HttpProxy.instance().put(url, params, callback);
    }

    /**
     * Posts macID as deviceId and virID as deviceIdChild; bindDevice sends the same fields to the
     * bind path.
     */
    public static void unbindDevice(String macID, String virID, ICallback callback) {
        String url = ServerConfig.apiV1Base + "/device/deviceDevice/unbind";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("deviceId", macID);
        params.put("deviceIdChild", virID);
        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * A bare GET with a null parameter map.
     */
    public static void tmallClick(ICallback callback) {
        String url = ServerConfig.apiV1Base + "/tmall/click";
        HttpProxy.instance().get(url, null, callback);
    }


    /**
     * The IMEI is the last path segment under "/iotCard/iotManage/getByImei/".
     */
    public static void getCardByImei(String imei, ICallback callback) {
        String url = ServerConfig.apiV1Base + "/iotCard/iotManage/getByImei/" + imei;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Posts the page number and size as Integer values.
     */
    public static void getFeedbackList(String catalogId, int pageNo, int pageSize, ICallback callback) {
        String url = ServerConfig.appUrl + "/feedback/" + catalogId + "/list";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * Paging goes both into the path, size before number, and into the parameters, e.g. pageNo 2
     * and pageSize 20 give infoUrl + "/find/" + id + "/20/2".
     */
    public static void getFindList(String ralviTraID, int pageNo, int pageSize, ICallback callback) {
        String url = ServerConfig.infoUrl + "/find/" + ralviTraID + "/" + pageSize + "/" + pageNo;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("appId", ralviTraID);
        params.put("num", pageSize);
        params.put("page", pageNo);
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * appId in the query string comes from AppConfig.appCodeName, not from an argument.
     */
    public static void shopLogin(ICallback iCallback) {
        String url = ServerConfig.userUrl + "/shop/login?appId=" + AppConfig.appCodeName;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, iCallback);
    }

    /**
     * Uses the same appId query value as shopLogin, sent as a GET with need_login.
     */
    public static void logout(ICallback iCallback) {
        String url = ServerConfig.userUrl + "/logout?appId=" + AppConfig.appCodeName;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, iCallback);
    }


    /**
     * Reads the network type for agentId under apiV1Base.
     */
    public static void getAgentNetworkType(String agentId, ICallback callback) {
        String url = ServerConfig.apiV1Base + "/agent/networkType/" + agentId;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, callback);
    }


    /**
     * Builds the same url and parameters as getAgentNetworkType.
     */
    public static void getAgentNetwork(String agentId, ICallback callback) {
        String url = ServerConfig.apiV1Base + "/agent/networkType/" + agentId;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Posts content as opinion, did as appId and mac as deviceId, together with contact.
     */
    public static void submitDeviceFeedback(String did, String model, String mac, String content, String contact, ICallback iCallback) {
        String url = ServerConfig.deviceUrl + "/feedback";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("opinion", content);
        params.put("contact", contact);
        params.put("", model);
        params.put("appId", did);
        params.put("deviceId", mac);
        HttpProxy.instance().post(url, params, iCallback);
    }

    /**
     * GET with a null parameter map; appId comes from AppConfig.appCodeName.
     */
    public static void initShopToken(ICallback iCallback) {
        String url = ServerConfig.userUrl + "/shop/initToken?appId=" + AppConfig.appCodeName;
        HttpProxy.instance().get(url, null, iCallback);
    }

    /**
     * Reads the openId of UserSession.user, so a signed-in user must be set; a null user throws a
     * NullPointerException before any request is made.
     */
    public static void getChargingRecords(int pageSize, int pageNo, ICallback callback) {
        String url = ServerConfig.apiV1Base + "/iotCard/getIotPayChargingRecord";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("openId", UserSession.user.getOpenId());
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        HttpProxy.instance().post(url, params, callback);
    }


    /**
     * Posts the page number and size to deviceUrl + "/feedbacks".
     */
    public static void getFeedbacks(int pageNo, int pageSize, ICallback callback) {
        String url = ServerConfig.deviceUrl + "/feedbacks";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * Mirrors unbindDevice with the same fields, posted to the bind path.
     */
    public static void bindDevice(String macID, String virID, ICallback callback) {
        String url = ServerConfig.apiV1Base + "/device/deviceDevice/bind";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("deviceId", macID);
        params.put("deviceIdChild", virID);
        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * Sends a DELETE to familyUrl + "/" + fuid.
     */
    public static void deleteRelation(String fuid, ICallback callback) {
        String url = ServerConfig.familyUrl + "/" + fuid;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().delete(url, params, callback);
    }

    /**
     * Posts to familyUrl itself, sending uri as fuid and name as relationName.
     */
    public static void addRelation(String uri, String name, ICallback cb) {
        String url = ServerConfig.familyUrl;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("fuid", uri);
        params.put("relationName", name);
        HttpProxy.instance().post(url, params, cb);
    }

    /**
     * The type name and id go both into the path and into the parameters, as model and mode.
     */
    public static void getDeviceIntro(String typeName, int typeId, ICallback cb) {
        String url = ServerConfig.appUrl + "/deviceIntro/" + typeName + "/" + typeId;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("locale", AppContext.getLocale().toString());
        params.put("model", typeName);
        params.put("mode", typeId);
        HttpProxy.instance().get(url,params, cb);
    }

    /**
     * The url is used as given, with an empty parameter map; plat is not read.
     */
    public static void getByUrl(int plat, String url, ICallback cb) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        HttpProxy.instance().get(url, params, cb);
    }

    /**
     * A null config sends nothing, and the callback is never called.
     */
    public static void getDeviceConfig(DeviceType config, ICallback cb) {
        if (config != null) {
            // The model id and AppConfig.appCodeName appear both in the path and in the
            // parameters.
            String url = ServerConfig.appUrl + "/config/" + config.getModelId() + "/" + AppConfig.appCodeName;
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("need_login", "");
            params.put("model", config.getModelId());
            params.put("appId", AppConfig.appCodeName);
            params.put("need_uid", "");
            HttpProxy.instance().get(url, params, cb);
        }
    }

    public static void getShopUrl(ICallback cb) {
        String url = ServerConfig.userUrl + "/shopUrl/" + AppConfig.appCodeName;
        HttpProxy.instance().get(url, null, cb);
    }

    /**
     * Posts an install order with province, city and district ids as integers.
     */
    public static void submitInstallOrder(String name, String telephone, String appId, int type, int pid, int cid,
                                          String adrress, String model, ICallback cb) {
        String url = ServerConfig.apiV1Base + "/jiepu/install/device";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("username", name);
        params.put("", telephone);
        params.put("telephone", appId);
        params.put("provinceId", type);
        params.put("cityId", pid);
        params.put("districtId", cid);
        params.put("address",adrress);
        // note is added only when model is neither null nor empty, so the key is absent otherwise.
        if (!TextUtils.isEmpty(model)) {
            params.put("note", model);
        }
        HttpProxy.instance().post(url, params, cb);
    }

    /**
     * Posts a payment request under "/iotCard/pay/weixin"; total_fee and time are sent as
     * integers, the rest as strings.
     */
    public static void payWeixin(String name, String telephone, int appId, String type, int pid, String cid, String adrress, ICallback cb) {
        String url = ServerConfig.apiV1Base + "/iotCard/pay/weixin";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("desc", cid);
        params.put("appid", name);
        params.put("", telephone);
        params.put("device_id", type);
        params.put("total_fee", appId);
        params.put("time", pid);
        params.put("ccid", adrress);
        HttpProxy.instance().post(url, params, cb);
    }

    /**
     * type is sent as pageNo and appId as pageSize, with pid as deviceId.
     */
    public static void getDeviceDevices(int appId, int type, String pid, ICallback cb) {
        String url = ServerConfig.apiV1Base + "/device/deviceDevices";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("pageNo", type);
        params.put("pageSize", appId);
        params.put("deviceId", pid);
        HttpProxy.instance().post(url, params, cb);
    }

    /**
     * Posts an agent application without a need_login entry.
     */
    public static void submitAgentApp(String name, String uri, String type, int pid, int cid, int mac, String ralviTraID, String nickname, String pwd, int suc, ICallback cb) {
        String url = ServerConfig.apiV1Base + "/agent/agentApp";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("username", name);
        params.put("telephone", uri);
        params.put("realName", type);
        params.put("provinceId", pid);
        params.put("cityId", cid);
        params.put("districtId", mac);
        params.put("address", ralviTraID);
        params.put("nickname", nickname);
        // The password is not sent as given: it is first passed through RalvitraUtils.md5 with 32
        // as the second argument.
        params.put("password", RalvitraUtils.md5(pwd, 32));
        params.put("type", suc);
        HttpProxy.instance().post(url, params, cb);
    }

    /**
     * The request url is webBase unchanged.
     */
    public static void get4GCardTime(List<String> imeis, ICallback cb) {
        String url = ServerConfig.webBase + "";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        // Any exception while copying the list, such as a null imeis, is caught and logged. No
        // request is sent and the callback is never called.
        try {
            JSONArray array = new JSONArray();
            // Copies each IMEI into a JSONArray, which is then posted under imeis.
            Iterator iterator = imeis.iterator();
            while (iterator.hasNext()) {
                array.put((String) iterator.next());
            }
            params.put("imeis", array);
            HttpProxy.instance().post(url, params, cb);
        } catch (Exception e) {
            LogUtils.logWarn("CustomRequestManager", "get4GCardTime error : " + e.getMessage());
        }
    }
}
