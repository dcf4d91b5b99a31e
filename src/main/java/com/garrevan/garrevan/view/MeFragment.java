package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.AppUpdateService;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.export.Constant;

public class MeFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = MeFragment.class.getSimpleName();

	protected ImageView loginImage;
	protected TextView loginText;
	private View chargingLayout;
	private View serviceProtocolLayout;
	private View privateProtocolLayout;
	private View messageSetLayout;
	private LinearLayout handAddLayout;
	private View aboutLayout;
	private View versionLayout;
	private TextView versionText;
	private ImageView versionImage;
	private int retryCount = 0;
	
	protected ImageButton backButton;
	protected View topBar;
	protected TextView titleText;
	private CloudDialog loadingDialog;
	private boolean versionChecking = false;
	
	private View familyLayout;

	private View deviceShareLayout;
	private View sailedServiceLayout;
	
	/**我的消息*/
	private View msgLayout;
	protected ImageView msgFlagImage;
	
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 1001:
		case 1021:
			onUserChanged(msg);break;
		case 1007:
			onLoginStateChanged(msg);break;
		case 1003:
			onUserInfoResult(msg, true);break;
		case 1004:
			onUserInfoResult(msg, false);break;
		case 1031:
			onAvatarDownloaded(msg);break;
		case 9013:
			onNicknameUpdated(msg);break;
		case 9000:
			onAppVersionResult(msg, true);break;
		case 9029:
			onAppVersionResult(msg, false);break;
		case 9025:
			AccountDeviceRequests.getUserInfo();
			break;
		case 9017:
			onUnreadMsgChanged(msg);break;
		default:
			handleOtherMessage(msg);
		}
	}
	
	public void onAvatarDownloaded(Message msg) {
		String newAvatar = UserSession.user.getAvatar();
		if (!TextUtils.isEmpty(newAvatar)) {
			String lastFileName = newAvatar.substring(newAvatar.lastIndexOf("/") + 1);
			if (lastFileName != null && (lastFileName.equals((String) msg.obj) || CommonUtils.stripImageSuffix(lastFileName).equals((String) msg.obj))) {
				loginImage.setImageDrawable(ImageStorageUtils.loadImageDrawable("Avatar", (String) msg.obj));
			}
		}
	}
	
	@Override
	protected void initImmersionBar() {
		super.initImmersionBar();
		immersionBar.statusBarDarkFont(true, 0.2f)
				.statusBarColor(R.color.white)
				.init();
	}

	protected void handleOtherMessage(Message msg) {
		// other messages are left to subclasses
	}
	
	protected void onUnreadMsgChanged(Message msg) {
		refreshMsgFlag();
	}

	@Override
	protected View loadViewLayout(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_me, null);
	}

	protected void onLoginStateChanged(Message msg) {
		MsgParser.reset();
		refreshUserView();
		requestUserInfo();
	}
	
	protected void onUserChanged(Message msg) {
		refreshUserView();
	}
	
	@Override
	protected void processLogic() {
		if (UserSession.isLoggedIn()) {
			refreshUserView();
			requestUserInfo();
		}
	}
	
	public void onNicknameUpdated(Message msg) {
		User user = UserSession.user;
		if (user != null) {
			loginText.setText(user.getNickname());
		}
	}

	@Override
	protected void findViews(View view) {
		loginImage = (ImageView) view.findViewById(R.id.me_login_img);
		loginText = (TextView) view.findViewById(R.id.me_login_txt);
		chargingLayout = view.findViewById(R.id.user_charging_layout);
		serviceProtocolLayout = view.findViewById(R.id.user_service_protocol_layout);
		privateProtocolLayout = view.findViewById(R.id.data_private_protocol_layout);
		messageSetLayout = view.findViewById(R.id.me_message_set_layout);
		handAddLayout = (LinearLayout) view.findViewById(R.id.me_hand_add_layout);
		aboutLayout = view.findViewById(R.id.me_about_layout);
		versionLayout = view.findViewById(R.id.me_version_layout);
		versionText = (TextView) view.findViewById(R.id.me_version_txt);
		versionImage = (ImageView) view.findViewById(R.id.me_version_img);

		topBar = view.findViewById(R.id.top);
		titleText = (TextView) view.findViewById(R.id.title);
		backButton = view.findViewById(R.id.back_img);

		msgLayout = view.findViewById(R.id.mine_msg);
		
		deviceShareLayout = view.findViewById(R.id.device_share);
		
		familyLayout = view.findViewById(R.id.my_family);

		sailedServiceLayout = view.findViewById(R.id.sailed_service);

		msgFlagImage = view.findViewById(R.id.iv_msg_flag);
	}

	protected void refreshVersionView() {
		versionText.setText(getString(R.string.me_current_version, CommonUtils.getVersionName(activity)));
		AppVersion appVersion = AppContext.appVersion;
		if (appVersion != null && appVersion.findNewVersion())
			versionImage.setVisibility(View.VISIBLE);
		else
			versionImage.setVisibility(View.GONE);
	}
	
	/**
	 * 判断是否有未读的通知类消息
	 */
	protected void refreshMsgFlag(){
		if (UserSession.isLoggedIn() && MsgParser.getUnreadCount("typeOfficial") > 0) {
			msgFlagImage.setVisibility(View.VISIBLE);
		} else {
			msgFlagImage.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		int id = v.getId();
		if (id == R.id.me_login_img || id == R.id.me_login_txt) {
			if (UserSession.isLoggedIn()) {
				intent = AppPages.createIntent("app_my_account");
				startActivity(intent);
			} else {
				intent = AppPages.createIntent("app_login");
				startActivity(intent);
			}
		} else if (id == R.id.user_charging_layout) {
			if (UserSession.isLoggedIn()) {
                startActivity(AppPages.createIntent("app_charging_center_web_activity"));
            } else {
                startActivity(AppPages.createIntent("app_login"));
            }
        } else if (id == R.id.user_service_protocol_layout) {
			intent = AppPages.createIntent("app_web");
			intent.putExtra("url", getString(R.string.url_register));
			intent.putExtra("title", getString(R.string.user_service_protocol));
			startActivity(intent);
		} else if (id == R.id.data_private_protocol_layout) {
			intent = AppPages.createIntent("app_web");
			intent.putExtra("url", getString(R.string.url_data_private));
			intent.putExtra("title", getString(R.string.data_private_protocol));
			startActivity(intent);
		}  else if (id == R.id.me_hand_add_layout) {
			if (UserSession.isLoggedIn()) {
				if (NetworkUtils.isNetworkAvailable(activity) && RalvitraSDK.getMessageManager().isServerConnected()) {
					intent = AppPages.createIntent("app_category_list2");
					intent.putExtra("oper_type", 4);
					intent.putExtra("deviceConfigType", 2);
					startActivity(intent);
				} else if (!NetworkUtils.isNetworkAvailable(activity)) {
					CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
				} else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
					CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
				}
			} else {
				intent = AppPages.createIntent("app_login");
				startActivity(intent);
			}
		} else if (id == R.id.mine_msg) {
			if (UserSession.isLoggedIn()) {
				intent = AppPages.createIntent("app_msg_list");
				intent.putExtra("msgType", "typeOfficial");
				startActivity(intent);
			} else {
				intent = AppPages.createIntent("app_login");
				startActivity(intent);
			}
		} else if (id == R.id.device_share) {
			if (!UserSession.isLoggedIn()) {
				intent = AppPages.createIntent("app_login");
			} else {
				intent = AppPages.createIntent("app_device_share_select_device");
				intent.putExtra("title", getString(R.string.device_share));
				intent.putExtra("type", 1);
			}
			startActivity(intent);
		} else if (id == R.id.sailed_service) {
			// 售后服务
			intent = AppPages.createIntent("app_sailed_service");
			startActivity(intent);
		} else if (id == R.id.my_family) {
			intent = UserSession.isLoggedIn() ? AppPages.createIntent("app_me_my_family") : AppPages.createIntent("app_login");
			startActivity(intent);
		} else if (id == R.id.me_message_set_layout) {
			if (UserSession.isLoggedIn()) {
				intent = AppPages.createIntent("app_message_setting");
				startActivity(intent);
			} else {
				intent = AppPages.createIntent("app_login");
				startActivity(intent);
			}
		} else if (id == R.id.me_about_layout) {
			intent = AppPages.createIntent("app_about");
			startActivity(intent);
		} else if (id == R.id.me_version_layout
				|| id == R.id.me_version_txt) {
			if (NetworkUtils.isNetworkAvailable(activity)) {
				loadingDialog = DialogFactory.createLoadingDialog(activity);
				loadingDialog.setContent(getString(R.string.checking_version));
				loadingDialog.show();
				versionChecking = true;
				AccountDeviceRequests.getAppVersion(AppConfig.appCodeName);
			} else {
				CommonUtils.showToastRes(activity, R.string.tip_network_unavailable);
			}
		} 
	}

	@Override
	protected void initTitle() {
		if (AppContext.immersionEnabled) { // 沉浸到状态栏
			ImmersionBar.setTitleBar(activity, topBar);
		}

		titleText.setText(R.string.tab_me);
		titleText.setTextColor(getResources().getColor(R.color.c5));
		backButton.setVisibility(View.GONE);
		topBar.setBackgroundResource(R.color.white);
	}

	@Override
	protected void setListener() {
		loginImage.setOnClickListener(this);
		loginText.setOnClickListener(this);
		chargingLayout.setOnClickListener(this);
		serviceProtocolLayout.setOnClickListener(this);
		privateProtocolLayout.setOnClickListener(this);
		messageSetLayout.setOnClickListener(this);
		handAddLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		versionText.setOnClickListener(this);

		msgLayout.setOnClickListener(this);
        deviceShareLayout.setOnClickListener(this);
        familyLayout.setOnClickListener(this);

		sailedServiceLayout.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshMsgFlag();
	}
	
	@Override
	protected void onVisible() {
		super.onVisible();
		if (activity != null) {
			refreshVersionView();
		}
	}
	
	protected void refreshUserView() {
		if (loginText == null)  
			return;
		User user = UserSession.user;
		if (UserSession.isLoggedIn()) {
			if (!TextUtils.isEmpty(user.getNickname())) {
				loginText.setText(user.getNickname());
			} else {
				if (user.getType() != Constant.USER_LOGIN_TYPE.NORMAL) {
					if (user.getTelephone() != null) {
						loginText.setText(user.getTelephone());
					} else {
						loginText.setText("");
					}
				} else {
					loginText.setText(user.getLoginName());
				}
			}
			if (!TextUtils.isEmpty(user.getAvatar())) {
				String filename = user.getAvatar().substring(user.getAvatar().lastIndexOf("/") + 1);
				if (!ImageStorageUtils.isCachedFileExists("Avatar", filename)) {
					AccountDeviceRequests.getAvatar(user.getAvatar());
				} else
					loginImage.setImageDrawable(ImageStorageUtils.loadImageDrawable("Avatar", filename));
			} else {
				loginImage.setImageResource(R.drawable.me_ic_login);
			}
		} else {
			loginImage.setImageResource(R.drawable.me_ic_login);
			loginText.setText(getResources().getString(R.string.me_login));
			loginText.invalidate();
		}
	}
	
	public void requestUserInfo() {
		if (AppContext.fetchUserInfo) {
			// get user info
			AccountDeviceRequests.getUserInfo();
		}
	}
	
	/**
	 * 设置APP版本号
	 * @param msg
	 * @param isSuccess
	 */
	protected void onAppVersionResult(Message msg, boolean isSuccess) {
		if (activity != null && visibleToUser) {
			if (isSuccess) { // 成功获取版本版信息
				if (loadingDialog != null)
					loadingDialog.dismiss();
				if (AppContext.appVersion == null)
					return;
				int localVersionCode = AppUpdateService.getVersionCode(activity);
				int remoteVersionCode = AppContext.appVersion.getVersionCode();
				LogUtils.logError(TAG, "APP最新版本码：" + remoteVersionCode + "\t当前版本码：" + localVersionCode);
				if (remoteVersionCode > localVersionCode) {// 发现新版本
					AppUpdateService.remindNewVersion(activity);
					AppContext.appVersion.setFindNewVersion(true);
				} else {
					if (versionChecking) { // 用户点击了按钮检测版本信息
					    versionChecking = false;
                        AppContext.appVersion.setFindNewVersion(false);
                        CommonUtils.showShortToast(activity.getString(R.string.no_new_version));
                    }
				}
				refreshVersionView(); // 设置APP版本号
			} else { // 获取版本信息失败
				if (loadingDialog != null)
					loadingDialog.dismiss();
				CommonUtils.showShortToast((String) msg.obj);
			}
		}
	}

	/**
	 * 更新用户获取结果
	 * @param msg
	 * @param isSuccess
	 */
	protected void onUserInfoResult(Message msg, boolean isSuccess) {
		if (isSuccess) {
			User user = (User) msg.obj;
			if (user != null) {
				UserSession.setUser(user);
				refreshUserView();
			}
		} else {
			String error = (String) msg.obj;
			if (error != null)
				CommonUtils.showShortToast(error);
			retryCount++;
			if (retryCount < 2) {
				requestUserInfo();
			}
		}
	}
	
}
