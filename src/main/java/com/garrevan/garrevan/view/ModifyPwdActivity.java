package com.garrevan.garrevan.view;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.UserSession;

/**
 * 修改密码(我的账号): 原密码和两次输入的新密码; 成功后保存新密码, 下次启动仍能自动登录.
 */
public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {
	private EditText oldPwdEdit;
	private EditText pwdEdit;
	private EditText rePwdEdit;
	private String password;

	@Override
	protected void findViewById() {
		super.findViewById();
		oldPwdEdit = (EditText) findViewById(R.id.old_pwd_edit);
		pwdEdit = (EditText) findViewById(R.id.pwd_edit);
		rePwdEdit = (EditText) findViewById(R.id.re_pwd_edit);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_modify_pwd);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.modify_pwd);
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
		String oldPassword = oldPwdEdit.getText().toString().trim();
		password = pwdEdit.getText().toString().trim();
		if (oldPassword.isEmpty() || password.isEmpty()) {
			CommonUtils.showShortToastRes(R.string.app_password_notnull);
		} else if (password.length() < getResources().getInteger(R.integer.min_len_password)) {
			CommonUtils.showShortToastRes(R.string.app_password_length);
		} else if (!password.equals(rePwdEdit.getText().toString().trim())) {
			CommonUtils.showShortToastRes(R.string.error_password_2_input);
		} else if (!CommonUtils.matchesPattern(password)) {
			CommonUtils.showShortToastRes(R.string.app_password_rule);
		} else {
			showDialog(getString(R.string.saving));
			AccountDeviceRequests.changePassword(oldPassword, password);
		}
	}

	@Override
	protected void handleMsg(Message msg) {
		if (msg.what == 1017) {
			closeDialog();
			UserSession.setPassword(CommonUtils.hashHexTrimmed(password, 32));
			CommonUtils.showShortToastRes(R.string.tip_modify_pwd_success);
			finish();
		} else if (msg.what == 1018) {
			closeDialog();
			if (msg.obj != null) {
				CommonUtils.showShortToast((String) msg.obj);
			}
		}
	}
}
