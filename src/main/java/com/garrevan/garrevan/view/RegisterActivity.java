/*
 * Screen that takes a phone number for one of four flows chosen by the "oper_type" extra:
 * register, reset password, change phone or bind phone. processLogic adapts hints, titles and
 * visible widgets to the flow. checkPhone validates the number, asks the user to confirm it and
 * calls isUserExist2. Replies come back as messages to handleMsg: the existence result decides
 * whether to request a verification code, and a successful code send opens the code-entry page
 * with the number and flow type. The paused flag, set by onPause and cleared by onResume, stops
 * replies that arrive in the background from opening pages or showing most toasts.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.AccountManager;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.ralvitra.util.EnumData.UserType;
import com.ixritec.ralvitra.util.EnumData.ValCodeType;

/**
 * Listens to its own buttons and to the phone field, so onClick, onTextChanged and handleMsg are
 * the paths by which input reaches it.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener,
		TextWatcher {

	/**
	 * 注册
	 */
	public static final int OPER_REGISTER = 1;
	/**
	 * 忘记密码
	 */
	public static final int OPER_RESET_PASSWORD = 2;
	/**
	 * 更换电话
	 */
	public static final int OPER_CHANGE_PHONE = 3;
	/**
	 * 绑定电话
	 */
	public static final int OPER_BIND_PHONE = 4;

	/**
	 * 跳过按钮key
	 */
	public static final String SHOW_SKIP_BT_KEY = "showSkipBt";
	protected EditText phoneEdit;
	/**
	 * Number read by checkPhone; later handlers send it with the code request and pass it to the
	 * confirmation page, so checkPhone must run before any of them.
	 */
	protected String phone;

	private Button doneButton;
	private View userServiceProtocolView;
	private View dataPrivateProtocolView;
	private ImageView protocolSelImage;
	/**
	 * Starts false, so in the register flow the done button stays disabled until the protocol
	 * image is tapped.
	 */
	private boolean protocolChecked;
	/**
	 * True between onPause and onResume; the reply handlers check it before acting.
	 */
	private boolean paused;
	private View protocolContainer;
	protected CloudDialog confirmDialog;
	/**
	 * 操作类型 1注册 2忘记密码 3更换电话 4绑定电话
	 */
	protected int operType;
	private TextView changePhoneTopText;
	private Button skipButton;
	private View changePhoneTipView;
	/**
	 * 注销
	 */
	private Button logoffButton;

	/**
	 * Compared with the entered number in checkPhone, where a match skips the confirmation dialog.
	 */
	private String oldPhone = null;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The button needs a non-empty number. When the protocol row is shown it also needs the
		// protocol ticked; the reset, change and bind flows hide that row with GONE, so for them a
		// number is enough.
		if(!TextUtils.isEmpty(CommonUtils.getTrimmedText(phoneEdit))){
			if (protocolContainer.isShown()) {
				doneButton.setEnabled(protocolChecked);
			} else {
				doneButton.setEnabled(true);
			}
		}else{
			doneButton.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	protected void findViewById() {
		super.findViewById();
		phoneEdit = (EditText) findViewById(R.id.reg_phone_edit);
		doneButton = (Button) findViewById(R.id.done_btn);
		protocolSelImage = (ImageView) findViewById(R.id.img_protocol_sel);
		userServiceProtocolView = findViewById(R.id.tv_user_service_protocol);
		dataPrivateProtocolView = findViewById(R.id.tv_data_private_protocol);
		protocolContainer = findViewById(R.id.protocol_container);
		changePhoneTipView = findViewById(R.id.change_phone_tip);
		changePhoneTopText = (TextView) findViewById(R.id.change_phone_top);
		skipButton = (Button) findViewById(R.id.btn_fun_text);
		logoffButton = (Button) findViewById(R.id.logoff_btn);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_register);
	}

	@Override
	protected void processLogic() throws Exception {
		// A missing extra defaults to registration, which is also the final else branch for any
		// unknown value.
		operType = getIntent().getIntExtra("oper_type", OPER_REGISTER);
		if (OPER_RESET_PASSWORD == operType) {
			phoneEdit.setHint(R.string.your_phone);
			titleView.setText(R.string.forget_pwd);
			protocolContainer.setVisibility(View.GONE);
			doneButton.setText(R.string.next_step);
		} else if (OPER_CHANGE_PHONE == operType) {
			phoneEdit.setHint(R.string.tip_input_change_phone);
			titleView.setText(R.string.change_phone);
			doneButton.setText(R.string.change);
			changePhoneTopText.setVisibility(View.VISIBLE);
			if (logoffButton != null) {
				logoffButton.setVisibility(View.VISIBLE);
			}
			String text = getString(R.string.chang_phone_top);
			// Local variable that hides the field: the current account's telephone when logged in
			// by phone, otherwise its email, inserted into the top text through String.format.
			String oldPhone = AppContext.phoneLogin ? UserSession.currentUser
					.getTelephone() : UserSession.currentUser.getEmail();
			text = String.format(text, oldPhone);
			changePhoneTopText.setText(text);
			protocolContainer.setVisibility(View.GONE);
		} else if (OPER_BIND_PHONE == operType) {
			// The skip button appears only when the caller passes true; clicking it just finishes
			// the screen.
			boolean isShowSkipBt = getIntent().getBooleanExtra(SHOW_SKIP_BT_KEY, false);
			phoneEdit.setHint(R.string.tip_input_bind_phone);
			titleView.setText(R.string.bind_phone);
			doneButton.setText(R.string.next_step);
			changePhoneTopText.setVisibility(View.GONE);
			protocolContainer.setVisibility(View.GONE);
			if(isShowSkipBt){
				skipButton.setVisibility(View.VISIBLE);
				skipButton.setText(R.string.jump_loding);
			}
		} else {
			titleView.setText(R.string.label_register);
			if (oldPhone != null
					&& CommonUtils.isValidPattern(oldPhone)
					&& (oldPhone.startsWith("+86") || oldPhone
							.startsWith("86"))) {
				// Keeps the last 11 characters to drop the country prefix, e.g. a 14-character
				// value starting with +86 loses its first 3 characters.
				oldPhone = oldPhone.substring(oldPhone.length() - 11);
			}
			if (!TextUtils.isEmpty(oldPhone)
					&& CommonUtils.isValidPattern(oldPhone)) {
				phoneEdit.setText(oldPhone);
			}
		}

	}

	@Override
	protected void setListener() {
		doneButton.setOnClickListener(this);
		protocolSelImage.setOnClickListener(this);
		userServiceProtocolView.setOnClickListener(this);
		dataPrivateProtocolView.setOnClickListener(this);
		phoneEdit.addTextChangedListener(this);
		skipButton.setOnClickListener(this);
		if (logoffButton != null) {
			logoffButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.done_btn) {
			// 开始获取验证码
			checkPhone();
		} else if (viewId == R.id.img_protocol_sel) {
			// The icon is switched from the old state before the flag flips, then the button is
			// re-evaluated: it needs both a ticked protocol and a non-empty number.
			if (protocolChecked) {
				protocolSelImage.setImageResource(R.drawable.icon_register_unsel);
			} else {
				protocolSelImage.setImageResource(R.drawable.icon_register_sel);
			}
			protocolChecked = !protocolChecked;
			doneButton
					.setEnabled(protocolChecked
							&& !TextUtils.isEmpty(CommonUtils
									.getTrimmedText(phoneEdit)));
			hideKeyboard();
		} else if (viewId == R.id.tv_user_service_protocol) {
			// Both protocol links open the generic web page with a URL and a title taken from
			// string resources.
			Intent intent = AppPages.createIntent("app_web");
			intent.putExtra("url", getString(R.string.url_register));
			intent.putExtra("title", getString(R.string.user_service_protocol));
			startActivity(intent);
		} else if (viewId == R.id.tv_data_private_protocol) {
			Intent intent = AppPages.createIntent("app_web");
			intent.putExtra("url", getString(R.string.url_data_private));
			intent.putExtra("title", getString(R.string.data_private_protocol));
			startActivity(intent);
		} else if (viewId == R.id.btn_fun_text) {
			finish();
		}  else if(viewId == R.id.logoff_btn){
			// Logoff needs the network; the dialog's confirm button sends the request, and its
			// result comes back as message 1050 or 1051.
			if (NetworkUtils.isNetworkAvailable(this)) {
				showLogoffDialog();
			} else {
				CommonUtils.showToastRes(this, R.string.tip_network_unavailable);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void back(View view) {
		// 更换或绑定电话时直接关闭，否则回到登录页面
		if (OPER_CHANGE_PHONE != operType && OPER_BIND_PHONE != operType) {
			// Register and reset flows return to the login page before closing; change and bind
			// flows just close.
			startActivity(AppPages.createIntent("app_login"));
			finish();
		} else {
			finish();
		}
	}

	@Override
	protected void handleMsg(Message msg) {
		// Each pair of codes picks the success or failure branch of one handler; the five codes
		// grouped below just close the screen; any other code goes to handleExtraMsg, which is
		// empty here and can be overridden by a subclass.
		switch (msg.what) {
		case 1013:
			handleValCodeResult(msg, true);
			break;
		case 1014:
			handleValCodeResult(msg, false);
			break;
		case 1028:
			handleSendCodeResult(msg, true);
			break;
		case 1027:
			handleSendCodeResult(msg, false);
			break;
		case 1005:
		case 1015:
		case 1019:
		case 1048:
		case 9023:
			finish();
			break;
		case 1050:// 注销成功
			handleLogoffResult(msg, true);
			break;
		case 1051:// 注销失败
			handleLogoffResult(msg, false);
			break;
		default:
			handleExtraMsg(msg);
		}
	}

	/**
	 * On success, register, change and bind flows request a code, while the reset flow stops with
	 * a user-not-exists toast. On failure the reset flow requests a code whenever the reply
	 * carries a string, and the other flows map known texts to toasts.
	 */
	protected void handleValCodeResult(Message msg, boolean isSucc) {
		/**
		 * 页面不在前台时不处理
		 */
		if (this.paused) {
			// While paused the reply is dropped and the progress dialog is left open.
			return;
		}
		if (isSucc) {
			if (OPER_RESET_PASSWORD != operType) {
				// 获取验证码
				requestValCode();
			} else {
				closeDialog();
				CommonUtils.showShortToastRes(R.string.tip_user_not_exists);
			}
		} else {
			String errorMsg = null;
			if (msg.obj instanceof String) {
				errorMsg = (String) msg.obj;
			}
			// 忘记密码
			if (OPER_RESET_PASSWORD == operType) {
				if (errorMsg != null) {
					requestValCode();
					return;
				}
				// 更换手机
			} else if (OPER_CHANGE_PHONE == operType) {
				// A change to the number already on the account is refused; the comparison uses
				// the telephone or the email, depending on how the user logged in.
				if ((AppContext.phoneLogin && phone.equals(UserSession.currentUser
						.getTelephone()))
						|| (!AppContext.phoneLogin && phone
								.equals(UserSession.currentUser.getEmail()))) {
					closeDialog();
					CommonUtils.showShortToastRes(R.string.phone_exist);
					return;
				}
				// Both of these texts lead to the phone_exist_old toast; the register and bind
				// flows only check data_exist.
				if (errorMsg != null
						&& (errorMsg.equals(getString(R.string.phone_exist_old)) || errorMsg
								.equals(getString(R.string.data_exist)))) {
					closeDialog();
					CommonUtils.showShortToastRes(R.string.phone_exist_old);
					return;
				}
			} else {
				if (getString(R.string.data_exist).equals(errorMsg)) {
					closeDialog();
					CommonUtils.showShortToastRes(R.string.phone_exist_old);
					return;
				}
			}
			// Fallback: close the progress dialog and show the string error, or one looked up from
			// an integer code; if the reply has neither, nothing is shown.
			closeDialog();
			if (errorMsg == null && msg.obj instanceof Integer) {
				errorMsg = CommonUtils.getString3((Integer) msg.obj);
			}
			if (errorMsg != null) {
				CommonUtils.showShortToast(errorMsg);
			}
		}
	}

	/**
	 * The progress dialog closes even while paused, but the code-entry page and the error toast
	 * only appear in the foreground.
	 */
	protected void handleSendCodeResult(Message msg, boolean isSucc) {
		if (isSucc) {
			closeDialog();
			if (!paused) {
				openRegConfirm();
			}
		} else {
			closeDialog();
			if (!paused) {
				String errorMsg = (String) msg.obj;
				if (errorMsg != null) {
					CommonUtils.showShortToast(errorMsg);
				}
			}
		}
	}

	@Override
	protected void handleExtraMsg(Message msg) {
	}

	/**
	 * 请求验证码
	 */
	private void requestValCode() {
		// Maps the flow to its code type; registration is the fallback for any other operType.
		ValCodeType valCodeType = null;
		// 更换手机号
		if (OPER_CHANGE_PHONE == operType) {
			valCodeType = ValCodeType.VALCODE_CHANGE_PHONE;
			// 绑定电话
		} else if (OPER_BIND_PHONE == operType) {
			valCodeType = ValCodeType.VALCODE_BIND_PHONE;
			// 重置密码
		} else if (OPER_RESET_PASSWORD == operType) {
			valCodeType = ValCodeType.VALCODE_RESET_PASSWORD;
			// 注册
		} else {
			valCodeType = ValCodeType.VALCODE_REGIST;
		}
		// Goes through the protected requestValCodeFor, which a subclass may override.
		requestValCodeFor(phone, valCodeType);
	}

	/**
	 * 进入验证码填写页面
	 */
	private void openRegConfirm() {
		Intent intent = AppPages.createIntent("app_reg_confirm");
		intent.putExtra("mobilePhone", phone);
		intent.putExtra("oper_type", operType);
		startActivity(intent);
	}

	/**
	 * 注销提示对话框
	 */
	private void showLogoffDialog() {
		// Uses the inherited dialog field; only the confirm button gets a callback, and the result
		// returns through handleMsg.
		dialog = DialogFactory.createDialog(this, 1);
		dialog.setTitle(getResources().getString(R.string.me_logoff_notify));
		dialog.setContent(getResources().getString(R.string.me_logoff_content));
		dialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
			@Override
			public void onAction() {
				AccountDeviceRequests.logoff2();
			}
		});
		dialog.show();
	}

	protected void handleLogoffResult(Message msg, boolean isSuccess) {
		if (isSuccess) {// 注销成功
			CommonUtils.showShortToastRes(R.string.me_logoff_toast);
			// On success a toast is shown first, then the account is logged out with a null
			// argument.
			AccountManager.logout((String) null);
		} else {// 注销失败
			showErrorMsg(msg.obj);
		}
	}

	protected void checkPhone() {
		/**
		 * 判断输入的手机
		 */
		phone = CommonUtils.getTrimmedText(phoneEdit);
		// A null trimmed text means there is nothing to send; a non-null value must also match
		// isValidPattern.
		if (phone == null) {
			CommonUtils.showToastRes(this, R.string.tip_input_phone);
			return;
		} else if (!CommonUtils.isValidPattern(phone)) {
			CommonUtils.showToastRes(this, R.string.tip_phone_error);
			return;
		}
		// Any earlier dialog is closed before a new one opens.
		closeDialog();
		// A number equal to oldPhone skips the confirmation and goes straight to the existence
		// check, without the network check done in the confirm callback below.
		if(phone.equals(oldPhone)){
			showDialog(
					RootActivity.context.getResources().getString(
							R.string.tip_register_waiting));
			AccountDeviceRequests.isUserExist2(phone, UserType.PHONE);
			return;
		}
		confirmDialog = DialogFactory.createDialog(this, 1);
		confirmDialog
				.setTitle(R.string.title_confirm_phone);
		StringBuilder builder = new StringBuilder();
		// The dialog body is a small HTML snippet, rendered by Html.fromHtml: the prompt label, a
		// horizontal rule, then the number in black.
		builder.append("<html>");
		builder.append("<font>").append(
				getResources().getString(R.string.label_input_phone))
				.append("</font>");
		builder.append("<hr>");
		builder.append("<font color=black>").append(phone).append("</font>");
		builder.append("</html>");
		confirmDialog.setContent(Html.fromHtml(builder
				.toString()));
		confirmDialog.show();
		confirmDialog.setCancelButton(R.string.cancel, null);
		confirmDialog.setConfirmButton(
				R.string.confirm, new CloudDialog.ClickCallback() {
					@Override
					public void onAction() {
						// The network is checked when the user confirms; without it a toast is
						// shown and no request is sent.
						if (!NetworkUtils
								.isNetworkAvailable(RegisterActivity.this)) {
							CommonUtils
									.showToastWithDuration(RegisterActivity.context, R.string.tip_network_unavailable, 0);
							return;
						}
						showDialog(
								getString(R.string.tip_register_waiting),
								50, false);
						AccountDeviceRequests.isUserExist2(
								phone, UserType.PHONE);
					}
				});
	}

	/**
	 * 请求验证码
	 */
	protected void requestValCodeFor(String phone, ValCodeType type) {
		// Sends the request for a phone-type user with the given code type.
		AccountDeviceRequests.sendValCode2(phone,
				UserType.PHONE, type);
	}

}
