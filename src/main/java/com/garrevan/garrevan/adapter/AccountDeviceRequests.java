/*
 * Turns account, device, family, scene and download requests into asynchronous calls on
 * RalvitraSDK's request manager, SceneSDK's request manager or ApiClient, and wraps each call in
 * an anonymous HttpCallback. Most callbacks report back by posting integer codes through
 * BroadcastHandler: usually a success code with the result or an echoed argument, and a failure
 * code with text mapped by parseErrorMessage. A few report to a caller's Handler instead. Several
 * success paths also update shared state: DeviceManager2, DeviceListManager, DBUtil rows keyed by
 * the current user, CacheManager, UpgradeInfoCache, UserSession and static AppContext or AppConfig
 * fields. Bind and reset calls chain into loadDeviceList, and downloads pass through
 * saveDownloadFile, which keeps writes inside Constant.cloudBaseDirAlt.
 */
package com.garrevan.garrevan.adapter;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.cache.DeviceListManager;
import com.garrevan.base.cache.ThreadPool;
import com.garrevan.base.cache.UpgradeInfoCache;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.AppFeedbackAndResponse;
import com.garrevan.bean.Card4GInfo;
import com.garrevan.bean.DeviceChargingRecord;
import com.garrevan.bean.DeviceConfigType;
import com.garrevan.bean.DeviceFeedbackAndResponse;
import com.garrevan.bean.DeviceGuideInfo;
import com.garrevan.bean.DeviceSubDeviceInfo;
import com.garrevan.bean.Family;
import com.garrevan.bean.FamilySharedDevice;
import com.garrevan.bean.FindCardsMd5Info;
import com.garrevan.bean.GidByMacInfo;
import com.garrevan.bean.IMEICardInfo;
import com.garrevan.bean.InformationDetail;
import com.garrevan.bean.OfflineMsg;
import com.garrevan.bean.SearchFamily;
import com.garrevan.bean.WeiXinPayResult;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.helper.DeviceResourceLoader;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.ApiClient;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceAndGroup;
import com.ixritec.ralvitra.bean.export.DeviceAttributeInfo;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;
import com.ixritec.ralvitra.bean.export.DeviceVersion;
import com.ixritec.ralvitra.bean.export.Group;
import com.ixritec.ralvitra.bean.export.OfficialDetail;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.bean.export.WXAccessTokenInfo;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.EnumData;
import com.ixritec.ralvitra.util.RalvitraSDKUtil;
import com.ixritec.ralvitra.util.SdkConfig;
import com.ixritec.scene.SceneSDK;
import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.Province;
import com.ixritec.scene.bean.SceneRecommendDevice;
import com.ixritec.scene.bean.SceneRecord;
import com.ixritec.scene.bean.SceneUserDevice;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.Weather;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class holds no instance state, so any screen can call these
 * methods directly. The callbacks they create outlive the calling method and run whenever the
 * response is delivered, so a caller learns the outcome only by listening for the matching
 * BroadcastHandler code or Handler message.
 */
public class AccountDeviceRequests {

    /**
     * Log tag passed to every LogUtils call here that uses TAG; the WeChat login callbacks pass
     * their own tag instead. The field is static and not final, so assigning it changes the tag
     * for all of these methods at once.
     */
    private static String TAG = "";
    /**
     * 获取用户设备列表
     */
    public static void loadDeviceList() {
        // AppContext.deviceListState moves from INIT to LOADING only on the first load. A reload
        // started while the state is LOADED or FAILED leaves it unchanged until the callback below
        // overwrites it, so LOADING is seen only before the first response ever arrives.
        if(AppContext.deviceListState == AppContext.DEVICE_LIST_INIT) {
            AppContext.deviceListState = AppContext.DEVICE_LIST_LOADING;
        }

        final HttpCallback<DeviceAndGroup> callback = new HttpCallback<DeviceAndGroup>() {
            @Override
            public void onSuccess(DeviceAndGroup deviceAndGroup) {

                // The success path marks the list LOADED first. It then reads the device list from
                // the SDK's device manager, not from the deviceAndGroup argument, and pushes it
                // into DeviceManager2, so lookups such as findDevice in modDevice2 and
                // unbindDeviceByRole see the fresh set.
                AppContext.deviceListState = AppContext.DEVICE_LIST_LOADED;
                List<Device> devices = RalvitraSDK.getDeviceManager().getDeviceList();
                DeviceManager2.getInstance().updateDevices(devices);

                // The full status query runs only when AppConfig.networkCheckFlag is off and
                // Build.BRAND matches one of the listed names, ignoring case. For example, brand
                // "Motorola" with the flag false triggers queryAllDevStatus and brand "samsung"
                // does not. The null check comes first, so a device that reports no brand skips
                // the comparisons without throwing.
                String mPhoneModel = Build.BRAND;
                if(!AppConfig.networkCheckFlag && mPhoneModel!=null &&(mPhoneModel.equalsIgnoreCase("") || mPhoneModel.equalsIgnoreCase("motorola"))) {
                    LogUtils.logError(TAG, "query all device status");
                    RalvitraSDK.getMessageManager().queryAllDevStatus();
                }

                // Each SDK Group is copied into an app DeviceGroup with ListViewHelper.copyGroup.
                // The list is saved to the database under the current user's openId and only then
                // installed as the DeviceListManager items. When the response has no group list,
                // both the stored groups and the in-memory items stay as they were.
                // UserSession.currentUser must be set here.
                if(deviceAndGroup.getGroup()!=null){
                    List<Group> groups = deviceAndGroup.getGroup();
                    ArrayList<DeviceGroup> deviceGroupList = new ArrayList<>();
                    for(Group group2 : groups){
                        DeviceGroup deviceGroup = new DeviceGroup();
                        ListViewHelper.copyGroup(group2, deviceGroup);
                        deviceGroupList.add(deviceGroup);
                    }
                    DBUtil.getInstance().saveGroups(deviceGroupList, UserSession.currentUser.getOpenId());
                    DeviceListManager.getInstance().setItems(deviceGroupList);
                }
                // This broadcast goes out whether or not groups came back, so listeners are told
                // after every successful device list load, including reloads triggered by the
                // bind, reset and unbind methods.
                BroadcastHandler.sendMsg(2003);
            }

            @Override
            public void onFailed(String errorMsg) {

                // The FAILED state lets later code see that a load was attempted and did not
                // finish. The broadcast carries the user-facing text from parseErrorMessage, not
                // the raw server text.
                AppContext.deviceListState = AppContext.DEVICE_LIST_FAILED;

                BroadcastHandler.sendMsg(2040, parseErrorMessage(errorMsg));
            }
        };
        // The request is asynchronous, so this method returns at once and the outcome is known
        // only through broadcasts 2003 or 2040. Several methods below call loadDeviceList from
        // inside their own success callbacks to chain a refresh.
        RalvitraSDK.getRequestManager().getDeviceList(callback);
    }

    /**
     * 绑定设备(QR code)
     * @param queryParam    imei
     * @param bindCode      bind code
     */
    public static void bindDeviceByImei2(final String queryParam, String bindCode) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // The success broadcast carries the IMEI that was passed in, not the Integer
                // result. The device list is then reloaded so the new device shows up in
                // DeviceManager2 and the group list; the order means listeners get 3014 before the
                // reload's 2003.
                BroadcastHandler.sendMsg(3014, queryParam);
                loadDeviceList();
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3015, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().bindDeviceByImei(queryParam, bindCode, callback);
    }

    /**
     * 修改用户邮箱
     * @param emailOld
     * @param emailNew
     * @param emailValCode
     */
    public static void modEmail2(String emailOld, String emailNew, String emailValCode) {
        // Codes 9023/9024 are shared with modEmailVerified, modPhoneVerified and modPhone2. A
        // listener for these codes cannot tell which of the four requests finished, so a screen
        // should have only one of them outstanding.
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                BroadcastHandler.sendMsg(9023);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9024, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().modEmail(emailOld, emailNew, emailValCode, callback);
    }

    /**
     * 获取用户信息
     */
    public static void getUserInfo2() {
        final HttpCallback<User> callback = new HttpCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // The User object is handed straight to listeners with 1003. Nothing here stores
                // it in UserSession, so refreshing the session from it is up to the receiver.
                BroadcastHandler.sendMsg(1003, user);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1004, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().getUserInfo(callback);
    }
    /**
     * 下载用户头像
     *
     * @param avatarPath
     */
    public static void getAvatar2(final String avatarPath) {
        final HttpCallback<FileDownload> callback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload fileDownload) {

                String fileName;
                // The stored name comes from the last path segment of avatarPath when one is
                // given; for example "img/user/a1.png" gives "a1.png", and a path with no slash is
                // used whole. Only when avatarPath is null is the server's own name used, passed
                // through CommonUtils.stripImageSuffix.
                if (avatarPath != null) {
                    fileName = avatarPath.substring(avatarPath.lastIndexOf("/") + 1);
                } else {
                    fileName = CommonUtils.stripImageSuffix(fileDownload.getFileName());
                }

                // saveDownloadFile takes the name from the download object, so writing the chosen
                // name back here is what makes the file land under it.
                fileDownload.setFileName(fileName);
                LogUtils.logInfo(TAG, "getAvatar 1 : " + fileName);
                try {
                    // The file goes into the "Avatar" subfolder without overwrite, so an existing
                    // file of that name is kept and the call still counts as success. Any
                    // exception is routed into this callback's own onFailed with a non-JSON text,
                    // which parseErrorMessage turns into the server-unreachable string. The return
                    // then stops the 1031 broadcast.
                    saveDownloadFile(fileDownload, "Avatar", false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("file download fail");
                    return;
                }

                BroadcastHandler.sendMsg(1031, fileName);
            }


            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1032, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().getAvatar(avatarPath, callback);
    }

    /**
     * 获取家庭列表
     */
    public static void getFamilyList() {
        final HttpCallback<List<Family>> callback = new HttpCallback<List<Family>>() {
            @Override
            public void onSuccess(List<Family> families) {
                // This family request goes through ApiClient, not the SDK request manager. The
                // list is broadcast as received and nothing is stored locally.
                BroadcastHandler.sendMsg(3039, families);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3040, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getList(callback);
    }
    /**
     * 获取设备属性
     * @param deviceId
     */
    public static void getDeviceAttributeDescription2(String deviceId) {
        final HttpCallback<DeviceAttributeInfo> callback = new HttpCallback<DeviceAttributeInfo>() {
            @Override
            public void onSuccess(DeviceAttributeInfo deviceAttributeInfo) {
                // The attribute description is forwarded unchanged with 10062; failures carry the
                // parsed message with 10063. No cache keeps the result, so each caller fetches its
                // own copy.
                BroadcastHandler.sendMsg(10062, deviceAttributeInfo);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10063, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().getDeviceAttributeDescription(deviceId, callback);
    }

    /**
     * 修改用户头像和昵称
     * @param nickName
     * @param avatarPath
     */
    public static void modAvatar2(String nickName, String avatarPath) {
        final HttpCallback<Custom> callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom custom) {
                // The modify response is read as JSON text from Custom. When it has no
                // "avatarPath" key, the user record is fetched again through getUserInfo2, so
                // listeners then receive 1003 or 1004 instead of 9025. When the key is present,
                // 9025 is sent with no payload.
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(custom.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!jsonObject.has("avatarPath")) {
                    getUserInfo2();
                } else {
                    BroadcastHandler.sendMsg(9025);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9026, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().modAvatar(nickName, avatarPath, callback);
    }

    /**
     * 给设备重命名
     * @param did
     * @param newName
     */
    public static void renameDevice(String did, final String newName) {
        // Passing null as name makes modDevice2 look up the local device by did, so the rename
        // applies to the device whose id equals did. The same null also reaches the SDK's
        // modDevice call.
        modDevice2(did, null, newName);
    }
    /**
     * 根据验证码修改用户邮箱
     * @param newMail
     * @param emailValCode
     */
    public static void modEmailVerified(String newMail, String emailValCode) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                BroadcastHandler.sendMsg(9023);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9024, parseErrorMessage(errorMsg));
            }
        };
        // With AppConfig.voiceHelpFlag set, the SDK overload that also takes AppConfig.appCodeName
        // is used; otherwise the shorter overload is used. The same switch appears in
        // modPhoneVerified, sendValCode2, checkValCode2, registerUser, bindPhone2 and findPwd2, so
        // changing how the flag is honoured means changing all of them.
        if(AppConfig.voiceHelpFlag) {
            RalvitraSDK.getRequestManager().modEmail(newMail, emailValCode, AppConfig.appCodeName, callback);
        } else {
            RalvitraSDK.getRequestManager().modEmail(newMail, emailValCode, callback);
        }
    }

    /**
     * 修改用户手机号码
     * @param phoneNew
     * @param phoneValCode
     */
    public static void modPhoneVerified(String phoneNew, String phoneValCode) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                BroadcastHandler.sendMsg(9023);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9024, parseErrorMessage(errorMsg));
            }
        };
        // This uses the same voiceHelpFlag switch as modEmailVerified and reports on the shared
        // 9023/9024 pair, so its result looks the same to listeners as an email change.
        if(AppConfig.voiceHelpFlag) {
            RalvitraSDK.getRequestManager().modPhone(phoneNew, phoneValCode, AppConfig.appCodeName, callback);
        } else {
            RalvitraSDK.getRequestManager().modPhone(phoneNew, phoneValCode, callback);
        }
    }
    /**
     * 修改用户密码
     * @param passwordOld
     * @param passwordNew
     */
    public static void changePassword(String passwordOld, String passwordNew) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 1017 with no payload. This method does not touch UserSession, so
                // any stored password stays as it was until some other code changes it.
                BroadcastHandler.sendMsg(1017);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1018, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().modPwd(passwordOld, passwordNew, callback);
    }
    /**
     * 获取发现页的压缩包
     *
     */
    public static void downloadFindCards(final String modelId) {
        final HttpCallback<FileDownload> callback = new HttpCallback<FileDownload>() {
            @Override
            public void onFailed(String errorMsg) {
                // Failures are only logged, with both the raw and the parsed text. No broadcast is
                // sent, so code waiting for 10036 gets nothing when the request fails.
                LogUtils.logWarn(TAG, "" + errorMsg + " - " + parseErrorMessage(errorMsg));
            }

            @Override
            public void onSuccess(FileDownload fileDownload) {
                try {
                    // The zip is saved straight under the base cache folder (a null type adds no
                    // subfolder) with overwrite on, then unpacked into a folder named "findcards_"
                    // plus the model id. For example, modelId "M7" unpacks into
                    // cloudBaseDirAlt/findcards_M7. checkFindCardsMd5 calls this when the local
                    // hash does not match.
                    saveDownloadFile(fileDownload, null, true, null);
                    ZipUtil.unzipFile(Constant.cloudBaseDirAlt + File.separator + fileDownload.getFileName(), Constant.cloudBaseDirAlt + File.separator + "findcards_" + modelId);
                } catch (IOException e) {
                    // An IOException from saving or unzipping is printed and not rethrown, so
                    // execution continues to the 10036 broadcast, which carries the download
                    // object.
                    e.printStackTrace();
                }
                BroadcastHandler.sendMsg(10036, fileDownload);
            }
        };

        ApiClient.getCardZip(modelId, callback);
    }
    /**
     * 设备转赠
     * @param did
     * @param userName
     */
    public static void transferHost2(String did, String userName) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 2058 with no payload and updates no local state, so the device
                // stays in DeviceManager2 until another list load replaces it.
                BroadcastHandler.sendMsg(2058);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2059, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().transferHost(did, userName, callback);
    }
    /**
     * 设备分享
     * @param familyId
     * @param did
     */
    public static void shareFamilyDevice(final String familyId, String did) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success broadcasts the familyId the device was shared into, not the Integer
                // result, so listeners know which family's shared list to refresh, for example
                // through getFamilySharedDevices.
                BroadcastHandler.sendMsg(3045, familyId);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3046, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.shareDevices(familyId, did, callback);
    }
    /**
     * 发现页详情
     * @param informationId
     */
    public static void getInformationDetail(String informationId) {
        final HttpCallback<InformationDetail> callback = new HttpCallback<InformationDetail>() {
            @Override
            public void onSuccess(InformationDetail informationDetail) {
                BroadcastHandler.sendMsg(10032, informationDetail);
            }

            @Override
            public void onFailed(String errorMsg) {
                // Failure is logged with the raw server text and broadcast with the parsed text,
                // so the log keeps the code that parseErrorMessage replaces.
                LogUtils.logWarn(TAG, "" + errorMsg);
                BroadcastHandler.sendMsg(10033, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getContent(informationId, callback);
    }
    /**
     * 获取官方消息详情
     */
    public static void getOfficialMsgDetail(String msgId) {
        final HttpCallback<OfficialDetail> callback = new HttpCallback<OfficialDetail>() {
            @Override
            public void onSuccess(OfficialDetail info) {
                // The detail object is broadcast unchanged with 9030. The success log line gives
                // no extra data beyond marking that the request finished.
                LogUtils.logError(TAG,"获取官方消息详情成功.");
                BroadcastHandler.sendMsg(9030, info);
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.logWarn(TAG,""+errorMsg);
                BroadcastHandler.sendMsg(9031, parseErrorMessage(errorMsg));
            }
        };

        RalvitraSDK.getRequestManager().getMsgDetail(msgId, callback);
    }
    /**
     * 获取设备分享码
     * @param did
     */
    public static void getShareCode2(String did) {
        final HttpCallback<Custom> callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom custom) {
                try {
                    // The share code arrives as JSON text inside Custom and the parsed JSONObject
                    // is broadcast. If parsing throws, the exception is printed and neither 2015
                    // nor 2016 is sent.
                    JSONObject jsonObject = new JSONObject(custom.getContent());
                    BroadcastHandler.sendMsg(2015, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2016, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().getShareCode(did, callback);
    }
    /**
     * 获取家庭分享的设备
     * @param familyId
     */
    public static void getFamilySharedDevices(String familyId) {
        final HttpCallback<List<FamilySharedDevice>> callback = new HttpCallback<List<FamilySharedDevice>>() {
            @Override
            public void onSuccess(List<FamilySharedDevice> familySharedDeviceList) {
                // The shared device list for the family is broadcast as received with 3049, with
                // no local caching.
                BroadcastHandler.sendMsg(3049, familySharedDeviceList);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3050, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getDevice(familyId, callback);
    }
    /**
     * 获取APP启动页
     * @param appCodeName
     */
    public static void getStartPage(String appCodeName) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            // The Integer overload is overridden with an empty body. The start page is handled by
            // the FileDownload overload below, so a plain Integer success produces no broadcast.
            @Override
            public void onSuccess(Integer integer) {}

            @Override
            public void onFailed(String errorMsg) {
                // The raw text is logged before the 9006 broadcast carries the parsed text. The
                // download overload below also calls this method when saving throws.
                LogUtils.logWarn(TAG, "请求APP启动页失败 - " + errorMsg);
                BroadcastHandler.sendMsg(9006, parseErrorMessage(errorMsg));
            }

            @Override
            public void onSuccess(FileDownload fileDownload) {
                try {
                    // The start page image is saved without overwrite, so an image already on disk
                    // under the same name is reused without writing again and still reported as
                    // success.
                    saveDownloadFile(fileDownload, "", false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("file download fail");
                    return;
                }
                // The broadcast name is computed the same way saveDownloadFile computes the stored
                // name, CommonUtils.stripImageSuffix on the download's name, so listeners get the
                // name the file was saved under.
                String fileName = CommonUtils.stripImageSuffix(fileDownload.getFileName());
                BroadcastHandler.sendMsg(9005, fileName);

                String[] keys = {
                };
                String[] values = {
                };
                CacheManager.putAll(keys, values);
            }
        };
        ApiClient.getStartPage(appCodeName, callback);
    }
    /**
     * 批量查询设备关联关系
     * @param did
     */
    public static void checkSubDevices(final String did) {
        final HttpCallback<List<DeviceSubDeviceInfo>> callback = new HttpCallback<List<DeviceSubDeviceInfo>>() {
            @Override
            public void onSuccess(List<DeviceSubDeviceInfo> deviceSubDeviceInfo) {

                // did holds one or more entries separated by commas, for example "AA,BB". Each
                // entry is compared with the getMac() value of the returned records.
                String[] array = did.split(",");

                // Each requested entry gets exactly one broadcast: 2117 with the first record
                // whose MAC equals it, or 2116 with the entry itself when none matches. For
                // "AA,BB" with a response holding only AA, listeners get 2117 with the AA record,
                // then 2116 with "BB". A null or empty response sends 2116 for every entry.
                if (deviceSubDeviceInfo != null && !deviceSubDeviceInfo.isEmpty()) {

                    for (String mac : array) {
                        boolean isFind = false;
                        for (DeviceSubDeviceInfo info : deviceSubDeviceInfo) {
                            if (mac.equals(info.getMac())) {
                                isFind = true;
                                BroadcastHandler.sendMsg(2117, info);
                                break;
                            }
                        }

                        if (!isFind) {
                            BroadcastHandler.sendMsg(2116, mac);
                        }
                    }

                } else {
                    for (String mac : array) {
                        BroadcastHandler.sendMsg(2116, mac);
                    }
                }

                // After the per-entry messages, 2114 is sent last with the whole response, which
                // may be null. Listeners can use it to mark the end of the batch.
                BroadcastHandler.sendMsg(2114, deviceSubDeviceInfo);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2115, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getDeviceRelation(did, callback);
    }
    /**
     * 根据模板sceneId查看自定义情景模式
     * @param sceneId
     */
    public static void getCustomSmartScene(String sceneId) {
        final HttpCallback<SmartScene> callback = new HttpCallback<SmartScene>() {
            @Override
            public void onSuccess(SmartScene smartScene) {
                // The SmartScene is forwarded as received with 10068; failures use 10069 with
                // parsed text.
                BroadcastHandler.sendMsg(10068, smartScene);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10069, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().lookCustomSmartScene(sceneId, callback);
    }
    /**
     * 解析错误信息
     * @param errorMsg
     * @return
     */
    public static String parseErrorMessage(String errorMsg) {
        // The failure text is expected to be a JSON object. When it has a "code" field, the
        // message comes from ErrorCodes for that code, so {"code":"1001"} becomes
        // ErrorCodes.getMessage("1001"). Text that is not JSON at all, such as the "file download
        // fail" that the download callbacks pass, becomes the server-unreachable string resource.
        // Valid JSON without "code" is returned unchanged. AppContext.context must be set for the
        // string lookup.
        try {
            JSONObject json = new JSONObject(errorMsg);
            if(json.has("code")) {
                String code = json.getString("code");
                return ErrorCodes.getInstance().getMessage(code);
            }
        } catch (JSONException e) {
            LogUtils.logWarn(TAG, "");
            return AppContext.context.getString(R.string.tip_server_unconnect);
        }
        return errorMsg;
    }
    /**
     * 搜索家庭
     */
    public static void searchFamily(String appCodeName) {
        final HttpCallback<List<SearchFamily>> callback = new HttpCallback<List<SearchFamily>>() {
            @Override
            public void onSuccess(List<SearchFamily> searchFamilies) {
                // The search results are broadcast as received with 3033; failures carry the
                // parsed message with 3034.
                BroadcastHandler.sendMsg(3033, searchFamilies);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3034, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.search(appCodeName, callback);
    }
    /**
     * 验证用户存在
     * @param account
     * @param type
     */
    public static void isUserExist2(String account, EnumData.UserType type) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 1013 with no payload and the Integer result is dropped, so
                // listeners can only tell success on 1013 from failure on 1014.
                BroadcastHandler.sendMsg(1013);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1014, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().isUserExist(account, type, callback);
    }
    /**
     * 获取设备通讯设置
     * @param modelId
     */
    public static void getDeviceConfigType(final String modelId) {
        final HttpCallback<DeviceConfigType> callback = new HttpCallback<DeviceConfigType>() {
            @Override
            public void onSuccess(DeviceConfigType deviceConfigType) {
                // The requested modelId is stamped onto the result before the broadcast, so
                // listeners can tell which model a response belongs to when several requests are
                // outstanding. getDeviceModelConfig does the same with codes 2100/2101.
                deviceConfigType.setModelId(modelId);
                BroadcastHandler.sendMsg(2123, deviceConfigType);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2124, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getAgentNetwork(modelId, callback);
    }
    /**
     * 修改用户设备
     * @param did
     * @param name
     */
    public static void modDevice2(final String did, final String name, final String newName) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {

                // The local device is found by name when name is non-null, otherwise by did.
                // renameDevice relies on the second branch by passing null.
                BaseDevice baseDevice = null;
                if(name != null) {
                    baseDevice = DeviceManager2.getInstance().findDevice(name);
                } else {
                    baseDevice = DeviceManager2.getInstance().findDevice(did);
                }

                // When the device is found, the new name is set on the in-memory object, written
                // to the NAME column of its database row (keyed by the device id and the current
                // user's uid), and pushed to the view through DeviceViewHelper. A device that is
                // missing locally gets none of these updates.
                if(baseDevice != null) {
                    baseDevice.setName(newName);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("NAME", newName);
                    DBUtil.getInstance().updateDevice(baseDevice.getId(), contentValues, UserSession.currentUser.getUid());

                    DeviceViewHelper.refreshDevice(baseDevice.getId(), newName);
                }

                // The broadcast is sent in both branches, so 2011 can carry null when the device
                // was not found locally; receivers must handle a null payload.
                BroadcastHandler.sendMsg(2011, baseDevice);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2012, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().modDevice(did, name, newName, callback);
    }
    /**
     * 删除家庭成员
     * @param familyId
     */
    public static void deleteFamily(String familyId) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 3037 with no payload. This method keeps no local family list, so
                // receivers refresh it themselves, for example with getFamilyList.
                BroadcastHandler.sendMsg(3037);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3038, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.deleteRelation(familyId, callback);
    }
    /**
     * 修改手机号码
     * @param phoneOld
     * @param phoneNew
     * @param phoneValCode
     */
    public static void modPhone2(final String phoneOld, String phoneNew, String phoneValCode) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Unlike modPhoneVerified, this overload sends the old number as well and has no
                // voiceHelpFlag switch. It still reports on the shared 9023/9024 pair.
                BroadcastHandler.sendMsg(9023);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9024, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().modPhone(phoneOld, phoneNew, phoneValCode, callback);
    }

    /**
     * APP基本信息请求
     * @param appCodeName
     * @param catalogName
     */
    public static void checkAppVersion(final String appCodeName, final String catalogName) {

        final HttpCallback<AppVersion> callback = new HttpCallback<AppVersion>() {
            @Override
            public void onSuccess(final AppVersion appVersion) {
                // The version info is stored in AppContext on the callback's thread. The file
                // checks are then handed to ThreadPool's executor, so reading cached files and
                // hashing them run off that thread.
                AppContext.appVersion = appVersion;
                ThreadPool.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // When the server sends an error-code hash, the cached error-code text is
                        // hashed with CommonUtils.hashHexTrimmed(text, 32) and compared. Equal
                        // hashes mean the local file is current, so it is only loaded; any
                        // difference triggers downloadErrorCodes. A null server hash skips this
                        // block and leaves ErrorCodes untouched.
                        if (appVersion.getErrorMd5() != null) {
                            String text = ImageStorageUtils.readCachedText("", ErrorCodes.errorCodesFileName);
                            String localMd5 = CommonUtils.hashHexTrimmed(text, 32);
                            if (appVersion.getErrorMd5().equals(localMd5)) {
                                LogUtils.logError(TAG, "本地错误码文件已经是最新版本.");
                                ErrorCodes.getInstance().loadProperties();
                            } else {
                                LogUtils.logError(TAG, "错误码文件有更新，需要下载.");
                                ErrorCodes.getInstance().downloadErrorCodes();
                            }
                        }

                        // The product catalog zip is checked the same way, using the file MD5 of
                        // catalogName + ".zip". On a match the catalog is just refreshed. On a
                        // mismatch the worker sleeps 100 ms, and the finally block runs
                        // downloadCategoryZip whether the sleep ended normally or threw.
                        if (appVersion.getCatalogMd5() != null) {
                            File imgZip = ImageStorageUtils.findImageFile("", catalogName + ".zip");
                            String localMd5 = CommonUtils.fileMd5(imgZip);
                            if (appVersion.getCatalogMd5().equals(localMd5)) {
                                LogUtils.logError(TAG, "本地产品分类包文件已经是最新版本.");
                                ProductCatalog.getInstance().refresh();
                            } else {
                                LogUtils.logError(TAG, "产品分类文件有更新，需要下载.");
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception e) {
                                    LogUtils.logWarn(TAG, e.getMessage());
                                } finally {
                                    ProductCatalog.getInstance().downloadCategoryZip();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(String errorMsg) {
                // On failure, the raw and parsed texts are logged together, and the fallback work
                // also moves to the executor.
                LogUtils.logWarn(TAG, "APP基本信息请求失败 - " + errorMsg + " - " + parseErrorMessage(errorMsg));
                ThreadPool.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // ErrorCodes.init receives the app code name, and ProductCatalog.refresh
                        // runs only when extractZip returns true. No broadcast reports the
                        // failure.
                        ErrorCodes.getInstance().init(appCodeName);

                        if(ProductCatalog.getInstance().extractZip()) {
                            ProductCatalog.getInstance().refresh();
                        }
                    }
                });
            }
        };
        ApiClient.getVersionInfo(appCodeName, callback);
    }

    /**
     * 从服务器下载产品分类zip包
     * @param deviceIdTest
     */
    public static void downloadCatalog(String deviceIdTest) {
        final HttpCallback<FileDownload> callback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload fileDownload) {
                try {
                    // The catalog zip is saved with overwrite on, so a new download replaces the
                    // old one before ProductCatalog reinstalls from it. 2017 is sent only after
                    // both steps finish; an IOException in either step is printed and no broadcast
                    // follows.
                    saveDownloadFile(fileDownload, null, true, null);
                    LogUtils.logError(TAG,"产品分类包下载成功.");
                    ProductCatalog.getInstance().reinstallFromZip();
                    BroadcastHandler.sendMsg(2017);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                // Failures are only logged, so no message tells waiting code that the catalog
                // download did not happen.
                LogUtils.logWarn(TAG, "" + errorMsg + " - " + parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getCatalogZip(deviceIdTest, callback);
    }

    /**
     * 终端向微信获取用户token信息
     * @param code
     */
    public static void wxLogin(final String code, String state) {
        final HttpCallback<WXAccessTokenInfo> callback = new HttpCallback<WXAccessTokenInfo>() {
            @Override
            public void onSuccess(WXAccessTokenInfo wxAccessTokenInfo) {
                // This callback logs under its own tag instead of TAG. The token info is broadcast
                // as received with 1041.
                LogUtils.logWarn("WXEntryActivity", "WXAccessTokenInfo onSuccess");
                String[] keys = {
                };

                String[] values = {
                };

                CacheManager.putAll(keys, values);
                CacheManager.putAll(keys, values);
                BroadcastHandler.sendMsg(1041, wxAccessTokenInfo);
            }

            @Override
            public void onFailed(String errorMsg) {
                // The failure broadcast ignores the server text and carries the fixed
                // authorisation-failed string resource; the raw text reaches only the log.
                LogUtils.logWarn("WXEntryActivity", "WXAccessTokenInfo onFailed:" + errorMsg);
                BroadcastHandler.sendMsg(1042, AppContext.context.getString(R.string.tip_login_auth_fail));
            }
        };
        RalvitraSDK.getRequestManager().getWXLoginAccessToken(code, state, callback);
    }

    /**
     * 用户退出登录
     */
    public static void logout2() {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // The local session is cleared on success and on failure alike, so the app always
                // ends up logged out locally, even when the server call does not succeed.
                UserSession.clear();
                LogUtils.logError(TAG, "用户退出登录成功.");
            }

            @Override
            public void onFailed(String errorMsg) {
                UserSession.clear();
                LogUtils.logWarn(TAG, "========用户退出登录失败." + errorMsg + " - " + parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().logout(callback);
    }
    /**
     * 发现页压缩包的md5值
     *
     */
    public static void checkFindCardsMd5(final String modelId) {
        final HttpCallback<FindCardsMd5Info> callback = new HttpCallback<FindCardsMd5Info>() {
            @Override
            public void onSuccess(FindCardsMd5Info findCardsMd5Info) {
                // The local cards_<modelId>.zip found through ImageStorageUtils is hashed and
                // compared with the server hash.
                String localMd5 = CommonUtils.fileMd5(ImageStorageUtils.findImageFile("", "cards_" + modelId + ".zip"));

                LogUtils.logError(TAG,""+findCardsMd5Info.getMd5()+" ,localMd5="+localMd5);

                // Only a non-null server hash equal to the local one skips the update. A null
                // server hash or any difference leads to downloadFindCards, which then reports
                // with 10036.
                if(findCardsMd5Info.getMd5() != null && findCardsMd5Info.getMd5().equals(localMd5)) {
                    LogUtils.logError(TAG, "本地发现页文件已经是最新版本.不做处理");
                } else {
                    LogUtils.logError(TAG, "发现页文件有更新，需要下载.");
                    downloadFindCards(modelId);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                // A failed hash request is only logged, so no download is attempted and no
                // broadcast is sent.
                LogUtils.logWarn(TAG, "请求发现页压缩包的MD5值失败 - " + errorMsg + " - " + parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getCardZipMd5(modelId, callback);
    }
    /**
     * 修改家庭信息
     * @param familyId
     * @param nickName
     */
    public static void updateFamilyInfo(String familyId, String nickName) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // This uses the same ApiClient.updateRelationName call as modFamilyMember but
                // reports on 3047/3048 instead of 3043/3044. Which pair a screen listens for
                // decides which method it must call.
                BroadcastHandler.sendMsg(3047);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3048, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.updateRelationName(familyId, nickName, callback);
    }
    /**
     * 根据MAC地址获得产品信息和gid
     * @param mac
     */
    public static void getGidByMac(final String mac) {
        final HttpCallback<GidByMacInfo> callback = new HttpCallback<GidByMacInfo>() {
            @Override
            public void onSuccess(GidByMacInfo info) {

                // The queried MAC is stored on the result with setImei before the broadcast, so
                // receivers get it back. A null result is still broadcast with 9052, so receivers
                // must check for null.
                if(info != null) {
                    info.setImei(mac);
                }
                BroadcastHandler.sendMsg(9052, info);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9053, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getByPath(mac, callback);
    }
    /**
     * 根据imei查询imei卡信息
     * @param imei
     */
    public static void getImeiCardInfo(String imei) {
        final HttpCallback<IMEICardInfo> callback = new HttpCallback<IMEICardInfo>() {
            @Override
            public void onSuccess(IMEICardInfo imeiCardInfo) {
                // The card info is forwarded as received with 2104; failures carry the parsed text
                // with 2105.
                BroadcastHandler.sendMsg(2104, imeiCardInfo);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2105, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getCardByImei(imei, callback);
    }
    /**
     * 发送邮箱或者手机验证码
     * @param phoneNumber
     */
    public static void sendValCode2(String phoneNumber, EnumData.UserType type, final EnumData.ValCodeType valCodeType) {

        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {

                // The success broadcast carries the ValCodeType that was requested, so a screen
                // that asks for codes for different purposes can match the reply.
                // sendValCodeWithExtra uses the same 1028/1027 pair.
                BroadcastHandler.sendMsg(1028, valCodeType);
            }

            @Override
            public void onFailed(String errorMsg) {

                BroadcastHandler.sendMsg(1027, parseErrorMessage(errorMsg));
            }
        };

        if(AppConfig.voiceHelpFlag) {
            RalvitraSDK.getRequestManager().sendValCode(phoneNumber, type, AppConfig.appCodeName, valCodeType, callback);
        } else {
            RalvitraSDK.getRequestManager().sendValCode(phoneNumber, type, valCodeType, callback);
        }
    }
    /**
     * 修改设备组
     * @param group
     */
    public static void modGroup2(final Group group) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {

                // 修改分组后刷一下内存数据
                DeviceGroup dg = DeviceListManager.getInstance().findById(group.getId());
                // If the group is not in DeviceListManager, the method returns after a warning. A
                // server-side success for an unknown group therefore produces no 2043 broadcast.
                if (dg == null) {
                    LogUtils.logWarn(TAG, "修改分组成功，但是内存中没有找到该分组." + group.getId());
                    return;
                }

                // Only a non-null name is applied: the in-memory group is renamed and the database
                // row under the current openId is updated to match.
                if (group.getName() != null) {
                    dg.setName(group.getName());
                    DBUtil.getInstance().renameGroup(String.valueOf(group.getId()), group.getName(), UserSession.currentUser.getOpenId());
                }

                // A non-null member list replaces the group's members. It is first copied into a
                // HashSet, so duplicate ids collapse; for example ["d1","d1","d2"] becomes {d1,
                // d2}. The set is then saved to the database under the current user's openId.
                List<String> members = group.getDids();
                if (members != null) {
                    HashSet<String> userSet = new HashSet<>();
                    for(int i=0; i<members.size(); i++){
                        userSet.add(members.get(i));
                    }
                    dg.setMembers(userSet);
                    DBUtil.getInstance().saveGroupMembers(group.getId(), userSet, UserSession.currentUser.getOpenId());
                }
                // 2043 carries the group id boxed as an Integer and is sent only after both the
                // in-memory and the database updates.
                BroadcastHandler.sendMsg(2043, Integer.valueOf(group.getId()));
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2044, parseErrorMessage(errorMsg));
            }
        };

        RalvitraSDK.getRequestManager().modGroup(group, callback);
    }
    /**
     * 获取所有离线消息
     */
    public static void getOfflineMsgs2() {

        HttpCallback<List<OfflineMsg>> callback = new HttpCallback<List<OfflineMsg>>() {
            @Override
            public void onSuccess(List<OfflineMsg> offlineMsgs) {
                LogUtils.logError(TAG, "获取离线消息成功.");
                Gson gson = new Gson();
                // Only the four listed cmd values get an action. Any other cmd leaves method null,
                // and that message is skipped without a broadcast.
                for (OfflineMsg msgDetailInfo : offlineMsgs) {
                    String cmd = msgDetailInfo.getCmd();
                    String method = null;
                    if ("alarm".equals(cmd)) {
                        method = "";
                    } else if ("message".equals(cmd)) {
                        method = "";
                    } else if ("notify".equals(cmd)) {
                        method = "";
                    } else if ("fault".equals(cmd)) {
                        method = "";
                    }

                    if (method != null) {
                        Intent intent = new Intent();
                        String clsName = null;
                        // With SdkConfig.useAppPackageReceiver set, the receiver class name is
                        // built from this app's package name; otherwise a fixed class name is
                        // used. The ComponentName makes the intent explicit, so only that receiver
                        // class inside this app's package gets it.
                        if (SdkConfig.useAppPackageReceiver) {
                            clsName = AppContext.context.getPackageName() + ".receiver.RalvitraMsgReceiver";
                        } else {
                            clsName = "com.garrevan.garrevan.receiver.RalvitraMsgReceiver";
                        }

                        intent.setComponent(new ComponentName(AppContext.context.getPackageName(), clsName));
                        // Each message is sent as Gson JSON, along with the current user's uid and
                        // isOfflineMsg set to true, so the receiver can tell replayed messages
                        // from live ones.
                        intent.putExtra("msgDetailInfo", gson.toJson(msgDetailInfo));

                        intent.putExtra("userId", UserSession.currentUser.getUid());
                        intent.putExtra("isOfflineMsg", true);
                        intent.setAction(method);
                        // When AppConfig2.broadcastPermission is set, the broadcast is delivered
                        // only to receivers that hold that permission; otherwise it is sent with
                        // no permission requirement.
                        if (AppConfig2.broadcastPermission != null)
                            AppContext.context.sendBroadcast(intent, AppConfig2.broadcastPermission);
                        else
                            AppContext.context.sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                // Failures are only logged, so offline messages that could not be fetched are not
                // retried here.
                LogUtils.logWarn(TAG, "" + errorMsg + " - " + parseErrorMessage(errorMsg));
            }
        };

        RalvitraSDK.getRequestManager().getOfflineMsgs(callback);
    }
    /**
     * 获取省/直辖市列表(中国)
     * @param page
     */
    public static void getProvinces2(int page) {
        final HttpCallback<List<Province>> callback = new HttpCallback<List<Province>>() {
            @Override
            public void onSuccess(List<Province> provinces) {
                // The provinces are stored in the adapter package's AppConfig, written with its
                // full name because the imported AppConfig is a different class. 10050 carries no
                // payload, so receivers read the list from that static field.
                com.garrevan.garrevan.adapter.AppConfig.provinces = provinces;
                BroadcastHandler.sendMsg(10050);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10051, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().getProvinces(page, callback);
    }
    /**
     * 通过apicode获取自定义app的所有版本信息
     * @param appCodeName
     */
    public static void getAppVersion(String appCodeName) {
        final HttpCallback<AppVersion> callback = new HttpCallback<AppVersion>() {
            @Override
            public void onSuccess(AppVersion appVersion) {
                // Unlike checkAppVersion, this method only records AppContext.appVersion and
                // broadcasts it with 9000; no error-code or catalog checks follow, though both use
                // ApiClient.getVersionInfo.
                AppContext.appVersion = appVersion;
                BroadcastHandler.sendMsg(9000, appVersion);
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.logWarn(TAG, "" + errorMsg);
                BroadcastHandler.sendMsg(9029, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getVersionInfo(appCodeName, callback);
    }
    /**
     * 设备恢复出厂设置
     * @param did
     * @param passWord
     * @param phoneNumber
     */
    public static void resetDevice2(final String did, String passWord, String phoneNumber) {

        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success broadcasts the did and reloads the device list, so 9027 arrives before
                // the reload's own 2003 or 2040.
                BroadcastHandler.sendMsg(9027, did);
                loadDeviceList();
                LogUtils.logError(TAG,"设备恢复出厂设置成功.");
            }

            @Override
            public void onFailed(String errorMsg) {
                // 提示恢复出厂设置失败
                BroadcastHandler.sendMsg(9028);
                // The parsed error reaches only the log; the 9028 broadcast just above has no
                // payload.
                LogUtils.logWarn(TAG,""+errorMsg+" - "+parseErrorMessage(errorMsg));
            }
        };

        // The target id is stored in AppContext.resetDeviceId before the request is sent. It is
        // not cleared by either callback, so it keeps the last reset target after the request
        // completes.
        AppContext.resetDeviceId = did;
        RalvitraSDK.getRequestManager().resetDevice(did, passWord, phoneNumber, callback);
    }
    /**
     * 通过第三方设备型号查询模组和设备信息
     * @param thirdModel
     * @param type
     */
    public static void getModelInfoByThirdModel2(final String thirdModel, String type) {

        final HttpCallback<DeviceModelMapInfo> callback = new HttpCallback<DeviceModelMapInfo>() {
            @Override
            public void onSuccess(DeviceModelMapInfo deviceModelMapInfo) {
                // The thirdModel string is copied onto the result so receivers know which lookup
                // answered.
                deviceModelMapInfo.setThirdModel(thirdModel);
                BroadcastHandler.sendMsg(2095, deviceModelMapInfo);
            }

            @Override
            public void onFailed(String errorMsg) {
                // A failure sends two broadcasts in order: first 2096 with the parsed error, then
                // 2125 with the thirdModel that failed.
                BroadcastHandler.sendMsg(2096, parseErrorMessage(errorMsg));

                BroadcastHandler.sendMsg(2125, thirdModel);
            }
        };
        RalvitraSDK.getRequestManager().getModelInfoByThirdModel(thirdModel, type, callback);
    }

    /**
     * 用户注销
     */
    public static void logoff2() {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 1050 with no payload. Unlike logout2, nothing here clears
                // UserSession, so the receiver decides what to reset.
                BroadcastHandler.sendMsg(1050);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1051, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().logoff(callback);
    }

    /**
     * 获取设备联网详细信息
     * @param modelId
     */
    public static void getDeviceModelConfig(final String modelId) {
        final HttpCallback<DeviceConfigType> callback = new HttpCallback<DeviceConfigType>() {
            @Override
            public void onSuccess(DeviceConfigType deviceConfigType) {
                // This does the same as getDeviceConfigType but calls
                // ApiClient.getAgentNetworkType and reports on 2100/2101. The modelId is stamped
                // onto the result the same way.
                deviceConfigType.setModelId(modelId);
                BroadcastHandler.sendMsg(2100, deviceConfigType);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2101, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getAgentNetworkType(modelId, callback);
    }
    /**
     * 获取设备用户
     * @param did
     */
    public static void getDeviceUsers2(String did) {
        HttpCallback<List<User>> callback = new HttpCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                // The user list for the device is forwarded as received with 2056.
                BroadcastHandler.sendMsg(2056, users);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2057, parseErrorMessage(errorMsg));
            }
        };

        RalvitraSDK.getRequestManager().getDeviceUsers(did, callback);
    }
    /**
     * 检查远程固件版本
     * @param did
     */
    public static void getDeviceVersion2(final String did) {

        HttpCallback<DeviceVersion> callback = new HttpCallback<DeviceVersion>() {
            @Override
            public void onSuccess(DeviceVersion deviceVersion) {

                // If the response has neither a device nor a module section, the method returns
                // early, with no status text, no cache update and no 9032 broadcast.
                if ((deviceVersion.getDevice() == null) && (deviceVersion.getModule() == null)) {
                    LogUtils.logWarn(TAG,"");
                    return;
                }

                // The device firmware section comes first. A non-null new device version sets the
                // status text, and the module section is checked only when that did not. If
                // neither has a new version, a third status text is set. A response with at least
                // one section therefore makes exactly one updateStatusText call.
                boolean hasNotify = false;
                DeviceVersion.DevVer devVer = deviceVersion.getDevice();
                if (devVer != null) {
                    if (deviceVersion.getDevice().getNewVer() != null) {
                        hasNotify = true;
                        DeviceViewHelper.updateStatusText(did, "");
                    }
                }

                if (!hasNotify) {
                    if (deviceVersion.getModule() != null) {
                        if (deviceVersion.getModule().getNewVer() != null) {
                            hasNotify = true;

                            DeviceViewHelper.updateStatusText(did, "");
                        }
                    }
                }

                if (!hasNotify) {
                    DeviceViewHelper.updateStatusText(did, "");
                }

                // The whole version response is cached under the did in UpgradeInfoCache before
                // 9032 is sent, so receivers can read the upgrade details from the cache as soon
                // as they are told.
                UpgradeInfoCache.getInstance().cacheFromVersion(did, deviceVersion);

                BroadcastHandler.sendMsg(9032, did);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9033, parseErrorMessage(errorMsg));
            }
        };

        RalvitraSDK.getRequestManager().getDeviceVersion(did, callback);
    }

    /**
     * 最新产品资讯/答疑解惑
     * @param appCodeName
     * @param page
     */
    public static void getLatestNews(String appCodeName, int page) {
        final HttpCallback<List<LatestNews>> callback = new HttpCallback<List<LatestNews>>() {
            @Override
            public void onSuccess(List<LatestNews> latestNewses) {
                // getLatestNews and getLatestNewsPaged both produce List<LatestNews>, but they
                // call different ApiClient methods and report on different codes (10034/10035
                // here, 10030/10031 there).
                BroadcastHandler.sendMsg(10034, latestNewses);
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.logWarn(TAG, "" + errorMsg);
                BroadcastHandler.sendMsg(10035, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getLatestVersion(appCodeName, page, callback);
    }
    /**
     * 获取区县列表(中国)
     * @param page
     */
    public static void getDistricts2(final int page) {
        final HttpCallback<City> callback = new HttpCallback<City>() {
            @Override
            public void onSuccess(City city) {
                // District lists are stored in AppConfig.districtMap under the page argument, so
                // each page value keeps its own entry and a repeat request for the same page
                // replaces it. The broadcast carries that page key.
                com.garrevan.garrevan.adapter.AppConfig.districtMap.put(page, city.getDistrictList());
                BroadcastHandler.sendMsg(100576, page);
            }

            @Override
            public void onFailed(String errorMsg) {
                // On failure, the map entry for this page is left untouched, so any earlier result
                // for it stays readable.
                BroadcastHandler.sendMsg(10077, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().getDistricts(page, callback);
    }
    /**
     * 获取用户的场景模式和设备列表
     */
    public static void getSceneUserDevices2() {
        final HttpCallback<SceneUserDevice> callback = new HttpCallback<SceneUserDevice>() {
            @Override
            public void onSuccess(SceneUserDevice sceneUserDevice) {
                // The combined scene and device data is forwarded as received with 10056.
                BroadcastHandler.sendMsg(10056, sceneUserDevice);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10057, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().getSceneUserDevices(callback);
    }
    /**
     * 修改家庭成员昵称
     * @param familyId
     * @param name
     */
    public static void modFamilyMember(final String familyId, String name) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // This shares ApiClient.updateRelationName with updateFamilyInfo; only the result
                // codes (3043/3044) tell the two apart.
                BroadcastHandler.sendMsg(3043);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3044, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.updateRelationName(familyId, name, callback);
    }
    /**
     * 发送邮箱或者手机验证码
     * @param phoneNumber
     */
    public static void sendValCodeWithExtra(String phoneNumber, EnumData.UserType type, final EnumData.ValCodeType valCodeType, String appCode) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                BroadcastHandler.sendMsg(1028, valCodeType);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1027, parseErrorMessage(errorMsg));
            }
        };
        // This method always sends the caller's appCode, with no voiceHelpFlag switch, and reports
        // on the same 1028/1027 pair as sendValCode2.
        RalvitraSDK.getRequestManager().sendValCode(phoneNumber, type, appCode, valCodeType, callback);
    }
    /**
     * 获取城市天气列表
     */
    public static void getWeathers2() {
        final HttpCallback<List<Weather>> callback = new HttpCallback<List<Weather>>() {
            @Override
            public void onSuccess(List<Weather> weathers) {
                // The weather list is stored in a static field of the adapter AppConfig; 10054 has
                // no payload.
                com.garrevan.garrevan.adapter.AppConfig.weathers = weathers;
                BroadcastHandler.sendMsg(10054);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10055, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().getWeathers(callback);
    }

    /**
     * 最新-产品分页
     * @param appCodeName
     * @param pageNum
     * @param pageSize
     */
    public static void getLatestNewsPaged(String appCodeName, int pageNum, int pageSize) {
        final HttpCallback<List<LatestNews>> callback = new HttpCallback<List<LatestNews>>() {
            @Override
            public void onSuccess(List<LatestNews> latestNewses) {
                // This is the paged variant: pageNum and pageSize go to ApiClient.getFindList, and
                // each page's list is broadcast on its own.
                BroadcastHandler.sendMsg(10030, latestNewses);
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.logWarn(TAG, "" + errorMsg);
                BroadcastHandler.sendMsg(10031, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getFindList(appCodeName, pageNum, pageSize, callback);
    }
    /**
     * 删除自定义情景模式
     * @param sceneId
     */
    public static void deleteCustomSmartScene2(String sceneId) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 10066 with no payload; no local scene list is kept here to update.
                BroadcastHandler.sendMsg(10066);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10067, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().deleteCustomSmartScene(sceneId, callback);
    }
    /**
     * 修改定义情景模式名称
     * @param sceneId
     * @param name
     */
    public static void editCustomSmartSceneName2(String sceneId, String name) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // This shares 10064/10065 with editCustomSmartScene2, so a listener cannot tell a
                // rename from a full edit.
                BroadcastHandler.sendMsg(10064);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10065, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().editCustomSmartSceneName(sceneId, name, callback);
    }
    /**
     * 获取推荐的智能情景模式列表
     * @param type 区域类型
     */
    public static void getRecommendSmartScenes2(int type) {
        final HttpCallback<List<SmartScene>> callback = new HttpCallback<List<SmartScene>>() {
            @Override
            public void onSuccess(List<SmartScene> smartScenes) {
                // The recommended scene list for the given area type is forwarded as received with
                // 10041.
                BroadcastHandler.sendMsg(10041, smartScenes);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10042, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().getRecommendSmartScenes(type, callback);
    }
    /**
     * 校验邮箱或者手机验证码
     * @param phoneNumber
     * @param valCode
     * @param type
     */
    public static void checkValCode2(final String phoneNumber, String valCode, EnumData.UserType type, final EnumData.ValCodeType valCodeType) {
        final HttpCallback<Custom> callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom custom) {
                JSONObject jsonObject = null;
                try {
                    // The verification result is JSON inside Custom. A "token" field yields 1029
                    // with the token string. A success without a token reuses the failure code
                    // 1030 with the raw content, so 1030 receivers must handle both plain text and
                    // parsed error text.
                    jsonObject = new JSONObject(custom.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!jsonObject.has("token")) {
                    LogUtils.logWarn(TAG, "校验成功，但是没有返回token.");
                    BroadcastHandler.sendMsg(1030, custom.getContent());
                } else {
                    BroadcastHandler.sendMsg(1029, jsonObject.optString("token"));
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1030, parseErrorMessage(errorMsg));
            }
        };

        // The same voiceHelpFlag switch as in modEmailVerified decides whether
        // AppConfig.appCodeName is sent.
        if(AppConfig.voiceHelpFlag) {
            RalvitraSDK.getRequestManager().checkValCode(phoneNumber, valCode, type, valCodeType, AppConfig.appCodeName, callback);
        } else {
            RalvitraSDK.getRequestManager().checkValCode(phoneNumber, valCode, type, valCodeType, callback);
        }
    }
    /**
     * 添加家庭成员
     * @param phoneOrEmail
     * @param appCode
     */
    public static void addFamilyMember(String phoneOrEmail, String appCode) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 3035 with no payload; this method does not refresh any family
                // list.
                BroadcastHandler.sendMsg(3035);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3036, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.addRelation(phoneOrEmail, appCode, callback);
    }
    /**
     * 获取设备充值记录
     * @param page
     * @param pageSize
     */
    public static void getChargingRecords(int page, int pageSize) {
        final HttpCallback<List<DeviceChargingRecord>> callback = new HttpCallback<List<DeviceChargingRecord>>() {
            @Override
            public void onSuccess(List<DeviceChargingRecord> deviceChargingRecordList) {
                // The charging records for the requested page are forwarded as received with 2102.
                BroadcastHandler.sendMsg(2102, deviceChargingRecordList);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2103, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getChargingRecords(page, pageSize, callback);
    }
    /**
     * 可用于情景模式中的设备
     * @param page
     * @param pageSize
     */
    public static void getSceneRecommendDevices2(int page, int pageSize) {
        final HttpCallback<List<SceneRecommendDevice>> callback = new HttpCallback<List<SceneRecommendDevice>>() {
            @Override
            public void onSuccess(List<SceneRecommendDevice> sceneRecommendDevices) {
                // The page of scene-capable devices is forwarded with 10070.
                BroadcastHandler.sendMsg(10070, sceneRecommendDevices);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10071, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().getSceneRecommendDevices(page, pageSize, callback);
    }
    /**
     * 情景记录
     * @param page
     * @param pageSize
     */
    public static void getSmartSceneRecords2(int page, int pageSize) {
        final HttpCallback<List<SceneRecord>> callback = new HttpCallback<List<SceneRecord>>() {
            // The single-argument onSuccess is left empty. Results are sent from the overload that
            // also receives total, as a map with keys "total" and "result"; one page of 20 out of
            // 42 gives {total=42, result=[20 records]}.
            @Override
            public void onSuccess(List<SceneRecord> sceneRecords) {
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10075, parseErrorMessage(errorMsg));
            }

            @Override
            public void onSuccess(List<SceneRecord> sceneRecords, int total) {
                Map<String, Object> infos = new HashMap<>();
                infos.put("total", total);
                infos.put("result", sceneRecords);
                BroadcastHandler.sendMsg(10074, infos);
            }
        };
        SceneSDK.getRequestManager().getSmartSceneRecords(page, pageSize, callback);
    }
    /**
     * 更新用户资料
     * @param openId
     * @param name
     * @param nickName
     * @param avatarPath
     * @param phone
     */
    public static void updateUserProfile(String openId, String name, String nickName, String avatarPath, String phone) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // This reports on 1023/1024, the same pair as updateUserAttribute, so listeners
                // cannot tell the two requests apart by code.
                BroadcastHandler.sendMsg(1023);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1024, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.submitDeviceFeedback(openId, name, nickName, avatarPath, phone, callback);
    }
    /**
     * 校验邮箱或者手机验证码
     * @param phoneNumber
     * @param valCode
     * @param type
     * @param valCodeType
     * @param appCode
     */
    public static void checkValCodeWithExtra(final String phoneNumber, String valCode, EnumData.UserType type, final EnumData.ValCodeType valCodeType, String appCode) {
        final HttpCallback<Custom> callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom custom) {

                // The token handling matches checkValCode2: 1029 with the token, or 1030 with the
                // raw content when no token is present. This variant always passes the caller's
                // appCode.
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(custom.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!jsonObject.has("token")) {
                    LogUtils.logWarn(TAG, "校验成功，但是没有返回token.");
                    BroadcastHandler.sendMsg(1030, custom.getContent());
                } else {
                    BroadcastHandler.sendMsg(1029, jsonObject.optString("token"));
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1030, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().checkValCode(phoneNumber, valCode, type, valCodeType, appCode, callback);
    }
    /**
     * 获取APP设备意见反馈及回复列表
     * @param page
     * @param pageSize
     */
    public static void getDeviceFeedback(int page, int pageSize) {
        final HttpCallback<List<DeviceFeedbackAndResponse>> callback = new HttpCallback<List<DeviceFeedbackAndResponse>>() {
            @Override
            public void onSuccess(List<DeviceFeedbackAndResponse> deviceFeedbackAndResponseList) {
                // The result is only logged; neither outcome sends a broadcast, so no screen is
                // updated from this call.
                LogUtils.logError(TAG, "获取设备意见反馈及回复列表成功.");
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.logWarn(TAG, "" + errorMsg);
            }
        };
        ApiClient.getFeedbacks(page, pageSize, callback);
    }
    /**
     * 用户注册
     * @param builder
     */
    public static void registerUser(final User builder, final EnumData.UserType type, String method) {
        final HttpCallback<Custom> callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom custom) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(custom.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A successful registration is recognised by an "openId" field in the response.
                // Without it only a warning is logged, and neither 1019 nor 1020 is sent.
                if (!jsonObject.has("openId")) {
                    LogUtils.logWarn(TAG, "用户注册成功，但是没有返回UID.");
                } else {
                    builder.setOpenId(jsonObject.optString("openId"));
                    // The login name is taken from the email for EMAIL registrations and from the
                    // telephone number for every other type.
                    if (EnumData.UserType.EMAIL == type) {
                        UserSession.setLoginName(builder.getEmail());
                    } else {
                        UserSession.setLoginName(builder.getTelephone());
                    }
                    // The session password is stored as the 32-character result of
                    // RalvitraSDKUtil.md5. A new User holding only the session's login name and
                    // that hash is then passed to the message manager's login with the argument
                    // 10001.
                    UserSession.currentUser.setPassword(RalvitraSDKUtil.md5(builder.getPassword(), 32));
                    User builder2 = new User();
                    builder2.setLoginName(UserSession.currentUser.getLoginName());
                    builder2.setPassword(UserSession.currentUser.getPassword());

                    // AppContext.registerLogin is set just before login, so other code can tell
                    // this login follows a registration. 1019 is sent right after login() is
                    // called.
                    AppContext.registerLogin = true;
                    RalvitraSDK.getMessageManager().login(builder2, 10001);
                    BroadcastHandler.sendMsg(1019);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1020, parseErrorMessage(errorMsg));
            }
        };
        if(AppConfig.voiceHelpFlag) {
            RalvitraSDK.getRequestManager().regUser(builder, type, method, AppConfig.appCodeName, callback);
        } else {
            RalvitraSDK.getRequestManager().regUser(builder, type, method, callback);
        }
    }
    /**
     * 图片下载
     * @param targetFolder
     * @param handler
     * @param pathName
     */
    public static void loadImage(String pathName, final String targetFolder, final Handler handler) {
        final HttpCallback<FileDownload> callback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload fileDownload) {
                try {
                    // This saves into targetFolder without overwrite, so an existing file is
                    // reused and still reported as success.
                    saveDownloadFile(fileDownload, targetFolder, false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("file download fail");
                    return;
                }
                // Results go to the caller's Handler, not to BroadcastHandler: what=1 with the
                // stored file name on success, what=0 with the parsed error on failure. A null
                // handler means nothing is reported. A save error reaches onFailed as "file
                // download fail", which parseErrorMessage turns into the server-unreachable
                // string.
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = CommonUtils.stripImageSuffix(fileDownload.getFileName());
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = parseErrorMessage(errorMsg);
                    handler.sendMessage(msg);
                }
            }
        };
        RalvitraSDK.getRequestManager().imageLoader(pathName, callback);
    }
    /**
     * 获取城市列表(中国)
     * @param page
     */
    public static void getCities2(final int page) {
        final HttpCallback<Province> callback = new HttpCallback<Province>() {
            @Override
            public void onSuccess(Province province) {
                // This follows the same scheme as getDistricts2: the returned province's cities
                // are stored in cityMap under the page argument, and the page is broadcast with
                // 10052.
                com.garrevan.garrevan.adapter.AppConfig.cityMap.put(page, province.getCityList());
                BroadcastHandler.sendMsg(10052, page);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10053, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().getCities(page, callback);
    }
    /**
     * 用户注册
     * @param builder
     */
    public static void registerUserWithCode(final User builder, final EnumData.UserType type, String method, String extra) {
        final HttpCallback<Custom> callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom custom) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(custom.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!jsonObject.has("openId")) {
                    LogUtils.logWarn(TAG, "用户注册成功，但是没有返回UID.");
                } else {
                    // The flow matches registerUser: openId check, login name by type, MD5
                    // password, then login and 1019. The only difference is that extra is always
                    // passed to regUser instead of the voiceHelpFlag switch.
                    builder.setOpenId(jsonObject.optString("openId"));
                    if (EnumData.UserType.EMAIL == type) {
                        UserSession.setLoginName(builder.getEmail());
                    } else {
                        UserSession.setLoginName(builder.getTelephone());
                    }
                    UserSession.currentUser.setPassword(RalvitraSDKUtil.md5(builder.getPassword(), 32));

                    User builder2 = new User();
                    builder2.setLoginName(UserSession.currentUser.getLoginName());
                    builder2.setPassword(UserSession.currentUser.getPassword());

                    AppContext.registerLogin = true;
                    RalvitraSDK.getMessageManager().login(builder2, 10001);
                    BroadcastHandler.sendMsg(1019);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1020, parseErrorMessage(errorMsg));
            }
        };

        RalvitraSDK.getRequestManager().regUser(builder, type, method, extra, callback);
    }
    /**
     * 获取可用于联动的设备
     * @param page
     * @param pageSize
     * @param matchName
     */
    public static void getRecommendSceneLockDevices2(int page, int pageSize, String matchName) {
        final HttpCallback<List<SceneRecommendDevice>> callback = new HttpCallback<List<SceneRecommendDevice>>() {
            @Override
            public void onSuccess(List<SceneRecommendDevice> sceneRecommendDevices) {
                // The matching devices for the page and name filter are forwarded with 10072.
                BroadcastHandler.sendMsg(10072, sceneRecommendDevices);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10073, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().getRecommendSceneLockDevices(page, pageSize, matchName, callback);
    }
    /**
     * 修改用户
     * @param user
     */
    public static void modUser2(User user) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 1005 with no payload; the User passed in is not copied into
                // UserSession.
                BroadcastHandler.sendMsg(1005);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1006, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().modUser(user, callback);
    }

    /**
     * 绑定手机号
     * @param uid
     * @param phone
     * @param valCode
     * @param appCode
     */
    public static void bindPhone2(String uid, String phone, String valCode, String appCode) {
        // Two callbacks go to the SDK. The first reports on 1046/1047 and sends no error text on
        // failure. The second reports on 1048/1049 and carries the parsed error.
        final HttpCallback<Integer> callback1 = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                BroadcastHandler.sendMsg(1046);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1047);
            }
        };
        final HttpCallback<Integer> callback2 = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                BroadcastHandler.sendMsg(1048);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1049, parseErrorMessage(errorMsg));
            }
        };

        // The same voiceHelpFlag switch as elsewhere decides whether AppConfig.appCodeName is
        // added before the two callbacks.
        if(AppConfig.voiceHelpFlag) {
            RalvitraSDK.getRequestManager().bindPhone(uid, phone, valCode, appCode, AppConfig.appCodeName, callback1, callback2);
        } else {
            RalvitraSDK.getRequestManager().bindPhone(uid, phone, valCode, appCode, callback1, callback2);
        }
    }

    /**
     * 忘记密码
     * @param account
     * @param valCode
     * @param password
     */
    public static void findPwd2(String account, String valCode, String password, EnumData.UserType type) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // After a successful reset, the stored session password is replaced through
                // UserSession.setPassword before 1015 is sent, so receivers see the updated
                // session.
                UserSession.setPassword("");
                BroadcastHandler.sendMsg(1015);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1016, parseErrorMessage(errorMsg));
            }
        };

        if(AppConfig.voiceHelpFlag) {
            RalvitraSDK.getRequestManager().findPwd(account, valCode, password, type, AppConfig.appCodeName, callback);
        } else {
            RalvitraSDK.getRequestManager().findPwd(account, valCode, password, type, callback);
        }
    }

    /**
     * 忘记密码
     * @param account
     * @param valCode
     * @param password
     * @param appCode
     */
    public static void findPwdWithCode(String account, String valCode, String password, EnumData.UserType type, String appCode) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // This is the same as findPwd2 but always sends the caller's appCode instead of
                // using the voiceHelpFlag switch.
                UserSession.setPassword("");
                BroadcastHandler.sendMsg(1015);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1016, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().findPwd(account, valCode, password, type, appCode, callback);
    }

    /**
     * 绑定设备
     * @param deviceSecret
     * @param deviceCode
     * @param deviceName
     */
    public static void bindDeviceToUser(String deviceSecret, String deviceCode, final String deviceName) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Unlike the other bind methods here, success does not reload the device list. It
                // broadcasts the deviceName with 2110.
                BroadcastHandler.sendMsg(2110, deviceName);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2111, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.bindDevice(deviceSecret, deviceCode, callback);
    }


    /**
     * 将下载的文件保存到本地路径下
     * @param file
     * @param type
     * @param overwriteIfExisted
     * @param callback
     * @throws IOException
     */
    public static void saveDownloadFile(FileDownload file, String type, boolean overwriteIfExisted, HttpCallback callback) throws IOException {

        InputStream is = file.getInputStream();
        // The name is read from the download object after stripImageSuffix. Callers that want a
        // particular name, such as getAvatar2 and downloadFile2, set it on the object before
        // calling.
        String fileName = CommonUtils.stripImageSuffix(file.getFileName());
        long fileSize = file.getFileSize();

        if(fileName != null){

            // Files go under Constant.cloudBaseDirAlt, plus a type subfolder when type is
            // non-null. Type "Avatar" with name "a1" gives base/Avatar/a1, while a null type
            // writes straight into base.
            String path = Constant.cloudBaseDirAlt + File.separator;
            if(type != null){
                path += (type + File.separator);
            }

            String fullName = path + fileName;
            // The target must resolve inside that folder. A name such as "../x" canonicalises to a
            // path outside it and is refused with an IOException before anything is deleted or
            // written.
            if (!isInsideFolder(new File(path), new File(fullName))) {
                LogUtils.logError(TAG, "Invalid file name: " + fileName);
                throw new IOException("Invalid file name: " + fileName);
            }
            // When a cached file already exists and overwrite is off, the method returns with no
            // write, which callers treat as success. With overwrite on, the old file is deleted
            // first and written again below.
            if (ImageStorageUtils.isCachedFileExists(type, fileName)) {
                if(!overwriteIfExisted) {
                    LogUtils.logError(TAG, "" + fileName + "存在无需下载.");
                    return;
                }
                LogUtils.logError(TAG,""+fileName+"");
                File file2 = new File(fullName);
                file2.delete();
            }

            File folder = new File(path);
            // Data is copied in chunks of up to 512 bytes.
            byte[] buffer = new byte[512];
            // A missing folder is created together with any missing parents. A failed mkdirs
            // throws, so callers see the same IOException path as for a bad name.
            if(!(folder.isDirectory())){
                if(folder.mkdirs()){
                }else{
                    LogUtils.logError(TAG, "Create folder failed!" + type);
                    throw new IOException("Create folder failed!" + type);
                }
            }

            FileOutputStream fos = new FileOutputStream(new File(fullName));
            int readSize = 0;
            long currentProgress = 0;
            long total = fileSize;
            int percentage = 0;
            int step = 5;//percentages for step
            // When the reported size is 0, total becomes 10000 so the percentage below never
            // divides by zero. Progress is then computed against 10000 bytes rather than the real
            // size.
            if(total == 0){
                total = 10000;
            }
            while ((readSize = is.read(buffer)) != -1) {
                currentProgress += readSize;
                if(callback != null) {
                    // Progress goes only to a non-null callback, and only when the percentage has
                    // grown by more than step (5) points since the last report. For a 1000-byte
                    // file read 512 bytes at a time, the first chunk gives 51 and is reported; the
                    // second gives 100 and is reported too.
                    int percent = (int) (((float) currentProgress / total) * 100);
                    if((percent - percentage) > step) {
                        percentage = percent;
                        callback.onProgress(percent);
                    }
                }
                fos.write(buffer, 0, readSize);
            }

            // The output file and the download's input stream are both closed here, after the copy
            // loop reaches the end of the input.
            fos.close();
            is.close();
        } else {
            // A download with no name is refused. Callers that catch Exception, such as
            // getAvatar2, loadImage and downloadFile2, turn this into their failure path.
            throw new IOException("Download has no file name");
        }
    }

    private static boolean isInsideFolder(File folder, File target) throws IOException {
        // Both paths are canonicalised, which removes "." and ".." and resolves symbolic links. A
        // separator is added to the base so a sibling folder with the same prefix does not pass:
        // base /data/cache becomes "/data/cache/", which "/data/cache2/f" does not start with. The
        // folder itself also fails, because its canonical path lacks that trailing separator.
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }
    /**
     * 获取用户分享码
     * @param uid
     */
    public static void getShareCodeByUser(String uid) {
        final HttpCallback<Custom> callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom custom) {
                // The JSON handling is the same as in getShareCode2, with codes 9040/9041. The
                // request goes through ApiClient with AppConfig.appCodeName and the uid.
                try {
                    JSONObject jsonObject = new JSONObject(custom.getContent());
                    BroadcastHandler.sendMsg(9040, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9041, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getBaseInfo(AppConfig.appCodeName, uid, callback);
    }
    /**
     * 绑定设备到用户上面
     * @param deviceSecret
     * @param deviceCode
     * @param userCode
     * @param deviceName
     * @param excId
     */
    public static void bindDevice2(final String deviceSecret, String deviceCode, final String userCode, final String deviceName, String excId) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // The first argument, here deviceSecret, is what the success broadcast carries.
                // bindDeviceWithDefaults passes an excId in that position, so 3014 then carries
                // the excId.
                BroadcastHandler.sendMsg(3014, deviceSecret);
                loadDeviceList();
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3015, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().bindDevice(deviceSecret, deviceCode, userCode, deviceName, excId, callback);
    }

    /**
     * 设备绑定
     *
     * @param excId 配网ID
     */
    public static void bindDeviceWithDefaults(String excId, String deviceCode, final String userCode, final String deviceName) {
        // excId is passed in the deviceSecret position and null as the last argument, so this call
        // uses bindDevice2's callback with its 3014/3015 codes and its list reload.
        bindDevice2(excId, deviceCode, userCode, deviceName, null);
    }
    /**
     * 设备绑定
     *
     * @param excId 配网ID
     */
    public static void bindDeviceFull(final String excId, String deviceCode, final String userCode, final String deviceName, String did, String mac, String deviceSecret) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success broadcasts the excId and reloads the list. All the identifying values
                // (did, mac, deviceSecret) go to the SDK in one call.
                BroadcastHandler.sendMsg(3014, excId);
                loadDeviceList();
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3015, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().bindDevice(excId, deviceCode, userCode, deviceName, did, mac, deviceSecret, callback);
    }
    /**
     * 接收分享设备
     * @param qrCode
     */
    public static void bindShareDevice2(String qrCode) {
        final HttpCallback<Custom> callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom custom) {
                // The did of the accepted device is read from the JSON response. If parsing
                // throws, did stays null, but 3014 and the list reload still happen. A response
                // without "did" gives the empty optString default.
                String did = null;
                try {
                    JSONObject jsonObject = new JSONObject(custom.getContent());
                    did = jsonObject.optString("did");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BroadcastHandler.sendMsg(3014, did);
                LogUtils.logError(TAG, "");
                loadDeviceList();
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.logWarn(TAG, "bindShareDevice:result=" + errorMsg);
                // Failure uses its own decoding instead of parseErrorMessage, and every case
                // reports on 3032. A JSON error whose code is negative, or missing and so
                // defaulting to "-1", sends the server-unreachable text. A code of 0 or more sends
                // the whole error as a JSONObject, and non-JSON text sends the unreachable text.
                // For example, {"code":"-2"} gives the string and {"code":"15"} gives the object.
                try {
                    JSONObject jsonObject = new JSONObject(errorMsg);
                    String code = jsonObject.optString("code", "-1");
                    if (Integer.valueOf(code).intValue() < 0) {
                        BroadcastHandler.sendMsg(3032, AppContext.context.getString(R.string.tip_server_unconnect));
                    } else {
                        BroadcastHandler.sendMsg(3032, new JSONObject(errorMsg));
                    }
                } catch (JSONException e) {
                    BroadcastHandler.sendMsg(3032, AppContext.context.getString(R.string.tip_server_unconnect));
                    e.printStackTrace();
                }
            }
        };
        RalvitraSDK.getRequestManager().bindShareDevice(qrCode, callback);
    }
    /**
     *  解绑设备
     * @param device
     */
    public static void unbindDevice2(final BaseDevice device) {
        // The id is read once here, and the callback uses it for every cleanup step.
        final String deviceId = device.getId();

        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success removes the device from local stores in order: the DeviceManager2 entry,
                // its parsed messages, the CacheManager key, the DeviceListManager key and its
                // upgrade info. It then sends 3003, reloads the list and disconnects BLE using the
                // original device object passed in.
                DeviceManager2.getInstance().removeDevice(deviceId);
                MsgParser.clearDeviceMsgs(deviceId);
                CacheManager.removeKey(deviceId);
                DeviceListManager.getInstance().removeKey(deviceId);
                UpgradeInfoCache.getInstance().remove(deviceId);
                BroadcastHandler.sendMsg(3003, deviceId);
                loadDeviceList();
                BleManager.getInstance().disconnect(device);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3004, parseErrorMessage(errorMsg));
            }
        };

        // The SDK call takes its own Device type, so the app's BaseDevice is copied into one with
        // ListViewHelper.copyDevice.
        Device device1 = new Device();
        ListViewHelper.copyDevice(device, device1);
        RalvitraSDK.getRequestManager().unbindDevice(device1, callback);
    }

    /**
     *  解绑设备
     * @param did
     * @param unbindType
     * @param userId
     */
    public static void unbindDeviceByRole(final String did, final EnumData.UnbindType unbindType, String userId) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {

                // When the host removes a client (HOST_UNBIND_CLIENT), local state is left alone
                // and the codes are 3030/3031. Every other unbind type disconnects BLE if the
                // device is known, clears the same stores as unbindDevice2 except
                // UpgradeInfoCache, and uses 3003/3004. This variant never reloads the device
                // list.
                if(EnumData.UnbindType.HOST_UNBIND_CLIENT != unbindType) {
                    BaseDevice device2 = DeviceManager2.getInstance().findDevice(did);
                    if(device2 != null) {
                        BleManager.getInstance().disconnect(device2);
                    }
                    DeviceManager2.getInstance().removeDevice(did);
                    MsgParser.clearDeviceMsgs(did);
                    CacheManager.removeKey(did);
                    DeviceListManager.getInstance().removeKey(did);

                    BroadcastHandler.sendMsg(3003, did);
                } else {
                    BroadcastHandler.sendMsg(3030, did);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                if(EnumData.UnbindType.HOST_UNBIND_CLIENT != unbindType) {
                    BroadcastHandler.sendMsg(3004, parseErrorMessage(errorMsg));
                } else {
                    BroadcastHandler.sendMsg(3031, parseErrorMessage(errorMsg));
                }

            }
        };
        RalvitraSDK.getRequestManager().unbindDevice(did, unbindType, userId, callback);
    }

    /**
     * 创建设备分组
     * @param group
     */
    public static void addGroup2(final Group group) {

        HttpCallback<Custom> callback = new HttpCallback<Custom>() {
            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2042, parseErrorMessage(errorMsg));
            }

            @Override
            public void onSuccess(Custom custom) {
                // gid starts at -1 and stays there when the response cannot be parsed or lacks the
                // key. In that case nothing is stored and neither 2041 nor 2042 is sent.
                int gid = -1;
                try {
                    JSONObject json1 = new JSONObject(custom.getContent());
                    gid = json1.getInt("");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // With a parsed id, the id is written onto the caller's Group and copied into a
                // DeviceGroup for DeviceListManager. A group row is then saved under the current
                // openId and the id is broadcast. Members are not saved here; modGroup2 handles
                // them.
                if (gid != -1) {
                    group.setId(gid);
                    DeviceGroup dg = new DeviceGroup();
                    ListViewHelper.copyGroup(group, dg);
                    DeviceListManager.getInstance().addItem(dg);

                    DBUtil.getInstance().saveGroup(String.valueOf(gid), group.getName(), UserSession.currentUser.getOpenId());
                    BroadcastHandler.sendMsg(2041, gid);
                }
            }
        };

        RalvitraSDK.getRequestManager().addGroup(group, callback);
    }
    /**
     * 删除设备分组
     * @param groupId
     */
    public static void delGroup2(final int groupId) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {

                // The list item, the group row and the group-member map rows are removed only when
                // the group is found in memory. 2045 is broadcast with the id either way.
                DeviceGroup dg = DeviceListManager.getInstance().findById(groupId);
                if (dg != null) {
                    DeviceListManager.getInstance().removeItem(dg);
                    DBUtil.getInstance().deleteGroup(String.valueOf(groupId), UserSession.currentUser.getOpenId());
                    DBUtil.getInstance().deleteGroupMap(groupId, UserSession.currentUser.getOpenId());
                }
                BroadcastHandler.sendMsg(2045, Integer.valueOf(groupId));
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2046, parseErrorMessage(errorMsg));
            }
        };

        RalvitraSDK.getRequestManager().delGroup(groupId, callback);
    }

    /**
     * 下载产品分类包
     * @param deviceId
     * @param callback
     */
    public static void queryWithCallback(String deviceId, ICallback callback) {
        // The caller's ICallback is passed straight to ApiClient, so no broadcast and no file
        // saving happen here. downloadCatalog saves and reinstalls the same kind of download
        // itself.
        ApiClient.getCatalogZip(deviceId, callback);
    }
    /**
     * 获取设备使用指南
     * @param deviceRemoteId
     * @param type
     */
    public static void getDeviceGuides(String deviceRemoteId, final int type) {
        final HttpCallback<List<DeviceGuideInfo>> callback = new HttpCallback<List<DeviceGuideInfo>>() {
            @Override
            public void onSuccess(List<DeviceGuideInfo> deviceGuideInfos) {
                // A type of 1 selects codes 2019/2020 and any other value uses 2092/2093. The same
                // type is also sent to the server.
                if(type == 1){
                    BroadcastHandler.sendMsg(2019, deviceGuideInfos);
                }else{
                    BroadcastHandler.sendMsg(2092, deviceGuideInfos);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.logWarn(TAG, "" + errorMsg);
                if(type == 1){
                    BroadcastHandler.sendMsg(2020, parseErrorMessage(errorMsg));
                }else{
                    BroadcastHandler.sendMsg(2093, parseErrorMessage(errorMsg));
                }
            }
        };
        ApiClient.getDeviceIntro(deviceRemoteId, type, callback);
    }

    /***
     * 按位置下载文件
     * @param position
     * @param url
     */
    public static void downloadFileByPosition(final int position, String url) {
        final HttpCallback<FileDownload> callback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload fileDownload) {
                // The position is echoed in both result objects so receivers can match a reply to
                // the item that asked, for example {fileName, position:3} on 9007 or {error,
                // position:3} on 9008. A save error goes to onFailed, so 9008 then carries the
                // server-unreachable text.
                JSONObject jsonObject = new JSONObject();
                String fileName = CommonUtils.stripImageSuffix(fileDownload.getFileName());
                try {
                    saveDownloadFile(fileDownload, "", false, null);
                    jsonObject.put("fileName", fileName);
                    jsonObject.put("position", position);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("file download fail");
                    return;
                }
                BroadcastHandler.sendMsg(9007, jsonObject);
            }

            @Override
            public void onFailed(String errorMsg) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("error", parseErrorMessage(errorMsg));
                    jsonObject.put("position", position);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                BroadcastHandler.sendMsg(9008, jsonObject);
            }
        };
        ApiClient.getByUrl(position, url, callback);
    }

    /**
     * 修改昵称
     * @param phoneNumber
     * @param phoneValCode
     * @param nickName
     */
    public static void updateUserAttribute(String phoneNumber, String phoneValCode, String nickName) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 1023, the same code updateUserProfile uses, so the two requests
                // look the same to listeners.
                BroadcastHandler.sendMsg(1023);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(1024, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.submitFeedback(phoneNumber, phoneValCode, nickName, callback);
    }

    /**
     * 获取自定义APP意见反馈及回复列表
     * @param appCodeName
     * @param page
     * @param pageSize
     */
    public static void getAppFeedbackList(String appCodeName, int page, int pageSize) {
        final HttpCallback<List<AppFeedbackAndResponse>> callback = new HttpCallback<List<AppFeedbackAndResponse>>() {
            @Override
            public void onSuccess(List<AppFeedbackAndResponse> appFeedbackAndResponses) {
                // The list is not forwarded; both outcomes only log.
                LogUtils.logError(TAG, "");
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.logWarn(TAG, "" + errorMsg);
            }
        };
        ApiClient.getFeedbackList(appCodeName, page, pageSize, callback);
    }
    /**
     * 从服务器下载设备资源文件zip包
     * @param deviceType
     */
    public static void downloadDeviceResource(final DeviceType deviceType) {

        final HttpCallback<FileDownload> callback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload fileDownload) {
                try {
                    // The zip is saved with overwrite on and a progress callback whose onProgress
                    // writes each reported percentage into deviceType.setPercent. Its other two
                    // methods do nothing, so saveDownloadFile only ever uses this object for
                    // progress.
                    saveDownloadFile(fileDownload, null, true, new HttpCallback() {
                        @Override
                        public void onProgress(int progress) {
                            deviceType.setPercent(progress);
                        }

                        @Override
                        public void onSuccess(Object o) {}

                        @Override
                        public void onFailed(String errorMsg) {}

                    });
                    String zipFileName = fileDownload.getFileName();
                    LogUtils.logError(TAG, "设备资源文件" + deviceType.getFolder() + "下载成功，准备解压...");

                    // Unpacking is handed to DeviceResourceLoader with the name the server gave,
                    // read from the download object.
                    DeviceResourceLoader.unzipConfig(deviceType, zipFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtils.logWarn(TAG, "保存文件失败：" + e.getMessage());
                    // 删除已经保存的文件吧
                    if (fileDownload.getFileName() != null)
                        ImageStorageUtils.deleteCachedFile("", fileDownload.getFileName());
                    // This path and onFailed both report finishUnzip(deviceType, false), so the
                    // loader hears about request failures and save failures the same way.
                    DeviceResourceLoader.finishUnzip(deviceType, false);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                DeviceResourceLoader.finishUnzip(deviceType, false);
                LogUtils.logWarn(TAG, "设备资源文件" + deviceType.getFolder() + ""+errorMsg+" - "+parseErrorMessage(errorMsg));
            }
        };
        ApiClient.getDeviceConfig(deviceType, callback);
    }

    /**
     * 修改用户设备列表排序
     * @param customC
     */
    public static void sortDevice2(JSONObject customC) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 3028 with no payload; no local order is changed here, so receivers
                // reorder or reload the list themselves.
                BroadcastHandler.sendMsg(3028);
                LogUtils.logError(TAG, "设备排序成功.");
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3029, parseErrorMessage(errorMsg));
                LogUtils.logWarn(TAG, "" + errorMsg);
            }
        };

        RalvitraSDK.getRequestManager().sortDevice(customC, callback);
    }
    /**
     * 文件下载
     * @param fileName httppath
     * @param path 存储的相对路径
     */
    public static void downloadFile2(final String fileName, final String path, final Handler handler) {
        try {
            // The calling thread sleeps 100 ms before the request is built. An interrupt only cuts
            // the wait short, and the request is still sent.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        final HttpCallback<FileDownload> callback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload fileDownload) {
                String fileName2;
                // Naming works as in getAvatar2: the last segment of the requested path when it is
                // given, otherwise the server's name after stripImageSuffix. The name is then
                // written back so saveDownloadFile uses it under the relative folder path.
                if (fileName != null) {
                    fileName2 = fileName.substring(fileName.lastIndexOf("/") + 1);
                } else {
                    fileName2 = CommonUtils.stripImageSuffix(fileDownload.getFileName());
                }
                fileDownload.setFileName(fileName2);

                try {
                    saveDownloadFile(fileDownload, path, false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("file download fail");
                    return;
                }

                // As in loadImage, results go to the caller's Handler with what=1 and the stored
                // name, or what=0 and the parsed error. A null handler means nothing is reported.
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = CommonUtils.stripImageSuffix(fileDownload.getFileName());
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = parseErrorMessage(errorMsg);
                    handler.sendMessage(msg);
                }
            }
        };

        RalvitraSDK.getRequestManager().downloadFile(fileName, callback);
    }

    /**
     * 获取智能情景模式
     * @param start
     * @param limit
     */
    public static void getSmartScenes2(int start, int limit) {
        HttpCallback<List<SmartScene>> callback = new HttpCallback<List<SmartScene>>() {
            @Override
            public void onSuccess(List<SmartScene> smartScenes, int total) {
                Map<String, Object> infos = new HashMap<>();
                infos.put("total", total);
                infos.put("result", smartScenes);
                BroadcastHandler.sendMsg(10043, infos);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10044, parseErrorMessage(errorMsg));
            }

            @Override
            public void onSuccess(List<SmartScene> smartScenes) {

            }
        };
        // The request passes 0, -1, -1 before start and limit. getSmartScenesByFlag sets the
        // second or the third of those to 1.
        SceneSDK.getRequestManager().getSmartScenes(0, -1, -1, start, limit, callback);
    }

    /**
     * 按类型获取智能情景模式
     * @param isAuto
     * @param start
     * @param limit
     */
    public static void getSmartScenesByFlag(final boolean isAuto, int start, int limit) {
        HttpCallback<List<SmartScene>> callback = new HttpCallback<List<SmartScene>>() {
            @Override
            public void onSuccess(List<SmartScene> smartScenes, int total) {
                Map<String, Object> infos = new HashMap<>();
                infos.put("total", total);
                infos.put("result", smartScenes);
                BroadcastHandler.sendMsg(10060, infos);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10061, parseErrorMessage(errorMsg));
            }

            @Override
            public void onSuccess(List<SmartScene> smartScenes) {

            }
        };
        // With isAuto true, 1 goes in the second position; with false, it goes in the third, and
        // the other stays -1. Both cases share codes 10060/10061.
        if(isAuto) {
            SceneSDK.getRequestManager().getSmartScenes(0, 1, -1, start, limit, callback);
        } else {
            SceneSDK.getRequestManager().getSmartScenes(0, -1, 1, start, limit, callback);
        }
    }
    /**
     * 创建自定义情景模式
     * @param sceneId
     */
    public static void createCustomSmartScene2(SmartScene sceneId) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 10058 with no payload; the created scene is not returned or stored
                // here.
                BroadcastHandler.sendMsg(10058);
            }
            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10059, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().createCustomSmartScene(sceneId, callback);
    }
    /**
     * 修改自定义情景模式
     * @param sceneId
     * @param customScene
     */
    public static void editCustomSmartScene2(String sceneId, SmartScene customScene) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // This reports on 10064/10065, the same pair as editCustomSmartSceneName2.
                BroadcastHandler.sendMsg(10064);
            }
            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10065, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().editCustomSmartScene(sceneId, customScene, callback);
    }
    /**
     * 设置智能情景模式开启或关闭
     * @param type
     * @param status
     * @param sceneId
     * @param position
     */
    public static void switchSmartScene2(final int type, final int status, String sceneId, ArrayList<Integer> productIds, ArrayList<String> imeis, ArrayList<Integer> switches, ArrayList<String> adivceKeys, final int position) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // The broadcast echoes type, position and status from this call, not from the
                // server, so the receiver can set the row at that position to the requested
                // status.
                Map<String, Object> infos = new HashMap<>();
                infos.put("type", type);
                infos.put("position", position);
                infos.put("status", status);
                BroadcastHandler.sendMsg(10045, infos);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(10046, parseErrorMessage(errorMsg));
            }
        };
        SceneSDK.getRequestManager().switchSmartScene(type, status, sceneId, productIds, imeis, switches, adivceKeys, callback);
    }

    /**
     * 应用情景模式
     * @param status
     * @param sceneId
     * @param sceneName
     */
    public static void applySmartScene2(final int status, String sceneId, final String sceneName) {
        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Both outcomes carry the scene name. Success sends it as a string; failure sends
                // a map holding "error" and "name".
                BroadcastHandler.sendMsg(10047, sceneName);
            }

            @Override
            public void onFailed(String errorMsg) {
                Map<String, Object> infos = new HashMap<>();
                infos.put("error", parseErrorMessage(errorMsg));
                infos.put("name", sceneName);
                BroadcastHandler.sendMsg(10048, infos);
            }
        };
        SceneSDK.getRequestManager().applySmartScene(status, sceneId, callback);
    }

    /**
     * 创建微信支付订单
     * @param openId
     * @param gift
     * @param actId
     * @param actName
     * @param groupCnt
     * @param did
     * @param transId
     */
    public static void createWeixinPayOrder(String openId, String gift, int actId, String actName, int groupCnt, String did, String transId) {
        HttpCallback<WeiXinPayResult> callback = new HttpCallback<WeiXinPayResult>() {
            @Override
            public void onSuccess(WeiXinPayResult weiXinPayResult) {
                // The payment result object is forwarded as received with 2106.
                BroadcastHandler.sendMsg(2106, weiXinPayResult);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2107, parseErrorMessage(errorMsg));
            }
        };
        ApiClient.payWeixin(openId, gift, actId, actName, groupCnt, did, transId, callback);
    }

    /**
     * 获取网关否连接子设备列表
     * @param pageSize
     * @param pageNum
     * @param did
     */
    public static void getSubDevices(int pageSize, int pageNum, String did) {
        final HttpCallback<List<DeviceSubDeviceInfo>> callback = new HttpCallback<List<DeviceSubDeviceInfo>>() {
            @Override
            public void onSuccess(List<DeviceSubDeviceInfo> deviceSubDeviceInfos) {
                // The page of connected sub-devices is forwarded as received with 2108.
                BroadcastHandler.sendMsg(2108, deviceSubDeviceInfos);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2109, parseErrorMessage(errorMsg));
            }
        };

        ApiClient.getDeviceDevices(pageSize, pageNum, did, callback);
    }

    /**
     * 解绑设备
     * @param deviceSubDeviceInfo
     */
    public static void deleteSubDevice(final DeviceSubDeviceInfo deviceSubDeviceInfo) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success broadcasts the sub-device's MAC, while the request itself is keyed by
                // the parent and child device ids.
                BroadcastHandler.sendMsg(2112, deviceSubDeviceInfo.getMac());
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(2113, parseErrorMessage(errorMsg));
            }
        };

        ApiClient.unbindDevice(deviceSubDeviceInfo.getDeviceId(), deviceSubDeviceInfo.getDeviceIdChild(), callback);
    }

    /**
     * 提交代理公司信息
     * @param company
     * @param contacts
     * @param mobile
     * @param region
     * @param country
     * @param province
     * @param city
     * @param detailAddress
     * @param expectSaleCount
     * @param salePic
     * @param type
     */
    public static void submitDeviceInfo(String company, String contacts, String mobile, int region, int country, int province, int city, String detailAddress, String expectSaleCount, String salePic, int type) {

        HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                BroadcastHandler.sendMsg(9042);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9043, parseErrorMessage(errorMsg));
            }
        };

        // The arguments are passed to ApiClient in the order province, city, region, which differs
        // from this method's own parameter order.
        ApiClient.submitAgentApp(company, contacts, mobile, province, city, region, detailAddress, expectSaleCount, salePic, type, callback);
    }
    /**
     * 查询卡过期时间
     * @param imeiS
     */
    public static void getCard4GInfo(List<String> imeiS) {
        HttpCallback<List<Card4GInfo>> callback = new HttpCallback<List<Card4GInfo>>() {
            @Override
            public void onSuccess(List<Card4GInfo> card4GInfos) {
                // The card info list for the given IMEIs is forwarded with 9044.
                BroadcastHandler.sendMsg(9044, card4GInfos);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9045, parseErrorMessage(errorMsg));
            }
        };

        ApiClient.get4GCardTime(imeiS, callback);
    }
    /**
     * 服务器上传文件
     * @param file
     * @param fileName
     */
    public static void uploadFile2(File file, String fileName) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success sends 9046 with no payload, so the uploaded file's server name or path
                // is not reported here.
                BroadcastHandler.sendMsg(9046);
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(9047, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().uploadFile(file, fileName, callback);
    }

    /**
     *  Device Bind by MAC
     */
    public static void bindDeviceByMac2(final String did, String mac) {

        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success broadcasts the did and reloads the device list, the same as the other
                // bind calls that reload.
                BroadcastHandler.sendMsg(3014, did);
                loadDeviceList();
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3015, parseErrorMessage(errorMsg));
            }
        };

        RalvitraSDK.getRequestManager().bindDeviceByMac(did, mac, callback);
    }

    /**
     * 配网后绑定设备，并上报绑定时的位置
     */
    public static void bindDevice(final String did, String model, String key, String timestamp, String name,
                                  String lat, String lon) {
        final HttpCallback<Integer> callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // Success broadcasts the did and reloads the list. lat and lon go to the server as
                // part of the bind request.
                BroadcastHandler.sendMsg(3014, did);
                loadDeviceList();
            }

            @Override
            public void onFailed(String errorMsg) {
                BroadcastHandler.sendMsg(3015, parseErrorMessage(errorMsg));
            }
        };
        RalvitraSDK.getRequestManager().bindDevice(did, model, key, timestamp, name, lat, lon, callback);
    }

}
