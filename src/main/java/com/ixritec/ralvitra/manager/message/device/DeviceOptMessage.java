/*
 * Sends device operation commands and handles the reports that answer them. The constructor
 * resolves the target device: a sub-device is addressed through its parent id with its own did in
 * sid, any other device through its did. getJson pairs keys with values into an as object; for an
 * old device online on the LAN it sends only the first pair, as dvid and value. onSuccess finds
 * the reporting device and converts an old device's LAN values list into the as form. It
 * dispatches the report under 2061 unless the device is on the LAN while the report came over the
 * WAN.
 */
package com.ixritec.ralvitra.manager.message.device;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.service.MessageDispatcher;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOptMessage extends CommandMessage {
	private static final String TAG = "d";
	private String[] keys = null;
	private String[] values = null;
	private String keysStr = null;
	private String valuesStr = null;
	private String devId = null;
	private Device device;

	public DeviceOptMessage(String deviceId) {
		super();
		// mid is generated again by the same prefix-plus-random rule the super constructor already
		// applied.
		mid = AppConfig2.getMidPrefix() + (int) (Math.random() * 100);
		cmd = "opt";
		// For an unknown id, device, to, sid and devId all stay null.
		device = DeviceManager2.getInstance().getDevice(deviceId);
		if (device != null) {
			if (device.isSubDevice()) {
				to = device.getPid();
				sid = device.getDid();
			} else {
				to = device.getDid();
			}

			devId = device.getDid();
		}
	}

	/**
	 * @return the devId
	 */
	public String getDevId() {
		return devId;
	}

	/**
	 * @return the keysStr
	 */
	public String getKeysStr() {
		return keysStr;
	}

	/**
	 * @return the values
	 */
	public String[] getValues() {
		return values;
	}

	/**
	 * @return the valuesStr
	 */
	public String getValuesStr() {
		return valuesStr;
	}

	/**
	 * @param keys the keys to set
	 */
	public void setKeys(String[] keys) {
		this.keys = keys;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(String[] values) {
		this.values = values;
	}

	@Override
	public String getJson() {
		// Returns null when keys or values are missing or their lengths differ, e.g. keys "a,b"
		// with values "1".
		if (keys != null && values != null) {
			if (keys.length == values.length) {
				// An old LAN device takes a single value, so only keys[0] and values[0] are sent
				// and any further pairs are dropped.
				if (device != null && device.isOld() && device.isLanOnline()) {
					return RalvitraUtils.buildJsonObject(new String[]{"to", "cmd", "mid", "dvid", "value"},
							new Object[]{to, cmd, mid, keys[0], values[0]});
				} else {
					try {
						JSONObject as = new JSONObject();
						for (int i = 0; i < keys.length; i++) {
							// For a duplicate key the last value wins, since put replaces the
							// earlier entry.
							as.put(keys[i], values[i]);
						}
						return RalvitraUtils.buildJsonObject(new String[]{"to", "sid", "cmd", "mid", "as"}, new Object[]{to, sid, cmd, mid, as});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onFail() {
		Device device = DeviceManager2.getInstance().getDevice(devId);
		if (device == null) {
			// 设备不存在
		}
	}

	@Override
	protected void onSuccess(JSONObject obj) throws JSONException {
		// A sid in the report names the sub-device and takes precedence over from.
		devId = obj.optString("from");
		if (obj.has("sid")) {
			devId = obj.getString("sid");
		}
		Device device = DeviceManager2.getInstance().getDevice(devId);
		if (device == null) {
			// 设备不存在
		} else {
			// 旧设备在局域网上报的 values 格式转换为 as 格式
			if (device.isOld() && !isWan && obj.has("values")) {
				// E.g. values [{dvid p1, value 1}] becomes as {p1: 1}; each item needs both dvid
				// and value, or getString throws.
				JSONObject as = new JSONObject();
				JSONArray values = obj.getJSONArray("values");
				for (int i = 0; i < values.length(); i++) {
					JSONObject item = (JSONObject) values.get(i);
					as.put(item.getString("dvid"), item.getString("value"));
				}
				// The report is rewritten in place, so the dispatched string carries as and not
				// values.
				obj.remove("values");
				obj.put("as", as);
			}

			if (obj.has("as") || obj.has("asc")) {
				// 设备在局域网在线，消息来自服务器，则忽略该消息，不更新数据
				if (device.isLanOnline() && isWan) {
					Logger.info(TAG, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
					return;
				}

				// The whole report is dispatched as a JSON string, not as this message.
				MessageDispatcher.dispatchWithObject(2061, obj.toString());
			} else {  // 格式错误的保护
				onFail();
				Logger.error(TAG, "设备上报数据格式错误");
			}

		}
	}


	@Override
	public void timeout() {
		Device device = DeviceManager2.getInstance().getDevice(devId);
		if (device == null) {

		}
	}

	public void setKeysStr(String keysStr) {
		this.keysStr = keysStr;
		if (keysStr != null) {
			// E.g. "a,b" splits into {"a","b"}; values are split the same way, so no key or value
			// can itself contain a comma.
			keys = keysStr.split(",");
		}
	}

	public void setValuesStr(String valuesStr) {
		this.valuesStr = valuesStr;
		if (valuesStr != null) {
			values = valuesStr.split(",");
		}
	}
}
