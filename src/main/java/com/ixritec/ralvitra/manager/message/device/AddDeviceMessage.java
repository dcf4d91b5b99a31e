/*
 * Device-adding exchange: toBytes encodes the addDevice command, handle reads the addOK reply with
 * did, type, pin and an optional flag, and toOverBytes encodes a closing addOver command for the
 * same did. The no-argument constructor sets cmd; the four-argument one leaves cmd null and stores
 * its third argument as key.
 */
package com.ixritec.ralvitra.manager.message.device;

import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.util.RalvitraUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceMessage extends CommandMessage {

	private String did;

	private boolean flag = false;
	private String key;
	private String pin;
	private String timeStr;
	private String type;

	public AddDeviceMessage() {
		super();
		cmd = "addDevice";
	}

	public AddDeviceMessage(String did, String type, String pn1, String timeStr2) {
		this.did = did;
		this.type = type;
		pin = null;
		key = pn1;
		timeStr = timeStr2;
	}

	public String getDid() {
		return did;
	}

	public String getKey() {
		return key;
	}

	public String getPin() {
		return pin;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean handle(JSONObject obj) throws JSONException {
		// The reply fails unless all four fields are present. A reply whose cmd is anything other
		// than addOK still returns true but changes nothing.
		if (obj.has("cmd") && obj.has("did") && obj.has("type") && obj.has("pin")) {
			if ("addOK".equals(obj.getString("cmd"))) {
				did = obj.getString("did");
				type = obj.getString("type");
				pin = obj.getString("pin");
				// flag becomes true only for the integer 1, and nothing here sets it back to
				// false.
				if (obj.has("flag") && obj.getInt("flag") == 1) {
					flag = true;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] toBytes() {
		String vendor_key = null;
		vendor_key = RalvitraUtils.buildJsonObject(new String[]{"cmd"}, new Object[]{cmd});
		if (vendor_key != null) {
			// getBytes encodes with the platform default charset.
			return vendor_key.getBytes();
		}
		return null;

	}

	public byte[] toOverBytes() {
		String vendor_key = null;
		vendor_key = RalvitraUtils.buildJsonObject(new String[]{"cmd", "did"}, new Object[]{"addOver", did});
		if (vendor_key != null) {
			return vendor_key.getBytes();
		}
		return null;
	}
}
