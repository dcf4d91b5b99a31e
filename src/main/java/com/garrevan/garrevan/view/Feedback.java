package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;

/**
 * 意见反馈: 填写问题和联系方式提交给云端; 设备关于页打开时 (deviceId, deviceModel) 反馈该设备的问题.
 */
public class Feedback extends BaseActivity implements View.OnClickListener {

	private EditText contentEdit;
	private EditText contactEdit;
	private View submitButton;
	private String deviceId;
	private String deviceModel;

	@Override
	protected void findViewById() {
		super.findViewById();
		contentEdit = (EditText) findViewById(R.id.feedback_content);
		contactEdit = (EditText) findViewById(R.id.feedback_contact);
		submitButton = findViewById(R.id.submit);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 1023: // 提交成功
			closeDialog();
			CommonUtils.showShortToastRes(R.string.feedback_success);
			finish();
			break;
		case 1024:
			closeDialog();
			CommonUtils.showShortToast((String) msg.obj);
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_feedback);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit) {
			String content = CommonUtils.getTrimmedText(contentEdit);
			String contact = CommonUtils.getTrimmedText(contactEdit);
			if (TextUtils.isEmpty(content)) {
				CommonUtils.showShortToastRes(R.string.please_input);
			} else if (!NetworkUtils.isNetworkAvailable(this)) {
				CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			} else {
				showDialog(getString(R.string.operating), 15, false);
				if (deviceId != null) {
					AccountDeviceRequests.updateUserProfile(AppConfig.appCodeName, deviceModel, deviceId, content, contact);
				} else {
					AccountDeviceRequests.updateUserAttribute(AppConfig.appCodeName, content, contact);
				}
			}
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.feedback);
		Intent intent = getIntent();
		deviceId = intent.getStringExtra("deviceId");
		deviceModel = intent.getStringExtra("deviceModel");
	}

	@Override
	protected void setListener() {
		submitButton.setOnClickListener(this);
	}
}
