package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.ixritec.ralvitra.util.EnumData;

/**
 * 找回密码: 验证码校验通过后(RegConfirmActivity 传入手机号和校验令牌)设置新密码, 成功后回到登录页.
 */
public class FindPwdActivity extends BaseActivity implements View.OnClickListener {
	private EditText pwdEdit;
	private EditText rePwdEdit;
	private String phone;
	private String valCodeToken;

	@Override
	protected void findViewById() {
		super.findViewById();
		pwdEdit = (EditText) findViewById(R.id.pwd_edit);
		rePwdEdit = (EditText) findViewById(R.id.re_pwd_edit);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_find_pwd);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.forget_pwd);
		phone = getIntent().getStringExtra("mobilePhone");
		valCodeToken = getIntent().getStringExtra("valCodeToken");
	}

	@Override
	protected void setListener() {
		findViewById(R.id.done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			return;
		}
		String password = pwdEdit.getText().toString().trim();
		if (password.isEmpty()) {
			CommonUtils.showShortToastRes(R.string.app_password_notnull);
		} else if (password.length() < getResources().getInteger(R.integer.min_len_password)) {
			CommonUtils.showShortToastRes(R.string.app_password_length);
		} else if (!password.equals(rePwdEdit.getText().toString().trim())) {
			CommonUtils.showShortToastRes(R.string.error_password_2_input);
		} else if (!CommonUtils.matchesPattern(password)) {
			CommonUtils.showShortToastRes(R.string.app_password_rule);
		} else {
			showDialog(getString(R.string.saving));
			AccountDeviceRequests.findPwd2(phone, valCodeToken, password, EnumData.UserType.PHONE);
		}
	}

	@Override
	protected void handleMsg(Message msg) {
		if (msg.what == 1015) {
			closeDialog();
			CommonUtils.showShortToastRes(R.string.reset_success);
			Intent intent = AppPages.createIntent("app_login");
			startActivity(intent);
			finish();
		} else if (msg.what == 1016) {
			closeDialog();
			if (msg.obj != null) {
				CommonUtils.showShortToast((String) msg.obj);
			}
		}
	}
}
