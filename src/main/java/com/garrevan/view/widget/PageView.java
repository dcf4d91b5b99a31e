/*
 * An activity that shows one named page of a device's XmlContainer. processLogic reads pageName
 * and deviceId from the intent and looks up the container. It moves the page's root view into the
 * frame layout, shows it, picks up the page's float menu, triggers "init" and tints the status bar
 * from the first background found. exit() finishes the activity and, 150 ms later, triggers
 * "close" and tears the page down. handleMsg leaves the page when the message names this device or
 * its pid and carries "unbind" or "reset". Pause and resume hide or show the menu and pause or
 * resume the container's WebView.
 */
package com.garrevan.view.widget;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.view.R;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.helper.ViewGlobal;

public class PageView extends BaseContainer {

	protected static String TAG = PageView.class.getSimpleName();

	private BaseView view = null;

	private FloatMenuView menu;

	private String deviceId = null;

	private String devicePid;

	private FrameLayout layout = null;

	private String pageName;

	private String scroll = "false";
	
	/**
	 * Reset when the layout loads, and read by exit() to delay closing a page opened under a
	 * second ago.
	 */
	private long time = System.currentTimeMillis();

	/**
	 * Goes down the chain of first children until a view reports a bkImg, so a root without a
	 * background borrows its first descendant's.
	 */
	private String findFirstBkImg(BaseView parent){
		if(parent != null && parent.getBkImg() != null){
			return parent.getBkImg();
		}
		if(parent.getChildren() != null && parent.getChildren().size() > 0){
			return findFirstBkImg((BaseView) parent.getChildren().get(0));
		}
		return null;
	}

	/**
	 * A background starting with "#" sets the status bar colour, and a light one switches to dark
	 * icons. Example: "#FFFFFF" parses to 0xFFFFFF, which is above 0xFFFFC8, so dark font is on.
	 * For other lengths the first three characters are dropped, so "#80FFFFFF" parses "FFFFFF".
	 * Image backgrounds fall back to half_transparent.
	 */
	private void setImmersionBar() {
		if (mImmersionBar == null) {
			return;
		}
		if (view != null) {
			String color = findFirstBkImg(view);
			if (color != null) {
				if (color.startsWith("#")) {
					if (color.contains(",")) {
						color = color.split(",")[0];
					}
					int value;
					if(color.length() == 7){
						value = Integer.valueOf(color.substring(1), 16);
						if (value > 0xFFFFC8) {
							mImmersionBar.statusBarDarkFont(true);
						}
					}else{
						value = Integer.valueOf(color.substring(3), 16);
						if (value > 0xFFFFC8) {
							mImmersionBar.statusBarDarkFont(true);
						}
					}
					LogUtils.logInfo(TAG, "page页面沉浸式状态栏颜色：" + color);
					mImmersionBar.fitsSystemWindows(true).statusBarColor(color).init();
					return;
				}
			}
		}
		mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
	}

	@Override
	public void exit(){
		ViewGlobal.getInstance().cancelTask();
		ViewGlobal.getInstance().dismissDialog();
		// Within 1000 ms of time the calling thread sleeps a full second before finishing, not
		// just the time left.
		if(System.currentTimeMillis() - time < 1000){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		finish();
		// Teardown runs 150 ms after finish(). The container is looked up again, "close" is
		// triggered, the page view is closed, the layout is emptied and the WebView is blanked.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				XmlContainer container = DeviceViewManager.getContainer(deviceId, true);
				if (container != null) {
					container.trigger("close", pageName);
					if(view != null){
						view.close();
					}
					if(layout!=null){
						layout.removeAllViews();
					}
					WebView webView = container.getWebView();
					if(webView != null){
						webView.loadUrl("");
					}
				}
			}
		},150);
	}

	@Override
	protected void handleMsg(Message msg) {
		if(msg.what == 9017){
			if(msg.obj instanceof String){
				Msg msgobj = MsgParser.parseMsg((String) msg.obj);
				// The message counts when its device id equals this page's deviceId or its
				// devicePid. Only "unbind" or "reset" in the official id closes the page.
				if(deviceId != null && msgobj != null && (deviceId.equals(msgobj.getDeviceId()) || (devicePid != null && devicePid.equals(msgobj.getDeviceId())))){
					if("unbind".equals(msgobj.getOfficialId()) || "reset".equals(msgobj.getOfficialId())){
						LogUtils.logInfo(TAG, "device has been deleted by host, finish");
						exit();
					}
				}
			}
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.page);
		time = System.currentTimeMillis();
	}

	@Override
	public void onAttachedToWindow() {
		DeviceViewManager.hideNavigationBar(getWindow().getDecorView());
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(menu!=null){
			menu.close();
		}
		XmlContainer container = DeviceViewManager.getContainer(deviceId, true);
		if(container != null){
			WebViewHelper.pauseWebView(container.getWebView());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points ViewGlobal's shared context at this activity each time it returns to the
		// foreground.
		ViewGlobal.context = this;
		if(menu!=null){
			menu.show();
		}
		XmlContainer container = DeviceViewManager.getContainer(deviceId, true);
		if(container != null){
			WebViewHelper.resumeWebView(container.getWebView());
		}
	}

	@Override
	protected void processLogic() throws Exception {
		layout = (FrameLayout) findViewById(R.id.page_frame_layout);
		Intent intent = getIntent();
		pageName = intent.getStringExtra("pageName");
		deviceId = intent.getStringExtra("deviceId");
		XmlContainer container = DeviceViewManager.getContainer(deviceId, true);
		// An unknown deviceId finishes the activity at once, and nothing below runs.
		if(container == null){
			LogUtils.logWarn(TAG, "Invalid deviceId = " + deviceId);
			finish();
			return;
		}
		BaseDevice baseDevice = container.getPageInfo();
		device = baseDevice;
		if(baseDevice != null){
			devicePid = baseDevice.getPid();
		}
		view = container.getView(pageName);
		// The root is cast to LinearView whenever it is non-null, so a page root of another type
		// throws here. The ScrollView path is taken only when the page's scroll is not "false" and
		// the scroll field parses true.
		if(view != null && !((LinearView) view).getScroll().equals("false") && Boolean.parseBoolean(scroll)){
			ScrollView scrollView = new ScrollView(RootActivity.context);
			layout.addView(scrollView, 0);
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			scrollView.setVerticalScrollBarEnabled(false);
			if (view != null) {
				// The page view may still be attached from an earlier showing. It is detached
				// first, because a view can have only one parent.
				ViewGroup viewGroup = (ViewGroup) view.getView().getParent();
				if(viewGroup!=null){
					viewGroup.removeView(view.getView());
				}
				scrollView.addView(view.getView());
				view.show();
			}
		}else{
			if(view!=null){
				ViewGroup viewGroup = (ViewGroup) view.getView().getParent();
				if(viewGroup!=null){
					viewGroup.removeView(view.getView());
				}
				layout.addView(view.getView());
				view.show();
			}
		}
		// The float menu is a separate view named pageName + "FloatMenu". onPause and onResume
		// close and reopen it.
		menu = (FloatMenuView) container.getView(pageName + "FloatMenu");
		container.trigger("init", pageName);
		setImmersionBar();
	}
}
