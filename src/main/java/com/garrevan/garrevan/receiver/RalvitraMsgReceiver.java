/*
 * Receives cloud-platform broadcasts and turns them into stored messages, notifications and in-app
 * broadcasts. onReceive picks a handler by action string: alarm, fault, official and notify
 * handlers read a JSON string from "msgDetailInfo" plus "userId" and "isOfflineMsg", build a Msg,
 * save it with MsgParser.saveMsg and reuse the returned id as the notification id, PendingIntent
 * request code and BroadcastHandler payload. Saving must come before showNotification or
 * showDialog, which both read that id. Module-update messages get their own notification path, and
 * a kick-out action hands the client type to AccountManager. Both notification methods share the
 * lazily created channel field.
 */
package com.garrevan.garrevan.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.RequestParams;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.cache.UpgradeInfoCache;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.baseapp.R;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.AccountManager;
import com.garrevan.garrevan.helper.FaultHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.manager.message.channel.UpdateMessage;
import com.ixritec.ralvitra.util.EnumData;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收云平台消息，包括：Alarm消息，Fault消息，Official消息，Notify消息等
 *
 */
public class RalvitraMsgReceiver extends BroadcastReceiver {
    private static final String TAG = RalvitraMsgReceiver.class.getSimpleName();
    /**
     * Null until the first notification on Android O or later, then created once and reused by
     * both notification methods; both builders use the same "MsgNotify" id that this channel
     * registers.
     */
    private NotificationChannel channel = null;

    /**
     * 升级通知
     *
     * @param title   标题
     * @param content 内容
     * @param umsg    升级信息
     */
    private void showUpdateNotification(Context context, String title, String content, UpdateMessage umsg) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Android O the channel stays null, and NotificationCompat ignores the channel id it
        // is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null) {
            channel = new NotificationChannel("MsgNotify", context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MsgNotify");

        // Defaults to now; the message time replaces it, and the catch keeps the default if
        // getTime throws NumberFormatException.
        long time = System.currentTimeMillis();
        try {
            time = umsg.getTime();
        } catch (NumberFormatException e) {
        }

        builder.setContentTitle(title).setContentText(content).setSmallIcon(R.drawable.ic_launcher).setTicker(title).setAutoCancel(true).setWhen(time);

        // Tapping the notification opens the "app_module_update" page with the UpdateMessage under
        // "moduleInfo".
        Intent intent = AppPages.createIntent("app_module_update");

        Bundle bundle = new Bundle();
        bundle.putSerializable("moduleInfo", umsg);
        intent.putExtras(bundle);
        // The request code comes from AppContext.nextSequence(); PendingIntents with the same
        // request code and intent would share one entry and, under FLAG_UPDATE_CURRENT, have their
        // extras replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, Integer.valueOf(AppContext.nextSequence()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // The notification id is the message mid parsed as an int, so a non-numeric mid throws
        // here; cancelUpdateNotification later cancels by a numeric id string of the same kind.
        mNotificationManager.notify(Integer.parseInt(umsg.getMid()), builder.build());
    }

    /**
     * 设备状态处理
     */
    private void dealFaultMsg(final Context context, Intent intent) {
        try {
            // Both the JSON text and userId are required; isOfflineMsg defaults to false when the
            // extra is absent.
            String msg = intent.getStringExtra("msgDetailInfo");
            String userId = intent.getStringExtra("userId");
            boolean isOfflineMsg = intent.getBooleanExtra("isOfflineMsg", false);
            if (msg == null || userId == null) {
                LogUtils.logWarn(TAG, "dealFaultMsg \u6570\u636e\u9519\u8bef.");
                return;
            }

            JSONObject faultJson = new JSONObject(msg);
            LogUtils.logWarn(TAG, "dealFaultMsg faultJson:" + faultJson);

            // Only messages carrying "fids" are processed; anything else is dropped without a log
            // or broadcast.
            if (faultJson.has("fids")) {
                // The device id is "from" unless "sid" is present, which overrides it:
                // {"from":"A","sid":"B"} looks up device B.
                String did = faultJson.optString("from");
                if (faultJson.has("sid")) {
                    did = faultJson.getString("sid");
                }

                // The device is looked up through DeviceManager2 by id alone, so userId plays no
                // part in finding it here.
                BaseDevice device = DeviceManager2.getInstance().findDevice(did);
                if (device == null) {
                    LogUtils.logWarn(TAG, "\u6ca1\u6709\u627e\u5230\u8bbe\u5907.");
                    return;
                }

                // An empty fids array is replaced by [-1] inside faultJson before the array is
                // handed to FaultHelper.updateFaults.
                if (faultJson.optJSONArray("fids").length() == 0) {
                    faultJson.put("fids", new JSONArray("[-1]"));
                }

                // When ProductCatalog has no productId, Constant.cachedLabel is set to the app
                // channel before updateFaults runs.
                if (ProductCatalog.getInstance().productId == null) {
                    Constant.cachedLabel = AppConfig.appChannel;
                }

                // Only entries of type 1 are stored and notified; a null list skips straight to
                // the two closing broadcasts.
                List<RequestParams> parsedMsg = FaultHelper.updateFaults(device, false, faultJson.optJSONArray("fids"), isOfflineMsg);
                if (parsedMsg != null) {
                    for (RequestParams requestParams : parsedMsg) {
                        if (requestParams.getType() == 1) {
                            // 持久化到本地
                            Msg msgMode = new Msg();
                            msgMode.setTitle(device.getName());
                            msgMode.setDeviceId(device.getId());
                            msgMode.setDescription(requestParams.getTitle());
                            msgMode.setContent(requestParams.getContent());
                            msgMode.setIsRead("0");

                            // The "ts" string is stored as given; showNotification later treats a
                            // 10-digit value as seconds and anything else as milliseconds. Without
                            // it the current time in milliseconds is used.
                            String ts = faultJson.optString("ts");
                            if (!TextUtils.isEmpty(ts)) {
                                msgMode.setRecvTime(ts);
                            } else {
                                msgMode.setRecvTime(String.valueOf(System.currentTimeMillis()));
                            }

                            msgMode.setType("typeDevice");
                            msgMode.setLevel("levelFault");
                            msgMode.setUser(userId);
                            // The returned row id is set on msgMode before notifying, because
                            // showNotification parses getId() as its notification id and request
                            // code.
                            long id = MsgParser.saveMsg(msgMode);
                            msgMode.setId(String.valueOf(id));

                            //发送消息
                            BroadcastHandler.sendMsg(9018, String.valueOf(id));
                            // 通知
                            boolean notifySetting = CacheManager.getBoolean(did, true);
                            // The per-device switch is read under the device id itself and
                            // defaults to true; offline messages are stored and broadcast but
                            // never shown.
                            if (notifySetting && !isOfflineMsg) {
                                showNotification(context, msgMode);
                            }

                            DeviceViewHelper.updateDeviceType(device.getId());
                        }
                    }
                }

                // Both broadcasts go out for every fids message whose device was found, even when
                // no entry had type 1; 2082 carries the raw JSON text.
                BroadcastHandler.sendMsg(9035, did);
                //发送消息
                BroadcastHandler.sendMsg(2082, msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消通知
     */
    private void cancelUpdateNotification(Context context, Intent intent) {
        // A null or empty id skips the cancel; the id must be numeric, because Integer.valueOf
        // throws otherwise.
        String id = (String) intent.getSerializableExtra("moduleUpdateSuccess");
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!TextUtils.isEmpty(id)) {
            mNotificationManager.cancel(Integer.valueOf(id));
        }
    }

    /**
     * 处理升级消息
     */
    private void dealModuleUpdate(Context context, Intent intent) {
        // Only a String extra is parsed; any other Serializable leaves umsg null and the method
        // returns.
        Serializable umsgObj = intent.getSerializableExtra("msgDetailInfo");
        UpdateMessage umsg = null;
        if (umsgObj instanceof String) {
            try {
                JSONObject json = new JSONObject((String) umsgObj);
                umsg = new UpdateMessage();
                // If handle reports failure, nothing else happens for this message.
                boolean success = umsg.handle(json);
                if (success == false) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (umsg == null)
            return;
        // Only style 9016 is acted on; other styles are parsed and then dropped.
        if (umsg.getStyle() == 9016) {
            // A message from the device stored in AppContext.otaDeviceId opens the module page,
            // caches the upgrade info and broadcasts 9032, but only while the SDK is ready. A
            // message from any other device gets a status-bar notification. An OTA message that
            // arrives before the SDK is ready is dropped.
            boolean isOta = umsg.getFrom().equals(AppContext.otaDeviceId);
            if (isOta && CloudWindowApp.isSdkReady) {
                DeviceViewHelper.updateStatusText(AppContext.otaDeviceId, "1");
                Intent i = AppPages.createIntent("app_module_view");
                // NEW_TASK is needed because the activity is started from a receiver context
                // rather than an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putSerializable("moduleInfo", umsg);
                i.putExtras(bundle);
                context.startActivity(i);

                JSONObject json = new JSONObject();
                JSONObject upinfo = new JSONObject();
                try {
                    upinfo.put("ver", umsg.getVersion());
                    upinfo.put("newVer", umsg.getNewVersion());
                    upinfo.put("cancel", umsg.getCancel());
                    upinfo.put("info", umsg.getInfo());
                    upinfo.put("ts", umsg.getTime());
                    // The upgrade info goes under a single key: "device" when otaType is 1,
                    // otherwise "module", e.g. otaType 2 yields {"module":{...}}.
                    if (umsg.getOtaType() == 1) {
                        json.put("device", upinfo);
                    } else {
                        json.put("module", upinfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The cache is keyed by the sender id, the same value broadcast under 9032 right
                // after.
                UpgradeInfoCache.getInstance().cacheFromJson(umsg.getFrom(), json);
                BroadcastHandler.sendMsg(9032, umsg.getFrom());
            } else if (!isOta) {
                showUpdateNotification(context, umsg.getName(), context.getString(R.string.module_new_version, umsg.getNewVersion()), umsg);
            }
        }
    }

    /**
     * 处理通知消息
     */
    private void dealNotifyMsg(final Context context, Intent intent) {
        try {
            String msg = intent.getStringExtra("msgDetailInfo");
            String userId = intent.getStringExtra("userId");
            boolean isOfflineMsg = intent.getBooleanExtra("isOfflineMsg", false);
            if (msg == null || userId == null) {
                LogUtils.logWarn(TAG, "dealNotifyMsg \u6570\u636e\u9519\u8bef.");
                return;
            }

            JSONObject json = new JSONObject(msg);
            Msg msgMode = new Msg();
            int tip;
            // The device id normally comes from "did", but upgrade messages carry it in "from".
            String did = json.optString("did");
            String type = json.optString("type");
            if ("upgrade".equals(type)) {
                did = json.optString("from");
            }
            BaseDevice device = null;

            // msgCode is 9017 for unbind, reset, family, shareDevice and sceneApply, and 9018 for
            // bind and transfer; it picks the broadcast sent later and whether updateDeviceType
            // runs at the end.
            int msgCode = 0;
            //解绑
            if ("unbind".equals(type)) {
                // Unbind and reset look the device up with findDeviceToRemove, while bind and
                // transfer use findDevice; both take did and userId.
                device = MsgParser.findDeviceToRemove(did, userId);
                msgMode.setType("typeOfficial");
                tip = R.string.notify_host_unbind_client;
                msgMode.setLevel("levelNotify");
                msgMode.setOfficialId(type);
                msgCode = 9017;
            }//绑定
            else if ("bind".equals(type) || "transfer".equals(type)) {//绑定,主传从
                device = MsgParser.findDevice(did, userId);
                msgMode.setType("typeDevice");
                // bind and transfer share one branch and differ only in the tip string.
                tip = "bind".equals(type) ? R.string.notify_client_bind : R.string.notify_host_transfer;
                msgMode.setLevel("levelNotify");
                msgMode.setOfficialId(type);
                msgCode = 9018;
            }//升级
            else if ("upgrade".equals(type)) {
                // Upgrade notices are handed over whole, with the same intent; its String extra is
                // Serializable, so dealModuleUpdate can parse it, and nothing is saved here.
                dealModuleUpdate(context, intent);
                return;
            }//重置
            else if ("reset".equals(type)) {
                device = MsgParser.findDeviceToRemove(did, userId);
                msgMode.setType("typeOfficial");
                tip = R.string.notify_reset;
                msgMode.setLevel("levelNotify");
                msgMode.setOfficialId(type);
                msgCode = 9017;
            }//家庭申请,成员加入
            else if ("family".equals(type)) {
                // With "uid" the message is a join request, stored with level "family_request" and
                // device id "0". Without it, "fuid" is read with getString, so a missing "fuid"
                // throws JSONException, which the outer catch logs, and nothing is saved.
                if (json.has("uid")) {//申请
                    tip = R.string.family_msg_receive;
                    String uid = json.getString("uid");
                    msgMode.setOfficialId(uid);
                    msgMode.setLevel("family_request");
                    msgMode.setDeviceId("0");
                } else {//加入
                    tip = R.string.family_msg_send;
                    String fid = json.getString("fuid");
                    msgMode.setOfficialId(fid);
                    msgMode.setLevel("levelNotify");
                }
                msgMode.setType("typeOfficial");
                // Family and shareDevice messages also trigger a refresh of the family list or
                // device list.
                AccountDeviceRequests.getFamilyList();
                msgCode = 9017;
            }//分享设备
            else if ("shareDevice".equals(type)) {
                tip = R.string.family_share_device;
                msgMode.setType("typeOfficial");
                msgMode.setLevel("levelNotify");
                AccountDeviceRequests.loadDeviceList();
                msgCode = 9017;
            }
            else if ("sceneApply".equals(type)) {
                msgMode.setType("typeOfficial");
                msgMode.setLevel("levelNotify");
                tip = R.string.smart_scene_action_send1;
                msgMode.setOfficialId(type);
                msgCode = 9017;
            } else {
                LogUtils.logWarn(TAG, "\u672a\u8bc6\u522b\u7684\u901a\u77e5\u6d88\u606f");
                return;
            }
            // Unbind, bind, transfer and reset need a matching device; family, shareDevice and
            // sceneApply go on without one.
            if (device == null && !"family".equals(type) && !"shareDevice".equals(type) && !"sceneApply".equals(type)) {
                LogUtils.logWarn(TAG, "\u6ca1\u6709\u627e\u5230\u8bbe\u5907.");
                return;
            }

            // The device id is set only when a device was found; a family request keeps the "0"
            // set above.
            if (device != null)
                // 持久化到本地
                msgMode.setDeviceId(device.getId());

            // Reset fills the tip with the device name. Family uses "nick", shareDevice uses
            // "nick" and "deviceName", and sceneApply uses the bare tip with "sceneName" as title.
            // Bind, transfer and unbind use "nick" and the device name, with the device name as
            // title. getString on "nick" makes a missing nick abort family and shareDevice
            // messages.
            if ("reset".equals(type)) {
                msgMode.setContent(CommonUtils.formatString(tip, new Object[]{device.getName()}));
                msgMode.setTitle(CommonUtils.getString(R.string.reset_title));
            } else if ("family".equals(type)) {
                msgMode.setContent(CommonUtils.formatString(tip, new Object[]{json.getString("nick")}));
                msgMode.setTitle(CommonUtils.getString(R.string.family_request));
            } else if ("shareDevice".equals(type)) {
                msgMode.setContent(CommonUtils.formatString(tip, new Object[]{json.getString("nick"), json.optString("deviceName")}));
                msgMode.setTitle(CommonUtils.getString(R.string.share_device));
            } else if ("sceneApply".equals(type)) {
                msgMode.setContent(CommonUtils.getString(tip));
                msgMode.setTitle(json.optString("sceneName"));
            } else {
                String deviceName = device.getName();
                msgMode.setContent(CommonUtils.formatString(tip, new Object[]{json.optString("nick"), deviceName}));
                msgMode.setTitle(deviceName);
            }
            String ts = json.optString("ts");
            if (!TextUtils.isEmpty(ts)) {
                msgMode.setRecvTime(ts);
            } else {
                msgMode.setRecvTime(String.valueOf(System.currentTimeMillis()));
            }
            msgMode.setUser(userId);
            msgMode.setOffline(isOfflineMsg);
            // Offline messages are unread. Online ones count as read only when the SDK is ready,
            // since those are shown in a dialog. Family and shareDevice are forced back to unread
            // below because they never get a dialog.
            if (isOfflineMsg)
                msgMode.setIsRead("0");
            else
                msgMode.setIsRead(CloudWindowApp.isSdkReady ? "1" : "0");

            if ("family".equals(type) || "shareDevice".equals(type))
                msgMode.setIsRead("0");

            long id = MsgParser.saveMsg(msgMode);
            msgMode.setId(String.valueOf(id));

            // Offline messages are only broadcast. Online ones get a dialog when the SDK is ready
            // and the type is not family or shareDevice; the dialog sends the broadcast itself
            // later. Otherwise they get a notification plus an immediate broadcast.
            if (isOfflineMsg)
                BroadcastHandler.sendMsg(msgCode, String.valueOf(id));
            else {
                if (CloudWindowApp.isSdkReady && !"family".equals(type) && !"shareDevice".equals(type))//直接弹出对话框
                    showDialog(msgMode, msgCode);
                else {//发出状态栏通知
                    showNotification(context, msgMode);
                    BroadcastHandler.sendMsg(msgCode, String.valueOf(id)); //发送消息
                }
            }

            //重置,解绑
            if ("reset".equals(type) || "unbind".equals(type)) {
                // Removing the did entry also clears the per-device notification switch, which
                // showNotification and the fault and alarm handlers read under the same key.
                CacheManager.remove(did);//清除设备缓存
                MsgParser.clearDeviceMsgs(did);//清除设备消息
                //调用MachtalkSDK api 清除设备缓存
                RalvitraSDK.getDeviceManager().remove(did);
                //清除红外转发器对应的rcid列表
                if (ViewUtils.isInfraredDevice(device)) {
                    // An infrared device also has its code list, its entry in
                    // IRDeviceGlobal.deviceRidMap and its "ir_rcid_" key cleared.
                    CacheManager.remove("infraredCodeList_" + did);
                    IRDeviceGlobal.deviceRidMap.remove(did);
                    CacheManager.remove("ir_rcid_" + did);
                }
            }
            // Only bind and transfer use 9018, and both passed the null-device check above, so
            // device is set here.
            if (msgCode == 9018)
                DeviceViewHelper.updateDeviceType(device.getId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 官方公告处理
     */
    private void dealOfficialMsg(Context context, Intent intent) {
        try {
            String msg = intent.getStringExtra("msgDetailInfo");
            String userId = intent.getStringExtra("userId");
            boolean isOfflineMsg = intent.getBooleanExtra("isOfflineMsg", false);
            if (msg == null || userId == null) {
                LogUtils.logWarn(TAG, "dealOfficialMsg \u6570\u636e\u9519\u8bef.");
                return;
            }

            JSONObject json = new JSONObject(msg);

            // 持久化到本地
            Msg msgMode = new Msg();
            // The type defaults to 1 when the key is absent; a non-numeric value makes optInt
            // return 0, which matches no branch and leaves the level and content unset.
            int type = 1;
            if (json.has("type")) {
                type = json.optInt("type");
            }
            msgMode.setType("typeOfficial");
            msgMode.setIsRead("0");// 站内公告都认为是未读消息
            msgMode.setDescription(json.optString("intro"));
            String param = json.optString("param");
            // Type 1 stores param as the official id, 2 and 3 store it as content, and each type
            // sets a different level.
            if (1 == type) {
                msgMode.setOfficialId(param);
                msgMode.setLevel("levelOfficialNormal");
            } else if (2 == type) {
                msgMode.setContent(param);
                msgMode.setLevel("levelOfficialUrl");
            } else if (3 == type) {
                msgMode.setContent(param);
                msgMode.setLevel("levelOfficialReply");
            }
            msgMode.setTitle(json.optString("title"));
            String ts = json.optString("ts");
            if (!TextUtils.isEmpty(ts)) {
                msgMode.setRecvTime(ts);
            } else {
                msgMode.setRecvTime(String.valueOf(System.currentTimeMillis()));
            }
            msgMode.setUser(userId);
            long id = MsgParser.saveMsg(msgMode);
            msgMode.setId(String.valueOf(id));

            //发送消息
            BroadcastHandler.sendMsg(9017, String.valueOf(id));

            // 通知
            if (!isOfflineMsg) {
                showNotification(context, msgMode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Actions not listed below are ignored.
        String action = intent.getAction();
        if ("com.ralvitra.sdk.msgAlarm".equals(action)) {// 设备报警
            dealAlarmMsg(context, intent);
        } else if ("com.ralvitra.sdk.msgFault".equals(action)) {// 设备状态
            dealFaultMsg(context, intent);
        } else if ("com.ralvitra.sdk.msgOfficial".equals(action)) {// 官方公告
            dealOfficialMsg(context, intent);
        } else if ("com.ralvitra.sdk.msgNotify".equals(action)) {// 通知消息
            dealNotifyMsg(context, intent);
        } else if ("msgProgressModule".equals(action)) {//取消通知
            cancelUpdateNotification(context, intent);
        } else if ("msgModule".equals(action)) {//升级消息
            dealModuleUpdate(context, intent);
        } else if ("com.ralvitra.sdk.msgKickout".equals(action)) {// 用户被踢下线
            String client = intent.getStringExtra("msgKickoutFrom");
            try {
                // A missing or non-numeric client value makes Integer.valueOf throw
                // NumberFormatException, which is logged; no kick-out is handled then.
                Integer integer = Integer.valueOf(client);
                AccountManager.handleKickout(EnumData.ClientType.valueOf(integer));
            } catch (NumberFormatException e) {
                LogUtils.logWarn(TAG, "kickoutFrom NumberFormatException");
            }
        }
    }

    /**
     * 弹出状态栏通知
     */
    private void showNotification(Context context, Msg msgMode) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns quietly when the system gives no NotificationManager.
        if (mNotificationManager == null) return;
        // The description wins over the content. Official messages set it with optString, which
        // yields "" rather than null, so they always show their intro even when it is empty.
        String content = msgMode.getDescription();
        if (content == null) {
            content = msgMode.getContent();
        }

        long time = System.currentTimeMillis();
        try {
            // Ten digits are read as seconds: "1234567890" becomes 1234567890000 ms. Other lengths
            // are taken as milliseconds, and a non-numeric time keeps the current time.
            if (msgMode.getRecvTime().length() == 10) {
                time = Long.parseLong(msgMode.getRecvTime()) * 1000;
            } else {
                time = Long.parseLong(msgMode.getRecvTime());
            }
        } catch (NumberFormatException e) {
        }

        // Global sound is on by default and vibration off; the per-device switch defaults to on
        // and stays on when the message has no device id.
        boolean isSoundOn = CacheManager.getBoolean("isSoundOn", true);
        boolean isVibrateOn = CacheManager.getBoolean("isVibrateOn", false);
        String deviceId = msgMode.getDeviceId();
        // When the per-device switch is off, no defaults are set, so the notification is still
        // posted but silent.
        boolean isSetOn = true;
        if (deviceId != null) {
            isSetOn = CacheManager.getBoolean(deviceId, true);
        }

        Intent intent = AppPages.createIntent("app_msg_detail");
        Bundle bundle = new Bundle();
        bundle.putSerializable("msgInfo", msgMode);
        intent.putExtras(bundle);
        // The saved message id serves as both request code and notification id, so each stored
        // message has its own notification and tap intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(msgMode.getId()), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Android O and later use the platform builder bound to the channel; older versions use
        // the channel-less NotificationCompat constructor. Both apply the same sound and vibration
        // choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = new NotificationChannel("MsgNotify", context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }
            Notification.Builder builder = new Notification.Builder(context, "MsgNotify");
            builder.setContentTitle(msgMode.getTitle()).setContentText(content).setSmallIcon(R.drawable.ic_launcher).setTicker(msgMode.getTitle()).setAutoCancel(true).setWhen(time);
            if (isSetOn) {
                // Sound and vibration map to DEFAULT_SOUND, DEFAULT_VIBRATE, both, or nothing when
                // both are off.
                if (isSoundOn) {
                    if (isVibrateOn) {
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                    }
                } else {
                    if (isVibrateOn) {
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                }
            }
            builder.setContentIntent(pendingIntent);
            mNotificationManager.notify(Integer.parseInt(msgMode.getId()), builder.build());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(msgMode.getTitle()).setContentText(content).setSmallIcon(R.drawable.ic_launcher).setTicker(msgMode.getTitle()).setAutoCancel(true).setWhen(time);
            if (isSetOn) {
                if (isSoundOn) {
                    if (isVibrateOn) {
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                    }
                } else {
                    if (isVibrateOn) {
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                }
            }
            builder.setContentIntent(pendingIntent);
            mNotificationManager.notify(Integer.parseInt(msgMode.getId()), builder.build());
        }
    }

    /**
     * 显示消息对话框
     */
    private void showDialog(final Msg msgMode, final int msgCode) {
        // The dialog is built on the app-wide AppContext.context, since a receiver has no Activity
        // to attach it to.
        CloudDialog dialog = DialogFactory.createDialog(AppContext.context, 1);
        // A scene dialog sends 10049 from its confirm button and the message broadcast when it is
        // dismissed.
        if ("sceneApply".equals(msgMode.getOfficialId())) {
            dialog.setTitle(msgMode.getTitle());
            dialog.setConfirmButton(R.string.go_look, new CloudDialog.ClickCallback() {
                @Override
                public void onAction() {
                    BroadcastHandler.sendMsg(10049, Integer.valueOf(10049));
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    //发送消息
                    BroadcastHandler.sendMsg(msgCode, msgMode.getId());
                }
            });
        } else {
            // When a reset message names the device stored in AppContext.resetDeviceId, that id is
            // cleared and only the broadcast is sent, without a dialog.
            if ("reset".equals(msgMode.getOfficialId())) {
                String resetSid = AppContext.resetDeviceId;
                if (resetSid != null && resetSid.equals(msgMode.getDeviceId())) {
                    AppContext.resetDeviceId = null;
                    //发送消息
                    BroadcastHandler.sendMsg(msgCode, msgMode.getId());
                    return;
                }
            }
            // Other dialogs have just one button and cannot be cancelled, so the broadcast goes
            // out from the confirm callback.
            dialog.hideCancelButton();
            dialog.setCancelable(false);
            if ("reset".equals(msgMode.getOfficialId())) {
                dialog.setTitle(msgMode.getTitle());
            } else {
                dialog.hideTitle();
            }
            dialog.setConfirmButton(R.string.i_know, new CloudDialog.ClickCallback() {
                @Override
                public void onAction() {
                    //发送消息
                    BroadcastHandler.sendMsg(msgCode, msgMode.getId());
                }
            });
        }
        // Transfer messages append an underlined blue tip, and tapping the content opens the host
        // help page.
        if ("transfer".equals(msgMode.getOfficialId())) {//主传从
            dialog.setContent(Html.fromHtml(msgMode.getContent() + "<br><br>" + "<font color=blue><u>" + AppContext.context.getString(R.string.tip_host_power) + "</u></font>"));
            dialog.getContentView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AppContext.context.startActivity(AppPages.createIntent("app_host_help"));
                }
            });
        } else {
            dialog.setContent(msgMode.getContent());
        }
        // A failure while showing the dialog is only logged.
        try {
            dialog.show();
        } catch (Exception e) {
            LogUtils.logWarn(TAG, "showDialog error : " + e.getMessage());
        }
    }

    /**
     * 处理报警消息
     */
    private void dealAlarmMsg(Context context, Intent intent) {
        try {
            String msg = intent.getStringExtra("msgDetailInfo");
            String userId = intent.getStringExtra("userId");
            boolean isOfflineMsg = intent.getBooleanExtra("isOfflineMsg", false);
            if (msg == null || userId == null) {
                LogUtils.logWarn(TAG, "dealAlarmMsg \u6570\u636e\u9519\u8bef.");
                return;
            }

            JSONObject json = new JSONObject(msg);
            // Both "aid" and "msg" are required, and "aid" must hold exactly three items.
            if (!json.has("aid") || !json.has("msg")) {
                LogUtils.logWarn(TAG, "Alarm\u6d88\u606f\u683c\u5f0f\u4e0d\u6b63\u786e.");
                return;
            }

            JSONArray aid = json.optJSONArray("aid");
            if (aid.length() != 3) {
                LogUtils.logWarn(TAG, "Alarm\u6d88\u606f\u683c\u5f0f\u4e0d\u6b63\u786e.");
                return;
            }

            String did = json.optString("from");
            BaseDevice device = MsgParser.findDevice(did, userId);
            if (device == null) {
                LogUtils.logWarn(TAG, "\u6ca1\u6709\u627e\u5230\u8bbe\u5907.");
                return;
            }

            // 持久化到本地
            Msg msgMode = new Msg();
            msgMode.setDeviceId(did);
            msgMode.setContent(json.optString("msg"));
            // aid第三项为6时消息等级为6,否则为5
            String aid2 = String.valueOf(aid.getInt(2));
            if ("6".equals(aid2)) {
                msgMode.setLevel("6");
            } else {
                msgMode.setLevel("5");
            }

            // Alarm messages are always marked offline here, whatever the isOfflineMsg extra says.
            msgMode.setOffline(true);
            String ts = json.optString("ts");
            if (!TextUtils.isEmpty(ts)) {
                msgMode.setRecvTime(ts);
            } else {
                msgMode.setRecvTime(String.valueOf(System.currentTimeMillis()));
            }
            msgMode.setTitle(device.getName());
            msgMode.setIsRead("0");
            msgMode.setType("typeDevice");

            msgMode.setUser(userId);

            long id = MsgParser.saveMsg(msgMode);
            msgMode.setId(String.valueOf(id));
            // 通知
            boolean notifySetting = CacheManager.getBoolean(did, true);
            if (notifySetting && !isOfflineMsg) {
                showNotification(context, msgMode);
            }

            //发送消息
            BroadcastHandler.sendMsg(9018, String.valueOf(id));
            DeviceViewHelper.updateDeviceType(device.getId());
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.logWarn(TAG, e.getMessage());
        }
    }
}
