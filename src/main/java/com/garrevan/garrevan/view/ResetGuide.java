/*
 * Guide screen for resetting or unbinding one device, identified by the deviceId, deviceModel and
 * device_model_name extras read in processLogic. Its next button passes those values to the
 * add-guide page with oper_type 6. When DeviceManager2 finds the device, it also adds
 * bleWifiModelType: 2 if isAdmin is true, 1 otherwise. The screen closes itself when handleMsg
 * reports that same device as deleted.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.service.DeviceManager2;

/**
 * 重置或解绑指引
 */
public class ResetGuide extends BaseActivity implements View.OnClickListener {
	private View nextButton;
	private String deviceModel;
	/**
	 * 设备模型名称
	 */
	private String deviceModelName;
	private String deviceId;

	/**
	 * 处理设备解绑或重置操作
	 */
	protected void handleDeviceDeleted(Message msg) {
		// Only string payloads are parsed. The screen finishes when the parsed message names this
		// deviceId and its official id is unbind or reset, so a null deviceId never matches.
		if (msg.obj instanceof String) {
			String data = (String) msg.obj;
			Msg parseMsg = MsgParser.parseMsg(data);
			/*
			 * 关闭当前页面
			 */
			if (deviceId != null && parseMsg != null
					&& deviceId.equals(parseMsg.getDeviceId())) {
				// 解绑或重置操作
				if ("unbind".equals(parseMsg.getOfficialId())
						|| "reset".equals(parseMsg.getOfficialId())) {
					LogUtils.logError(TAG,
							"device has been deleted,finish");
					finish();
				}
			}
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		nextButton = findViewById(R.id.next_btn);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 9017:// 设备删除，解绑或重置
			handleDeviceDeleted(msg);
			break;
		case 9027:
			// For this code the payload itself is the device id.
			if (deviceId != null && deviceId.equals((String) msg.obj)) {
				finish();
			}
			break;
		default:
			handleExtraMsg(msg);
		}
	}

	@Override
	protected void loadViewLayout() {
		ListViewHelper.setTransparentStatusBar(this);
		setContentView(R.layout.reset_guide);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.next_btn) {
			Intent intent = AppPages.createIntent("app_add_guide");
			BaseDevice deviceTemp = DeviceManager2.getInstance().findDevice(deviceId);
			// If the device is not found, bleWifiModelType is left out of the intent.
			if (null != deviceTemp) {
				intent.putExtra("bleWifiModelType", deviceTemp.isAdmin() ? 2 : 1);
			}
			intent.putExtra("deviceModel", deviceModel);
			intent.putExtra("device_model_name", deviceModelName);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("oper_type", 6);
			startActivity(intent);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.device_reset);
		deviceModel = getIntent().getStringExtra("deviceModel");
		deviceModelName = getIntent().getStringExtra("device_model_name");
		deviceId = getIntent().getStringExtra("deviceId");
	}

	@Override
	protected void setListener() {
		nextButton.setOnClickListener(this);
	}

	@Override
	protected void handleExtraMsg(Message msg) {

	}
}
