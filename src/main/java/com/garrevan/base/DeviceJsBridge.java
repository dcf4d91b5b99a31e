/*
 * Exposes actions to JavaScript in a WebView for one device, identified by the id given at
 * construction and looked up in DeviceManager2 on each call. Most actions share one guard: a
 * missing device is logged and ignored, a virtual device gets the default toast, and otherwise a
 * numeric code is posted through BroadcastHandler, sometimes with the id or a JSON payload. opt
 * routes writes by device kind: virtual devices are updated locally, Wi-Fi or unknown-pid devices
 * go through RalvitraSDK, Bluetooth devices through BleManager. Menu commands send MenuMessage
 * objects without any device lookup.
 */
package com.garrevan.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.http.CustomRequest;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.helper.ServerConnectionHelper;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.BaseActivity;
import com.garrevan.garrevan.view.WebViewActivity;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.socket.message.MenuMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceJsBridge {
	private static final String TAG = "c";
	/**
	 * Key for every DeviceManager2 lookup and the id sent with broadcasts, SDK messages and the
	 * unread count.
	 */
	protected String deviceId;
	/**
	 * Used for UI-thread toasts and to start the web page in openURL.
	 */
	protected Activity activity;

	public DeviceJsBridge(String deviceId, Activity activity) {
		this.deviceId = deviceId;
		this.activity = activity;
	}

	@JavascriptInterface
	public void call(String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		AppContext.context.startActivity(intent);
	}

	/**
	 * Puts only the non-null arguments into a JSON object and posts it with code 2039. Keys differ
	 * from parameter names: guideUrl becomes questionUrl, guideName showReset and guideFlag
	 * showUpgrade. If a put throws, the object is still sent with the keys added before the
	 * failure.
	 */
	@JavascriptInterface
	public void about(String helpUrl, String guideUrl, String guideName,
			String guideFlag) {
		// Looked up fresh each time, so a device removed after construction counts as not found.
		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);

		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			// An empty message makes showToast use the virtual-device resource string; the same
			// guard recurs in the actions below.
			showToast("");
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			if (helpUrl != null) {
				jsonObject.put("helpUrl", helpUrl);
			}
			if (guideUrl != null) {
				jsonObject.put("questionUrl", guideUrl);
			}
			if (guideName != null) {
				jsonObject.put("showReset", guideName);
			}
			if (guideFlag != null) {
				jsonObject.put("showUpgrade", guideFlag);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BroadcastHandler.sendMsg(2039, jsonObject);
	}

	@JavascriptInterface
	public void close() {
		BroadcastHandler.sendMsg(2060);

	}

	@JavascriptInterface
	public void closeURL() {
		if ((AppContext.context instanceof WebViewActivity)) {
			((BaseActivity) AppContext.context).runOnUiThread(new Runnable() {
				public void run() {
					((BaseActivity) AppContext.context).exit();
				}
			});
		}
	}

	/**
	 * @return 设备id
	 */
	@JavascriptInterface
	public String getDeviceId() {
		return this.deviceId;
	}

	/**
	 * Posts 2036 with no payload; the device id is not sent.
	 */
	@JavascriptInterface
	public void deleteDevice() {
		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);

		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			showToast("");
			return;
		}

		BroadcastHandler.sendMsg(2036);
	}
/**
 * 设备授权用户列表
 */
	@JavascriptInterface
	public void deviceUsers() {
		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);

		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			showToast("");
			return;
		}

		BroadcastHandler.sendMsg(2055);
	}

	/*
	 * 编辑设备名
	 */
	@JavascriptInterface
	public void editName() {
		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);
		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			showToast("");
			return;
		}
		BroadcastHandler.sendMsg(2035);
	}

	/**
	 * Tries findLocalDevice when findDevice has no match, then falls back to an empty string.
	 */
	@JavascriptInterface
	public String getDeviceName() {
		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);
		if (device == null) {
			device = DeviceManager2.getInstance().findLocalDevice(this.deviceId);
		}
		if (device != null) {
			return device.getName();
		}
		return "";
	}

	/**
	 * 分享设备
	 */
	@JavascriptInterface
	public void shareDevice() {

		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);

		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			showToast("");
			return;
		}

		BroadcastHandler.sendMsg(2032,
				this.deviceId);

	}

	@JavascriptInterface
	public void shareFriend() {

		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);

		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			showToast("");
			return;
		}
		BroadcastHandler.sendMsg(2034,
				this.deviceId);

	}

	/**
	 * Uses the same code 2034 as the no-argument overload, but the payload is a JSON object with
	 * deviceId and data keys instead of the plain id string.
	 */
	@JavascriptInterface
	public void shareFriend(String data) {

		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);

		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			showToast("");
			return;
		}
		BroadcastHandler.sendMsg(2034,
				CommonUtils.buildJson(new String[] { "deviceId","data"}, 
						new Object[] { deviceId ,data}));

	}

	/**
	 * Unlike the Bluetooth bridge, this sends the device id with code 2033.
	 */
	@JavascriptInterface
	public void showMsg() {
		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);

		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			showToast("");
			return;
		}

		BroadcastHandler.sendMsg(2033,
				this.deviceId);

	}

	/**
	 * Same JSON shape and locale rule as BleJsBridge.getUser.
	 */
	@JavascriptInterface
	public String getUser() {
		String str = null;
		if (!UserSession.isLogin()) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", TextUtils.isEmpty(UserSession.user
					.getNickname()) ? UserSession.user.getLoginName()
					: UserSession.user.getNickname());
			if (AppContext.getLocale().toString().contains("zh_CN"))
				jsonObject.put("telephone", UserSession.user.getTelephone());
			else
				jsonObject.put("telephone", UserSession.user.getEmail());
			jsonObject.put("uid", UserSession.user.getUid());
			jsonObject.put("type", UserSession.user.getUserType());
			str = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * requestParams is passed before movenumber, and the device id goes first.
	 */
	@JavascriptInterface
	public void guess(String movenumber, String requestParams, String id) {
		ServerConnectionHelper.requestGuess(this.deviceId, requestParams,
				movenumber, id);
	}

	/**
	 * Counts unread "typeDevice" messages for this device and the current user's uid;
	 * AppContext.currentUser must be set.
	 */
	@JavascriptInterface
	public int getUnreadMsgNum() {

		return DBUtil.getInstance().countUnreadMsgs(this.deviceId,
				"typeDevice", AppContext.currentUser.getUid());
	}

	@JavascriptInterface
	public void upgrade() {

		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);
		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			showToast("");
			return;
		}
		BroadcastHandler.sendMsg(2038);

	}

	@JavascriptInterface
	public void updateWifi() {

		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);
		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return;
		}
		if (device.isVirtual()) {
			showToast("");
			return;
		}

		BroadcastHandler.sendMsg(2037);

	}

	@JavascriptInterface
	public void showToast(final String msg) {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(msg)) {
					CommonUtils.showShortToastRes(R.string.virtual_device_no_opera);
				} else {
					CommonUtils.showShortToast(msg);
				}
			}
		});
	}

	@JavascriptInterface
	public String getWeather() {

		return CacheManager.getString("weather", null);

	}

	/**
	 * Returns null rather than a JSON error when the device is missing or virtual, so page code
	 * sees either null or {"code":-1,...} on failure.
	 */
	@JavascriptInterface
	public String httpReq(String url, String method, String content,
			boolean showProgress) {

		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);
		if (device == null) {
			LogUtils.logWarn(TAG, "未找到设备");
			return null;
		}
		if (device.isVirtual()) {
			showToast("");
			return null;
		}

		// 相对路径拼接到服务器基础地址
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = ServerConfig.apiV1Base + url;
		}

		CustomRequest request = new CustomRequest(url, method, content);
		request.setShowProgress(showProgress);
		return requestWithRetry(1, request);
	}

	/**
	 * Same three-attempt loop as in BleJsBridge.
	 */
	private String requestWithRetry(int retryTime, CustomRequest request) {

		HttpUtil.sendRequest(request);

		if (request.isFinished()) {

			return request.getResult().toString();
		} else if (request.isFailed()) {
			LogUtils.logWarn(TAG, "Request data error, try again:" + retryTime);
			if (++retryTime <= 3) {
				return requestWithRetry(retryTime, request);
			} else {
				String errInfo = CommonUtils
						.getString3(R.string.tip_server_unconnect);
				LogUtils.logError(TAG, "Request data fail:" + errInfo);
				return "{\"code\":-1,\"msg\":\"" + errInfo + "\"}";
			}
		} else {
			String errInfo = request.getMessage();
			LogUtils.logError(TAG, "Request data fail:" + errInfo);
			return "{\"code\":-1,\"msg\":\"" + errInfo + "\"}";
		}
	}

	/**
	 * A device that is found but matches none of the three kinds is left untouched.
	 */
	@JavascriptInterface
	public void opt(String numbers, String values) {
		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);
		if (device == null) {
			LogUtils.logWarn(TAG, "没有找到设备");
			return;
		}
		// Each pair is stored with putAsSetting and collected into {"as":{...},"from":"<id>"},
		// which is broadcast with code 2061 and applied through
		// DeviceViewManager.updateDeviceValues. Example: numbers "1,2" and values "on,5" give
		// {"as":{"1":"on","2":"5"},"from":"<id>"}.
		if (device.isVirtual()) {
			String[] valueArray = values.split(",");
			String[] aidArray = numbers.split(",");
			if (valueArray.length != aidArray.length) {
				LogUtils.logWarn(TAG, "操作参数有误");
				return;
			}
			JSONObject asObject = new JSONObject();
			for (int i = 0; i < valueArray.length; i++) {
				try {
					asObject.put(aidArray[i], valueArray[i]);
					device.putAsSetting(aidArray[i], valueArray[i]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String data = "{\"as\":" + asObject.toString()
					+ ",\"from\":\"" + device.getId() + "\"}";

			BroadcastHandler.sendMsg(2061, data);

			try {
				// Parsed back into an object because updateDeviceValues takes a JSONObject while
				// the broadcast carries the string.
				DeviceViewManager.updateDeviceValues(device, new JSONObject(data));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else if(device.isWifiDevice() || device.isPidUnknown()){
			RalvitraSDK.getMessageManager().operateDevice(this.deviceId,numbers, values);
		}else if(device.isBleDevice()){
			String[] valueArray = values.split(",");
			String[] aidArray = numbers.split(",");
			if (valueArray.length != aidArray.length) {
				LogUtils.logInfo(TAG, "opt aids.length != values.length");
				return;
			}
			
			try {
				JSONObject aidObj = new JSONObject();
				for (int i = 0; i < valueArray.length; i++) {
					aidObj.put(aidArray[i], valueArray[i]);
				}
				
				BleManager.getInstance().optDevice2(device.getAlias(), aidObj.toString());
					
			} catch (Exception e) {
				LogUtils.logWarn(TAG, "opt error : " +e.getMessage());
			}
			
		}

	}

	/**
	 * A missing device or a null status JSON both give an empty string.
	 */
	@JavascriptInterface
	public String query() {
		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(this.deviceId);
		if (device == null) {
			device = DeviceManager2.getInstance().findLocalDevice(this.deviceId);
		}
		if (device == null) {
			return "";
		}
		if (device.getStatusJson() == null) {
			return "";
		}
		return device.getStatusJson().toString();
	}

	/**
	 * Each menu call builds a MenuMessage for this id, sets a command name and sends it through
	 * RalvitraSDK's message manager.
	 */
	@JavascriptInterface
	public void menuPause() {
		CommandMessage cmdMsg = new MenuMessage(this.deviceId);
		cmdMsg.setCmd("actsPause");
		RalvitraSDK.getMessageManager().sendMsg(cmdMsg);
	}

	@JavascriptInterface
	public void menuStart() {
		CommandMessage cmdMsg = new MenuMessage(this.deviceId);
		cmdMsg.setCmd("actsStart");
		RalvitraSDK.getMessageManager().sendMsg(cmdMsg);
	}

	@JavascriptInterface
	public void menuStop() {
		CommandMessage cmdMsg = new MenuMessage(this.deviceId);

		cmdMsg.setCmd("actsStop");

		RalvitraSDK.getMessageManager().sendMsg(cmdMsg);
	}

	@JavascriptInterface
	public void menuNextStep(String step) {
		CommandMessage cmdMsg = new MenuMessage(this.deviceId);
		// The variable is typed CommandMessage, so it is cast back to MenuMessage to call setStep.
		cmdMsg.setCmd("actsStep");
		((MenuMessage) cmdMsg).setStep(step);
		RalvitraSDK.getMessageManager().sendMsg(cmdMsg);
	}

	/**
	 * Opens the page created by AppPages for "app_web" with url, this id and flag as needTitle; no
	 * device lookup is done, so it runs for missing or virtual devices too.
	 */
	@JavascriptInterface
	public void openURL(String url, boolean flag) {
		Intent intent = AppPages.createIntent("app_web");
		intent.putExtra("url", url);
		intent.putExtra("deviceId", this.deviceId);
		intent.putExtra("needTitle", flag);
		this.activity.startActivity(intent);

	}

}
