package com.garrevan.garrevan.view;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;

/**
 * 给家庭成员分享设备 ("app_me_family_share_device", 成员详情页带 fuid): 设备选择界面中点选的设备分享给该成员.
 */
public class FamilyShareDeviceActivity extends DeviceSelectActivity {

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 3045:
			closeDialog();
			CommonUtils.showShortToastRes(R.string.share_device_success);
			finish();
			break;
		case 3046:
			closeDialog();
			CommonUtils.showShortToast((String) msg.obj);
			break;
		default:
			super.handleMsg(msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseDevice device = (BaseDevice) parent.getItemAtPosition(position);
		showDialog(getString(R.string.operating), 15, false);
		AccountDeviceRequests.shareFamilyDevice(getIntent().getStringExtra("fuid"), device.getId());
	}
}
