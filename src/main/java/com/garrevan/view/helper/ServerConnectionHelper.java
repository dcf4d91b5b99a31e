package com.garrevan.view.helper;

import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.HttpProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 界面向服务器发起的请求
 */
public class ServerConnectionHelper {

	private static final String TAG = ServerConnectionHelper.class.getSimpleName();

	/**
	 * “我猜”请求：服务器返回猜测的 key、product、result，写入设备界面的 1005、1004、1006
	 */
	public static void requestGuess(final String deviceId, String requestParams, final String movenumber, String id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("need_login", "");
		params.put("deviceId", deviceId);
		params.put("params", requestParams);
		params.put("movenumber", movenumber);
		params.put("id", id);
		HttpProxy.instance().post(ServerConfig.appUrl + "/guess", params, new HttpCallback<Custom>() {

			@Override
			public void onSuccess(Custom data) {
				XmlContainer container = DeviceViewManager.getContainer(deviceId, true);
				if (container == null) {
					container = DeviceViewManager.getContainer(deviceId, false);
				}
				BaseDevice device = container == null ? null : container.getPageInfo();
				if (device == null) {
					return;
				}
				try {
					JSONObject json = new JSONObject(data.getContent());
					DeviceViewHelper.updateGuessedData(device, movenumber, json.optString("key"),
							json.optString("product"), json.optString("result"));
				} catch (JSONException e) {
					LogUtils.logWarn(TAG, "guess result error:" + e.getMessage());
				}
			}

			@Override
			public void onFailed(String message) {
				LogUtils.logWarn(TAG, "guess request failed:" + message);
			}
		});
	}
}
