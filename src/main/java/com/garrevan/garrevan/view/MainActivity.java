/*
 * Hosts the main screen: a ViewPager of four fragments (home, mall, find, me) switched by bottom
 * IconTextView indicators, plus a left drawer listing device groups. The selected group is stored
 * in the curGroup SharedPreferences under curGroupId. It is pushed to the home fragment through
 * updateDeviceInfo and the fault or status title calls. Most reactions arrive as Message objects
 * on a BroadcastHandler registered in onCreate and removed in onDestroy, and handleMsg dispatches
 * them by their what code to protected handlers that subclasses can override. The activity also
 * runs the permission prompts, the location-service check and the install of a downloaded upgrade
 * APK, including a trip through the unknown-sources settings screen that is resumed from onResume.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.cache.DeviceListManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.custom.IconTextView;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.ble.DesignChecker;
import com.garrevan.garrevan.helper.CodeSyncLauncher;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.service.UpdateService;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.rennoza.steward.view.FindFragment;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.bean.export.WXAccessTokenInfo;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.util.export.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the four tab indicators, as the swipe-refresh listener
 * (onRefresh only rebroadcasts), and as the ViewPager listener used to cross-fade tab icons and
 * lock the drawer.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
	/**
	 * Name of the private SharedPreferences file holding curGroupId; 0 is written there whenever
	 * the all-devices row is chosen or the selection is reset.
	 */
	private final static String CUR_GROUP_PREFS = "curGroup";
	/*
	 * 底部选项卡的index
	 */
	public static int homeTabIndex = 0;
	/**
	 * These indices are ViewPager positions and also positions in fragments, tabViews and
	 * TAB_ICONS, so they must match the order in which initFragments and initIndicators add items.
	 */
	public static int mallTabIndex = 1;
	public static int findTabIndex = 2;
	public static int meTabIndex = 3;

	/**
	 * Static, so it is shared by every instance. It is set by onClick, initIndicators and
	 * switchToDefaultTab, but not by swiping, since onPageSelected is empty. onKeyDown uses it to
	 * index fragments.
	 */
	public static int currentTab;

	/**
	 * Read and cleared only in handleGroupEdited, which shows the edit-success toast once when it
	 * is true.
	 */
	public static boolean pendingEditTip = false;

	private final String tag = MainActivity.class.getSimpleName();

	/*
	 * tab 显示图标
	 */
	public static int[] TAB_ICONS = { R.drawable.ic_menu_home, R.drawable.ic_menu_mall, R.drawable.ic_menu_find,
			R.drawable.ic_menu_me };

	public DrawerLayout drawerLayout;
	/**
	 * Holds only the most recently shown dialog. Each showDialog overload replaces the reference
	 * without dismissing the previous one, so closeDialog reaches only the latest.
	 */
	private CloudDialog loadingDialog;

	/**
	 * Filled once by initFragments in tab-index order; the pager adapter reads this list directly,
	 * and onKeyDown indexes it with currentTab.
	 */
	protected List<BaseFragment> fragments = new ArrayList<BaseFragment>();
	protected ListView groupList;

	protected RelativeLayout noGroupLayout;

	protected View leftMenu;
	/**
	 * Its selected id is compared with the stored curGroupId and with DeviceGroup.getCount()
	 * values, not with list positions.
	 */
	protected GroupAdapter groupAdapter;

	/**底部的Tab对应的视图控件*/
	protected List<IconTextView> tabViews = new ArrayList<IconTextView>();
	// 底部消息提示
	protected ImageView msgFlag;
	protected BaseFragment mallFragment;
	protected BaseFragment findFragment;
	protected MeFragment meFragment;
	protected FragmentPagerAdapter pagerAdapter;
	protected SharedPreferences prefs;
	/**
	 * Set from a WXAccessTokenInfo head-image URL on message 1041 and cleared on 9025;
	 * handleUserInfo downloads and uploads it when the fetched user has no avatar.
	 */
	public String avatarUrl;

	protected BaseHomeFragment homeFragment;

	/**
	 * Passed to startActivityForResult when the location settings screen is opened.
	 */
	private final int requestCode = 100;

	protected ViewPager viewPager;
	protected Resources resources;
	protected ImmersionBar immersionBar;

	/**
	 * Set by message 1039. installDownloadedApk resets it to null on every path except the one
	 * that opens the unknown-sources settings, where it is kept for the later retry from onResume
	 * or message 1040.
	 */
	private String upgradeApkPath;

	/**
	 * onItemClickListener for group listview
	 */
	private AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// switch current group
			// refresh home fragment
			if (homeFragment != null) {
				// Row 0 is the all-devices entry: a null group goes to the home fragment, the app
				// title becomes the fault header, and 0 is persisted. Other rows persist the row's
				// getCount() value, which refreshCurrentGroup later passes to findById.
				if (position == 0) {
					/**
					 * For all device
					 */
					homeFragment.updateDeviceInfo(null, true);
					//显示所有设备的故障提示
					homeFragment.onFaultChanged(getString(R.string.title_yuulink));
					prefs.edit().putInt("curGroupId", 0).apply();
					groupAdapter.setSelectedId(0);
				} else {
					homeFragment.updateDeviceInfo(groupAdapter.getItem(position), true);
					//显示当前设备组的故障提示
					homeFragment.onFaultChanged(groupAdapter.getItem(position).getName());
					prefs.edit().putInt("curGroupId", groupAdapter.getItem(position).getCount()).apply();
					groupAdapter.setSelectedId(groupAdapter.getItem(position).getCount());
				}
			}
			// Runs even when homeFragment is null, so the list redraws and the drawer closes
			// without changing the selection.
			groupAdapter.notifyDataSetChanged();
			drawerLayout.closeDrawer(Gravity.LEFT);
		};
	};

	/**
	 * 获取用户信息后的处理
	 * 
	 * @param message 消息
	 */
	private void handleUserInfo(final Message message) {
		// Only third-party logins go on; a NORMAL login returns before message.obj is read.
		if (UserSession.currentUser.getType() == Constant.USER_LOGIN_TYPE.NORMAL) {
			return;
		}
		User user = (User) message.obj;
		if (user == null) {
			return;
		}

		/**
		 * 使用第三方登录跳转到手机号注册页面
		 */
		if (user.getTelephone() == null) {
			// The key joins wxFirstLogin with the login name and defaults to true, so the register
			// page opens once per login name; the flag is written false before the page starts.
			if (CacheManager.getBoolean(new StringBuilder().append("wxFirstLogin").append(UserSession.currentUser.getLoginName()).toString(), true)) {
				// 如果是初次登录，保存之后提示绑定手机号
				CacheManager.putAll(new String[] { new StringBuilder().append("wxFirstLogin").append(UserSession.currentUser.getLoginName())
						.toString() }, new Boolean[] { false });

				// 向用户展示提示 绑定手机号
				final Intent intent = AppPages.createIntent("app_register");
				intent.putExtra("showSkipBt", true);
				intent.putExtra("oper_type", 4);
				startActivity(intent);
			}
		}
		//上传用户头像
		if (user.getAvatar() == null) {
			/**
			 * 如果没有上传过头像，则上传头像
			 */
			if (avatarUrl != null) {
				//如果是第三方平台登录，则下载并上传头像
				HttpCallback callback = new HttpCallback<FileDownload>() {
					@Override
					public void onSuccess(FileDownload file) {
						try {
							// Re-encodes the downloaded image as JPEG at quality 60 and drops the
							// upload if the result exceeds 100 * 1024 = 102400 bytes; otherwise
							// the bytes go out Base64-encoded with flags 0 (Base64.DEFAULT) under
							// the name faceImage.png.
							Bitmap bitmap = BitmapFactory.decodeStream(file.getInputStream());
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
							byte[] byteArray = baos.toByteArray();
							if (byteArray.length > 100 * 1024) {
								LogUtils.logWarn(tag, "上传第三方平台头像错误,大于100k");
								return;
							}
							AccountDeviceRequests.modAvatar2("faceImage.png", Base64.encodeToString(byteArray, 0));
						} catch (Exception e) {
							e.printStackTrace();
							// Any decode, compress or upload exception is passed to onFailed, so
							// it is logged the same way as a failed download.
							onFailed("file download fail");
						}
					}

					@Override
					public void onFailed(String reason) {
						LogUtils.logWarn(tag, "上传第三方平台头像失败:" + reason);
					}
				};
				// Asynchronous; the avatar work happens in the callback above, after
				// handleUserInfo has returned.
				RalvitraSDK.getRequestManager().downloadFile(avatarUrl, callback);
			}
		}
	}

	/**
	 * 添加设备分组的响应接口
	 * 
	 * @param view
	 */
	public void addGroup(View view) {
		// Guests are sent to the login page instead of group naming, and the drawer closes in both
		// cases.
		if (UserSession.isLoggedIn()) {
			startActivity(AppPages.createIntent("app_edit_group_name"));
		} else {
			startActivity(AppPages.createIntent("app_login"));
		}
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	/**
	 * 消息中心处理接口
	 */
	private BroadcastHandler messageCenter = new BroadcastHandler(new Handler.Callback() {
		// Every broadcast is consumed (returns true) and forwarded to handleMsg on whatever thread
		// the BroadcastHandler delivers on.
		@Override
		public boolean handleMessage(Message message) {
			handleMsg(message);
			return true;
		}
	});

	protected void handleToast(final Message message) {
		// Toast 展示
		CommonUtils.showShortToast((String) message.obj);
	}

	protected void handleGroupSwitch(final Message message) {
		// message.obj carries the group id as an Integer. The found group's getCount() becomes
		// both the persisted curGroupId and the adapter selection before the list is reloaded and
		// the home fragment retargeted.
		DeviceGroup group = (DeviceListManager.getInstance().findById((Integer) message.obj));
		updateGroupListVisibility();
		prefs.edit().putInt("curGroupId", group.getCount()).apply();
		groupAdapter.setSelectedId(group.getCount());
		groupAdapter.setItems(DeviceListManager.getInstance().getItems());
		homeFragment.updateDeviceInfo(group, true);
		homeFragment.onFaultChanged(group.getName());
	}

	/**
	 * close loading dialog
	 */
	public void closeDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	protected void handleDismissDialog(Message message) {
		handleHideDialog(message);
	}

	protected void handleToastError(final Message message) {
		CommonUtils.showShortToast((String) message.obj);
	}

	protected void handleGroupDeleted(Message message) {
		// Only when the deleted id equals the current selection is the stored id reset to 0 and
		// refreshCurrentGroup run; the list is rebuilt from the manager in either case.
		if ((Integer) message.obj == groupAdapter.getSelectedId()) {
			prefs.edit().putInt("curGroupId", 0).apply();
			refreshCurrentGroup(true);
		}
		updateGroupListVisibility();
		groupAdapter.setItems(DeviceListManager.getInstance().getItems());
		CommonUtils.showToastRes(MainActivity.this, R.string.tip_delete_group_success);

	}

	protected void handleResetToHome(Message message) {
		// 重置到首页设备全部故障提示
		homeFragment.updateDeviceInfo(null, true);
		homeFragment.onFaultChanged(getString(R.string.title_yuulink));
		prefs.edit().putInt("curGroupId", 0).apply();
		groupAdapter.setSelectedId(0);
		switchToDefaultTab();
	}

	protected void handleResetIfChanged(Message message) {
		// Same reset as handleResetToHome, but nothing happens when the home tab is already
		// showing, so the current group survives.
		if (currentTab != homeTabIndex) {
			// 重置到首页设备全部故障提示
			homeFragment.updateDeviceInfo(null, true);
			homeFragment.onFaultChanged(getString(R.string.title_yuulink));
			prefs.edit().putInt("curGroupId", 0).apply();
			groupAdapter.setSelectedId(0);
			switchToDefaultTab();
		}
	}

	/**
	 * Codes not listed fall to handleDefault, an empty hook. Several codes share behaviour: 1001
	 * reaches handleClearUserData through handleReconnect, 1010 and 1011 both end in
	 * handleHideDialog, and 2042, 2044, 2046 and 2090 all toast message.obj as a String.
	 */
	protected void handleMsg(Message message) {
		switch (message.what) {
		case 1001:
			handleReconnect(message);
			break;
		case 1003:
			handleUserInfo(message);
			break;
		case 1007:
			handlePermissionCheck(message);
			break;
		case 1009:
			handleAuthFailed(message);
			break;
		case 1010:
			handleHideDialog(message);
			break;
		case 1011:
			handleDismissDialog(message);
			break;
		case 1019:
			// 重置底部Tab
			handleTabReset(message);
			break;
		case 1021:
			handleClearUserData(message);
			break;
		case 1038:
			handleLoginWaiting(message);
			break;
		case 1039:
			// The path is stored and the install is tried with a permission request allowed;
			// UpdateService is stopped whether or not a path arrived.
			upgradeApkPath = (String) message.obj;
			LogUtils.logInfo(tag, "upgradeApkPath:"+upgradeApkPath);
			if (upgradeApkPath != null) {
				installDownloadedApk(true);
			}
			
			stopService(new Intent(MainActivity.this, UpdateService.class));
			break;
		case 1040:
			// Retries the install without requesting permission; on Android O and later, if
			// installs are still not allowed, the path is dropped.
			if (upgradeApkPath != null) {
				installDownloadedApk(false);
			}
			break;
		//第三方登录-获取用户信息成功
		case 1041:
			if (message.obj instanceof WXAccessTokenInfo) {
				WXAccessTokenInfo wxInfo = (WXAccessTokenInfo) message.obj;
				if (wxInfo.getHeadimgurl() != null) {
					avatarUrl = wxInfo.getHeadimgurl();// 头像
				}
			}
			break;
		case 2003:
			handleGroupsReload(message);
			break;
		case 2041:
			handleGroupSwitch(message);
			break;
		case 2042:
			handleToast(message);
			break;
		case 2043:
			handleGroupEdited(message);
			break;
		case 2044:
			handleToastInfo(message);
			break;
		case 2045:
			handleGroupDeleted(message);
			break;
		case 2046:
			handleToastError(message);
			break;
		case 2090:
			CommonUtils.showShortToast((String) message.obj);
			break;
		case 3003:
			handleReturnHome(message);
			break;
		case 3014:
			handleResetToHome(message);
			break;
		case 3022:
			handleResetIfChanged(message);
			break;
		case 3032:
			handleDeviceRemoved(message);
			break;
		case 9017:
			updateMsgFlag();
			break;
		case 9025:
			avatarUrl = null;
			break;
		case 10049:
			// Acts only when obj is an Integer equal to the what code itself (10049), and skips
			// the launch when the scene list is already the current context, so repeated messages
			// don't stack that screen.
			if (message.obj instanceof Integer && (Integer) message.obj == message.what) {
				boolean top = AppContext.currentContext instanceof SmartSceneListActivity;
				if (!top) {
					Intent intent = AppPages.createIntent("app_smart_scene_list_new");
					intent.putExtra("jumpRecord", true);
					startActivity(intent);
				}
			}
			break;
		default:
			handleDefault(message);
			break;
		}

	}

	protected void handleDeviceRemoved(Message message) {
		if (message.obj instanceof JSONObject) {
			JSONObject body = (JSONObject) message.obj;
			// The device id comes from the did field; the home reset happens only when
			// DeviceManager2 can still find that device.
			String devId = body.optString("did");
			if (DeviceManager2.getInstance().findDevice(devId) != null) {
				//重置到首页
				//重置到首页设备全部故障提示
				homeFragment.updateDeviceInfo(null, true);
				homeFragment.onFaultChanged(getString(R.string.title_yuulink));
				prefs.edit().putInt("curGroupId", 0).apply();
				groupAdapter.setSelectedId(0);
				switchToDefaultTab();
			}
		}
	}

	protected void handleReturnHome(Message message) {
		switchToDefaultTab();
	}

	protected void handleGroupsReload(Message message) {
		refreshCurrentGroup(true);
		updateGroupListVisibility();
		groupAdapter.setItems(DeviceListManager.getInstance().getItems());
	}

	protected void handleClearUserData(Message message) {

		DesignChecker.getInstance().release();
		homeFragment.updateDeviceInfo(null, true);
		// Order matters: curGroupId becomes 0 and the group manager is cleared before
		// refreshCurrentGroup, so the lookup runs against an empty manager and the drawer then
		// shows the no-group layout.
		prefs.edit().putInt("curGroupId", 0).apply();
		DeviceListManager.getInstance().clear();
		refreshCurrentGroup(true);

		updateGroupListVisibility();

		groupAdapter.setItems(DeviceListManager.getInstance().getItems());
	}

	protected void handleAuthFailed(Message message) {
		LogUtils.logError(tag, "授权失败");
		// Skipped while LoginActivity is in front, so repeated failures don't open more login
		// screens. Otherwise the stored password is blanked, SDK connections are dropped, login
		// opens and 1001 is rebroadcast, which handleMsg routes to handleReconnect. DesignChecker
		// is released in every case.
		if (!(AppContext.currentActivity instanceof LoginActivity)) {
			UserSession.setPassword("");
			RalvitraSDK.getMessageManager().disconnectAllConnections();
			startActivity(AppPages.createIntent("app_login"));

			BroadcastHandler.sendMsg(1001, message);
		}
		DesignChecker.getInstance().release();
	}

	/**
	 * 权限检查提醒
	 * @param message
	 */
	protected void handlePermissionCheck(Message message) {
		closeDialog();
		requestMainPermissions();
	}

	protected void handleHideDialog(Message message) {
		// The dialog is closed only while loginWaitingFlag is set; the dismiss listener from
		// handleLoginWaiting clears that flag.
		if (AppContext.loginWaitingFlag) {
			closeDialog();
		}
		DesignChecker.getInstance().release();
	}

	public void showDialog(String msg) {
		// Creates a new dialog with no timeout or cancelable setting, unlike the three-argument
		// overload.
		loadingDialog = DialogFactory.create(this);
		loadingDialog.setTitle(msg);
		loadingDialog.show();
	}

	protected void handleDefault(Message msg) {

	}

	protected void handleToastInfo(final Message message) {

		CommonUtils.showShortToast((String) message.obj);
	}

	protected void handleGroupEdited(final Message message) {
		DeviceGroup group = (DeviceListManager.getInstance().findById((Integer) message.obj));
		if (group != null && group.getCount() == groupAdapter.getSelectedId()) {
			homeFragment.onFaultChanged(group.getName());
			homeFragment.updateDeviceInfo(group, true);
		}
		groupAdapter.setItems(DeviceListManager.getInstance().getItems());
		if (pendingEditTip) {
			CommonUtils.showToastRes(this, R.string.tip_edit_group_success);
			pendingEditTip = false;
		}
	}

	protected void handleLoginWaiting(final Message message) {
		// Shows a 30-second, non-cancelable dialog; the listener clears loginWaitingFlag on every
		// dismissal, whether from closeDialog or the dialog itself.
		showDialog(getString(R.string.tip_login_waiting), 30, false);
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				AppContext.loginWaitingFlag = false;
			}
		});
	}

	protected void handleReconnect(final Message message) {
		handleClearUserData(message);
	}

	protected void handleTabReset(Message message) {
		if (currentTab != homeTabIndex) {
			switchToDefaultTab();
		}
	}

	public void closeMenuDrawer() {
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme must come before super.onCreate to take effect; Meizu devices get the
		// no-animation theme.
		if (android.os.Build.BRAND.equalsIgnoreCase("meizu")) {
			setTheme(R.style.AppThemeActivityChangeNoAnimation);
		}
		AppContext.initialized = true;
		super.onCreate(savedInstanceState);
		// reInit is written only by onSaveInstanceState, so this branch runs only when the
		// activity is recreated from saved state; code sync and screen params are then set up
		// again before the layout is inflated.
		if (savedInstanceState != null && savedInstanceState.getBoolean("reInit", false)) {
			LogUtils.logError(tag, "onCreate reInit");

			if (!CodeSyncLauncher.startCodeSync(AppConfig.appCodeName, AppConfig.appChannel)) {
				LogUtils.logWarn(tag, "应用程序初始化失败！");
			}
			DeviceViewManager.initScreenParams(this);
		}

		if (AppContext.immersionEnabled) {
			// 初始化沉浸式
			immersionBar = ImmersionBar.with(this);
			immersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN).init();
		}

		setContentView(getLayoutId());
		messageCenter.addSelf(messageCenter);
		prefs = getSharedPreferences(CUR_GROUP_PREFS, Context.MODE_PRIVATE);
		viewPager = (ViewPager) findViewById(R.id.id_viewpager);
		groupList = (ListView) findViewById(R.id.group_list);
		noGroupLayout = (RelativeLayout) findViewById(R.id.no_group_layout);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftMenu = findViewById(R.id.left_menu);

		msgFlag = (ImageView) findViewById(R.id.iv_msg_flag);

		// Must run before setAdapter, because it creates pagerAdapter and also fills tabViews
		// through initIndicators.
		initFragments();

		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);
		// With four pages, a limit of 3 on each side keeps every fragment alive at once.
		viewPager.setOffscreenPageLimit(3);

		resources = getResources();

		// Only touches views, so it can run before groupAdapter exists; refreshCurrentGroup below
		// needs both groupAdapter and homeFragment.
		updateGroupListVisibility();

		groupAdapter = new GroupAdapter(this, DeviceListManager.getInstance().getItems());
		groupAdapter.setHomeFragment(homeFragment);
		// false makes the title go through onStatusChanged instead of onFaultChanged.
		refreshCurrentGroup(false);

		groupList.setAdapter(groupAdapter);
		groupList.setOnItemClickListener(groupClickListener);
		CodeSyncLauncher.startCodeSync(AppConfig.appCodeName, AppConfig.appChannel);

		// One-shot flag: the login page opens once, and the flag is cleared so later creations
		// skip it.
		if (AppContext.loginRequired) {
			startActivity(AppPages.createIntent("app_login"));
			AppContext.loginRequired = false;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DeviceViewManager.clearAllViews();
		messageCenter.removeSelf(messageCenter);
		// currentContext is switched to the application context so it no longer refers to this
		// destroyed activity; a failure to unregister WeChat is only printed.
		AppContext.currentContext = this.getApplicationContext();
		if (immersionBar != null) {
			immersionBar.destroy();
		}
		try {
			WXAPIFactory.createWXAPI(this, null).unregisterApp();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 底部导航按钮的切换
	 */
	@Override
	public void onClick(View v) {

		// Every indicator click clears all icons first; the loading_fail view is left out so the
		// tab highlight stays.
		if (v.getId() != R.id.loading_fail) {
			resetIndicators();
		}

		if (v.getId() == R.id.indicator_home) {
			currentTab = homeTabIndex;
			switchToDefaultTab();
			homeFragment.getLanguage();
		}
		//商城
		else if (v.getId() == R.id.indicator_mall) {
			// 9019 is broadcast only when moving to the mall from another tab.
			if (currentTab != mallTabIndex) {
				BroadcastHandler.sendMsg(9019);
			}

			currentTab = mallTabIndex;
			highlightTab(currentTab);
			viewPager.setCurrentItem(mallTabIndex, false);
			// The drawer is locked closed on every non-home tab; switchToDefaultTab unlocks it
			// again.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		}
		//发现
		else if (v.getId() == R.id.indicator_find) {
			currentTab = findTabIndex;
			highlightTab(currentTab);
			viewPager.setCurrentItem(findTabIndex, false);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		//我的
		else if (v.getId() == R.id.indicator_me) {
			currentTab = meTabIndex;
			highlightTab(currentTab);
			viewPager.setCurrentItem(meTabIndex, false);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} else if (v.getId() == R.id.loading_fail) {
			drawerLayout.closeDrawer(leftMenu);

			// The drawer always closes, and the login page opens only for a guest.
			if (!UserSession.isLoggedIn()) {
				startActivity(AppPages.createIntent("app_login"));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back first closes the drawer, then a current fragment whose isCustomBar() is true
			// swallows the key, and otherwise the SDK is put in background mode and the activity
			// finishes.
			if (drawerLayout.isDrawerOpen(leftMenu)) {
				drawerLayout.closeDrawer(leftMenu);
				return true;
			}
			// The bounds check keeps fragments.get from throwing when currentTab is outside 0 to
			// size - 1.
			if (!(currentTab < 0 || currentTab >= fragments.size()) && fragments.get(currentTab).isCustomBar()) {
				return true;
			}
			RalvitraSDK.getMessageManager().runInBackGroud();
			finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 底部Tab切换的动画
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		// While dragging from page p to p + 1 the icons cross-fade: at offset 0.25 the left icon
		// gets alpha 0.75 and the right 0.25. ViewPager reports offset 0 on the last page, so
		// position + 1 is not read there.
		if (positionOffset > 0) {
			IconTextView left = tabViews.get(position);
			IconTextView right = tabViews.get(position + 1);
			left.setIconAlpha(1 - positionOffset);
			right.setIconAlpha(positionOffset);

		}

		// The drawer can be swiped open only while the home page is under the scroll position.
		if (position == homeTabIndex) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh only rebroadcasts 2029; whoever handles that code does the reload.
		BroadcastHandler.sendMsg(2029);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, which Android can deliver when a request is interrupted, is
		// logged and ignored.
		if (grantResults == null || grantResults.length == 0) {
			LogUtils.logError(tag, "onRequestPermissionsResult grantResults null or length 0");
			return;
		}

		switch (requestCode) {
		case 1:
			// Code 1 indexes two results. If both are granted, code sync restarts and old logs are
			// pruned. In either case read_and_agree_protocol is cached true, then location
			// permission is requested if missing, or else the location service is checked.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

				CodeSyncLauncher.startCodeSync(AppConfig.appCodeName, AppConfig.appChannel);
				// 删除旧日志文件
				LogUtils.deleteOldLogs();
			} else {
				CommonUtils.showShortToastRes(R.string.no_store_permission);
			}

			CacheManager.putAll(new String[] { "read_and_agree_protocol" }, new Boolean[] { true });
			if (!PermissionUtil.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				PermissionUtil.requestLocationPermission(MainActivity.this);
			} else {
				checkLocationService();
			}
			break;
		case 2:
			checkLocationService();
			break;
		case 4:
			// Code 4 reads one result; a grant broadcasts 10037, and the location service is
			// checked either way.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				LogUtils.logError(tag, "获取到读取位置信息权限");
				BroadcastHandler.sendMsg(10037);
			} else {
				CommonUtils.showShortToastRes(R.string.no_location_permission);
			}
			checkLocationService();
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	// 监听是否在前台运行
	@Override
	protected void onResume() {
		super.onResume();

		// Makes this activity the current context while it is in front; other methods here use
		// that context for dialogs, settings and install intents.
		AppContext.currentContext = this;

		if (ProductCatalog.getInstance().getProductId() == null) {
			ProductCatalog.getInstance().initProduct(AppConfig.appChannel, true);
		}

		// isSdkReady works as a foreground flag that onStop clears when the whole app leaves the
		// foreground. The first resume after that tells the SDK to run in front and resumes an
		// install left pending by openUnknownSourcesSettings.
		if (!CloudWindowApp.isSdkReady) {
			CloudWindowApp.isSdkReady = true;
			RalvitraSDK.getMessageManager().runInFront();

			if (AppContext.installPermissionPending) {
				AppContext.installPermissionPending = false;
				installDownloadedApk(false);
			}
		}

		if (CloudWindowApp.isDebugMode) {
			RalvitraSDK.getMessageManager().queryAllDevStatus();
		}

		updateMsgFlag();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtils.logError(tag, "onSaveInstanceState");
		// Marker read back in onCreate to detect recreation from saved state.
		outState.putBoolean("reInit", true);
	}

	// 监听是否在后台运行
	@Override
	protected void onStop() {
		super.onStop();
		// Checks the whole app, not just this activity, so moving to another screen of the app
		// does not mark the SDK as backgrounded.
		if (!CommonUtils.isRunningForeground(this)) {
			CloudWindowApp.isSdkReady = false;
			RalvitraSDK.getMessageManager().recordRunningStatus(true);
		}
	}

	public void showDialog(String msg, int timeoutSec, boolean cancelable) {
		// Replaces loadingDialog without dismissing any earlier one.
		loadingDialog = DialogFactory.create(this);
		loadingDialog.setTitle(msg);
		loadingDialog.setTimeoutSeconds(timeoutSec);
		loadingDialog.setCancelable(cancelable);
		loadingDialog.show();
	}

	protected void updateGroupListVisibility() {
		// An empty manager shows the no-group placeholder instead of the list.
		if (DeviceListManager.getInstance().getItems().size() == 0) {
			noGroupLayout.setVisibility(View.VISIBLE);
			groupList.setVisibility(View.GONE);
		} else {
			noGroupLayout.setVisibility(View.GONE);
			groupList.setVisibility(View.VISIBLE);
		}
	}

	protected void refreshCurrentGroup(boolean faultMode) {
		// refresh current group
		DeviceGroup crntGroup = DeviceListManager.getInstance().findById(prefs.getInt("curGroupId", 0));
		if (crntGroup == null) {
			groupAdapter.setSelectedId(0);
			if (faultMode) {
				homeFragment.onFaultChanged(getString(R.string.title_yuulink));
			} else {
				homeFragment.onStatusChanged(getString(R.string.title_yuulink));
			}

		} else {
			groupAdapter.setSelectedId(prefs.getInt("curGroupId", 0));
			if (faultMode) {
				homeFragment.onFaultChanged(crntGroup.getName());
			} else {
				homeFragment.onStatusChanged(crntGroup.getName());
			}

		}
		homeFragment.updateDeviceInfo(crntGroup, faultMode);
	}
	
	public void resetDeviceGroups() {
		// Clears the manager and switches to the placeholder view.
		DeviceListManager.getInstance().clear();
		noGroupLayout.setVisibility(View.VISIBLE);
		groupList.setVisibility(View.GONE);
	}

	public BaseHomeFragment getHomeFragment() {
		return homeFragment;
	}

	protected void initFragments() {
		// 使用新的首页
		if (AppConfig.networkCheckFlag) {
			homeFragment = new com.rennoza.steward.view.HomeFragment();
		} else {
			homeFragment = new HomeFragment();
		}
		mallFragment = new MallFragment();

		findFragment = new FindFragment();

		meFragment = new MeFragment();

		// Insertion order defines the tab indices 0 to 3 declared at the top of the class.
		fragments.add(homeFragment);
		fragments.add(mallFragment);
		fragments.add(findFragment);
		fragments.add(meFragment);

		// Returns the same instances held in fragments, so this activity's homeFragment field and
		// the page shown are one object.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		};
		initIndicators();
	}

	protected void initIndicators() {
		IconTextView home = (IconTextView) findViewById(R.id.indicator_home);
		IconTextView mall = (IconTextView) findViewById(R.id.indicator_mall);
		IconTextView find = (IconTextView) findViewById(R.id.indicator_find);
		IconTextView me = (IconTextView) findViewById(R.id.indicator_me);

		tabViews.add(home);
		tabViews.add(mall);
		tabViews.add(find);
		tabViews.add(me);

		home.setOnClickListener(this);
		mall.setOnClickListener(this);
		find.setOnClickListener(this);
		me.setOnClickListener(this);
		// The home icon starts fully opaque and currentTab starts at home, matching the pager's
		// first page.
		home.setIconAlpha(1.0f);
		currentTab = homeTabIndex;
	}

	protected void resetIndicators() {
		for (int i = 0; i < tabViews.size(); i++) {
			tabViews.get(i).setIconAlpha(0.0f);
			// TAB_ICONS is read at the same index as tabViews, so both must hold four entries in
			// tab order.
			tabViews.get(i).setIcon(TAB_ICONS[i]);
		}
	}

	public void openGroupDrawer() {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	protected void updateMsgFlag() {
		// msgFlag is null when the layout from getLayoutId has no iv_msg_flag view.
		if (msgFlag == null) {
			return;
		}
		// The badge shows only for a logged-in user with at least one unread message of type
		// typeOfficial.
		if (UserSession.isLoggedIn() && MsgParser.getUnreadCount("typeOfficial") > 0) {
			msgFlag.setVisibility(View.VISIBLE);
		} else {
			msgFlag.setVisibility(View.GONE);
		}
	}

	protected void switchToDefaultTab() {
		// Resets every icon, highlights home, jumps without animation, unlocks the drawer and then
		// asks the home fragment to load if it is ready.
		currentTab = homeTabIndex;
		resetIndicators();
		highlightTab(homeTabIndex);
		viewPager.setCurrentItem(homeTabIndex, false);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		homeFragment.loadIfReady();
	}

	protected void highlightTab(int tab) {
		tabViews.get(tab).setIconAlpha(1.0f);
	}

	protected void checkLocationService() {
		boolean isLocationEnable = CommonUtils.isLocationEnabled(this);

		LogUtils.logInfo(tag, "requestLocationService location open : " + isLocationEnable);

		// The dialog cannot be cancelled, so the user must pick Cancel (which toasts a manual-open
		// hint) or Settings.
		if (!isLocationEnable) {
			new AlertDialog.Builder(this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_notify)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							CommonUtils.showToastRes(AppContext.currentContext.getApplicationContext(), R.string.tip_location_not_allowed_manual_open);
						}
					}).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openLocationSettings(AppContext.currentContext);
						}
					}).setCancelable(false).show();

		}
	}

	private void openLocationSettings(Context activity) {
		try {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			((Activity) activity).startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			LogUtils.logWarn(tag, "startActivityLocationSetting err : " + e.getMessage());
			CommonUtils.showToastRes(AppContext.currentContext.getApplicationContext(), R.string.tip_can_not_set_location2);
		}
	}

	private void installDownloadedApk(boolean requestInstallPermission) {
		// On Android O and later, installing needs the unknown-sources grant. Without it, the flag
		// chooses between opening that settings screen (path kept) and dropping the path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PackageManager pm1 = AppContext.currentContext.getPackageManager();
			boolean installAllowed = pm1.canRequestPackageInstalls();
			LogUtils.logInfo(tag, "onDownloadAPKSuccess hasInstallPermission:" + installAllowed);
			if (installAllowed == false) {

				if (requestInstallPermission) {
					openUnknownSourcesSettings();
				} else {
					upgradeApkPath = null;
				}

				return;
			}
		}
		Intent intent1 = new Intent(Intent.ACTION_VIEW);
		intent1.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri apkUri = FileProvider.getUriForFile(AppContext.currentContext, getPackageName() + ".fileProvider", new File(upgradeApkPath));
			intent1.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent1.setDataAndType(Uri.fromFile(new File(upgradeApkPath)), "application/vnd.android.package-archive");
		}
		LogUtils.logInfo(tag, "onDownloadAPKSuccess startActivity");
		try {
			startActivity(intent1);
		} catch (Exception e) {
			LogUtils.logWarn(tag, e.getMessage());
		}

		upgradeApkPath = null;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void openUnknownSourcesSettings() {
		// 开启允许安装apk的设置界面
		Uri packageUri = Uri.parse("package:" + getPackageName());
		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
		// The flag set after this makes the next foreground resume call
		// installDownloadedApk(false).
		startActivity(intent);

		/**
		 * 标记
		 */
		AppContext.installPermissionPending = true;

	}

	/**
	 * 检查主页权限信息
	 */
	protected void requestMainPermissions() {
		// The first call caches the flag and shows an explanation dialog if storage or fine
		// location is missing. Later calls only toast when either is missing and check the
		// location service once location is granted.
		boolean requestMain = CacheManager.getBoolean("mainPermissionRequest", false);
		if (requestMain) {
			if (!PermissionUtil.checkPermission(AppContext.currentContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					|| !PermissionUtil.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				CommonUtils.showShortToastRes(R.string.tip_open_need_permission);
			}
			if (PermissionUtil.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				// 检查Location Service是否开启
				checkLocationService();
			}
		} else {
			CacheManager.putAll(new String[] { "mainPermissionRequest" }, new Boolean[] { true });
			// -1 marks the case where both permissions are already held, and then no dialog is
			// shown.
			int resId = (PermissionUtil.checkPermission(AppContext.currentContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& PermissionUtil.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) ? -1 : R.layout.main_all_permission_tip_dialog;
			if (resId == -1) {
				return;
			}
			try {
				final Dialog dialog = new Dialog(this, R.style.all_dialog);
				dialog.setContentView(resId);
				dialog.setCanceledOnTouchOutside(false);
				dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// 用设备存储读取权限
						if (!PermissionUtil.checkPermission(AppContext.currentContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// 请求设备存储读取权限
							PermissionUtil.requestStoragePermission(MainActivity.this);
						} else {
							PermissionUtil.requestLocationPermission(MainActivity.this);
						}

						dialog.dismiss();
					}

				});
				dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} catch (Exception ex) {
				LogUtils.logWarn("CloudDialog", "new dialog error:" + ex.getMessage());
			}

		}

	}

}
