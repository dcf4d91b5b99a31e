package com.ixritec.ralvitra.manager;

import android.os.Handler;

import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.util.AppConfig2;

/**
 * 消息接口(RalvitraSDK.getMessageManager())：长连接的登录与状态、设备指令、消息监听。
 * 指令与连接由 {@link MessageManager2} 经服务进程完成，消息由 {@link MsgListenerManager} 交给监听者。
 */
public class MessageManager {

    /**
     * 注册消息监听，消息以Message发给该Handler(见 {@link MsgListenerManager})
     */
    public void addListener(Handler listener) {
        MsgListenerManager.getInstance().addListener(listener);
    }

    /**
     * 登录长连接服务器
     *
     * @param user 用户(登录名与md5后的密码)
     * @param code 10001 用户登录，10002 自动重连
     */
    public void login(User user, int code) {
        MessageManager2.getInstance().syncUser(user, code);
    }

    public boolean isServerConnected() {
        return MessageManager2.getInstance().isCloudConnected();
    }

    public boolean isConnectingServer() {
        return MessageManager2.getInstance().isSessionValid();
    }

    public boolean isUnsubscribe() {
        return MessageManager2.getInstance().isStarted();
    }

    /**
     * @return 0 没有连接，1 局域网连接，2 服务器转发的连接
     */
    public int isDeviceLanOnline(String did) {
        return MessageManager2.getInstance().queryStatus(did);
    }

    public void operateDevice(String did, String keys, String values) {
        MessageManager2.getInstance().sendOptMessage(did, keys, values);
    }

    public void queryDeviceStatus(String did) {
        MessageManager2.getInstance().sendDeviceMessage(did);
    }

    public void queryAllDevStatus() {
        MessageManager2.getInstance().notifyOnlineDevices();
    }

    public void sendMsg(CommandMessage message) {
        MessageManager2.getInstance().sendMessage(message);
    }

    public void runInFront() {
        MessageManager2.getInstance().resume();
    }

    public void runInBackGroud() {
        MessageManager2.getInstance().pause();
    }

    public void recordRunningStatus(boolean background) {
        MessageManager2.getInstance().setAutoReconnect(background);
    }

    /**
     * 断开所有连接(服务进程退出登录)
     */
    public void disconnectAllConnections() {
        MessageManager2.getInstance().reset();
    }

    public void startForegroundService() {
        if (RalvitraSDK.checkInit()) {
            AppConfig2.serviceClient.startForeground();
        }
    }

    public void stopService() {
        MessageManager2.getInstance().disconnect();
    }
}
