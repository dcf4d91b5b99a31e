package com.ixritec.ralvitra.service;

import android.os.Handler;
import android.os.Message;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务进程内的消息分发：连接线程产生的消息经事件总线交给CloudService(再转发到UI进程)，
 * 并复制一份给注册进来的Handler
 */
public class MessageDispatcher extends Handler {

	private static final List<Handler> handlers = new ArrayList<>();

	public void addHandler(Handler handler) {
		synchronized (handlers) {
			if (!handlers.contains(handler)) {
				handlers.add(handler);
			}
		}
	}

	public void removeHandler(Handler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	public static void dispatchWhat(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		dispatchMessage2(msg);
	}

	public static void dispatchWithObject(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		dispatchMessage2(msg);
	}

	public static void dispatchMessage2(Message msg) {
		EventBus.getDefault().post(msg);
		synchronized (handlers) {
			for (Handler handler : handlers) {
				handler.sendMessage(Message.obtain(msg));
			}
		}
	}
}
