package com.ixritec.ralvitra.http;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceAttrPostParam;
import com.ixritec.ralvitra.bean.export.Group;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.util.EnumData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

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
        RequestManager2.getInstance().bindDevice(deviceId, mac, devType, qCode, account, null, null, iCallback);
    }

    public void bindDevice(String deviceId, String mac, String devType, String qCode, String account, String wifiId, String wifiPwd, ICallback iCallback) {
        RequestManager2.getInstance().bindDevice(deviceId, mac, devType, qCode, account, wifiId, wifiPwd, iCallback);
    }

    /** 绑定手机 */
    public void bindPhone(String email, String account, String password, String valCode, ICallback iCallback, ICallback iCallback1) {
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

    public void getIRDeviceId() {

    }

    public void getIRBrandList(String deviceId, String category) {

    }

    public void getIRDetailLibrary(String deviceId, String category, String brand, String extend) {

    }

    public void getIRMatchCodeList(String deviceId, String category, String brand, String extend, String random) {

    }


    public void postDeviceAttribute(DeviceAttrPostParam param, ICallback callback) {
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

    public void removeDeviceTimerTasks(String devId) {

    }

    public void reportDeviceBrand(String deviceId, String deviceBrand) {

    }

    public void getIRDeviceSelfMatchedList(String deviceId) {

    }

    /** 获取固件升级信息 */
    public void getDeviceVersion(String devId, ICallback callback) {
        RequestManager2.getInstance().getDeviceVersion(devId, callback);
    }

    /** 微信登录 */
    public void getWXLoginAccessToken(String code, String appid, ICallback callback) {
        RequestManager2.getInstance().getWeixinAccessToken(appid, code, callback);
    }

    /**
     * 获取机型库信息
     *
     * @param model 设备型号
     * @param brand 品牌
     */
    public void getModelInfoByThirdModel(String model, String brand, ICallback callback) {
        RequestManager2.getInstance().getModelMap(model, brand, callback);
    }

    /**
     *  获取头像
     */
    public void getAvatar(String strUrl, ICallback callback) {
        RequestManager2.getInstance().getUrl(strUrl, callback);
    }
    public void downloadFile(String strUrl, ICallback callback) {
        RequestManager2.getInstance().getUrlRepeatable(strUrl, callback);
    }
    public void uploadFile(File file, String strUrl, ICallback callback) {
        RequestManager2.getInstance().uploadFaultFile(file, strUrl, callback);
    }
    public void bindDeviceByImei(String imei, String qCode, ICallback iCallback) {
        RequestManager2.getInstance().queryBindMac(imei, qCode, iCallback);
    }
}
