package com.ixritec.ralvitra.manager.message.device;

import android.text.TextUtils;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.service.MessageDispatcher;
import com.ixritec.ralvitra.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceQuery extends CommandMessage {

	private static final String TAG = "e";

	/* 设备 */
	private Device device = null;

	public DeviceQuery(String did) {
		this.cmd = "query";
		this.needResend = true;

		this.device = DeviceManager2.getInstance().getDevice(did);
		if (device != null) {
			if (device.isSubDevice()) {
				this.to = this.device.getPid();
				this.sid = this.device.getDid();
			} else {
				this.to = this.device.getDid();
			}
		}
	}

	private Device findDevice() {
		String deviceId = this.to;
		if (this.sid != null) {
			deviceId = this.sid;
		}
		Device device = (deviceId != null) ? DeviceManager2.getInstance().getDevice(deviceId) : null;
		return device;
	}

	@Override
	protected void onFail() {
		Device device = findDevice();
		if (device != null) {
			device.setQueryFailed(true);
		}
		MessageDispatcher.dispatchWhat(2009);
	}

	@Override
	protected void onSuccess(JSONObject json) throws JSONException {

		Device device = findDevice();
		if (device == null) {
			return;
		}
		isWan = (1 == json.optInt("wan", 0));
		if (device.isOld() && !isWan) {
			if (json.has("values")) {
				// 转化values
				JSONObject as = new JSONObject();
				JSONArray values = json.getJSONArray("values");
				for (int i = 0; i < values.length(); i++) {
					JSONObject pair = (JSONObject) values.get(i);
					as.put(pair.getString("dvid"), pair.getString("value"));
				}

				json.remove("values");
				json.put("as", as);

				// 转化acts
				if (json.has("acts")) {
					JSONObject acts = json.getJSONObject("acts");
					acts.put("did", acts.optString("actsid"));
					acts.put("left", acts.optString("leftTime"));
					acts.remove("actsid");
					acts.remove("leftTime");
				}

				String fids = json.optString("fids");
				if (!TextUtils.isEmpty(fids)) {
					String[] fidArray = fids.split(",");

					StringBuilder sb = new StringBuilder();
					sb.append("[");
					for (int i = 0; i < fidArray.length; i++) {
						sb.append(fidArray[i]);
						if (i < fidArray.length - 1) {
							sb.append(",");
						}
					}
					sb.append("]");
					json.put("fids", new JSONArray(sb.toString()));
				}
			}
		}
		if (json.has("as")) {
			MessageDispatcher.dispatchWhat(2004);

			// 把查询结果分发出去
			MessageDispatcher.dispatchWithObject(2061, json.toString());

		} else {
			Logger.error(TAG, "无效的查询结果返回.");
			device.setQueryFailed(true);
			MessageDispatcher.dispatchWhat(2009);
		}
	}

	@Override
	public void timeout() {
		if (this.sendCount < 1) {
			if (device != null) {
				device.setQueryFailed(true);
			}
			MessageDispatcher.dispatchWhat(2010);
		}
	}
}
