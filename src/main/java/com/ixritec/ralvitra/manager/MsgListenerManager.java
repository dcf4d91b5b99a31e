package com.ixritec.ralvitra.manager;

import android.os.Handler;
import android.os.Message;

import com.ixritec.ralvitra.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * UI进程内的消息监听管理：把服务进程传来的结果、事件和业务消息以Message发给应用注册的Handler。<br/>
 * Message.what 为消息码(如 1007 登录成功、9004 正在登录)或消息类型的码(见 {@link MsgType})，
 * obj 为内容，结果消息的 arg1 为1时表示自动重连的登录。
 */
public class MsgListenerManager {

    private static final String TAG = "MsgListenerManager";

    /**
     * 消息类型，what 与服务进程转发时使用的码一致
     */
    public enum MsgType {
        /** 设备与服务器的业务消息(json)，如设备状态上报、指令回复 */
        BUSINESS(10000),
        /** 设备在局域网上线，obj为设备id */
        LANONLINE(10001),
        /** 与服务器的连接全部断开 */
        WANALLOFFLINE(10002),
        /** 设备在局域网下线，obj为设备id */
        LANOFFLINE(10003),
        /** 被其它端踢下线，obj为 EnumData.ClientType */
        KICKOUT(10004),
        /** 其它消息，what为消息码 */
        OTHER(0);

        private final int what;

        MsgType(int what) {
            this.what = what;
        }

        public int getWhat() {
            return what;
        }
    }

    private static volatile MsgListenerManager instance;

    private final List<Handler> listeners = new ArrayList<>();

    private MsgListenerManager() {
    }

    public static MsgListenerManager getInstance() {
        if (instance == null) {
            synchronized (MsgListenerManager.class) {
                if (instance == null) {
                    instance = new MsgListenerManager();
                }
            }
        }
        return instance;
    }

    public void addListener(Handler listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 登录等操作的结果
     *
     * @param msgCode   消息码
     * @param autoLogin 是否自动重连时的登录
     * @param content   内容(错误信息或结果码)
     */
    public void dispatchResult(int msgCode, boolean autoLogin, Object content) {
        Message msg = Message.obtain();
        msg.what = msgCode;
        msg.arg1 = autoLogin ? 1 : 0;
        msg.obj = content;
        send(msg);
    }

    public void dispatchMessage(MsgType type, int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        send(msg);
    }

    public void dispatchEvent(MsgType type, Object obj) {
        dispatchMessage(type, type.getWhat(), obj);
    }

    public void dispatch(MsgType type, String message) {
        dispatchMessage(type, type.getWhat(), message);
    }

    private void send(Message msg) {
        Logger.debug(TAG, "dispatch " + msg.what + " : " + msg.obj);
        synchronized (listeners) {
            for (Handler listener : listeners) {
                listener.sendMessage(Message.obtain(msg));
            }
        }
    }
}
