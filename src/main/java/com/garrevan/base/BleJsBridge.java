/*
 * Exposes methods to JavaScript in a WebView for one Bluetooth device whose id and name are fixed
 * at construction. Page calls open the dialer, post numeric codes through BroadcastHandler, read
 * the logged-in user or cached weather, run HTTP requests with up to three attempts, or send
 * attribute writes to BleManager keyed by the stored id. JavascriptInterface methods run on a
 * WebView background thread, so toasts and closing the page are posted with runOnUiThread.
 */
package com.garrevan.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.http.CustomRequest;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.view.BaseActivity;
import com.garrevan.garrevan.view.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BleJsBridge {
	private static final String TAG = "DNForBle";
	/**
	 * Used only by showToast; dialing and closing go through AppContext.context instead.
	 */
	protected Activity activity;
	/**
	 * May be null; getDeviceName turns null into an empty string.
	 */
	private String deviceName;
	/**
	 * Returned to the page and used as the key passed to BleManager.optDevice2.
	 */
	private String deviceId;

	public BleJsBridge(String name, String dvid, Activity activity) {
		this.activity = activity;
		deviceName = name;
		deviceId = dvid;
	}

	@JavascriptInterface
	public void call(String phoneNumber) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call
		// itself.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		AppContext.context.startActivity(intent);
	}

	@JavascriptInterface
	public void about(String helpUrl, String guideUrl, String guideName,
			String guideFlag) {
	}

	@JavascriptInterface
	public void close() {
		BroadcastHandler.sendMsg(2060);
	}

	@JavascriptInterface
	public void closeURL() {
		// Does nothing unless the app-wide context is a WebViewActivity; exit() is posted to the
		// UI thread because this runs on the bridge thread.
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

	@JavascriptInterface
	public void deleteDevice() {

	}

	@JavascriptInterface
	public void deviceUsers() {

	}

	/*
	 * 编辑设备名
	 */
	@JavascriptInterface
	public void editName() {

	}

	@JavascriptInterface
	public String getDeviceName() {
		return deviceName == null ? "" : deviceName;
	}

	/**
	 * 分享设备
	 */
	@JavascriptInterface
	public void shareDevice() {

	}

	@JavascriptInterface
	public void shareFriend() {

	}

	@JavascriptInterface
	public void shareFriend(String data) {

	}

	@JavascriptInterface
	public void showMsg() {
		BroadcastHandler.sendMsg(2033);
	}

	/**
	 * Returns null when nobody is logged in, otherwise JSON with name, telephone, uid and type;
	 * name falls back to the login name when the nickname is null or empty. If a put throws
	 * JSONException, str stays null and null is returned.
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
			// The telephone key carries the phone number only when the locale string contains
			// zh_CN, e.g. zh_CN; for en_US or zh_TW it carries the email.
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

	@JavascriptInterface
	public void guess(String movenumber, String requestParams, String id) {

	}

	@JavascriptInterface
	public int getUnreadMsgNum() {

		return 0;
	}

	@JavascriptInterface
	public void upgrade() {

	}

	@JavascriptInterface
	public void updateWifi() {

	}

	@JavascriptInterface
	public void showToast(final String msg) {
		// Toasts must be shown from the UI thread; a null or empty msg shows the
		// virtual_device_no_opera string resource instead.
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

		// Null when nothing is cached under the "weather" key.
		return CacheManager.getString("weather", null);

	}

	/**
	 * Returns the response as a string, or a JSON error object with code -1 built by
	 * requestWithRetry.
	 */
	@JavascriptInterface
	public String httpReq(String url, String method, String content,
			boolean showProgress) {

		// 相对路径拼接到服务器基础地址
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = ServerConfig.apiV1Base + url;
		}

		CustomRequest request = new CustomRequest(url, method, content);
		request.setShowProgress(showProgress);
		return requestWithRetry(1, request);
	}

	/**
	 * Sends the same request object on every attempt. A finished request returns its result; a
	 * failed one is resent while the incremented counter stays at or below 3, giving at most three
	 * sends; any other state returns the request's own message at once as {"code":-1,"msg":...}.
	 */
	private String requestWithRetry(int retryTime, CustomRequest request) {

		HttpUtil.sendRequest(request);

		if (request.isFinished()) {

			return request.getResult().toString();
		} else if (request.isFailed()) {
			LogUtils.logWarn(TAG, "Request data error, try again:" + retryTime);
			// Example: the attempt with retryTime 3 increments to 4, fails this check and returns
			// the server-unreachable string instead of sending again.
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
	 * Pairs comma-separated ids with comma-separated values by position, e.g. numbers "1,2" and
	 * values "on,5" give {"1":"on","2":"5"}. Empty input or a count mismatch is logged and nothing
	 * is sent.
	 */
	@JavascriptInterface
	public void opt(String numbers, String values) {
		if (TextUtils.isEmpty(numbers) || TextUtils.isEmpty(values)) {
			LogUtils.logInfo(TAG, "opt dvid or value empty");
			return;
		}

		// split drops trailing empty entries, so "a,b," counts as two items.
		String[] valueArray = values.split(",");
		String[] aidArray = numbers.split(",");
		if (valueArray.length != aidArray.length) {
			LogUtils.logInfo(TAG, "opt aids.length != values.length");
			return;
		}

		try {
			JSONObject aidObj = new JSONObject();
			for (int i = 0; i < valueArray.length; i++) {
				// A repeated id replaces the earlier pair, so the last value wins.
				aidObj.put(aidArray[i], valueArray[i]);
			}

			BleManager.getInstance().optDevice2(deviceId, aidObj.toString());

		} catch (Exception e) {
			LogUtils.logWarn(TAG, "opt error : " + e.getMessage());
		}

	}

	@JavascriptInterface
	public String query() {

		return "";
	}

	@JavascriptInterface
	public void menuPause() {

	}

	@JavascriptInterface
	public void menuStart() {

	}

	@JavascriptInterface
	public void menuStop() {

	}

	@JavascriptInterface
	public void menuNextStep(String step) {

	}

	@JavascriptInterface
	public void openURL(String url, boolean flag) {

	}

}
