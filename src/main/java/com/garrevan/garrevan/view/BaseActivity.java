/*
 * Common base for the app's screens: it applies the saved language on create and resume, passes
 * handler messages from RootActivity to the handleMsg hook, and tracks foreground state for the
 * messaging SDK. Messages 1007, 1010 and 1011 may close the progress dialog first, and 9009 exits
 * the app when its progress message comes from this app. onResume sends the SDK back to front mode
 * once after onStop has marked it not ready.
 */
package com.garrevan.garrevan.view;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.R;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.AppContextHolder;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.container.DeviceViewManager;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.manager.message.channel.UpdateProgressMessage;

import java.util.Locale;

public class BaseActivity extends RootActivity {
	
	/**
	 * Static, so a subclass that assigns it changes the value every class reads.
	 */
	protected static String TAG = BaseActivity.class.getSimpleName();

	protected TextView titleView;
	
	/**
	 * Subclasses can set this to false so that onStop does not record the running status.
	 */
	protected boolean recordStatusEnabled = true;

	/**
	 * Updates the shared Resources configuration in place, so resources looked up afterwards use
	 * the new locale.
	 */
	public void setLocale(Locale locale) {

		Resources resources = getResources();// 获得res资源对象
		Configuration config = resources.getConfiguration();// 获得设置对象
		DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
		config.locale = locale;// 语言
		resources.updateConfiguration(config, dm);
	}

	/** 返回 */
	public void back(View v) {
		finish();
	}
	
	@Override
	protected void findViewById() {
	    super.findViewById();
	    titleView = (TextView) this.findViewById(R.id.title);
	}

	@Override
	protected void handleRootMsg(Message msg) {
		// Every code reaches handleMsg except a 9009 whose origin matches this app.
		switch (msg.what) {
		case 1007:
			if (AppContextHolder.closeDialogOnResult) {
				closeDialog();
			}
			handleMsg(msg);
			break;
		case 9009:
			UpdateProgressMessage mUpdateProgress = (UpdateProgressMessage) msg.obj;
			// Exits only when the progress message's origin equals appFrom; any other 9009 goes on
			// to handleMsg.
			if (mUpdateProgress != null && AppContextHolder.appFrom != null && AppContextHolder.appFrom.equals(mUpdateProgress.getFrom())) {
				closeDialog();
				exit();
			} else {
				handleMsg(msg);
			}
			break;
		case 1010:
		case 1011:
			if (AppContextHolder.closeDialogOnResult) {
				closeDialog();
			}
			handleMsg(msg);
			break;
		default:
			handleMsg(msg);
			break;
		}
	}
	
	/**
	 * 处理handler接收的消息，子类可重载此方法
	 * @param msg
	 */
	protected void handleMsg(Message msg) {
		
	}
	
	protected void handleExtraMsg(Message msg) {
		
	}

	@Override
	protected void initImmersionBar() {
		mImmersionBar = ImmersionBar.with(this);
		mImmersionBar.fitsSystemWindows(true).
				statusBarColor(com.garrevan.baseapp.R.color.bg_title).
				init();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String lang;
		// Only zh-CN and en-US change the locale; when nothing is saved the string "null" comes
		// back and the current locale is kept.
		lang = getSavedLanguage();
		if (lang.equals("zh-CN")) {
			setLocale(Locale.CHINESE);
		} else if (lang.equals("en-US")) {
			setLocale(Locale.ENGLISH);
		}
		// A non-null state means the activity is being recreated, so shared static setup is
		// restored before super.onCreate runs.
		if (savedInstanceState != null) {
		    Logger.logError(TAG, "onCreate reInit");
		    if (ProductCatalog.getInstance().productId == null) {
                Constant.cachedLabel = AppConfig.appChannel;
            }
		    DeviceViewManager.initScreenParams(this);
        }
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String lang;
		lang = getSavedLanguage();
		if (lang.equals("zh-CN")) {
			setLocale(Locale.CHINESE);
		} else if (lang.equals("en-US")) {
			setLocale(Locale.ENGLISH);
		}
		
		// onStop clears isSdkReady when the app leaves the foreground, so this block runs once per
		// return; a pending resume notice is sent as message 1040.
		if (!CloudWindowApp.isSdkReady) {
		    CloudWindowApp.isSdkReady = true;
		    RalvitraSDK.getMessageManager().runInFront();
		    if (AppContextHolder.pendingResumeNotify) {
		        AppContextHolder.pendingResumeNotify = false;
		        BroadcastHandler.sendMsg(1040);
            }
		}
		if (CloudWindowApp.isDebugMode) {
			RalvitraSDK.getMessageManager().queryAllDevStatus();
		}
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // Runs only when the whole app is no longer in the foreground, not on every activity stop.
	    if (recordStatusEnabled && !CommonUtils.isRunningForeground(this)) {
	        CloudWindowApp.isSdkReady = false;
	        RalvitraSDK.getMessageManager().recordRunningStatus(true);
        }
	}
	
	private String getSavedLanguage() {
		SharedPreferences prefs = getSharedPreferences(AppConfig.appCodeName + "app_language", MODE_PRIVATE);
		// Returns the literal string "null" when no language has been saved.
		return prefs.getString("language", "null");
	}
	
}
