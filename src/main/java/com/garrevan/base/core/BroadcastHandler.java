/*
 * Broadcasts Android messages to every registered handler through one static list shared by all
 * instances. A handler added through any instance receives each sendMsg call until it is removed
 * or the list is cleared. Registration, removal and sending all lock that list.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

public class BroadcastHandler extends Handler {

    private static final String TAG = BroadcastHandler.class.getSimpleName();
    private final static List<Handler> handlers = new Vector<>();
    protected Context context;

    public BroadcastHandler() {
        super();

    }

    public void addSelf(Handler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public void clear() {
        synchronized (handlers) {
            handlers.clear();
        }
    }

    public boolean removeSelf(Handler handler) {
        synchronized (handlers) {
            // Pending messages are dropped even when the handler was never registered.
            handler.removeCallbacksAndMessages(null);

            if (handlers.size() > 0)
                return handlers.remove(handler);
            return false;
        }
    }

    public BroadcastHandler(Callback callback) {
        super(callback);
    }

    public static void sendMsg(int code, Object param) {
        // The size check outside the lock only skips the loop when nothing is registered.
        // Iteration runs under the lock, so add and remove wait until delivery finishes.
        if (handlers.size() > 0)
            synchronized (handlers) {

                for (Handler handler : handlers) {
                    // Obtained inside the loop so that each handler receives a separate Message.
                    Message msg = Message.obtain();

                    msg.what = code;
                    // One specific server text is replaced by a fixed prompt. Any other param,
                    // including null, is passed through unchanged.
                    if (param != null && param.equals("数据已存在"))
                        msg.obj = "该手机号已注册，请直接登录";
                    else
                        msg.obj = param;

                    handler.sendMessage(msg);
                }
            }
    }

    public static void sendMsg(int code) {
        if (handlers.size() > 0)
            synchronized (handlers) {
                for (Handler handler : handlers){
                    handler.sendEmptyMessage(code);
                }

            }
    }

    public static void sendMsg(Message msg) {
        if (handlers.size() > 0)
            synchronized (handlers) {
                for (Handler handler : handlers) {
                    // 每个handler发送一份副本，同一个Message不能重复入队
                    handler.sendMessage(Message.obtain(msg));
                }
            }
    }
}
