package com.garrevan.garrevan.helper;

import com.garrevan.base.RequestParams;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备故障: 设备上报的故障id列表(fids, [-1]表示无故障)存入设备状态, 并给出新出现的故障.
 */
public class FaultHelper {
	private static final String TAG = "FaultHelper";

	/**
	 * @return 故障列表有变化时, 新出现的故障(type 1: 需要通知); 没有变化时 null
	 */
	public static List<RequestParams> updateFaults(BaseDevice device, boolean isLocal, JSONArray fids, boolean offline) {
		JSONObject status = device.getStatusJson();
		JSONArray old = status.optJSONArray("fids");
		if (fids == null) {
			fids = new JSONArray();
		}
		if (old != null && old.toString().equals(fids.toString())) {
			return null;
		}
		try {
			status.put("fids", fids);
		} catch (JSONException e) {
			LogUtils.logWarn(TAG, "updateFaults: " + e.getMessage());
			return null;
		}
		device.putAsSetting(String.valueOf(1007), device.isFidsSupported() ? "1" : "0");

		List<RequestParams> faults = new ArrayList<RequestParams>();
		String title = AppContext.context.getString(R.string.fault);
		for (int i = 0; i < fids.length(); i++) {
			String fid = fids.optString(i);
			if ("-1".equals(fid) || contains(old, fid)) {
				continue;
			}
			RequestParams fault = new RequestParams();
			fault.setType(1);
			fault.setTitle(title);
			fault.setContent(title + " " + fid);
			faults.add(fault);
		}
		return faults;
	}

	private static boolean contains(JSONArray array, String value) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				if (value.equals(array.optString(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
