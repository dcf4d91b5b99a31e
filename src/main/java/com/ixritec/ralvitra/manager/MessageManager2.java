/*
 * Wraps the connection client held in AppConfig2.serviceClient and tracks command messages that
 * have been sent and still await a reply. sendMessage drops a DeviceOptMessage identical to one
 * already pending. It sends over the LAN when the device is LAN-online, otherwise through the
 * cloud when logged in and the device is online or unknown, and records each sent message in
 * pendingMessages. handleMessage matches replies to that list by "mid", resends or forwards
 * timeouts, marks error replies with "from", and dispatches to MsgListenerManager as BUSINESS
 * messages. Client calls are skipped while serviceClient is null.
 */
package com.ixritec.ralvitra.manager;

import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceUpgrade;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.manager.message.channel.UpdateMessage;
import com.ixritec.ralvitra.manager.message.device.CameraMessage;
import com.ixritec.ralvitra.manager.message.device.DeviceOptMessage;
import com.ixritec.ralvitra.manager.message.device.DeviceQuery;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager2 {
    private static final String TAG = "e";

    /**
     * Volatile together with the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private static volatile MessageManager2 instance;

    private MessageManager2() {
    }

    /**
     * 已发送、等待服务器返回的消息
     */
    private final List<CommandMessage> pendingMessages = new ArrayList<CommandMessage>();

    /**
     * Gate used by every client call here; the pending list of sent messages is guarded by
     * synchronizing on itself.
     */
    private boolean isSdkReady() {
        if (AppConfig2.serviceClient == null) {
            Logger.warn("未初始化星河sdk");
            return false;
        }
        return true;
    }

    public static MessageManager2 getInstance() {
        if (instance == null) {
            synchronized (MessageManager2.class) {
                if (instance == null) {
                    instance = new MessageManager2();
                }
            }
        }
        return instance;
    }

    /**
     * The rr value is passed through to login unchanged.
     */
    public void syncUser(User userInfo, int rr) {
        if (isSdkReady()) {
            AppConfig2.serviceClient.login(userInfo, rr);
        }
    }

    public boolean isSessionValid() {
        if (isSdkReady()) {
            return AppConfig2.serviceClient.isConnecting();
        }
        return false;
    }

    public boolean isCloudConnected() {
        if (isSdkReady()) {
            return AppConfig2.serviceClient.isLoggedIn();
        }
        return false;
    }

    public boolean isStarted() {
        if (isSdkReady()) {
            return AppConfig2.serviceClient.isUnsubscribed();
        }
        return false;
    }

    public void logout() {
        if (isSdkReady()) {
            // The saved password is cleared before logout; the device cache and HttpProxy's URL
            // list are then emptied.
            AppConfig2.serviceClient.savePassword("");
            AppConfig2.serviceClient.logout();
            RalvitraSDK.getDeviceManager().clear();
            HttpProxy.instance().clearUrlList();
        }
    }

    public void notifyOnlineDevices() {
        ArrayList<Device> devices = DeviceManager2.getInstance().getDeviceList();
        // Locks the list object returned by DeviceManager2 while iterating, and sends a
        // DeviceQuery only for devices marked online.
        synchronized (devices) {
            for (Device d : devices) {
                if (d.isOnline()) {
                    // 发送在线检测
                    sendDeviceMessage(d.getDid());
                }
            }
        }
    }

    /*************** 以下为sdk封装 ****************/
    public void connect() {
        if (isSdkReady()) {
            AppConfig2.serviceClient.closeServerConnection();
        }
    }

    public void disconnect() {
        if (isSdkReady()) {
            AppConfig2.serviceClient.disconnect();
        }
    }

    public void pause() {
        if (isSdkReady()) {
            AppConfig2.serviceClient.enterBackground();
        }
    }

    public void resume() {
        if (isSdkReady()) {
            AppConfig2.serviceClient.enterForeground();
        }
    }

    public void setAutoReconnect(boolean needReconnectNow) {
        if (isSdkReady()) {
            AppConfig2.serviceClient.setBackground(needReconnectNow);
        }
    }

    public int queryStatus(String did) {
        int status = 0;
        if (isSdkReady()) {
            // Stays 0 when the client is not ready.
            status = AppConfig2.serviceClient.getConnectState(did);
        }
        return status;
    }

    /*************** 服务器交互的一些接口(包括接收与发送) ****************/
    /**
     * 告诉server端，查询设备是否在线
     *
     * @param did
     */
    public void sendDeviceMessage(String did) {
        sendMessage(new DeviceQuery(did));
    }

    public void reset() {
        if (isSdkReady()) {
            AppConfig2.serviceClient.logout();
        }
    }

    public void sendMessage(CommandMessage commandMessage) {
        if (commandMessage != null && isSdkReady()) {
            // 用于去除向同一台设备发送相同的消息
            if (commandMessage instanceof DeviceOptMessage) {
                DeviceOptMessage optMessage = (DeviceOptMessage) commandMessage;
                synchronized (pendingMessages) {
                    for (CommandMessage message : pendingMessages) {
                        if (message instanceof DeviceOptMessage) {
                            DeviceOptMessage o = (DeviceOptMessage) message;
                            if (o.getKeysStr() != null
                                    && o.getValuesStr() != null
                                    && o.getDevId() != null
                                    && o.getDevId().equals(optMessage.getDevId())
                                    && o.getKeysStr().equals(optMessage.getKeysStr())
                                    && o.getValuesStr().equals(optMessage.getValuesStr())) {
                                Logger.error(TAG, "相同的消息已经在发送中，请等待结果后，再尝试发送.mid=" + o.getMid());
                                return;
                            }
                        }
                    }
                }
            }
            // The route depends on the target device: LAN first, then the cloud only when logged
            // in and the device is online. An offline known device gets nothing sent.
            Device dev = DeviceManager2.getInstance().getDevice(commandMessage.getTo());
            if (dev != null) {
                if (dev.isLanOnline()) {
                    AppConfig2.serviceClient.sendMessage(commandMessage.getData());
                    synchronized (pendingMessages) {
                        pendingMessages.add(commandMessage);
                    }
                    // Stamped after the send and after it joins the pending list.
                    commandMessage.setTime(System.currentTimeMillis());
                } else {
                    if (AppConfig2.serviceClient.isLoggedIn()) {
                        if (dev.isOnline()) {
                            AppConfig2.serviceClient.sendMessage(commandMessage.getData());
                            synchronized (pendingMessages) {
                                pendingMessages.add(commandMessage);
                            }
                            commandMessage.setTime(System.currentTimeMillis());
                        }
                    }
                }
            } else {
                // A target missing from DeviceManager2 is still sent through the cloud when logged
                // in.
                if (AppConfig2.serviceClient.isLoggedIn()) {
                    AppConfig2.serviceClient.sendMessage(commandMessage.getData());

                    synchronized (pendingMessages) {
                        pendingMessages.add(commandMessage);
                    }
                    commandMessage.setTime(System.currentTimeMillis());
                }
            }
        }
    }

    // 处理接收的返回
    public void handleMessage(String msg) throws JSONException {
        // Messages without a mid are dispatched unchanged. With a mid, a true result means
        // handleResponse already dispatched or resent it; false means the raw text is dispatched
        // below.
        Logger.debug(TAG, "handleMsg : " + msg);
        JSONObject json = new JSONObject(msg);
        if (!json.has("mid")) {
            MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.BUSINESS, msg);

            return;
        } else {
            if (handleResponse(json)) {
                return;
            }
        }

        MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.BUSINESS, msg);
    }

    /**
     * 在返回的数据可以找到对应的消息
     */
    private boolean handleResponse(JSONObject json) throws JSONException {
        // Quick exit read outside the lock; the matching search below holds it.
        if (pendingMessages.size() == 0) {
            return false;
        }
        CommandMessage message = null;
        synchronized (pendingMessages) {
            for (CommandMessage mt : pendingMessages) {
                if (mt.getMid().equals(json.getString("mid"))) {
                    message = mt;
                    break;
                }
            }
        }

        if (message != null) {
            // A reply whose cmd contains "acts" removes its pending entry and returns false, so
            // handleMessage dispatches the original text unchanged.
            if ((json.optString("cmd") != null) && json.optString("cmd").contains("acts")) {
                synchronized (pendingMessages) {
                    pendingMessages.remove(message);
                }
                return false;
            } else {
                // Detects the timeout reply by comparing its code with the "-1003" code parsed
                // from the literal.
                if (json.optString("code", "").equals(
                        new JSONObject("{\"code\":\"-1003\",\"msg\":\"操作超时\"}").optString("code"))) {
                    message.timeout();
                    if (message.isNeedResend()) {
                        Logger.error(TAG, "消息超时需要重发" + message);
                        // The message is removed before resending. Otherwise sendMessage's
                        // duplicate check would find it still pending and drop a DeviceOptMessage.
                        message.reset();
                        synchronized (pendingMessages) {
                            pendingMessages.remove(message);
                        }
                        sendMessage(message);
                    } else {
                        // The reported sender is the sid when set, otherwise the target the
                        // message was sent to.
                        String from = message.getSid() == null ? message
                                .getTo() : message.getSid();
                        json.put("from", from);
                        if ("opt".equals(message.getCmd())) {
                            //若为opt的超时，则为其加上cmd
                            json.put("cmd", "post");
                        }
                        MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.BUSINESS,
                                json.toString());
                        synchronized (pendingMessages) {
                            pendingMessages.remove(message);
                        }
                    }
                } else {
                    // Camera replies also carry the original target as "to".
                    if (message instanceof CameraMessage) {
                        json.put("to", message.getTo());
                    }
                    // Any code other than "0", including a missing one, gets the same from and cmd
                    // marking as a timeout that is not resent.
                    if (!"0".equals(json.optString(
                            "code", ""))) {
                        String from = message.getSid() == null ? message.getTo()
                                : message.getSid();
                        json.put("from", from);
                        if ("opt".equals(message.getCmd())) {
                            //若为opt的错误，则为其加上cmd
                            json.put("cmd", "post");
                        }
                    }
                    MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.BUSINESS,
                            json.toString());

                    synchronized (pendingMessages) {
                        pendingMessages.remove(message);
                    }
                }
            }
            // True tells handleMessage that this reply has been fully handled.
            return true;
        }
        return false;
    }

    /**
     * 发送 指令消息，key和value替换为 可变化的参数， cmd为 opt字符串。
     *
     * @param did  设备的ID
     * @param keys 键
     * @param vals 值
     */
    public void sendOptMessage(String did, String keys, String vals) {
        // Routed through sendMessage, so the duplicate check applies to identical keys and values
        // for the same device.
        DeviceOptMessage message = new DeviceOptMessage(did);
        message.setCmd("opt");
        message.setKeysStr(keys);
        message.setValuesStr(vals);
        sendMessage(message);
    }

    /**
     * OTA升级设备，发送升级消息
     *
     * @param upgrade
     */
    public void sendUpgrade(DeviceUpgrade upgrade) {
        // A null upgrade is ignored; otherwise the device id goes into the message's from field.
        if (upgrade != null) {
            UpdateMessage message = new UpdateMessage();
            message.setFrom(upgrade.getDeviceId());
            message.setOtaType(upgrade.getOtaType());
            sendMessage(message);
        }
    }
}
