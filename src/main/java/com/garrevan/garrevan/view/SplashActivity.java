/*
 * Shows the launch screen, asks once for agreement to the service and privacy terms, and then
 * opens the guide page or the main page. processLogic either shows a dialog that cannot be
 * dismissed and has two tappable links built from string resources, or calls
 * proceedAfterPermission directly. Agreeing stores the "read_and_agree_protocol" flag, so later
 * launches skip the dialog. proceedAfterPermission starts code sync and log cleanup only when
 * storage write permission is held, then calls getSavedLanguage. That method shows the cached ad
 * image, copies the user into the SDK and opens the next page either at once or after 2000 ms.
 * Static flags on CloudWindowApp and AppContext carry state across launches within the process.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.baidu.location.LocationClient;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.PageStack;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.CodeSyncLauncher;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

public class SplashActivity extends BaseActivity {

	protected final static String TAG = SplashActivity.class.getSimpleName();

	protected ImageView adImage;

	protected boolean jumped = false;


	@Override
	protected boolean isSupportImmersion() {
		return false;
	}


	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The flag is set before super.onCreate, so any code reached from the base onCreate
		// already sees it as true.
		AppContext.splashShown = true;
        super.onCreate(savedInstanceState);
    }

    @Override
	protected void handleMsg(Message msg) {
		// Messages are routed by their what code: 9005 and 9006 both go to showAdResult, with
		// success set to true and false respectively. Any other code is ignored.
		switch (msg.what) {
			case 1009:
				handleKickOut(msg);
				break;

			// 显示启动页广告
			case 9005:
				showAdResult(msg, true);
				break;
			case 9006:
				showAdResult(msg, false);
				break;

			default:
				break;
		}
	}


	@Override
	protected void loadViewLayout() {
		// When the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity finishes without
		// setting a layout. The isFinishing checks in findViewById and processLogic then keep them
		// away from views that were never inflated.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			LogUtils.error(TAG, "Splash error, exit.");
            finish();
        } else {
			setContentView(R.layout.activity_splash);
        }
	}

	@Override
	protected void findViewById() {
		// adImage stays null when the activity is finishing, which is why each later use of it
		// checks for null.
		if(isFinishing())
			return;

		adImage=(ImageView) findViewById(R.id.ad_img);
	}


	@Override
	protected void processLogic() throws Exception {
		if(isFinishing())
			return;

		if(needProtocol()){
			// The flag defaults to false, so a fresh install or a cleared cache always shows the
			// agreement dialog.
			boolean isReaded = CacheManager.getBoolean("read_and_agree_protocol",false);
			if(isReaded){
				proceedAfterPermission();
			}else{
				String protocalKey = "SplashActivity";
				PageStack.register(protocalKey,this);
				// Status recording stays off while the dialog is open; proceedAfterPermission
				// turns it back on.
				recordStatusEnabled = false;
				dialog = DialogFactory.create(this, 1);
				// Neither an outside touch nor back can dismiss the dialog, so the user has to
				// press one of its two buttons.
				dialog.setCanceledOnTouchOutside2(false);
				dialog.setCancelable(false);
				dialog.setTitle("");
				String connectStr1 = getResources().getString(R.string.splash_protocol_1,getResources().getString(R.string.app_name));
				String connectStr2 = getResources().getString(R.string.user_service_protocol);
				String connectStr3 = getResources().getString(R.string.and);
				String connectStr4 = getResources().getString(R.string.data_private_protocol);
				String content = connectStr1+connectStr2+connectStr3+connectStr4+getResources().getString(R.string.splash_protocol_2);
				// The link ranges are offsets into content, which is built as str1 + str2 + str3 +
				// str4 + tail. For example, with lengths 10, 4, 1 and 4, the first link covers
				// [10,14) and the second covers [15,19), which skips the connective word between
				// them.
				int startIndex1 = connectStr1.length();
				int endIndex1 = startIndex1+connectStr2.length();
				int startIndex2 = endIndex1+ connectStr3.length();
				int endIndex2 = startIndex2+ connectStr4.length();

				SpannableString spannableString = new SpannableString(content);
				ClickableSpan clickableSpan1 = new ClickableSpan() {
					@Override
					public void onClick(View view) {
						Intent intent = AppPages.createIntent("app_web");
						intent.putExtra("url",getString(R.string.url_register));
						intent.putExtra("title",getString(R.string.user_service_protocol));
						startActivity(intent);
					}
				};
				ClickableSpan clickableSpan2 = new ClickableSpan() {
					@Override
					public void onClick(View view) {
						Intent intent = AppPages.createIntent("app_web");
						intent.putExtra("url",getString(R.string.url_data_private));
						intent.putExtra("title",getString(R.string.data_private_protocol));
						startActivity(intent);
					}
				};
				spannableString.setSpan(clickableSpan1,startIndex1,endIndex1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(clickableSpan2,startIndex2,endIndex2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// These UnderlineSpan subclasses only recolour the link text and switch the
				// underline off.
				UnderlineSpan underlineSpan1 = new UnderlineSpan(){
					@Override
					public void updateDrawState(@NonNull TextPaint ds) {
						ds.setColor(getResources().getColor(R.color.skip)); //设置超链颜文字色彩
						ds.setUnderlineText(false); //去除下划线
					}
				};
				UnderlineSpan underlineSpan2 = new UnderlineSpan(){
					@Override
					public void updateDrawState(@NonNull TextPaint ds) {
						ds.setColor(getResources().getColor(R.color.skip)); //设置超链颜文字色彩
						ds.setUnderlineText(false); //去除下划线
					}
				};
				spannableString.setSpan(underlineSpan1,startIndex1,endIndex1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(underlineSpan2,startIndex2,endIndex2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				TextView contentView = dialog.getContentView();
				contentView.setText(spannableString);
				//开始响应点击事件
				contentView.setMovementMethod(LinkMovementMethod.getInstance());
				//去除长按时背景选中色
				contentView.setHighlightColor(ContextCompat.getColor(this, R.color.cd));
				dialog.setCancelButton(getString(R.string.think_about_it), new CloudDialog.ClickCallback() {
					@Override
					public void onAction() {
						// Declining waits 200 ms, then withdraws location privacy consent and
						// finishes without storing the flag, so the dialog appears again on the
						// next launch.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								LocationClient.setAgreePrivacy(false);
								finish();
							}
						}, 200);
					}
				});
				dialog.setConfirmButton(getString(R.string.read_and_agree), new CloudDialog.ClickCallback() {
					@Override
					public void onAction() {
						// The SDKs are initialised only when the application is set, and the flag
						// is saved before continuing. An exception is only logged, and startup
						// does not go past the step that failed.
						try {
							if(AppContext.application!=null ){
								((CloudWindowApp)AppContext.application).initSdks();
							}
							CacheManager.putAll(
									new String[] {"read_and_agree_protocol",  },
									new Boolean[] {true });
							proceedAfterPermission();
						} catch (Exception e) {
							LogUtils.debug(TAG, "aaaa : "+e.getMessage());
							e.printStackTrace();
						}
					}
				});
				dialog.show();
			}
		}else{
			proceedAfterPermission();
		}
	}

	/**
	 * 是否需要引导
	 * @return
	 */
	protected boolean shouldGuide(){
		return true;
	}

	/**
	 * A subclass can override this to return false and skip the agreement dialog entirely.
	 */
	protected boolean needProtocol(){
		return true;
	}

	/**
	 * Runs the rest of startup. It requests the start-page ad, shows any cached ad, sets up screen
	 * parameters and the cache, fills the user and then navigates.
	 */
	protected void getSavedLanguage() {
		LogUtils.debug(TAG, "gotoNext 1 ");
		//从云平台取启动广告
		AccountDeviceRequests.getStartPage(AppConfig.appCodeName);
		// A null name means no ad has been cached. Otherwise the image saved under that name in
		// the "AdPic" store is shown while the new request is pending.
		String fileName = CacheManager.getString("adFileName", null);
		if (fileName !=null) {
			if(adImage!=null) {
				Drawable d = ImageStorageUtils.loadImageDrawable("AdPic", fileName);
				adImage.setImageDrawable(d);
			}
		}

		DeviceViewManager.initScreenParams(this);

		// 初始化缓存
		CacheManager.init();
		fillUserInfo();
		String uid=UserSession.user.getOpenId();
		String token=UserSession.user.getPassword();
		// Local devices are loaded on a background thread only when both the openId and the
		// password are non-empty and the device list is still empty.
		if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token) && DeviceManager2.getInstance().getDevices().isEmpty()) {
			Thread t1 = new Thread("InitDevice") {
				@Override
				public void run() {
					DeviceManager2.getInstance().loadLocalDevices();
				}
			};
			t1.start();
		}

		LogUtils.debug(TAG, "gotoNext 2 ");
		// 启动云平台
		if (!CloudWindowApp.isSdkReady) {
			CloudWindowApp.isSdkReady = true;
			RalvitraSDK.getMessageManager().runInFront();
		}

		// Once isForeground is set, as it is below, the next splash skips the delay and opens the
		// main page at once. It refreshes the device list first, but only if the server is
		// connected.
		if (CloudWindowApp.isForeground) {
			if (RalvitraSDK.getMessageManager().isServerConnected()) {
				AccountDeviceRequests.loadDeviceList();
			}
			startActivity(AppPages.createIntent("app_main"));
			this.finish();
			return;
		}

		LogUtils.debug(TAG, "gotoNext 3 ");
		CloudWindowApp.isForeground = true;
		// After 2000 ms, a first launch (firstUse defaults to true) opens the guide and clears
		// firstUse. Later launches, and subclasses whose shouldGuide returns false, open the main
		// page. The splash finishes even if startActivity throws.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

            	Intent intent = null;
            	boolean shouldGuid = shouldGuide();

            	if(shouldGuid){

            		if (CacheManager.getBoolean("firstUse", true)) {
            			intent = AppPages.createIntent("app_guide");
            			CacheManager.putAll(new String[] {
                                "firstUse" }, new Boolean[] {false });
            		} else {
            			intent = AppPages.createIntent("app_main");
            		}

            	}else{

            		intent = AppPages.createIntent("app_main");
            	}

				try {
					startActivity(intent);
				}catch (Exception e){
					LogUtils.debug(TAG, "processLogic2 error:"+e.getMessage());
				}
            	finish();


				}
        }, 2000);
	}

	/**
	 * 处理返回按键下的事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are consumed so the user cannot leave the splash with back; every other key
		// goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 不向下执行
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


	@Override
	protected void onDestroy() {
		// Clearing PageStack here also drops the "SplashActivity" registration made when the
		// dialog was shown.
		PageStack.clear();
		super.onDestroy();
	}


    /**
	 * 显示启动页广告 - 结果处理函数
	 * @param msg
	 * @param result
	 */
	protected void showAdResult(Message msg, boolean result){
		// On success, msg.obj is the file name within the "AdPic" store; on failure it is only
		// logged.
		if (result){
			String adPicName = (String) msg.obj;
			if (adImage != null){
				Bitmap b = ImageStorageUtils.loadImageBitmap("AdPic",
						adPicName);
				adImage.setImageBitmap(b);
			}
			LogUtils.info(TAG, "启动页广告获取成功！");
		}else{
			LogUtils.error(TAG, "启动页广告获取失败  - "+msg.obj);
		}
	}


	/**
	 * 处理 - 云平台主动踢出
	 * @param msg
	 */
	protected void handleKickOut(Message msg){

		// Closes any open dialog, shows msg.obj as a toast, marks login as required and clears the
		// session, then drops every SDK connection.
		closeDialog();
		CommonUtils.showToast(this, (String) msg.obj);
		AppContext.loginRequired = true;
		UserSession.clear();

		RalvitraSDK.getMessageManager().disconnectAllConnections();
	}


	/**
	 * 填充用户信息
	 */
	private void fillUserInfo() {
		// Copies each profile field of AppContext.currentUser onto the SDK's current user object.
		User user = RalvitraSDK.getCurrentUser();
		user.setOpenId(AppContext.currentUser.getUid());
		user.setUsername(AppContext.currentUser.getUsername());
		user.setNickname(AppContext.currentUser.getNickname());
		user.setTelephone(AppContext.currentUser.getTelephone());
		user.setPassword(AppContext.currentUser.getPassword());
		user.setAvatar(AppContext.currentUser.getAvatar());
		user.setSubscribe(AppContext.currentUser.getSubscribe());
		user.setEmail(AppContext.currentUser.getEmail());
	}



	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
    public void onResume() {
        super.onResume();
    }


    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request code 1 expects two results. If fewer come back or either one is denied,
				// a toast is shown, but startup continues either way.
				if (grantResults.length < 2
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED
						|| grantResults[1] != PackageManager.PERMISSION_GRANTED) {
					CommonUtils.showShortToastRes(R.string.no_store_permission);
				}
				try {
					proceedAfterPermission();
				}catch (Exception e){
					e.printStackTrace();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
	}

	protected void proceedAfterPermission() throws Exception {
		LogUtils.debug(TAG, "processLogic2 ");
		// Clearing PageStack removes the registration that processLogic made for the dialog.
		PageStack.clear();
		recordStatusEnabled = true;
		// Code sync and old-log deletion run only with external storage write permission;
		// getSavedLanguage runs in both cases.
		if (PermissionUtil.hasPermission(AppContext.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			CodeSyncLauncher.startCodeSync(AppConfig.appCodeName, AppConfig.appChannel);
			LogUtils.deleteOldLogs();
		}
		getSavedLanguage();
	}
}
