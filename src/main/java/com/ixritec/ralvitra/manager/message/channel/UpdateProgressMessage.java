/*
 * Upgrade progress report: handle reads the sender, status, percent and type, and stores them on
 * the known device as the array [type, status, percent], which UpdateMessage checks. It then
 * dispatches this message under 9009, whether or not the device was found.
 */
package com.ixritec.ralvitra.manager.message.channel;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.service.MessageDispatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProgressMessage extends CommandMessage {

	private int type;
	private int status;
	private int percent;

	public UpdateProgressMessage() {
	}

	@Override
	public String getFrom() {
		return from;
	}

	public int getPercent() {
		return percent;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean handle(JSONObject obj) throws JSONException {
		from = obj.optString("from");
		status = obj.optInt("status");
		percent = obj.optInt("percent");
		type = obj.optInt("type");

		Device device = DeviceManager2.getInstance().getDevice(from);
		if (device != null) {
			// E.g. type 1, status 2 and percent 40 give [1,2,40]; missing numbers are read as 0.
			device.setOtaStatus(new JSONArray("[" + type + "," + status + "," + percent + "]"));
		}

		MessageDispatcher.dispatchWithObject(9009, this);
		return true;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}
}
