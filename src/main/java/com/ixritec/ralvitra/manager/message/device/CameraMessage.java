/*
 * Camera start request and the connection notice that answers it. The constructor addresses the
 * message to a device with cmd startCamera and a numeric sid. getJson sends the target as did and
 * leaves sid out when it is 0. handle acts only on a connectNotify reply: it copies the P2P and
 * relay addresses and ports and the session into fields, then dispatches this message under 2065.
 * A failed reply and a timeout both dispatch 2066.
 */
package com.ixritec.ralvitra.manager.message.device;

import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.service.MessageDispatcher;
import com.ixritec.ralvitra.util.RalvitraUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraMessage extends CommandMessage {
	private static final String TAG = "CameraMessage";
	private String p2pSevIP;
	private int p2pPort;
	private String relaySevIP;
	private int relayPort;
	private String session;
	private String authId;
	private byte[] key;

	public CameraMessage(String toId, int sid) {
		to = toId;
		cmd = "startCamera";
		this.sid = String.valueOf(sid);
	}

	public String getAuthId() {
		return authId;
	}

	@Override
	public String getJson() {
		// E.g. new CameraMessage(id, 0) sends only did, cmd and mid, while a sid of 3 also sends
		// sid "3".
		if ("0".equals(sid)) {
			return RalvitraUtils.buildJsonObject(new String[]{"did", "cmd", "mid"}, new Object[]{to, cmd, mid});
		} else {
			return RalvitraUtils.buildJsonObject(new String[]{"did", "cmd", "mid", "sid"}, new Object[]{to, cmd, mid, sid});
		}
	}

	public byte[] getKey() {
		return key;
	}

	public int getP2pPort() {
		return p2pPort;
	}

	public String getP2pSevIP() {
		return p2pSevIP;
	}

	public int getRelayPort() {
		return relayPort;
	}

	public String getRelaySevIP() {
		return relaySevIP;
	}

	public String getSession() {
		return session;
	}

	@Override
	public boolean handle(JSONObject obj) throws JSONException {
		// cmd is overwritten with the reply's cmd, so getCmd afterwards returns what the reply
		// said. Any other reply returns true without dispatching.
		cmd = obj.optString("cmd");
		if ("connectNotify".equals(cmd)) {
			this.setP2pSevIP(obj.optString("p2pIp"));
			this.setP2pPort(obj.optInt("p2pPort"));
			this.setRelaySevIP(obj.optString("relayIp"));
			this.setRelayPort(obj.optInt("relayPort"));
			this.setSession(obj.optString("session"));
			MessageDispatcher.dispatchWithObject(2065, this);
		}
		return true;
	}

	@Override
	protected void onFail() {
		super.onFail();
		MessageDispatcher.dispatchWhat(2066);
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setP2pPort(int p2pPort) {
		this.p2pPort = p2pPort;
	}

	public void setP2pSevIP(String p2pSevIP) {
		this.p2pSevIP = p2pSevIP;
	}

	public void setRelayPort(int relayPort) {
		this.relayPort = relayPort;
	}

	public void setRelaySevIP(String relaySevIP) {
		this.relaySevIP = relaySevIP;
	}

	public void setSession(String session) {
		this.session = session;
	}

	@Override
	public void timeout() {
		MessageDispatcher.dispatchWhat(2066);
	}
}
