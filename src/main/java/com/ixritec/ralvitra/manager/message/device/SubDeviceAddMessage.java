/*
 * Gateway notice of added sub-devices: handle requires a devs array and reads each entry's sid,
 * model and name. It returns false and logs an error only when devs is absent.
 */
package com.ixritec.ralvitra.manager.message.device;

import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubDeviceAddMessage extends CommandMessage {

	private final String tag = SubDeviceAddMessage.class.getSimpleName();

	@Override
	public boolean handle(JSONObject obj) throws JSONException {
		if (obj.has("devs")) {
			JSONArray devs = obj.getJSONArray("devs");
			for (int i = 0; i < devs.length(); i++) {
				// Each element must be a JSON object, or getJSONObject throws JSONException.
				JSONObject sub = devs.getJSONObject(i);
				sub.optString("sid");
				sub.optString("model");
				sub.optString("name");
			}
		} else {
			Logger.error(tag, "网关子设备添加消息错误");
			return false;
		}

		return true;
	}
}
