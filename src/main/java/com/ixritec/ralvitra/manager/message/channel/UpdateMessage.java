/*
 * Upgrade notice for a device's firmware, and the upgrade command sent back. handle resolves the
 * sender from from, did or sid, in that order, and rejects the notice if that device is unknown or
 * its stored OTA status shows 2 or 6. Otherwise it copies the device name, OTA type, versions,
 * cancel flag, info and timestamp into fields. getJson turns the same object into an outgoing
 * upgrade command addressed to from, carrying the new version. style is 9016 from the no-argument
 * constructor, 9015 from the legacy one, and 0 when legacy is false.
 */
package com.ixritec.ralvitra.manager.message.channel;

import android.text.TextUtils;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessage extends CommandMessage implements Serializable {

	private static final long serialVersionUID = -1;

	public static final String TAG = UpdateMessage.class.getSimpleName();

	/**
	 * These fields hide the inherited from and time, so getFrom, setFrom, getTime and setTime here
	 * work on these copies.
	 */
	private String from;
	private String name;
	private int otaType;
	private String version = null;
	private String newVersion = null;
	private int cancel = 1;
	private String info = null;
	private long time;
	private int style;

	public UpdateMessage() {
		style = 9016;
	}

	/**
	 * When legacy is false, style keeps its default of 0.
	 */
	public UpdateMessage(boolean legacy) {
		if (legacy) {
			style = 9015;
		}
	}

	public int getCancel() {
		return cancel;
	}

	@Override
	public String getFrom() {
		return from;
	}

	public String getInfo() {
		return info;
	}

	@Override
	public String getJson() {
		// cmd is always sent as "upgrade" here, whatever the cmd field holds.
		return RalvitraUtils.buildJsonObject(new String[]{"cmd", "to", "type", "mid", "ver"}, new Object[]{"upgrade", from, otaType, mid, newVersion});
	}

	public String getName() {
		return name;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public int getOtaType() {
		return otaType;
	}

	public int getStyle() {
		return style;
	}

	@Override
	public long getTime() {
		return time;
	}

	public String getTimeStr() {
		// time holds seconds, so it is multiplied by 1000 for Date; e.g. 60 becomes 60000
		// milliseconds.
		Date date = new Date(time * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
		return sdf.format(date);
	}

	public String getVersion() {
		return version;
	}

	@Override
	public boolean handle(JSONObject obj) throws JSONException {
		// optString returns an empty string for a missing key, so each fallback is tried when the
		// field before it is absent or empty.
		from = obj.optString("from");
		if (TextUtils.isEmpty(from)) {
			from = obj.optString("did");
		}
		if (TextUtils.isEmpty(from)) {
			from = obj.optString("sid");
		}
		if (from == null) {
			Logger.error(TAG, "升级通知消息缺少来源信息.");
			return false;
		}
		Device device = DeviceManager2.getInstance().getDevice(from);
		// The OTA status array is [type, status, percent], as UpdateProgressMessage writes it, so
		// index 1 is the status.
		JSONArray status = device != null ? device.getOtaStatus() : null;
		// E.g. [1,2,40] rejects the notice and [1,3,100] lets it through; a device with no status
		// array also passes.
		if (device == null || (status != null && (status.optInt(1) == 2 || status.optInt(1) == 6))) {
			Logger.error(TAG, "无效的设备或者设备正在升级中");
			return false;
		}

		name = device.getName();
		otaType = obj.optInt("otaType");
		version = obj.optString("ver");
		cancel = obj.optInt("cancel");
		newVersion = obj.optString("newVer");
		info = obj.optString("info");
		String ts = obj.optString("ts");
		// ts is parsed only when it is present and not the literal text null; a non-numeric value
		// makes Long.parseLong throw NumberFormatException.
		if (!TextUtils.isEmpty(ts) && !"null".equals(ts)) {
			time = Long.parseLong(obj.getString("ts"));
		}
		return true;
	}

	public void setCancel(int cancel) {
		this.cancel = cancel;
	}

	@Override
	public void setFrom(String from) {
		this.from = from;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public void setOtaType(int otaType) {
		this.otaType = otaType;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	@Override
	public void setTime(long time) {
		this.time = time;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public void timeout() {
	}
}
