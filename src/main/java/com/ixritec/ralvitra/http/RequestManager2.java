/*
 * Builds and sends the app's HTTP requests for accounts, verification codes, devices, groups,
 * faults and data points, all through one lazily created singleton. Most methods build a URL from
 * a Server base plus query text, fill an insertion-ordered parameter map, and pass it with the
 * caller's callback to HttpProxy's get, post, put, delete or uploadFile. Several methods wrap the
 * caller's callback in an HttpCallback. On success the wrapper first updates shared client state
 * (DeviceManager2's device list, the RalvitraServiceClient held in AppConfig2, MessageManager2)
 * and only then hands the result on. On failure the wrapper forwards the message unchanged.
 * changePasswordAndBindPhone chains two requests, so the phone update is sent only after the
 * password edit succeeds.
 */
package com.ixritec.ralvitra.http;

import android.text.TextUtils;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceAndGroup;
import com.ixritec.ralvitra.bean.export.DeviceAttrPostParam;
import com.ixritec.ralvitra.bean.export.Group;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.manager.MessageManager2;
import com.ixritec.ralvitra.queue.CallbackQueue;
import com.ixritec.ralvitra.service.RalvitraServiceClient;
import com.ixritec.ralvitra.util.EnumData;
import com.ixritec.ralvitra.util.Server;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.RalvitraUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The singleton field is the only state held here. Base URLs, appId and platformId are read from
 * Server and AppConfig2 on each call, so changing them affects the next request built.
 */
public class RequestManager2 {

    /**
     * volatile makes a thread that sees a non-null value also see a fully constructed object,
     * which the unlocked first check in getInstance relies on.
     */
    private static volatile RequestManager2 instance;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private RequestManager2() {

    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists. The inner
     * check stops two threads that both saw null from each creating an instance.
     */
    public static RequestManager2 getInstance() {
        if (instance == null) {
            synchronized (RequestManager2.class) {
                if (instance == null) {
                    instance = new RequestManager2();
                }
            }
        }

        return instance;
    }

    public void validateAccount(String username, EnumData.UserType userType, final ICallback callback) {
        String type = "";
        // Only PHONE maps to telephone. Every other value, including null (== does not throw), is
        // sent as email.
        if (userType == EnumData.UserType.PHONE) {
            type = "telephone";
        } else {
            type = "email";
        }

        // This request passes a null parameter map, so unlike most requests here it carries no
        // need_login entry.
        String url = Server.baseUser + "/valid?value=" + username + "&platformId=" + AppConfig2.platformId + "&type=" + type;

        HttpProxy.instance().get(url, null, callback);
    }

    /**
     * Fetches the device list and, before notifying the caller, stores the devices in
     * DeviceManager2.
     */
    public void getDevices(final ICallback callback) {
        String url = Server.baseUser + "/devices?appId=" + AppConfig2.appId;

        Map<String, Object> params = new LinkedHashMap<>();

        // need_login is added with an empty value next to the real fields, as in most requests in
        // this class. Requests that pass null or build their map without it omit it.
        params.put("need_login", "");

        HttpCallback<DeviceAndGroup> proxyCallback = new HttpCallback<DeviceAndGroup>() {
            @Override
            public void onSuccess(DeviceAndGroup result) {
                // If the response has no device list, DeviceManager2 keeps its old list, but the
                // caller is still notified below.
                List<Device> devices = result.getDevs();
                if (devices != null) {
                    DeviceManager2.getInstance().setDevices(devices);
                    // refresh runs after setDevices so that it sees the list just stored.
                    DeviceManager2.getInstance().refresh();
                }

                // Only an HttpCallback receives the success result. A plain ICallback passed here
                // hears about failures only.
                if (callback instanceof HttpCallback) {
                    ((HttpCallback) callback).onSuccess(result);
                }
            }

            @Override
            public void onFailed(String message) {
                callback.onFailed(message);
            }
        };

        HttpProxy.instance().get(url, params, proxyCallback);
    }

    /**
     * Resets a device by did in the path, sending mac under the pin key.
     */
    public void resetDevice(String did, String mac, String subdid, final ICallback callback) {
        String url = Server.baseDevice + "/reset/" + did;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        params.put("", subdid);

        params.put("pin", mac);

        HttpProxy.instance().post(url, params, callback);
    }

    public void getDeviceUsers(String did, final ICallback callback) {

        String url = Server.baseUser + "/device/users/" + did;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    public void getDeviceVersion(String did, final ICallback callback) {

        String url = Server.baseDevice + "/version/" + did;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * Changes the phone number with its verification code by PUT. This overload adds no appId
     * query and is the one the first changePasswordAndBindPhone uses.
     */
    public void updateTelephone(String telephone, String valcode, final ICallback callback) {

        String url = Server.baseUser + "/telephone";

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("telephone", telephone);
        params.put("valcode", valcode);

        params.put("need_login", "");

        HttpProxy.instance().put(url, params, callback);
    }

    /**
     * The wrapper clears local state in a fixed order: device list, then the saved password
     * (blanked, not removed), then messages, and only then notifies the caller.
     */
    public void logout(final ICallback callback) {

        HttpCallback<Integer> proxyCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                DeviceManager2.getInstance().clear();

                RalvitraServiceClient client =
                        AppConfig2.serviceClient;
                if (client != null) {
                    client.savePassword("");
                }

                // The caller must be an HttpCallback, because the result is passed on through a
                // raw cast that throws ClassCastException for a plain ICallback.
                MessageManager2.getInstance().reset();

                ((HttpCallback) callback).onSuccess(result);
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        };

        // logout sends a GET here, while logoff sends a PUT to its own path after the same
        // cleanup.
        String url = Server.baseUser + "/logout";

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, proxyCallback);
    }

    /**
     * Transfers a device by POSTing its did together with the target user.
     */
    public void transferDevice(String did, String toUser, final ICallback callback) {

        String url = Server.baseUser + "/device/transfer";

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("did", did);
        params.put("", toUser);

        params.put("need_login", "");

        HttpProxy.instance().post(url, params, callback);
    }

    public void sendValCode(String username, EnumData.UserType userType, EnumData.ValCodeType valCodeType, final ICallback callback) {
        // Passing a null appId makes the other overload build the URL without a query string.
        sendValCode(username, userType, null, valCodeType, callback);
    }

    public void sendValCode(String username, EnumData.UserType userType, String appId, EnumData.ValCodeType valCodeType, final ICallback callback) {

        String url = "";
        // TextUtils.isEmpty treats both null and "" as empty, so either gives the plain URL.
        if (TextUtils.isEmpty(appId)) {
            url = Server.baseUrl + "/validCode/send";
        } else {
            url = Server.baseUrl + "/validCode/send?appId=" + appId;
        }

        Map params = new LinkedHashMap<>();

        // VALCODE_BIND_PHONE always sends flag "7". Every other type sends its ordinal plus one,
        // so the first constant sends "1" and the third sends "3".
        if (valCodeType == EnumData.ValCodeType.VALCODE_BIND_PHONE) {
            params.put("flag", "7");
        } else {
            params.put("flag", String.valueOf(valCodeType.ordinal() + 1));
        }
        params.put("platformId", AppConfig2.platformId);
        params.put("value", username);

        if (userType == EnumData.UserType.PHONE) {
            // Phone requests send the literal sendMode 2 and email requests send 1. A userType
            // that is neither adds no sendMode and no sign. validateValCode and resetPassword send
            // the enum's ordinal instead.
            params.put("sendMode", 2);

            // A sign is added only for phone numbers longer than three characters, so a null,
            // empty or short value goes out unsigned.
            if (!TextUtils.isEmpty(username) && username.length() > 3) {
                // Takes the middle part, which excludes the first three and last three characters,
                // and reverses it. For "12345678901" the middle is "45678", reversed to "87654".
                StringBuilder str = new StringBuilder(username.substring(3, username.length() - 3));

                String reverseStr = str.reverse().toString();

                // The signed text is the first three characters, then the last three, then the
                // reversed middle. Continuing the example: "123" + "901" + "87654" =
                // "12390187654".
                String md5Param = username.substring(0, 3) + username.substring(username.length() - 3) + reverseStr;

                params.put("sign", RalvitraUtils.md5(md5Param, 32));
            }
        } else if (userType == EnumData.UserType.EMAIL) {
            params.put("sendMode", 1);
        }

        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * The avatar is sent as base64 text in a PUT, together with its filename, rather than through
     * uploadFile.
     */
    public void updateAvatar(String filename, String base64, final ICallback callback) {

        String url = Server.baseUser + "/avatar";

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");
        params.put("filename", filename);
        params.put("base64", base64);

        HttpProxy.instance().put(url, params, callback);
    }

    /**
     * Fetches the current user with a GET on the bare user base URL. postUser POSTs to the same
     * URL carrying only need_login.
     */
    public void getUser(final ICallback callback) {

        String url = Server.baseUser;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    public void updateGroup(Group g, final ICallback callback) {
        // The group's id goes in the path, so g must already have one. addGroup sends the same
        // fields to the collection path.
        String url = Server.baseUser + "/device/group/" + g.getId();

        Map<String, Object> params = new LinkedHashMap<>();

        List<String> dids = g.getDids();
        if (dids != null) {

            // The did list is sent as a JSONArray. A null list leaves the dids key out entirely
            // rather than sending an empty array.
            params.put("dids", new JSONArray(dids));

        }

        params.put("icon", g.getIcon());

        params.put("name", g.getName());

        // pid is sent only when it differs from -1.
        if (g.getPid() != -1) {
            params.put("pid", g.getPid());
        }

        params.put("need_login", "");

        HttpProxy.instance().put(url, params, callback);
    }

    public void getDeviceShare(String did, final ICallback callback) {
        String url = Server.baseUser + "/device/share/" + did;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    public void getGroupList(final ICallback callback) {
        String url = Server.baseUser + "/device/group/list";

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    public void postUser(final ICallback callback) {
        String url = Server.baseUser + "";

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().post(url, params, callback);
    }

    public void getBusinessMessage(String id, final ICallback callback) {
        String url = Server.baseUrl + "/businessMessage/" + id;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    public void queryProduct(String productId, final ICallback callback) {
        // No request is built here. The callback is queued in CallbackQueue under productId, and
        // that queue decides when it runs.
        CallbackQueue.getInstance().enqueue(productId, callback);
    }

    /**
     * 修改邮箱
     *
     * @param email   邮箱地址
     * @param valcode 验证码
     */
    public void updateEmail(String email, String valcode,
                            final ICallback callback) {
        String url = Server.baseUser + "/email";
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("email", email);
        params.put("valcode", valcode);

        params.put("need_login", "");

        HttpProxy.instance().put(url, params, callback);
    }

    /**
     * 提交设备故障
     * @param did
     * @param fids
     */
    public void postDeviceFault(String did, String fids,
                                final ICallback callback) {
        // Null arguments are logged and the method returns early, so the callback is never invoked
        // and the caller gets neither success nor failure.
        if (did == null || fids == null) {
            Logger.error("RequestManagerImpl","postDeviceFault param null");
            return;
        }

        String url = Server.baseData + "/faults/post";

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        params.put("did", did);
        params.put("fids", fids);

        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * 获取指定URL请求
     *
     * @param url
     * @param callback
     */
    public void getUrl(final String url, final ICallback callback) {
        // The caller supplies the complete URL. Only need_login is added.
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    public void getDeviceDesc(String did, final ICallback callback) {
        String url = Server.baseDevice + "/desc/" + did;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    public void getTimestamp(final ICallback callback) {
        // An unauthenticated-style call: the parameter map is null, so no need_login entry is
        // sent.
        String url = Server.baseUrl + "/system/timestamp";

        HttpProxy.instance().get(url, null, callback);
    }

    /**
     * Performs the same local cleanup as logout, in the same order, but sends a PUT to /logoff.
     * The callback must again be an HttpCallback.
     */
    public void logoff(final ICallback callback) {
        HttpCallback<Integer> proxyCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                DeviceManager2.getInstance().clear();

                RalvitraServiceClient client =
                        AppConfig2.serviceClient;
                if (client != null) {
                    client.savePassword("");
                }

                MessageManager2.getInstance().reset();

                ((HttpCallback) callback).onSuccess(result);
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        };

        String url = Server.baseUser + "/logoff";

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().put(url, params, proxyCallback);
    }

    /**
     * 修改手机号
     *
     * @param telephone 手机号码
     * @param valcode   手机验证码
     */
    public void updateTelephone(String telephone, String valcode,
                                String appId, final ICallback callback) {

        // appId is appended without a check, so a null appId produces the literal text
        // "appId=null" in the query.
        String url = Server.baseUser + "/telephone" + "?appId=" + appId;


        Map<String, Object> params = new LinkedHashMap<>();

        params.put("telephone", telephone);
        params.put("valcode", valcode);

        params.put("need_login", "");

        HttpProxy.instance().put(url, params, callback);
    }

    public void getWeixinAccessToken(String appid, String code, final ICallback callback) {
        // appid and code are joined straight into the query string. No parameter map is sent.
        String url = Server.baseUser + "/weixin/accessToken?appid=" + appid + "&code=" + code;

        HttpProxy.instance().get(url, null, callback);
    }

    /**
     * 修改邮箱
     *
     * @param email   邮箱地址
     * @param valcode 验证码
     */
    public void updateEmail(String email, String valcode, String appId,
                            final ICallback callback) {

        String url = Server.baseUser + "/email" + "?appId=" + appId;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("email", email);
        params.put("valcode", valcode);

        params.put("need_login", "");

        HttpProxy.instance().put(url, params, callback);
    }

    /**
     * @param mould_id  模块id
     * @param companyId 公司id
     */
    public void getModelMap(String mould_id, String companyId,
                            final ICallback callback) {

        String url = "";
        // Only a non-empty companyId adds the companyId query. Null or "" requests the plain model
        // map path.
        if (!TextUtils.isEmpty(companyId)) {
            url = Server.baseUrl + "/device/modelMap/" + mould_id + "?companyId=" + companyId;
        } else {
            url = Server.baseUrl + "/device/modelMap/" + mould_id;
        }

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * 获取指定URL请求，允许重复请求
     *
     * @param url
     * @param callback
     */
    public void getUrlRepeatable(String url, final ICallback callback) {

        Map<String, Object> params = new LinkedHashMap<>();

        // This request carries can_repeat instead of need_login. Compared with getUrl, the two
        // marker keys are the only difference.
        params.put("can_repeat", "");

        HttpProxy.instance().get(url, params, callback);
    }

    public void validateValCode(String sendDest, String valCode, EnumData.UserType sendMode,
                                EnumData.ValCodeType flag, String appId, final ICallback callback) {
        String url = Server.baseUrl + "/validCode/validate" + "?appId=" + appId;
        Map<String, Object> params = new LinkedHashMap<>();

        // flag is always ordinal plus one here, with no separate case for VALCODE_BIND_PHONE as in
        // sendValCode.
        params.put("flag", String.valueOf(flag.ordinal() + 1));

        params.put("valCode", valCode);

        params.put("platformId", AppConfig2.platformId);

        // sendMode is the UserType ordinal, not the literal 1 or 2 that sendValCode uses.
        params.put("sendMode", sendMode.ordinal());

        params.put("value", sendDest);

        HttpProxy.instance().post(url, params, callback);
    }

    public void checkBindMac(String mac, String appId,
                             final ICallback callback) {
        // The mac goes straight into the path of a GET.
        String url = Server.baseUser + "/device/bind/mac/" + mac;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");
        params.put("", appId);

        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * 校验验证码
     *
     * @param sendDest 邮箱或者手机号
     * @param valCode  验证码
     * @param sendMode 发送方式
     * @param flag     验证码类型
     */
    public void validateValCode(String sendDest, String valCode,
                                EnumData.UserType sendMode, EnumData.ValCodeType flag, final ICallback callback) {
        // Same body as the appId overload above, but this URL has no query string.
        String url = Server.baseUrl + "/validCode/validate";
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("flag", String.valueOf(flag.ordinal() + 1));

        params.put("valCode", valCode);

        params.put("platformId", AppConfig2.platformId);

        params.put("sendMode", sendMode.ordinal());

        params.put("value", sendDest);

        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * 注册
     *
     * @param mine       用户对象
     * @param sendMode   手机或邮箱
     * @param platformId 作为 token 提交
     */
    public void register(User mine, EnumData.UserType sendMode, String platformId, final ICallback callback) {
        String url = Server.baseUser + "/regist";
        Map<String, Object> params = new LinkedHashMap<>();

        // The password is sent only as its MD5 via RalvitraUtils.md5, never in plain form.
        params.put("password", RalvitraUtils.md5(mine.getPassword(), 32));

        params.put("nickname", mine.getNickname());

        params.put("platformId", AppConfig2.platformId);

        // The method's platformId argument is sent under token, while the platformId key always
        // carries AppConfig2.platformId.
        params.put("token", platformId);

        // A sendMode that is neither PHONE nor EMAIL sends neither telephone nor email.
        if (sendMode == EnumData.UserType.PHONE) {
            params.put("telephone", mine.getTelephone());
        } else if (sendMode == EnumData.UserType.EMAIL){
            params.put("email", mine.getEmail());
        }

        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * 注册
     *
     * @param mine       用户对象
     * @param sendMode   手机或邮箱
     * @param platformId 作为 token 提交
     */
    public void register(User mine, EnumData.UserType sendMode, String platformId, String appId, final ICallback callback) {
        // appId is appended without a check, so null yields "appId=null". The fields sent match
        // the other register overload.
        String url = Server.baseUser + "/regist" + "?appId=" + appId;
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("password", RalvitraUtils.md5(mine.getPassword(), 32));

        params.put("nickname", mine.getNickname());

        params.put("platformId", AppConfig2.platformId);

        params.put("token", platformId);

        if (sendMode == EnumData.UserType.PHONE) {
            params.put("telephone", mine.getTelephone());
        } else if (sendMode == EnumData.UserType.EMAIL){
            params.put("email", mine.getEmail());
        }

        HttpProxy.instance().post(url, params, callback);
    }

    public void bindDevice(String did, String mouldId, String mac,
                           String bindValcode, String name, String lat, String lon,
                           final ICallback callback) {
        String url = Server.baseUser + "/device/bind/" + did;

        Map<String, Object> params = new LinkedHashMap<>();

        // Coordinates are added only when both strings are non-null. Double.valueOf throws on text
        // such as "abc", and that is caught and logged. If lat is "31.2" and lon is "abc",
        // latitude is already in the map, so only latitude goes out with the request.
        if (lat != null && lon != null) {// 将绑定的时候的位置信息并上报
            try {
                params.put("latitude", Double.valueOf(lat));
                params.put("longitude", Double.valueOf(lon));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("RequestManagerImpl","bindDevice error:" + e.getMessage());
            }
        }

        params.put("model", mouldId);

        params.put("name", name);

        // The mac is sent under pin and bindValcode under timestamp, the same key mapping
        // resetDevice uses for pin.
        params.put("pin", mac);

        params.put("timestamp", bindValcode);

        params.put("need_login", "");

        HttpProxy.instance().post(url, params, callback);

        // This runs right after the POST is issued, not in its callback. It uses exactly the URL
        // getDevices builds, so the two string expressions must stay identical.
        HttpProxy.instance().clearUrlCache(Server.baseUser + "/devices?appId=" + AppConfig2.appId);
    }

    public void queryBindMac(String did, String appId, final ICallback callback) {

        String url = "";
        // An empty or null appId leaves the path ending in the did.
        if (TextUtils.isEmpty(appId)) {
            url = Server.baseUser + "/device/bind/mac/" + did;
        } else {
            url = Server.baseUser + "/device/bind/mac/" + did + "" + appId;
        }

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().get(url, params, callback);
    }

    /**
     * 删除设备
     */
    public void unbindDevice(final Device device, final ICallback callback) {
        // This outer wrapper receives success only after the inner unbindDevice wrapper has run.
        // For UNBIND and GATE_WAY_UNBIND, that inner wrapper already removes the did from
        // DeviceManager2 and closes its connection.
        HttpCallback<Integer> proxyCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                // The caller is notified before the LAN-only connection cleanup below, and the
                // caller must be an HttpCallback because of the cast.
                DeviceManager2.getInstance().removeDevice(device.getDid());

                ((HttpCallback<Integer>) callback).onSuccess(result);
                if (device.isLanOnline()) {
                    RalvitraServiceClient client =
                            AppConfig2.serviceClient;
                    if (client != null) {
                        client.closeDeviceConnection(device.getDid());
                        client.removeDevicePassword(device.getDid());
                    }
                }
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        };

        // Sub-devices are unbound through GATE_WAY_UNBIND with their pid as fill data. All others
        // use UNBIND with no fill data.
        if (device.isSubDevice()) {
            unbindDevice(device.getDid(), EnumData.UnbindType.GATE_WAY_UNBIND, device.getPid(), proxyCallback);
        } else {
            unbindDevice(device.getDid(), EnumData.UnbindType.UNBIND, null, proxyCallback);
        }
    }

    public void unbindDevice(final String did, final EnumData.UnbindType unbindType,
                             final String fillData, final ICallback callback) {
        HttpCallback<Integer> proxyCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                // HOST_UNBIND_CLIENT skips the local cleanup, leaving the device list and
                // connection untouched. Every other type removes the did locally and closes its
                // connection if a service client exists.
                if (unbindType != EnumData.UnbindType.HOST_UNBIND_CLIENT) {
                    DeviceManager2.getInstance().removeDevice(did);
                    RalvitraServiceClient client =
                            AppConfig2.serviceClient;
                    if (client != null) {
                        client.closeDeviceConnection(did);
                        client.removeDevicePassword(did);
                    }
                }

                ((HttpCallback<Integer>) callback).onSuccess(result);
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        };

        String url = Server.baseUser + "/device/unbind/" + did;

        Map<String, Object> params = new LinkedHashMap<>();

        // UNBIND matches no case, so it sends only need_login. HOST_UNBIND sends fillData under
        // host.
        switch (unbindType) {
            case HOST_UNBIND:
                params.put("host", fillData);
                break;
            case GATE_WAY_UNBIND:
                params.put("", fillData);
                break;
            case HOST_UNBIND_CLIENT:
                params.put("", fillData);
                break;
        }

        params.put("need_login", "");

        HttpProxy.instance().post(url, params, proxyCallback);
    }

    public void bindShare(String did, final ICallback callback) {
        // Binds a shared device by POSTing to a path that ends in its did.
        String url = Server.baseUser + "/device/share/bind/" + did;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * 设备命名
     *
     * @param did
     * @param subDid
     * @param name
     * @param callback
     */
    public void renameDevice(String did, String subDid, String name,
                             final ICallback callback) {

        // Local state changes only after the server confirms the rename. The cached Device object
        // is renamed in place, not replaced.
        HttpCallback<Integer> proxyCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                Device device = null;
                // A non-null subDid selects the sub-device for the local update. Otherwise the
                // lookup uses did. A device not found in DeviceManager2 is skipped, but the caller
                // is still notified.
                if (subDid != null) {
                    device = DeviceManager2.getInstance().getDevice(subDid);
                } else {
                    device = DeviceManager2.getInstance().getDevice(did);
                }

                if (device != null) {
                    device.setName(name);
                }

                ((HttpCallback<Integer>) callback).onSuccess(result);
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        };

        // Renaming is a PUT on the device's own path, keyed by did even when a subDid is given.
        String url = Server.baseDevice + "/" + did;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("name", name);

        params.put("", subDid);

        params.put("need_login", "");

        HttpProxy.instance().put(url, params, proxyCallback);
    }

    /**
     * 排序设备
     *
     * @param did
     * @param callback
     */
    public void sortDevices(JSONObject did, final ICallback callback) {

        String url = Server.baseDevice + "/sort";

        Map<String, Object> params = new LinkedHashMap<>();

        // The JSONObject is placed in the map as-is under dids. Its layout is set by the caller.
        params.put("dids", did);

        params.put("need_login", "");

        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * 添加群组
     *
     * @param g
     */
    public void addGroup(Group g, final ICallback callback) {

        // Creates a group with the same optional dids and pid rules as updateGroup, sent as a POST
        // with no id in the path.
        String url = Server.baseUser + "/device/group";

        Map<String, Object> params = new LinkedHashMap<>();

        List<String> dids = g.getDids();
        if (dids != null) {

            params.put("dids", new JSONArray(dids));

        }

        params.put("icon", g.getIcon());

        params.put("name", g.getName());

        if (g.getPid() != -1) {
            params.put("pid", g.getPid());
        }

        params.put("need_login", "");

        HttpProxy.instance().post(url, params, callback);
    }

    /**
     * 删除群组
     *
     * @param id
     * @param callback
     */
    public void deleteGroup(int id, final ICallback callback) {

        // Deletes a group by numeric id in the path. No group fields are sent.
        String url = Server.baseUser + "/device/group/" + id;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");

        HttpProxy.instance().delete(url, params, callback);
    }

    /**
     * 编辑密码
     *
     * @param originalPwd       原密码
     * @param newPwd            新密码
     * @param autologinflag     logoutFlag 参数，为 null 时不传
     * @param should_encryption 是否对密码做 MD5
     */
    public void editPassword(String originalPwd, String newPwd, final ICallback callback,
                             String autologinflag, boolean should_encryption) {

        Map<String, Object> params = new LinkedHashMap<>();

        // should_encryption applies to both passwords together. false sends both strings exactly
        // as passed.
        params.put("newPassword", should_encryption ? RalvitraUtils.md5(newPwd, 32) : newPwd);
        params.put("oldPassword", should_encryption ? RalvitraUtils.md5(originalPwd, 32) : originalPwd);

        params.put("need_login", "");

        String url;
        // A null flag leaves the query out. An empty string is non-null, so "" gives
        // "/editpassword?logoutFlag=" with an empty value.
        if (autologinflag != null) {
            url = Server.baseUser + "/editpassword?logoutFlag=" + autologinflag;
        } else {
            url = Server.baseUser + "/editpassword";
        }

        HttpProxy.instance().put(url, params, callback);
    }

    /**
     * 设置昵称
     *
     * @param mine 用户对象
     * @param callback
     */
    public void updateUser(User mine, final ICallback callback) {

        // Updates the profile with a PUT on the bare user base URL, which getUser reads with GET.
        String url = Server.baseUser;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("nickname", mine.getNickname());
        params.put("birthday", mine.getBirthday());
        params.put("extPropVal", mine.getExtPropVal());
        params.put("", mine.getSex());

        params.put("need_login", "");

        HttpProxy.instance().put(url, params, callback);
    }

    /**
     * 忘记密码
     */
    public void resetPassword(String sendDest, String validCode, String newPwd,
                              EnumData.UserType sendMode, final ICallback callback) {
        // On success only the saved password is blanked. Devices and messages stay, unlike logout
        // and logoff.
        HttpCallback<Integer> proxyCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                RalvitraServiceClient client =
                        AppConfig2.serviceClient;
                if (client != null) {
                    client.savePassword("");
                }

                ((HttpCallback) callback).onSuccess(result);
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        };

        String url = Server.baseUser + "/forgetpassword";

        Map<String, Object> params = new LinkedHashMap<>();

        // The verification code is sent under token, and sendMode is the UserType ordinal.
        params.put("token", validCode);

        params.put("sendMode", sendMode.ordinal());

        params.put("value", sendDest);

        // Only the MD5 of the new password is sent.
        params.put("newPassword", RalvitraUtils.md5(newPwd, 32));

        params.put("platformId", AppConfig2.platformId);

        HttpProxy.instance().put(url, params, proxyCallback);
    }

    public void resetPassword(String sendDest, String validCode, String newPwd,
                              EnumData.UserType sendMode, String appId, final ICallback callback) {
        HttpCallback<Integer> proxyCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                RalvitraServiceClient client =
                        AppConfig2.serviceClient;
                if (client != null) {
                    client.savePassword("");
                }

                ((HttpCallback) callback).onSuccess(result);
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        };

        // Same body as the overload above. appId is appended without a check, so null yields
        // "appId=null".
        String url = Server.baseUser + "/forgetpassword" + "?appId=" + appId;

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("token", validCode);

        params.put("sendMode", sendMode.ordinal());

        params.put("value", sendDest);

        params.put("newPassword", RalvitraUtils.md5(newPwd, 32));

        params.put("platformId", AppConfig2.platformId);

        HttpProxy.instance().put(url, params, proxyCallback);
    }

    /**
     * 设置密码手机号码及绑定
     */
    public void changePasswordAndBindPhone(final String telephone,
                                           final String vlidcode, String oldPwd, String newPwd,
                                           final ICallback changePwdCallback, final ICallback bindPhoneCallback) {

        // The new password is hashed once here. editPassword below is told not to hash, so the
        // hash is sent unchanged and not hashed twice.
        final String newPassword = RalvitraUtils.md5(newPwd, 32);

        // On password success, changePwdCallback receives the hashed new password string, not the
        // server's Integer result. Only after that is the phone update started, so a failed
        // password edit never reaches bindPhoneCallback.
        final ICallback cb1 = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                ((HttpCallback) changePwdCallback).onSuccess(newPassword);

                final ICallback cb2 = new HttpCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        ((HttpCallback) bindPhoneCallback).onSuccess(result);
                    }

                    @Override
                    public void onFailed(String error) {
                        bindPhoneCallback.onFailed(error);
                    }
                };

                // Uses the overload without appId. Its result and failure go only to
                // bindPhoneCallback.
                updateTelephone(telephone, vlidcode, cb2);
            }

            @Override
            public void onFailed(String error) {
                changePwdCallback.onFailed(error);
            }
        };

        // With should_encryption false, oldPwd is sent as given. The "" flag is non-null, so the
        // URL gets an empty logoutFlag query.
        editPassword(oldPwd, newPassword, cb1, "", false);
    }

    public void changePasswordAndBindPhone(final String telephone, final String vlidcode,
                                           String oldPwd, String newPwd, final String appId,
                                           final ICallback changePwdCallback, final ICallback bindPhoneCallback) {

        // Same two-step chain as the overload above, but the phone update carries appId.
        final String newPassword = RalvitraUtils.md5(newPwd, 32);

        final ICallback cb1 = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                ((HttpCallback) changePwdCallback).onSuccess(newPassword);

                final ICallback cb2 = new HttpCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        ((HttpCallback) bindPhoneCallback).onSuccess(result);
                    }

                    @Override
                    public void onFailed(String error) {
                        bindPhoneCallback.onFailed(error);
                    }
                };

                // The appId overload of updateTelephone appends appId unchecked, so null becomes
                // "appId=null".
                updateTelephone(telephone, vlidcode, appId, cb2);
            }

            @Override
            public void onFailed(String error) {
                changePwdCallback.onFailed(error);
            }
        };

        editPassword(oldPwd, newPassword, cb1, "", false);
    }

    public void getClientIp(final ICallback callback) {
        // No parameter map is sent.
        String url = Server.baseUrl + "/ip/clientip";

        HttpProxy.instance().get(url, null, callback);
    }

    public void postDeviceAttribute(DeviceAttrPostParam deviceAttrPostParam,
                                    final ICallback callback) {

        // A null parameter object is logged and the method returns early, so the callback never
        // fires.
        if (deviceAttrPostParam == null) {
            Logger.error("RequestManagerImpl","postDeviceAttribute deviceAttrPostParam null");
            return;
        }

        String url = Server.baseData + "/datapoints/post";

        Map<String, Object> params = new LinkedHashMap<>();

        params.put("need_login", "");
        params.put("", deviceAttrPostParam.getGid());
        // The device id goes in the body under did and the data object under data, both exactly as
        // the parameter object returns them.
        params.put("did", deviceAttrPostParam.getDeviceId());
        params.put("data", deviceAttrPostParam.getData());

        HttpProxy.instance().post(url, params, callback);
    }

    public void uploadFaultFile(File file, String fid, final ICallback callback) {
        // fid is the last path segment. The file goes through uploadFile, which is given no
        // parameter map and so no need_login entry.
        String url = Server.baseApp + "/faultFile/save" + "/" + fid;

        HttpProxy.instance().uploadFile(url, file, callback);
    }

    // 以下为空实现
    public void noOp() {}

    /**
     * These overloads ignore every argument and return at once, without building a request,
     * touching a callback or changing any state.
     */
    public void noOp(String value) {}

    public void noOp(String value, int number) {}

    public void noOp(String value, int first, int second) {}

    public void noOp(String first, String second) {}

    public void noOp(String first, String second, String third, String fourth) {}

    public void noOp(String first, String second, String third, String fourth, String fifth) {}

    public void noOp(String value, JSONArray first, JSONArray second) {}

    /**
     * The doNothing overloads behave the same way: empty bodies that read none of their arguments.
     */
    public void doNothing() {}

    public void doNothing(String value) {}

    public void doNothing(String first, String second) {}
}
