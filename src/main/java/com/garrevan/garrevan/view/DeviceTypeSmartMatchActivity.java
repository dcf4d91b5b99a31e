/*
 * Runs automatic infrared code matching for one device and then hands off to a result page.
 * onResume sends attribute "16" with value "1" and sets START_IR. A report for attribute "25" then
 * starts the list download and a one-second progress ticker. The "cn" or "en" list that arrives is
 * cached and its first codeId sent as attribute "24". An attribute "16" report of "3" or "4" ends
 * the match through finishMatch, which opens the result page and finishes. matchStatus is shared
 * by every handler and decides which reports are acted on and whether back is allowed.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能匹配码库
 */
public class DeviceTypeSmartMatchActivity extends BaseActivity {
	/**
	 * Shown while waiting for the device's first report; hidden once the list download starts.
	 */
	private View instructionLayout;
	private View matchProgressLayout;
	private ProgressBar progressBar;

	private String deviceId;
	/**
	 * Drives the flow NONE → START_IR → DOWNLOADING_LIST → RECEIVED_LIST → FINISHED, or TIMEOUT
	 * from the ticker; openDeviceTypeList and some failures reset it to NONE.
	 */
	private MatchStatus matchStatus;
	/**
	 * Set in parseIrList when a value exists under "ir_rcid_" + deviceId; on success it also
	 * triggers removal of the device's timer tasks.
	 */
	private boolean irCodeCached;// 本地是否已缓存码库ID
	/**
	 * Number of ticks run so far; it is zero only at construction and is not reset when a new
	 * download starts.
	 */
	private int progressCount;
	private Handler handler = new Handler();
	/**
	 * Filled in onResume and compared with "en_US" in parseIrList to choose between the "en" and
	 * "cn" lists.
	 */
	private String language;
	/**
	 * True once a status update finds the device neither online nor LAN-online; onDeviceReady uses
	 * it to restart the match.
	 */
	private boolean deviceOffline;
	/**
	 * Both the progress bar maximum and the tick limit, so the timeout comes after about 120
	 * seconds.
	 */
	private static final int MAX_PROGRESS = 120;

	/**
	 * Reposts itself every second and advances the bar; on the 121st run (count already 120) it
	 * marks TIMEOUT and reports failure.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			try {
				if (progressCount < MAX_PROGRESS) {
					progressCount++;
					handler.postDelayed(this, 1000);
					progressBar.setProgress(progressCount);
				} else {
					matchStatus = MatchStatus.TIMEOUT;
					finishMatch(false);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	public DeviceTypeSmartMatchActivity() {
		progressCount = 0;
		matchStatus = MatchStatus.NONE;
		irCodeCached = false;
		deviceOffline = false;
	}

	enum MatchStatus {
		NONE, START_IR, DOWNLOADING_LIST, RECEIVED_LIST, FINISHED,TIMEOUT
	}

	@Override
	public void back(View v) {
		onBackPressed();
	}

	/**
	 * Closes the page when a parsed message for this device carries "unbind" or "reset", after
	 * stopping the ticker.
	 */
	protected void handleDeviceRemoved(Message msg) {
		Object object = msg.obj;
		if (object instanceof String) {
			String s = (String) object;
			Msg m = MsgParser.parseMsg(s);
			if (m == null) {
				return;
			}
			if (deviceId.equals(m.getDeviceId())) {
				if ("unbind".equals(m.getOfficialId())
						|| "reset".equals(m.getOfficialId())) {
					LogUtils.logError(TAG,
							"device has been deleted by host, request device list again");
					handler.removeCallbacks(progressTicker);
					finish();
				}
			}
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();

		instructionLayout = findViewById(R.id.instruction_layout);
		matchProgressLayout = findViewById(R.id.match_progress_layout);
		progressBar = (ProgressBar) findViewById(R.id.match_progress);
	}

	@Override
	protected void handleMsg(Message msg) {
		// Routes broadcast codes to their handlers; 2079 and 2080 are the success and failure
		// replies to the list request.
		switch (msg.what) {
		case 2006:
			onDeviceStatus(msg);
			break;
		case 2005:
			onDeviceReady(msg);
			break;
		case 2063:
			handleAidReport(msg);
			break;
		case 9017:
			handleDeviceRemoved(msg);
			break;
		case 2079:
			handleIrListMessage(msg, true);
			break;
		case 2080:
			handleIrListMessage(msg, false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device_type_match_smart);
	}

	@Override
	public void onBackPressed() {
		// While a list is downloading or being applied, back only shows a toast, so the match
		// cannot be left half done.
		if (matchStatus == MatchStatus.DOWNLOADING_LIST
				|| matchStatus == MatchStatus.RECEIVED_LIST) {
			CommonUtils.showShortToastRes(R.string.tip_matching_device_type);
		} else {
			handler.removeCallbacks(progressTicker);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-sends the start command on every resume until the list download begins.
		if (matchStatus == MatchStatus.NONE || matchStatus == MatchStatus.START_IR) {
			startIrMatch();
		}
		language = AppContext.getLocale().toString();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the page while still waiting for the first report sends the stop command through
		// getSavedLanguage.
		if (matchStatus == MatchStatus.START_IR) {
			getSavedLanguage();
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.match_aircondition_type);
		deviceId = getIntent().getStringExtra("deviceId");
	}

	protected void onDeviceStatus(Message msg) {
		if (deviceId != null && deviceId.equals(msg.obj)) {
			BaseDevice device = DeviceManager2.getInstance().findDevice(
					deviceId);
			// Offline means neither cloud-online nor LAN-online.
			deviceOffline = !device.isOnline() && !device.isLanOnline();
		}
	}

	protected void onDeviceReady(Message msg) {
		// Restarts matching only for a device that went offline while the page was waiting in
		// START_IR.
		if (deviceId != null && deviceId.equals(msg.obj)
				&& matchStatus == MatchStatus.START_IR && deviceOffline) {
			startIrMatch();
		}
	}

	protected void handleAidReport(Message msg) {
		Object object = msg.obj;
		if (object != null && object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) object;
			if (jsonObject.has("aid") && jsonObject.has("value")) {
				try {
					BaseDevice device = DeviceManager2.getInstance()
							.findDevice(deviceId);
					// Reports are acted on only for devices that ViewUtils.isSpecialDevice
					// accepts.
					if (device != null && ViewUtils.isSpecialDevice(device)) {
						// Attribute "16" with "3" means success and "4" means failure, but only
						// after a list was received. FINISHED is set first, so a "4" makes
						// finishMatch query device status rather than send the stop command.
						if ("16".equals(jsonObject.optString("aid"))) {
							if (matchStatus == MatchStatus.RECEIVED_LIST
									&& "3".equals(jsonObject.getString("value"))) {
								matchStatus = MatchStatus.FINISHED;
								finishMatch(true);
							} else if (matchStatus == MatchStatus.RECEIVED_LIST
									&& "4".equals(jsonObject
											.getString("value"))) {
								matchStatus = MatchStatus.FINISHED;
								finishMatch(false);
							}
						} else if (matchStatus == MatchStatus.START_IR
								&& "25".equals(jsonObject.optString("aid"))) {
							String value = jsonObject.optString("value");
							// A "0" value is ignored and the page keeps waiting. An empty value
							// falls back to the manual list. Anything else is used as the argument
							// of the list request.
							if (!"0".equals(value)) {
								if (!TextUtils.isEmpty(value)) {
									matchStatus = MatchStatus.DOWNLOADING_LIST;
									instructionLayout.setVisibility(View.GONE);
									matchProgressLayout
											.setVisibility(View.VISIBLE);
									progressBar.setProgress(0);
									handler.postDelayed(progressTicker, 1000);
									RalvitraSDK
											.getRequestManager()
											.getIRDeviceSelfMatchedList(value);
								} else {
									openDeviceTypeList();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void handleIrListMessage(Message msg, boolean success) {
		// A failed list reply calls finishMatch(false) in whatever state the match is in.
		if (success) {
			Object object = msg.obj;
			if (object instanceof JSONObject) {
				JSONObject json = (JSONObject) object;
				parseIrList(json);
			}
		} else {
			finishMatch(false);
		}
	}

	private void startIrMatch() {
		// The max is reset here because the ticker's limit and the bar must agree.
		progressBar.setMax(MAX_PROGRESS);
		matchStatus = MatchStatus.START_IR;
		RalvitraSDK.getMessageManager().operateDevice(deviceId, "16", "1");
	}

	private boolean isDeviceReady() {
		BaseDevice device = DeviceManager2.getInstance()
				.findDevice(deviceId);
		if (device == null) {
			return false;
		}
		return (device.isOnline() || device
				.isLanOnline()) && NetworkUtils.isNetworkAvailable(this);
	}

	/**
	 * On failure during a download or after a timeout, sends the stop command and resets to NONE.
	 * Other failures and every success ask for a fresh device status instead. The intent extras
	 * are copied from this page's own intent.
	 */
	private void finishMatch(boolean success) {
		if (!success) {
			if (matchStatus == MatchStatus.DOWNLOADING_LIST
					|| matchStatus == MatchStatus.TIMEOUT) {
				getSavedLanguage();
				matchStatus = MatchStatus.NONE;
			} else {
				RalvitraSDK.getMessageManager().queryDeviceStatus(deviceId);
			}
		} else {
			RalvitraSDK.getMessageManager().queryDeviceStatus(deviceId);
		}

		progressBar.setProgress(MAX_PROGRESS);
		handler.removeCallbacks(progressTicker);

		Intent intent = AppPages.createIntent("app_smart_match_result");
		intent.putExtra("matchResult", success ? "success" : "fail");
		intent.putExtra("deviceId", getIntent().getStringExtra("deviceId"));
		intent.putExtra("launchFrom", getIntent().getStringExtra("launchFrom"));
		startActivity(intent);

		// On success, forgets any cached code id for the device: the shared map entry and the
		// "ir_rcid_" cache key are both removed.
		if (success) {// 匹配码库成功清除缓存码库
			if (irCodeCached) {
				irCodeCached = false;
				RalvitraSDK.getRequestManager().removeDeviceTimerTasks(
						deviceId);
			}
			BroadcastHandler.sendMsg(2068);
			IRDeviceGlobal.deviceRidMap.remove(deviceId);
			CacheManager.removeKey("ir_rcid_" + deviceId);
		} else {
			BroadcastHandler.sendMsg(2069);
		}
		finish();
	}

	// 设备就绪时停止红外匹配
	private void getSavedLanguage() {
		// Sends attribute "16" with "0" only when the device is online or LAN-online and the phone
		// has a network.
		if (!isDeviceReady()) {
			return;
		}
		RalvitraSDK.getMessageManager().operateDevice(deviceId, "16", "0");
	}

	private void parseIrList(JSONObject json) {
		String valueStr = null;
		JSONObject valueJson = null;
		try {
			if (json != null) {
				// The object is serialised, single quotes are turned into double quotes, and the
				// result is parsed again.
				valueStr = json.toString();
				if (valueStr != null && !valueStr.isEmpty()) {
					valueStr = valueStr.replaceAll("'", "\"");
					valueJson = new JSONObject(valueStr);
					LogUtils.logError("DeviceTypeSmartMatchActivity",
							"valueStr=" + valueStr);
				}
			}
			// Set before the list is inspected. A JSONException above leaves the earlier status in
			// place.
			matchStatus = MatchStatus.RECEIVED_LIST;
			JSONArray zhArray = null, enArray = null;
			if (valueJson != null) {
				if (valueJson.has("en")) {
					enArray = valueJson.getJSONArray("en");
				}
				if (valueJson.has("cn")) {
					zhArray = valueJson.getJSONArray("cn");
				}
			}

			String rid = null;

			// 没有码库列表时转到手动选择
			boolean listEmpty = true;
			if (CacheManager.getString2("ir_rcid_" + deviceId, null) != null) {
				irCodeCached = true;
			}
			// Example: locale "en_US" uses the "en" array and caches it under
			// "infraredCodeList_<id>EN". Any other locale, such as "zh_CN", uses "cn" and the key
			// without the suffix.
			if (language.equals("en_US")) {
				// 美国
				if (enArray != null && enArray.length() != 0) {
					CacheManager.putAll(
							new String[] { "infraredCodeList_" + deviceId + "EN" },
							new String[] { enArray.toString() });
					JSONObject obj = enArray.getJSONObject(0);
					if (obj.has("codeId")) {
						rid = obj.getString("codeId");
						// pendingRid and the attribute "24" command are set only when the device
						// is reachable. The rid is still recorded, so the match continues and
						// waits for the "16" report.
						if (isDeviceReady()) {
							IRDeviceGlobal.pendingRid = rid;
							RalvitraSDK.getMessageManager()
									.operateDevice(
											deviceId,
											"24",
											rid);
						}
					}
					LogUtils.logError("DeviceTypeSmartMatchActivity",
							"irList=" + enArray.toString());
					listEmpty = false;
				}
			} else {
				if (zhArray != null && zhArray.length() != 0) {
					CacheManager.putAll(
							new String[] { "infraredCodeList_" + deviceId }, 
							new String[] { zhArray.toString() });
					JSONObject obj = zhArray.getJSONObject(0);
					if (obj.has("codeId")) {
						rid = obj.getString("codeId");
						if (isDeviceReady()) {
							IRDeviceGlobal.pendingRid = rid;
							RalvitraSDK.getMessageManager()
									.operateDevice(
											deviceId,
											"24",
											rid);
						}
					}
					LogUtils.logError("DeviceTypeSmartMatchActivity",
							"irList=" + zhArray.toString());
					listEmpty = false;
				}
			}
			// 首个码库没有codeId时匹配失败
			if (listEmpty) {
				openDeviceTypeList();
			} else {
				if (rid == null) {
					finishMatch(false);
				}
			}
		} catch (JSONException e) {
			LogUtils.logWarn(TAG,
					"get self matched list error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Stops matching, clears the state and the ticker, then replaces this page with the manual
	 * device type list.
	 */
	private void openDeviceTypeList() {
		getSavedLanguage();
		matchStatus = MatchStatus.NONE;
		handler.removeCallbacks(progressTicker);
		Intent intent = AppPages.createIntent("app_yaokan_device_type_list");
		intent.putExtra("deviceId", deviceId);
		startActivity(intent);
		finish();
	}
}
