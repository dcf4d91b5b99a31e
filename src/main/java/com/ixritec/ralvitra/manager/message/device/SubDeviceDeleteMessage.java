/*
 * Gateway notice of removed sub-devices: for each id in the devs array, the device is removed from
 * the device manager and the id is then dispatched under 3003. A notice without devs fails with a
 * logged error.
 */
package com.ixritec.ralvitra.manager.message.device;

import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.service.MessageDispatcher;
import com.ixritec.ralvitra.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubDeviceDeleteMessage extends CommandMessage {

	private final String tag = SubDeviceDeleteMessage.class.getSimpleName();

	protected String pending = null;

	@Override
	public boolean handle(JSONObject obj) throws JSONException {
		if (obj.has("devs")) {
			JSONArray devs = obj.getJSONArray("devs");
			for (int i = 0; i < devs.length(); i++) {
				// Each entry is cast to String, so a non-string id throws ClassCastException and
				// stops the removals that follow.
				DeviceManager2.getInstance().removeDevice((String) devs.get(i));
				MessageDispatcher.dispatchWithObject(3003, devs.get(i));
			}
		} else {
			Logger.error(tag, "删除子设备通知，数据格式错误");
			return false;
		}

		return true;
	}
}
