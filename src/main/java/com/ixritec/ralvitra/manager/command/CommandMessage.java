/*
 * Base command message that the other messages extend: it builds the outgoing JSON from to, sid,
 * cmd and mid, reads a reply in handle, and decides whether the message should be sent again. A
 * reply whose code is "0", or that has no code at all, goes to onSuccess. Any other code is stored
 * in error and goes to onFail; subclasses override both. A resend is allowed only while sendCount
 * stays above zero, and reset lowers the count, clears isSend and restamps time before each
 * resend.
 */
package com.ixritec.ralvitra.manager.command;

import com.ixritec.ralvitra.bean.BaseMessage;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandMessage extends BaseMessage {
	private static final String TAG = "a";
	protected String cmd = null;
	protected String mid = null;
	protected String sid = null;

	protected String code = "0";
	protected String error;

	protected boolean needResend = false;
	protected int sendCount = 1;

	public CommandMessage() {
		// The mid is the configured prefix plus a random integer from 0 to 99, e.g. the prefix
		// followed by 42.
		mid = AppConfig2.getMidPrefix() + (int) (Math.random() * 100);
	}

	public CommandMessage(String now_cmd) {
		mid = AppConfig2.getMidPrefix() + (int) (Math.random() * 100);
		cmd = now_cmd;
	}

	public String getCmd() {
		return cmd;
	}

	public String getData() {
		return getJson();
	}

	public String getJson() {
		return RalvitraUtils.buildJsonObject(new String[]{"to", "sid", "cmd", "mid"}, new Object[]{to, sid, cmd, mid});
	}

	public String getMid() {
		return mid;
	}

	public String getSid() {
		return sid;
	}

	public boolean handle(JSONObject obj) throws JSONException {

		if (obj == null) {
			Logger.error(TAG, "返回的Json数据为空.");
			return false;
		}
		if (obj.has("code")) {
			code = obj.getString("code");
			if ("0".equals(code)) {
				onSuccess(obj);
				return true;
			} else {
				error = code;
				onFail();
				return false;
			}

		} else {
			onSuccess(obj);
			return true;
		}

	}

	public boolean isNeedResend() {
		// With the default sendCount of 1 one resend is possible; after one reset the count is 0
		// and this returns false.
		if (sendCount <= 0) {
			return false;
		}
		if (needResend) { // 该消息需要重发
			// A resend also needs the target device, looked up by to, to be known and online
			// either on the LAN or through the server.
			Device device = DeviceManager2.getInstance().getDevice(to);
			if (device != null) { // 设备存在
				if (device.isLanOnline() || device.isOnline()) { // 设备在局域网或者服务器上在线
					return true;
				}
			}
		}
		return false;
	}

	protected void onFail() {
		Logger.error(TAG, "error:" + error);
	}

	protected void onSuccess(JSONObject obj) throws JSONException {
	}

	/**
	 * 对需要重发的消息进行重置
	 */
	public void reset() {
		// Each call uses up one resend, and time is set again to the current moment.
		sendCount--;
		isSend = false;
		time = System.currentTimeMillis();
	}


	public void setCmd(String cmd) {
		// A null argument is ignored and the current cmd is kept.
		if (cmd != null) {
			this.cmd = cmd;
		}
	}

	@Override
	public void setFrom(String from) {
		this.from = from;
	}

}
