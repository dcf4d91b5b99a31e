/*
 * Shows the success or fail outcome of a smart match, chosen by the "matchResult" extra in
 * processLogic. A failed result sends back to the device type match page and offers a retry. A
 * retry reopens smart matching only after the network, server and device checks all pass. The
 * deviceId and launchFrom extras are passed to whichever page comes next.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

/**
 * 智能匹配结果页面
 */
public class DeviceTypeSmartMatchResultActivity extends BaseActivity {
	/**
	 * True only when the extra was exactly "success"; a missing or other value counts as failure.
	 */
	private boolean matchSuccess;
	private String deviceId;
	private String launchFrom;

	private View successLayout;
	private View failLayout;

	/**
	 * Closes the page when a parsed message for this device reports "unbind" or "reset".
	 */
	protected void handleDeviceRemoved(Message msg) {
		Object object = msg.obj;
		if (object instanceof String) {
			Msg m = MsgParser.parseMsg((String) object);
			if (m != null && deviceId.equals(m.getDeviceId())
					&& ("unbind".equals(m.getOfficialId())
							|| "reset".equals(m.getOfficialId()))) {
				LogUtils.logError(TAG,
						"device has been deleted by host, request device list again");
				finish();
			}
		}
	}

	@Override
	public void back(View v) {
		onBackPressed();
	}

	/**
	 * Request code 0 is not checked; onActivityResult reacts only to the result code.
	 */
	public void commitDeviceType(View view) {
		startActivityForResult(
				AppPages.createIntent("app_commit_device_type"), 0);
	}

	public void confirm(View view) {
		finish();
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		successLayout = findViewById(R.id.success_layout);
		failLayout = findViewById(R.id.fail_layout);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 9017:
			handleDeviceRemoved(msg);
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device_type_match_smart_result);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from the commit page closes this page too. Any other result goes to the base
		// class.
		if (resultCode == RESULT_OK) {
			finish();// 提交设备类型成功后关闭页面
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// After a failure, back returns to the device type match page instead of just closing.
		if (matchSuccess) {
			finish();
		} else {
			Intent intent = AppPages.createIntent("app_device_type_match");
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("launchFrom", launchFrom);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.match_aircondition_type);

		Intent intent = getIntent();
		deviceId = intent.getStringExtra("deviceId");
		launchFrom = intent.getStringExtra("launchFrom");
		String matchResult = intent.getStringExtra("matchResult");
		if ("success".equals(matchResult)) {
			failLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);
			matchSuccess = true;
		} else {
			successLayout.setVisibility(View.GONE);
			failLayout.setVisibility(View.VISIBLE);
		}
	}

	public void reMatch(View view) {
		// Does nothing for an unknown device. Otherwise it checks in order: network, server
		// connection, then device online or LAN-online. Only the first failing check shows a
		// toast, and smart matching restarts only if all three pass.
		BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
		if (device != null) {
			if (!NetworkUtils.isNetworkAvailable(this)) {
				CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			} else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
			} else if (!device.isLanOnline() && !device.isOnline()) {
				CommonUtils.showShortToastRes(R.string.tip_device_offline);
			} else {
				Intent intent = AppPages.createIntent("app_device_type_smart_match");
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("launchFrom", launchFrom);
				startActivity(intent);
				finish();
			}
		}
	}
}
