/*
 * Confirms a phone number with an SMS verification code for four flows chosen by the oper_type
 * extra: registration, password reset, phone change and phone binding. processLogic reads the
 * extras, picks the code type, starts a 60-second resend countdown and starts listening for
 * incoming SMS. onResult fills the code box from a received SMS and, outside change and bind,
 * submits it two seconds later. submit and resendValCode send requests through
 * AccountDeviceRequests, and the replies come back as messages to handleMsg, which routes them to
 * the result handlers by message code.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.base.SmsMonitor;
import com.garrevan.base.StringCallback;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.ralvitra.util.EnumData;

public class RegConfirmActivity extends BaseActivity implements View.OnClickListener, StringCallback {
	/**验证码编辑框*/
	protected EditText codeEdit;
	/**验证码提示框*/
	private TextView titleText;
	/**重新发送验证码*/
	private TextView resendButton;
	/**下一步*/
	private Button doneButton;
	/**手机号码*/
	protected String phone;
	/** 验证码发送类型 */
	protected EnumData.ValCodeType valCodeType;
	/** 倒计时 */
	private ResendTimer countDownTimer;

	protected int operType; // 1注册 2找回密码 3修改手机号 4绑定手机号
	/**
	 * Created lazily in startSmsMonitor and stopped in onDestroy, so it stays null until
	 * processLogic has run.
	 */
	SmsMonitor smsMonitor = null;
	private View pwdLayout;
	private ClearEditText pwdEdit;
	private ClearEditText rePwdEdit;
	/**
	 * Filled by validatePassword with the trimmed password box; read when the bind request is sent
	 * and again in handleWxBindResult to derive the new cached value.
	 */
	protected String password;
	/**
	 * True from the moment submit sends a bind request until handleWxBindResult consumes it, so a
	 * bind reply with no pending bind is ignored.
	 */
	protected boolean binding = false;

	@Override
	protected void findViewById() {
		super.findViewById();
		codeEdit = (EditText) findViewById(R.id.reg_confirm_edit);
		titleText = (TextView) findViewById(R.id.reg_confirmtitle_txt);
		resendButton = (TextView) findViewById(R.id.confirm_resend_btn);
		doneButton = (Button) findViewById(R.id.done);
		pwdLayout = findViewById(R.id.set_pwd_layout);
		pwdEdit = (ClearEditText) findViewById(R.id.pwd_edit);
		rePwdEdit = (ClearEditText) findViewById(R.id.re_pwd_edit);
	}

	@Override
	protected void handleMsg(Message msg) {
		// Codes 1015 and 1019 just close the page; each other pair calls a handler with a success
		// flag, the first code true and the second false. 1027 reaches the resend handler only as
		// a failure, and unknown codes go to handleExtraMsg, which does nothing here unless a
		// subclass overrides it.
		switch (msg.what) {
		case 1015:
		case 1019:
			finish();
			break;
		case 1027:
			handleResendResult(msg, false);
			break;
		case 1029:
			handleValCodeResult(msg, true);
			break;
		case 1030:
			handleValCodeResult(msg, false);
			break;
		case 9023:
		case 1048:
			handleBindResult(msg, true);
			break;
		case 9024:
		case 1049:
			handleBindResult(msg, false);
			break;
		case 1046:
			handleWxBindResult(true);
			break;
		case 1047:
			handleWxBindResult(false);
			break;
		default:
			handleExtraMsg(msg);
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_reg_confirm);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.confirm_resend_btn) {
			resendValCode(); // 重发验证码
		} else if (id == R.id.done) { // 下一步
			submit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseSmsMonitor();
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		phone = intent.getStringExtra("mobilePhone");
		// Defaults to 1 when the extra is missing; any value other than 2, 3 or 4 ends up with the
		// registration code type below.
		operType = intent.getIntExtra("oper_type", 1);
		// The one-argument constructor ticks every 1000 ms, so the resend label counts down once
		// per second for 60000 ms.
		countDownTimer = new ResendTimer(60000L);

		if (operType == 4) {// 绑定手机号码
			titleView.setText(R.string.bind_phone);
			pwdEdit.setHint(R.string.login_pwd_hint);
			rePwdEdit.setHint(R.string.hint_input_pwd_ag);
		} else {
			titleView.setText(R.string.fill_check_code);
		}
		if (!TextUtils.isEmpty(phone)) {
			titleText.setText(getResources().getString(R.string.check_code_has_send) + " " + phone);
		}
		// The resend button stays disabled while the countdown runs; ResendTimer.onFinish
		// re-enables it.
		if (countDownTimer != null) {
			resendButton.setEnabled(false);
			countDownTimer.start();
		}
		if (operType == 3) {// 修改手机号码
			doneButton.setText(R.string.finish);
			valCodeType = EnumData.ValCodeType.VALCODE_CHANGE_PHONE;
		} else if (operType == 4) {// 绑定手机号码
			doneButton.setText(R.string.bind_now);
			valCodeType = EnumData.ValCodeType.VALCODE_BIND_PHONE;
			// Only binding shows the password fields; the text watcher checks pwdLayout.isShown()
			// so the other flows never require a password.
			pwdLayout.setVisibility(View.VISIBLE);
		} else {
			if (operType == 2) { // 找回密码
				valCodeType = EnumData.ValCodeType.VALCODE_RESET_PASSWORD;
			} else { // 默认注册
				valCodeType = EnumData.ValCodeType.VALCODE_REGIST;
			}
		}
		// Started after operType is set, because onResult reads operType to decide whether to
		// submit automatically.
		startSmsMonitor();
	}

	@Override
	protected void setListener() {
		resendButton.setOnClickListener(this); // 重发验证码
		doneButton.setOnClickListener(this); // 提交验证码
		codeEdit.addTextChangedListener(textWatcher);
		pwdEdit.addTextChangedListener(textWatcher);
		rePwdEdit.addTextChangedListener(textWatcher);
	}

	/**
	 * 重发验证码
	 */
	private void resendValCode() {
		// 判断网络是否关闭，关闭了提示设置网络
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			return;
		}
		// The request goes out before the countdown restarts; if it fails, handleResendResult
		// cancels the timer and re-enables the button.
		requestValCode(EnumData.UserType.PHONE);
		if (countDownTimer != null) {// 是否开始倒计时
			resendButton.setEnabled(false);
			countDownTimer.start();
		}
	}

	/**
	 * 释放短信监控
	 */
	private void releaseSmsMonitor() {
		// Exceptions from stopListening are caught and printed so they do not propagate out of
		// onDestroy.
		try {
			if (smsMonitor != null) {
				smsMonitor.stopListening();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 验证码倒计时
	 */
	class ResendTimer extends CountDownTimer {

		public ResendTimer(long millis) {
			super(millis, 1000L);
		}

		public ResendTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			resendButton.setText(R.string.resend);
			resendButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			String tipMsg = getString(R.string.tip_receive_valcode_need_time);
			// The format string gets the whole seconds left by integer division: 45300 ms
			// remaining shows 45.
			String text = String.format(tipMsg,
					(millisUntilFinished / 1000L));
			resendButton.setText(text);
		}

	}

	@Override
	protected void handleExtraMsg(Message msg) {}

	protected void handleBindResult(Message msg, boolean isok) {
		// On success the new phone is stored in UserSession before the page closes; on failure
		// msg.obj is read as String error text and a null text shows no toast.
		if (isok) { // 绑定或修改手机号成功，提示并关闭页面
			closeDialog();
			if (operType == 4) {
				CommonUtils.showShortToastRes(R.string.tip_bind_phone_success);
			} else {
				CommonUtils.showShortToastRes(R.string.tip_change_phone_success);
			}
			UserSession.setPhone(phone);
			finish();
		} else { // 失败,关闭对话框并弹出失败提示
			closeDialog();
			String errMsg = (String) msg.obj;
			if (errMsg != null) {
				CommonUtils.showShortToast(errMsg);
			}
		}
	}

	protected void handleResendResult(Message msg, boolean isok) {
        // Success needs no action because resendValCode already started the countdown.
        if (!isok) { // 请求验证码失败,恢复重发按钮并弹出提示
            if (countDownTimer != null) {// 是否开始倒计时
                countDownTimer.cancel();
            }
            resendButton.setText(R.string.resend);
            resendButton.setEnabled(true);
            String errMsg = (String) msg.obj;
            if (errMsg != null) {
                CommonUtils.showShortToast(errMsg);
            }
        }
	}

	/**
	 * 处理验证码返回
	 * 
	 * @param msg
	 * @param isok
	 */
	protected void handleValCodeResult(Message msg, boolean isok) {
		// On success msg.obj is the verification token handed to navigateNext; on failure a null
		// obj falls back to the generic wrong-code text.
		if (isok) { // 验证通过，跳转下一步
			navigateNext((String) msg.obj);
		} else { // 验证失败,弹出提示
			String errorMsg = (String) msg.obj;
			if (errorMsg != null) {
				CommonUtils.showShortToast(errorMsg);
			} else {
				CommonUtils.showShortToastRes(R.string.tip_valcode_error);
			}
		}
	}

	/**
	 * 监听验证码短信
	 */
	protected void startSmsMonitor() {
		try {
			// An existing monitor is reused so repeated calls only restart listening; this
			// activity is the StringCallback that receives onResult.
			if (smsMonitor == null) {
				smsMonitor = new SmsMonitor(this);
				smsMonitor.setListener(this);
			}
			smsMonitor.startListening();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交验证码
	 */
	protected void submit() {
		if (!NetworkUtils.isNetworkAvailable(RootActivity.context)) {
			CommonUtils.showToastWithDuration(RootActivity.context,R.string.tip_network_unavailable, Toast.LENGTH_SHORT);
			return;
		}
		String code = CommonUtils.getTrimmedText(codeEdit);
		// Only a null code is rejected here; the text watcher already keeps the done button
		// disabled while the trimmed code is empty.
		if (code == null) {
			codeEdit.requestFocus();
			CommonUtils.showShortToastRes(R.string.tip_input_valcode);
			return;
		}	
		// Change and bind show a progress dialog that a result handler later closes; registration
		// and reset send checkValCode2 without a dialog and continue in handleValCodeResult.
		if (3 == operType) {// 修改手机号码
			AccountDeviceRequests.modPhoneVerified(phone, code);
			showDialog(getString(R.string.saving));
		} else if (4 == operType) {// 绑定手机号码
			if (validatePassword()) {
				// Binding needs the random password cached under wxLoginRandomPw; without it a
				// failure toast shows and no request is sent.
				String randomPw = CacheManager.getString2("wxLoginRandomPw", null);
				if (randomPw != null) {
					// Set before the request so handleWxBindResult acts on its reply.
					binding = true;
					AccountDeviceRequests.bindPhone2(phone, CommonUtils.getTrimmedText(codeEdit), randomPw, password);
					showDialog(getString(R.string.binding));
				} else {
					CommonUtils.showShortToastRes(R.string.tip_bind_phone_fail);
				}
			}
		} else { // 注册或找回密码验证码验证
			AccountDeviceRequests.checkValCode2(phone, code, EnumData.UserType.PHONE, valCodeType);
		}
	}

	/**
	 * 请求服务器发送验证码
	 */
	protected void requestValCode(EnumData.UserType type) {
		AccountDeviceRequests.sendValCode2(phone, type, valCodeType);
	}

	@Override
	public void onResult(String msgBody) {
		// Only a six-digit code found in the SMS body is used; the cursor is moved to the end
		// either way.
		final String code = CommonUtils.extractSixDigitCode(msgBody);
		if (code != null) {
			codeEdit.setText(code);
			// Registration and reset are submitted automatically 2000 ms later through a Handler
			// on the calling thread's looper; change and bind wait for the done button, and bind
			// also needs the password fields.
			if (4 != operType && 3 != operType) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {// 如果不是绑定或修改手机号，自动提交
						AccountDeviceRequests.checkValCode2(phone, code, EnumData.UserType.PHONE, valCodeType);
					}
				}, 2000);
			}
		}
		CommonUtils.moveCursorToEnd(codeEdit);
	}

	protected void handleWxBindResult(boolean ok) {
		// The flag is cleared first so a second reply is ignored. On success the cached random
		// password is replaced with hashHexTrimmed(password, 32) and the dialog is not closed
		// here; on failure the dialog closes and a toast shows.
		if (binding) {
			binding = false;
			if (ok) {
				String newPw = CommonUtils.hashHexTrimmed(password, 32);
				CacheManager.putAll(
						new String[] { "wxLoginRandomPw" },
						new String[] { newPw });
			} else {
				closeDialog();
				CommonUtils.showShortToastRes(R.string.tip_bind_phone_fail);
			}
		}
	}

	protected void navigateNext(String token) {
		Intent intent = null;
		// Reset opens app_find_pwd and every other type except change opens app_reg_user_info,
		// both given the phone and token before this page finishes; change only shows the saving
		// dialog and stays here.
		if (2 == operType) {
			intent = AppPages.createIntent("app_find_pwd");
		} else {
			if (3 == operType) {// 修改手机号码
				showDialog(getString(R.string.saving));
				return;
			}
			intent = AppPages.createIntent("app_reg_user_info");
		}
		intent.putExtra("mobilePhone", phone);
		intent.putExtra("valCodeToken", token);
		startActivity(intent);
		finish();
	}

	/**
	 * Shared by all three boxes, so it finds the edited box by focus. Its setText re-enters this
	 * watcher, which then stops because the filtered text no longer differs.
	 */
	private SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(s.toString())) {
				String filteredStr = CommonUtils.filterInput(s.toString(), 
						codeEdit.hasFocus() ? 3 : 1);
				if (!s.toString().equals(filteredStr)) {
					EditText view = null;
					if (codeEdit.hasFocus()) {
						view = codeEdit;
					} else if (pwdEdit.hasFocus()) {
						view = pwdEdit;
					} else if (rePwdEdit.hasFocus()) {
						view = rePwdEdit;
					}
					if (view != null) {
						view.setText(filteredStr);
						view.setSelection(filteredStr.length());
					}
				}
			}
			// Disabled if the code is empty, or if the password section is visible and either
			// password box is empty; for example, in registration with a code typed the button is
			// enabled whatever the hidden password boxes hold.
			if (TextUtils.isEmpty(CommonUtils.getTrimmedText(codeEdit))
					|| ((TextUtils.isEmpty(CommonUtils.getTrimmedText(pwdEdit)) 
							|| TextUtils.isEmpty(CommonUtils.getTrimmedText(rePwdEdit))) 
							&& pwdLayout.isShown())) {
				doneButton.setEnabled(false);
			} else {
				doneButton.setEnabled(true);
			}
		}

	};
	
	/**
	 * Checks in order: non-empty, minimum length from min_len_password, both entries equal, then
	 * matchesPattern; the first failure focuses the offending box, shows a toast and returns
	 * false. The password field is set even when a check fails.
	 */
	protected Boolean validatePassword() {
        password = pwdEdit.getText().toString().trim();
		String rePwd = rePwdEdit.getText().toString().trim();
		if ("".equals(password)) {
			pwdEdit.requestFocus();
			CommonUtils.showShortToastRes(R.string.app_password_notnull);
			return false;
		}

		if (password.length() < getResources().getInteger(R.integer.min_len_password)) {
			pwdEdit.requestFocus();
			CommonUtils.showShortToastRes(R.string.app_password_length);
			return false;
		}
		
		if (!password.equals(rePwd)) {
			rePwdEdit.requestFocus();
			CommonUtils.showShortToastRes(R.string.error_password_2_input);
			return false;
		}
		
		if (!CommonUtils.matchesPattern(password)) {
			pwdEdit.requestFocus();
			CommonUtils.showShortToastRes(R.string.app_password_rule);
			return false;
		}
		return true;
	}
}
