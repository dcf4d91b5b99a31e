/*
 * Routes JSON text between connections and message handlers through one shared instance. Outgoing
 * messages go to ConnectionManager; incoming text is parsed, matched by its mid against the
 * connection's pending JsonMessages to log round-trip time, then dispatched on its cmd field to a
 * handler or passed on as raw JSON.
 */
package com.ixritec.ralvitra.connection;

import android.text.TextUtils;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.socket.message.JsonMessage;
import com.ixritec.ralvitra.socket.message.SocketMessage;
import com.ixritec.ralvitra.socket.message.handler.AlarmHandler;
import com.ixritec.ralvitra.socket.message.handler.FaultHandler;
import com.ixritec.ralvitra.socket.message.handler.NotifyHandler;
import com.ixritec.ralvitra.socket.message.handler.OfficialHandler;
import com.ixritec.ralvitra.socket.message.session.CloseMessage;
import com.ixritec.ralvitra.socket.message.session.ExitMessage;
import com.ixritec.ralvitra.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRouter {
	
	private static volatile MessageRouter instance;
	private static final String TAG = "c";
	public static final int TYPE_COMMAND = 0xB;
	public static final int TYPE_REPORT = 0x11;
	public static final int TYPE_SUBSCRIBE = 2;
	public static final int TYPE_HEARTBEAT = 3;
	
	private MessageRouter() {
		
	}
	
	/**
	 * Double-checked locking on the volatile field creates at most one instance even when threads
	 * race.
	 */
	public static MessageRouter getInstance() {
		if(instance == null) {
			synchronized(MessageRouter.class) {
				if(instance == null) {
					instance = new MessageRouter();
				}
			}
		}
		return instance;
	}
	
	public void sendSubscribe() {
		Logger.debug(TAG, "发送设备消息订阅");
		send(new CloseMessage());
	}
	
	public void sendHeartbeat() {
		send(new ExitMessage());
	}
	
	public void send(SocketMessage msg) {
		ConnectionManager.getInstance().sendMessage(msg);
	}
	public void sendRaw(String s) {
		ConnectionManager.getInstance().sendMessage(new JsonMessage(s));
	}
	
	/**
	 * 消息接收入口
	 */
	public void receive(Connection con, String data) throws JSONException {
		Logger.debug(TAG, "recvMsg in");
		// Invalid JSON throws JSONException to the caller before any pending message is touched.
		JSONObject objMsg = new JSONObject(data);
		
		String mid = objMsg.optString("mid");
		
		if (!TextUtils.isEmpty(mid)) {
			List<SocketMessage> msglist = con.getMessages();
			for (SocketMessage msg : msglist) {
				if(msg instanceof JsonMessage) {
					JsonMessage jmsg = (JsonMessage)msg;
					if (mid.equals(jmsg.getMid())) {
						long diff = System.currentTimeMillis() - msg.getTime();
						Logger.info(TAG, "收发指令耗时(" + mid + ")：" + diff  + "毫秒");
						// Breaking right after the removal keeps the for-each loop from touching
						// the list again, which for standard lists would throw
						// ConcurrentModificationException.
						msglist.remove(msg);
						break;
					}
				}
			}
		}
		
		String cmd = objMsg.optString("cmd");
		JsonMessage handler = null;
		if("alarm".equals(cmd)) {
			handler = new AlarmHandler();
		} else if("notify".equals(cmd)){
			handler = new NotifyHandler();
		} else if("fault".equals(cmd)) {
			handler = new FaultHandler();
		} else if("message".equals(cmd)) {
			handler = new OfficialHandler();
		} else {
			// Any other cmd, including a missing one, gets wan 1 on a server connection, or wan 0
			// plus the connection name as from, and is handed to JsonMessage.sendJson.
			Logger.debug(TAG, "recvMsg else");
			JsonMessage bm = new JsonMessage();
			if(con.isServer()) {
				objMsg.put("wan", 1);
			} else {
				objMsg.put("wan", 0);
				objMsg.put("from", con.getName());
			}
			bm.sendJson(objMsg.toString());
			return;
		}
		// A server link marks the handler as WAN; otherwise from is set only when absent, unlike
		// the branch above, which always overwrites it.
		if (con.isServer()) {
			handler.setWan(true);
		} else if(!objMsg.has("from")) {
			objMsg.put("from", con.getName());
		}
		handler.handle(objMsg);
	}
}
