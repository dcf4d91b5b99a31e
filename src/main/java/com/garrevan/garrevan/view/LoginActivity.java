/*
 * Logs a user in either by name and password or by WeChat authorization, and enables both routes
 * only after the protocol box is ticked. The text watcher, the Enter key and the protocol toggle
 * all call updateLoginButton or repeat its test: both trimmed fields must be non-empty and
 * protocolAgreed must be true. attemptLogin checks the network and re-initialises missing cached
 * error-code and product files. It then captures the fields, and doLogin sends a User with a
 * hashed password through LoginHelper.login2. handleMsg maps the result codes: 1007 finishes the
 * activity, 1041 turns a WeChat token into a second login2 call, and the other handled codes
 * report failure. Keyboard show and hide callbacks toggle the top view and the status-bar font
 * colour.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.LinearLayoutView;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.adapter.LoginHelper;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.bean.export.WXAccessTokenInfo;
import com.ixritec.ralvitra.service.RalvitraServiceClient;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.export.Constant;

/*******************************************************************************
 * 功能名称：登录页
 * 
 * 功能描述：负责用户登陆，以及登陆相关的场景&流程。
 * 
 *******************************************************************************/

public class LoginActivity extends BaseActivity implements View.OnClickListener,TextWatcher,View.OnKeyListener,LinearLayoutView.KeyBordStateListener {
	// Values for nameEdit and pwdEdit at the time of the login attempt.
	private String loginName;
	/**
	 * Holds the raw text; it is only hashed when doLogin builds the User.
	 */
	private String password;

    protected EditText nameEdit;
    protected EditText pwdEdit;
    protected View loginButton;
    protected TextView findPwdText;
    protected View registerButton;
    /**
     * Set in attemptLogin and cleared only on failure. onKey checks it, but the login button does
     * not.
     */
    protected boolean loggingIn = false;
    /**
     * Gates the login button, the Enter-key login and the WeChat layout, and only
     * toggleProtocolAgreed changes it.
     */
    protected boolean protocolAgreed = false;
	private LinearLayoutView keyboardLayout;
	private View topView;
	private View userProtocolView;
	private View privacyProtocolView;
	private View protocolLayout;
	private ImageView protocolCheckImage;
	private ImageView wxLoginImage;
	private View wxLoginLayout;



	protected void updateLoginButton() {
        // Trimmed text is tested, so a field holding only spaces counts as empty.
        boolean enabled = !TextUtils.isEmpty(CommonUtils.getTrimmedText(nameEdit)) && !TextUtils.isEmpty(CommonUtils.getTrimmedText(pwdEdit)) && protocolAgreed;
		loginButton.setEnabled(enabled);
	}

	@Override
	protected void findViewById() {
		nameEdit = (EditText) findViewById(R.id.login_name_edit);
		pwdEdit = (EditText) findViewById(R.id.login_pwd_edit);
		loginButton = findViewById(R.id.login_btn);
		findPwdText = (TextView) findViewById(R.id.find_pwd_txt);
		registerButton = findViewById(R.id.register_btn);
		keyboardLayout = (LinearLayoutView) findViewById(R.id.login_layout);
		topView = findViewById(R.id.top);
		userProtocolView = findViewById(R.id.tv_user_service_protocol);
		privacyProtocolView = findViewById(R.id.tv_data_private_protocol);
		protocolLayout = findViewById(R.id.has_read_protocol_layout);
		protocolCheckImage = (ImageView) findViewById(R.id.img_has_read_protocol);
		wxLoginLayout = findViewById(R.id.wx_login_layout);
		wxLoginImage = (ImageView) findViewById(R.id.img_wx_login);
	}

	@Override
	protected void initImmersionBar() {
		mImmersionBar = ImmersionBar.with(this);
		mImmersionBar.init();
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_login);
		ListViewHelper.setTransparentStatusBar(this);

	}

	@Override
	protected void processLogic() throws Exception {

		// 名字/ID
		CommonUtils.moveCursorToEnd(nameEdit);
		// 密码
		CommonUtils.moveCursorToEnd(pwdEdit);
		// protocolAgreed starts false, so WeChat login starts disabled until toggleProtocolAgreed
		// turns it on.
		wxLoginLayout.setEnabled(false);


	}

	@Override
	protected void setListener() {
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		findPwdText.setOnClickListener(this);
		nameEdit.addTextChangedListener(this);
		pwdEdit.addTextChangedListener(this);
		pwdEdit.setOnKeyListener(this);
		keyboardLayout.setKeyBordStateListener(this);
		userProtocolView.setOnClickListener(this);
		privacyProtocolView.setOnClickListener(this);
		protocolLayout.setOnClickListener(this);
	}

	/**
	 * 内容改变后，更新按钮是否可用
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// Both edits share this watcher, so filtering depends on which field has focus; setText
		// fires this callback again, and the equals check stops the repeat once the text no longer
		// changes.
		if (pwdEdit.hasFocus() && !TextUtils.isEmpty(s.toString())) {// 仅在密码框中输入时过滤
			String text = CommonUtils.filterInput(s.toString(), 1);
			if (!s.toString().equals(text)) {
				pwdEdit.setText(text);
				// Replacing the text would reset the cursor, so it is moved back to the end.
				pwdEdit.setSelection(text.length());
			}
		}

		updateLoginButton();
	}

	// 密码框中按回车键时尝试登录
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_ENTER == keyCode && !loggingIn) {
		    if (!TextUtils.isEmpty(CommonUtils.getTrimmedText(nameEdit))
		            && !TextUtils.isEmpty(CommonUtils.getTrimmedText(pwdEdit))
		            && protocolAgreed) {
		        attemptLogin();
		    }
		}

		// Returning false lets the Enter key still reach the default handling.
		return false;
	}



	/**
	 * 检查网络和所需文件后发起登录
	 */
	protected void attemptLogin() {
		if(!NetworkUtils.isNetworkAvailable(this)){
			CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			return;
		}

		// 检查错误文件是否存在，不存在需要重新下载
		boolean isCachedFileExists = ImageStorageUtils.isCachedFileExists("",
				ErrorCodes.errorCodesFileName);
		if (!isCachedFileExists) {
			LogUtils.logWarn(BaseActivity.TAG, "Error file doesn't exist, need download.");
			ErrorCodes.getInstance().init(AppConfig.appCodeName);
		}

		// 检查产品文件是否存在，不存在需要重新下载
		boolean productFileExists = ImageStorageUtils.isCachedFileExists("",
				AppConfig.appChannel + ".zip");
		if (!productFileExists) {
			LogUtils.logWarn(BaseActivity.TAG, "Product file doesn't exist, need download.");
			ProductCatalog.getInstance().initProduct(AppConfig.appChannel,
					false);
		}

		// Set before doLogin so that Enter cannot start a second attempt.
		loggingIn = true;

		// Reset errors.
		nameEdit.setError(null);
		pwdEdit.setError(null);

		// Store values at the time of the login attempt.
		loginName = nameEdit.getText().toString();
		password = pwdEdit.getText().toString();

		doLogin();
	}

    protected void doLogin() {
        // The password goes out as CommonUtils.hashHexTrimmed(password, 32), with 10001 passed to
        // LoginHelper.login2 together with this activity.
        User user = new User(loginName, CommonUtils.hashHexTrimmed(password, 32));
        LoginHelper.login2(LoginActivity.this, 10001, user);
    }

    protected void handleLoginResult(Message msg, boolean success) {
        // On success loggingIn stays true because the activity is finishing.
        if (success) {
            closeDialog();// 关闭dialog
            finish();// 结束掉activity

        } else {
            loggingIn = false;

            closeDialog(); // 关闭dialog
            // msg.obj must be a String or null; a failure with no text closes the dialog silently.
            String message = (String) msg.obj;

            if (message != null) {
                CommonUtils.showShortToast(message);
            }
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 1007:
                handleLoginResult(msg, true);
                break;
            case 1008:
            case 1009:
            case 1010: {
                RalvitraServiceClient serviceClient = AppConfig2.serviceClient;
                if (serviceClient != null) {
                    // For 1008 to 1010 the saved password is blanked, when a service client
                    // exists, before the failure is shown.
                    serviceClient.savePassword("");
                }
                handleLoginResult(msg, false);
            }
            break;
            // Builds a WEIXIN-type User from the openid and the hashed access token; any other
            // payload is ignored.
            case 1041: {
                Object obj = msg.obj;
                if (obj instanceof WXAccessTokenInfo) {
                    WXAccessTokenInfo wxAccessTokenInfo = (WXAccessTokenInfo)obj;
                    String accessToke = CommonUtils.hashHexTrimmed(wxAccessTokenInfo.getAccessToken(), 32);
                    User user = new User(wxAccessTokenInfo.getOpenid(), accessToke);
                    user.setType(Constant.USER_LOGIN_TYPE.WEIXIN);
                    LoginHelper.login2(LoginActivity.this, 10001, user);
                }
            }
            break;
            case 1042:
            case 1043:
            case 1044:
                // These failures leave the saved password untouched.
                handleLoginResult(msg, false);

            break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Prefills the name only into an empty field, and only for a normal-type user with a
        // stored login name, so typed text is never overwritten on resume.
        if (TextUtils.isEmpty(nameEdit.getText().toString()) && UserSession.currentUser.getType() == Constant.USER_LOGIN_TYPE.NORMAL && UserSession.currentUser.getLoginName() != null) {
            nameEdit.setText(UserSession.currentUser.getLoginName());
            CommonUtils.moveCursorToEnd(nameEdit);
            pwdEdit.setFocusable(true);
        }
    }
    
    @Override
    public void stateChange(int state) {
        switch (state) {
        // 1 means the soft keyboard is shown and 0 means it is hidden; other values change
        // nothing.
        case 1:// 软键盘显示
            // 下面只适合沉浸式状态栏，多提供参数防止需要修改
            topView.setVisibility(View.GONE);
            if (mImmersionBar != null) {
                mImmersionBar.statusBarDarkFont(true).init();
            }
            break;
        case 0:
            topView.setVisibility(View.VISIBLE);// 软键盘隐藏
            if (mImmersionBar != null) {
                mImmersionBar.statusBarDarkFont(false).init();
            }
            break;
        }
        
    }

	@Override
	public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_btn) {
            attemptLogin();
        } else if (id == R.id.find_pwd_txt) {
            Intent intent = AppPages.createIntent("app_register");
            intent.putExtra("oper_type", 2);
            startActivity(intent);
            // Forgotten-password opens the register page with oper_type 2 and closes this screen.
            finish();
        } else if (id == R.id.register_btn) {
            openRegister();
        } else if (id == R.id.tv_user_service_protocol) {
            Intent intent = AppPages.createIntent("app_web");
            intent.putExtra("url", getString(R.string.url_register));
            intent.putExtra("title", getString(R.string.user_service_protocol));
            startActivity(intent);
        } else if (id == R.id.tv_data_private_protocol) {
            Intent intent = AppPages.createIntent("app_web");
            intent.putExtra("url", getString(R.string.url_data_private));
            intent.putExtra("title", getString(R.string.data_private_protocol));
            startActivity(intent);
        } else if (id == R.id.has_read_protocol_layout) {
            toggleProtocolAgreed();
        }
    }

    private void openRegister() {
        Intent intent = AppPages.createIntent("app_register");
        startActivity(intent);
        finish();
    }

	@Override
	public void back(View v) {
	    LogUtils.logWarn("LoginActivity", "back");
        // Tells the caller that login was abandoned.
        setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	private void toggleProtocolAgreed() {
		// The icon is picked from the value before the flip: agreed → unselected.
		if (protocolAgreed) {
			protocolCheckImage.setImageResource(R.drawable.icon_register_unsel);
		} else {
			protocolCheckImage.setImageResource(R.drawable.icon_register_sel);
		}
		protocolAgreed = !protocolAgreed;
        updateLoginButton();
        if (protocolAgreed) {
			wxLoginImage.setImageResource(R.drawable.login_weixin);
			wxLoginLayout.setEnabled(true);
		} else {
			wxLoginImage.setImageResource(R.drawable.login_weixin_disable);
			wxLoginLayout.setEnabled(false);
		}
	}

	public void wxLogin(View v) {
		// The API object is created on each tap with AppConfig.wxAppId; without WeChat installed
		// only a toast is shown.
		final IWXAPI api = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId);
		if (!api.isWXAppInstalled()) {
			CommonUtils.showShortToastRes(R.string.share_noinstall_weixin);
		} else {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "garrevan_wx_login";
			api.sendReq(req);
		}
	}
}
