/*
 * Forwards app-level account, device, group and firmware requests to the RequestManager2
 * singleton, and each result goes back through the caller's ICallback. Most methods pass their
 * arguments through unchanged. A few fill in fixed values, such as null Wi-Fi fields or a boolean
 * flag. The infrared, timer-clearing and brand-report methods work differently: they go through
 * the private requestIR, which sends a GET or POST via HttpProxy. Instead of taking a callback,
 * requestIR publishes the parsed outcome as an OTHER message through MsgListenerManager, under a
 * numeric code. Those results therefore reach only listeners registered there.
 */
package com.ixritec.ralvitra.http;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceAttrPostParam;
import com.ixritec.ralvitra.bean.export.Group;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.manager.MsgListenerManager;
import com.ixritec.ralvitra.util.EnumData;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.Server;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no fields, so instances share nothing among themselves. Every call fetches
 * RequestManager2.getInstance() afresh, which makes any instance interchangeable with another.
 */
public class RequestManager {
    /** 注册用户 */
    public void regUser(User user, EnumData.UserType type, String valCode, ICallback iCallback) {
        RequestManager2.getInstance().register(user, type, valCode, iCallback);
    }

    public void regUser(User user, EnumData.UserType type, String extra, String valCode, ICallback iCallback) {
        RequestManager2.getInstance().register(user, type, extra, valCode, iCallback);
    }

    /** 查询用户是否存在 */
    public void isUserExist(String account, EnumData.UserType type, ICallback iCallback) {
        RequestManager2.getInstance().validateAccount(account, type, iCallback);
    }

    /** 发验证码 */
    public void sendValCode(String target, EnumData.UserType userType, String extra, EnumData.ValCodeType type, ICallback iCallback) {
        RequestManager2.getInstance().sendValCode(target, userType, extra, type, iCallback);
    }

    public void sendValCode(String target, EnumData.UserType userType, EnumData.ValCodeType type, ICallback iCallback) {
        RequestManager2.getInstance().sendValCode(target, userType, type, iCallback);
    }

    /** 校验验证码 */
    public void checkValCode(String account, String valCode, EnumData.UserType accountType, EnumData.ValCodeType type, ICallback iCallback) {
        RequestManager2.getInstance().validateValCode(account, valCode, accountType, type, iCallback);
    }

    public void checkValCode(String account, String valCode, EnumData.UserType accountType, EnumData.ValCodeType type, String extra, ICallback iCallback) {
        RequestManager2.getInstance().validateValCode(account, valCode, accountType, type, extra, iCallback);
    }

    /** 绑定设备 */
    public void bindDevice(String deviceId, String mac, String devType, String qCode, String account, ICallback iCallback) {
        // This shorter overload passes null for both the Wi-Fi id and the Wi-Fi password. The bind
        // request therefore carries no network credentials.
        RequestManager2.getInstance().bindDevice(deviceId, mac, devType, qCode, account, null, null, iCallback);
    }

    public void bindDevice(String deviceId, String mac, String devType, String qCode, String account, String wifiId, String wifiPwd, ICallback iCallback) {
        RequestManager2.getInstance().bindDevice(deviceId, mac, devType, qCode, account, wifiId, wifiPwd, iCallback);
    }

    /** 绑定手机 */
    public void bindPhone(String email, String account, String password, String valCode, ICallback iCallback, ICallback iCallback1) {
        // Two separate callbacks are handed on in the same order; how each is used is decided
        // inside changePasswordAndBindPhone.
        RequestManager2.getInstance().changePasswordAndBindPhone(email, account, password, valCode, iCallback, iCallback1);
    }

    public void bindPhone(String email, String account, String password, String valCode, String extra, ICallback iCallback, ICallback iCallback1) {
        RequestManager2.getInstance().changePasswordAndBindPhone(email, account, password, valCode, extra, iCallback, iCallback1);
    }

    /** 修改手机号 */
    public void modPhone(String phone, String valCode, ICallback iCallback) {
        RequestManager2.getInstance().updateTelephone(phone, valCode, iCallback);
    }

    public void modPhone(String phone, String extra, String valCode, ICallback iCallback) {
        RequestManager2.getInstance().updateTelephone(phone, extra, valCode, iCallback);
    }

    /** 修改邮箱 */
    public void modEmail(String email, String valCode, ICallback iCallback) {
        RequestManager2.getInstance().updateEmail(email, valCode, iCallback);
    }

    public void modEmail(String email, String extra, String valCode, ICallback iCallback) {
        RequestManager2.getInstance().updateEmail(email, extra, valCode, iCallback);
    }

    /** 找回密码 */
    public void findPwd(String account, String valCode, String newPassword, EnumData.UserType accountType, ICallback iCallback) {
        RequestManager2.getInstance().resetPassword(account, valCode, newPassword, accountType, iCallback);
    }

    public void findPwd(String account, String valCode, String newPassword, EnumData.UserType accountType, String eMail, ICallback iCallback) {
        RequestManager2.getInstance().resetPassword(account, valCode, newPassword, accountType, eMail, iCallback);
    }

    /** 更改用户密码 */
    public void modPwd(String oldPwd, String newPwd, ICallback iCallback) {
        // Supplies null as a second callback and true as the last argument; neither can be chosen
        // by the caller through this method.
        RequestManager2.getInstance().editPassword(oldPwd, newPwd, iCallback, null, true);
    }

    /** 更新头像 */
    public void modAvatar(String base64Data, String imgExt, ICallback iCallback) {
        RequestManager2.getInstance().updateAvatar(base64Data, imgExt, iCallback);
    }

    /** 获取用户信息 */
    public void getUserInfo(ICallback iCallback) {
        RequestManager2.getInstance().getUser(iCallback);
    }

    /** 修改用户信息 */
    public void modUser(User user, ICallback iCallback) {
        RequestManager2.getInstance().updateUser(user, iCallback);
    }

    /** 绑定设备查询 */
    public void bindDeviceByMac(String mac, String qCode, ICallback iCallback) {
        RequestManager2.getInstance().checkBindMac(mac, qCode, iCallback);
    }

    /** 获取设备列表 */
    public void getDeviceList(ICallback iCallback) {
        RequestManager2.getInstance().getDevices(iCallback);
    }

    /** 删除设备 */
    public void unbindDevice(Device device, ICallback iCallback) {
        RequestManager2.getInstance().unbindDevice(device, iCallback);
    }

    public void unbindDevice(String account, EnumData.UnbindType type, String deviceId, ICallback iCallback) {
        // This overload identifies the device by account, unbind type and id, where the other
        // overload takes a whole Device.
        RequestManager2.getInstance().unbindDevice(account, type, deviceId, iCallback);
    }

    /** 修改设备名 */
    public void modDevice(String deviceId, String devName, String deviceType, ICallback iCallback) {
        RequestManager2.getInstance().renameDevice(deviceId, devName, deviceType, iCallback);
    }

    /** 重置设备 */
    public void resetDevice(String deviceId, String mac, String deviceType, ICallback iCallback) {
        RequestManager2.getInstance().resetDevice(deviceId, mac, deviceType, iCallback);
    }

    /** 获取设备分享码 */
    public void getShareCode(String deviceId, ICallback iCallback) {
        RequestManager2.getInstance().getDeviceShare(deviceId, iCallback);
    }

    /** 绑定分享设备 */
    public void bindShareDevice(String shareCode, ICallback iCallback) {
        RequestManager2.getInstance().bindShare(shareCode, iCallback);
    }

    /** 获取共享用户列表 */
    public void getDeviceUsers(String deviceId, ICallback iCallback) {
        RequestManager2.getInstance().getDeviceUsers(deviceId, iCallback);
    }

    /** 登出 */
    public void logout(ICallback iCallback) {
        RequestManager2.getInstance().logout(iCallback);
    }

    /** 注销 */
    public void logoff(ICallback iCallback) {
        RequestManager2.getInstance().logoff(iCallback);
    }

    /** 发送故障反馈 */
    public void postDeviceFault(String devId, String fault, ICallback callback) {
        RequestManager2.getInstance().postDeviceFault(devId, fault, callback);
    }

    /** 过户 */
    public void transferHost(String targetUserName, String devId, ICallback callback) {
        RequestManager2.getInstance().transferDevice(targetUserName, devId, callback);
    }

    /** 获取消息详情 */
    public void getMsgDetail(String messageId, ICallback callback) {
        RequestManager2.getInstance().getBusinessMessage(messageId, callback);
    }

    /** 获取离线消息 */
    public void getOfflineMsgs(ICallback callback) {
        // Offline messages are fetched through postUser, and only the callback is forwarded.
        RequestManager2.getInstance().postUser(callback);
    }

    /** 创建分组 */
    public void addGroup(Group group, ICallback callback) {
        RequestManager2.getInstance().addGroup(group, callback);
    }

    /** 分组列表 */
    public void getGroupList(ICallback callback) {
        RequestManager2.getInstance().getGroupList(callback);
    }

    /** 删除分组 */
    public void delGroup(int groupId, ICallback callback) {
        RequestManager2.getInstance().deleteGroup(groupId, callback);
    }

    /** 修改分组 */
    public void modGroup(Group newGroup, ICallback callback) {
        RequestManager2.getInstance().updateGroup(newGroup, callback);
    }

    /** 设备排序 */
    public void sortDevice(JSONObject ids, ICallback callback) {
        RequestManager2.getInstance().sortDevices(ids, callback);
    }

    /** 红外码库的设备id: 成功 2076(obj为id), 失败 2077 */
    public void getIRDeviceId() {
        // Text mode is on here, so a successful data field is dispatched under 2076 as a String,
        // not as a JSONObject.
        requestIR("GET", Server.baseData + "/ir/rid", null, 2076, true);
    }

    /** 某类电器的品牌列表: 成功 2070(obj为 {rs:[{name,bid,common}]}), 失败 2071 */
    public void getIRBrandList(String deviceId, String category) {
        // The device id and category are concatenated into the query string exactly as given.
        requestIR("GET", Server.baseData + "/ir/brands?rid=" + deviceId + "&c=" + category, null, 2070, false);
    }

    /** 码库详情(含各键的码): 成功 2074(obj为 {rid,rc_command,zip,v}), 失败 2075 */
    public void getIRDetailLibrary(String deviceId, String rid, String zip, String extend) {
        // The ext parameter is appended only when extend is non-null. For example, with extend
        // null the URL ends at &zip=Z, with no &ext=.
        requestIR("GET", Server.baseData + "/ir/library?did=" + deviceId + "&rid=" + rid + "&zip=" + zip
                + (extend == null ? "" : "&ext=" + extend), null, 2074, false);
    }

    /** 品牌的匹配码列表: 成功 2072(obj为 {rs:[{rid,rc_command,zip,v}]}), 失败 2073 */
    public void getIRMatchCodeList(String category, String brand, String zip, String version, String extend) {
        // The version goes into v, and extend is handled the same way as in getIRDetailLibrary: it
        // is omitted when null.
        requestIR("GET", Server.baseData + "/ir/codes?c=" + category + "&bid=" + brand + "&zip=" + zip + "&v=" + version
                + (extend == null ? "" : "&ext=" + extend), null, 2072, false);
    }

    /** 红外请求: 结果以 what(成功, obj为data) 或 what+1(失败, obj为错误信息) 交给消息监听者, what为-1时不交 */
    private void requestIR(String method, String url, Map<String, Object> body, final int what, final boolean text) {
        // A body map supplied by the caller is reused and changed in place, so afterwards it also
        // holds need_login. A null body gets a fresh insertion-ordered map instead.
        Map<String, Object> params = body == null ? new LinkedHashMap<String, Object>() : body;
        params.put("need_login", "");
        // This callback turns HttpProxy's answer into a dispatched message; the caller of the
        // public method never receives it directly.
        ICallback callback = new ICallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    // Only a code of 0 counts as success. A missing code reads as -1, and that
                    // case, any other value, and a JSON parse error all fall through to onFailed
                    // with the raw data.
                    if (json.optInt("code", -1) == 0) {
                        // In object mode, optJSONObject yields null when data is absent or is not
                        // an object. That null is still dispatched as the success result.
                        Object result = text ? json.optString("data") : json.optJSONObject("data");
                        // what is -1 for removeDeviceTimerTasks, so that call reports neither
                        // success nor failure.
                        if (what > 0) {
                            MsgListenerManager.getInstance().dispatchMessage(MsgListenerManager.MsgType.OTHER, what, result);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    Logger.error("RequestManager", "ir result: " + e.getMessage());
                }
                // This line is reached after a non-zero code or a parse exception. onFailed then
                // parses the same text again to pick the error info.
                onFailed(data);
            }

            // Download results are ignored for these requests.
            @Override
            public void onSuccess(FileDownload fd) {
            }

            @Override
            public void onFailed(String error) {
                // Error text that is not JSON fails to parse here and is passed on unchanged as
                // the info object.
                Object info = error;
                try {
                    JSONObject json = new JSONObject(error);
                    // For the brand report (1034), the whole error JSON object is forwarded. For
                    // every other code only msg is forwarded, or null when msg is absent. For
                    // example, a failed getIRBrandList returning {"msg":"x"} dispatches 2071 with
                    // "x".
                    info = what == 1034 ? json : json.optString("msg", null);
                } catch (Exception e) {
                    // 非json的错误信息原样交出
                }
                if (what > 0) {
                    // The failure code is always the success code plus one, e.g. 2072 becomes 2073
                    // and 2079 becomes 2080.
                    MsgListenerManager.getInstance().dispatchMessage(MsgListenerManager.MsgType.OTHER, what + 1, info);
                }
            }
        };
        // Only the exact string POST selects post; any other method string, GET included, goes to
        // get.
        if ("POST".equals(method)) {
            HttpProxy.instance().post(url, params, callback);
        } else {
            HttpProxy.instance().get(url, params, callback);
        }
    }


    public void postDeviceAttribute(DeviceAttrPostParam param, ICallback callback) {
        // The parameter object is handed on whole; this layer does not inspect it.
        RequestManager2.getInstance().postDeviceAttribute(param, callback);
    }

    /** 获取服务器时间戳 */
    public void getServerTime(ICallback callback) {
        RequestManager2.getInstance().getTimestamp(callback);
    }

    public void getClientIp(ICallback callback) {
        RequestManager2.getInstance().getClientIp(callback);
    }

    /** 获取设备属性描述 */
    public void getDeviceAttributeDescription(String deviceType, ICallback callback) {
        RequestManager2.getInstance().getDeviceDesc(deviceType, callback);
    }

    /** 图片加载 */
    public void imageLoader(String deviceKey, ICallback callback) {
        // Image loading is served by a product query keyed by deviceKey.
        RequestManager2.getInstance().queryProduct(deviceKey, callback);
    }

    public void addSmartScene(String sceneName, JSONArray conditionArray, JSONArray operationArray) {

    }

    public void delSmartScene(String sceneId, int index) {

    }

    public void getSmartSceneList() {

    }

    public void modSmartScene(String switchStatus, int conditionId, int operationId) {

    }

    /** 删除设备的定时任务(换了码库后原有任务不再适用) */
    public void removeDeviceTimerTasks(String devId) {
        // Uses the device base URL rather than the data base URL, and passes what -1, so no
        // message is dispatched for either outcome.
        requestIR("POST", Server.baseDevice + "/timers/clear/" + devId, null, -1, true);
    }

    /** 上报未匹配到的电器品牌与型号: 成功 1034, 失败 1035(obj为错误json) */
    public void reportDeviceBrand(String deviceBrand, String deviceModel) {
        // The LinkedHashMap keeps brand before model, and requestIR then adds need_login after
        // them.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("brand", deviceBrand);
        body.put("model", deviceModel);
        // Object mode is used, so on success the data field is dispatched under 1034 as a
        // JSONObject, or as null when data is missing.
        requestIR("POST", Server.baseData + "/ir/report", body, 1034, false);
    }

    /** 设备学到的码对应的自有码库列表: 成功 2079(obj为 {cn:[...],en:[...]}, 各项 codeId,firm,desc,mode,windSpeed), 失败 2080 */
    public void getIRDeviceSelfMatchedList(String code) {
        // The learned code is appended to the query as given; results arrive as 2079 or 2080 like
        // the other infrared lookups.
        requestIR("GET", Server.baseData + "/ir/self?code=" + code, null, 2079, false);
    }

    /** 获取固件升级信息 */
    public void getDeviceVersion(String devId, ICallback callback) {
        RequestManager2.getInstance().getDeviceVersion(devId, callback);
    }

    /** 微信登录 */
    public void getWXLoginAccessToken(String code, String appid, ICallback callback) {
        // The argument order is swapped: RequestManager2 receives appid first, then code.
        RequestManager2.getInstance().getWeixinAccessToken(appid, code, callback);
    }

    /**
     * 获取机型库信息
     *
     * @param model 设备型号
     * @param brand 品牌
     */
    public void getModelInfoByThirdModel(String model, String brand, ICallback callback) {
        // Model and brand keep their order when passed to getModelMap.
        RequestManager2.getInstance().getModelMap(model, brand, callback);
    }

    /**
     *  获取头像
     */
    public void getAvatar(String strUrl, ICallback callback) {
        // The avatar is fetched through getUrl, while downloadFile below uses getUrlRepeatable.
        RequestManager2.getInstance().getUrl(strUrl, callback);
    }
    public void downloadFile(String strUrl, ICallback callback) {
        RequestManager2.getInstance().getUrlRepeatable(strUrl, callback);
    }
    public void uploadFile(File file, String strUrl, ICallback callback) {
        // The file comes before the URL, matching uploadFaultFile's parameter order.
        RequestManager2.getInstance().uploadFaultFile(file, strUrl, callback);
    }
    public void bindDeviceByImei(String imei, String qCode, ICallback iCallback) {
        // Has the same shape as bindDeviceByMac but calls queryBindMac instead of checkBindMac.
        RequestManager2.getInstance().queryBindMac(imei, qCode, iCallback);
    }
}
