/*
 * Hosts a ProgressWebView that shows a local help file, a configured URL or a search page built
 * from a search prefix plus the widget text. The view and its progress bar are created in a
 * runnable passed to runOnUiThread, so when the constructor runs off the UI thread, view is set
 * only later. show() configures the settings, exposes MenuJsInterface to page scripts and chooses
 * what to load: fileName takes precedence over url, and an empty url falls back to the search
 * page. Pages call back to work with MenuBridge menus, show toasts, close the activity and
 * register a div id that WebKeyListener uses to pass the back key to the page.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContextHolder;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.R;
import com.garrevan.view.container.MenuBridge;
import com.garrevan.view.custom.ProgressWebView;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.helper.ExpressionEvaluator;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.helper.ViewUtils;

import java.util.Date;

/**
 * 浏览器
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebView extends BaseView {

	private static final String TAG = WebView.class.getSimpleName();
	private String divId = null;
	/**
	 * Static and shared by every instance; pages read it through getAddress, and it starts as JSON
	 * with code "0".
	 */
	public static String mAddressJson = CommonUtils.buildJson(new String[] { "code" }, new Object[] { "0" });
	// 搜索前缀
	private String searchPre;
	// 地址
	private String url;
	private String did;
	private String fileName;// 文件名
	private ProgressBar progressbar;

	/**
	 * The context must be an Activity, since it is cast to run the view creation on the UI thread.
	 */
	public WebView(final Context context) {
		super(context);
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
				progressbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				progressbar.setIndeterminateDrawable(context.getResources().getDrawable(R.anim.progress));
				progressbar.requestLayout();
				view = new ProgressWebView(context, null, progressbar);
			}
		});
	}

	@Override
	public void setText(String text, boolean isList) {
		super.setText(text, isList);
		// The search prefix and url are resolved against current variables on every call; a null
		// prefix is left out, and the text is appended last.
		String search = ExpressionEvaluator.replaceVariables(xmlContainer, searchPre);
		String url_new = ExpressionEvaluator.replaceVariables(xmlContainer, url);
		if (TextUtils.isEmpty(url_new)) {
			url_new = "http://m.baidu.com/ssid=0/from=0/bd_page_type=1/uid=0/s?tn_1=middle&tn_2=middle&ct_2=%E6%90%9CWap&word=";
		}
		((android.webkit.WebView) view).loadUrl(url_new + (search == null ? "" : search) + text);
	}

	@Override
	public void show() {
		super.show();
		final android.webkit.WebView webView = ((android.webkit.WebView) view);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setJavaScriptEnabled(true);
		// DOM storage is switched on again further down, and the later call is the one that takes
		// effect.
		webView.getSettings().setDomStorageEnabled(false);
		// 设置WebView的页面布局
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 缩放至屏幕的大小
		webView.getSettings().setLoadWithOverviewMode(true);
		// Two separate bridge instances are exposed under different names; both read and write the
		// same outer fields.
		webView.addJavascriptInterface(new MenuJsInterface(), "nativeJs");
		webView.addJavascriptInterface(new MenuJsInterface(), "menuJs");
		// 缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.requestFocus();
		String url_new = ExpressionEvaluator.replaceVariables(xmlContainer, url);
		if (fileName != null) {
			BaseDevice device = xmlContainer.getDevice();
			if (device != null) {
				// The help path joins Constant.cloudBaseDirAlt, the device model key, a "help"
				// folder and fileName; nothing is loaded when the container has no device.
				webView.loadUrl("file://" + Constant.cloudBaseDirAlt + "/" + device.getModelKey() + "/help/" + fileName);
			}
		} else {
			// 加载网址
			if (TextUtils.isEmpty(url_new)) {
				// A null text becomes "" so that the search query does not end in "null".
				if (this.text == null) {
					this.text = "";
				}
				String searchWithReplace = ExpressionEvaluator.replaceVariables(xmlContainer, searchPre);
				webView.loadUrl("http://m.baidu.com/ssid=0/from=0/bd_page_type=1/uid=0/s?tn_1=middle&tn_2=middle&ct_2=%E6%90%9CWap&word=" + (searchWithReplace == null ? "" : searchWithReplace) + this.text);
			} else {
				LogUtils.logError(TAG, "url=" + url_new);
				webView.loadUrl(url_new);
				// Only pages loaded from url get the back-key listener; file and search pages do
				// not.
				webView.setOnKeyListener(new WebKeyListener(webView));
			}
		}
	}

	private class WebKeyListener implements View.OnKeyListener {
		private android.webkit.WebView web;

		public WebKeyListener(android.webkit.WebView web) {
			this.web = web;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// While the page has registered a div id, back calls the page's mobileBack with
				// that id once and clears it, so the next back moves through the history.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (web != null) && (divId != null)) {
					web.loadUrl("javascript:mobileBack(" + "'" + divId + "'" + ")");
					divId = null;
					return true;
				} else if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack() && (divId == null)) {
					// While MenuBridge reports a loaded menu, back is consumed without moving
					// through the history.
					if (MenuBridge.getInstance().isMenuLoaded()) {
						LogUtils.logError(TAG, "云菜谱菜单已下发，禁止back返回");
					} else {
						web.goBack();
					}
					return true;
				}
			}
			// Key releases and all other keys are left to the default handling.
			return false;
		}
	}

	private class MenuJsInterface {

		/**
		 * 加载菜单
		 */
		@JavascriptInterface
		public boolean loadMenu(String menuName, String type, String name) {
			// Bridge methods are called from a WebView background thread, which is why
			// closeMenuWeb posts its work to the UI thread.
			LogUtils.logError(TAG, "cloud menu:loadMenu");
			BaseDevice device = xmlContainer.getDevice();
			if (device != null) {
				// For this model id, a "7" entry whose value is "1" makes the call return true
				// without loading; otherwise the menu loads and false is returned.
				if ("dqrzuh".equals(device.getModelId())) {
					DvidInfo dvidInfo = ViewUtils.findDvidInfo(xmlContainer, "7");
					if ((dvidInfo != null) && dvidInfo.getValue().equals("1")) {
						return true;
					}
					MenuBridge.getInstance().loadMenu(menuName, (android.webkit.WebView) view, type, name);
					return false;
				} else {
					MenuBridge.getInstance().loadMenu(menuName, (android.webkit.WebView) view, type, name);
				}
			}
			return false;
		}

		/**
		 * 传菜谱信息
		 * 
		 * @param ctrl
		 *            参数
		 */
		@JavascriptInterface
		public void transmitMenuCmd(String ctrl) {
			LogUtils.logError(TAG, "cloud menu:transmitMenuCmd");
			if (did != null) {
				// The device id expression is resolved against current variables at submit time.
				String deviceId = ExpressionEvaluator.replaceVariables(xmlContainer, did);
				MenuBridge.getInstance().submitMenu(ctrl, deviceId);
			} else {
				LogUtils.logWarn(TAG, "device id is null, menu can not execute");
			}
		}

		/**
		 * 执行菜单
		 */
		@JavascriptInterface
		public void execMenuCmd(String ctrl, String menuId, String path, String menuName) {
			LogUtils.logWarn(TAG, "cloud menu:execMenuCmd");
			if (did != null) {
				BaseDevice device = xmlContainer.getDevice();
				MenuBridge.getInstance().sendMenu(device.getId(), device.getModelId(), ctrl, menuName);
			} else {
				LogUtils.logWarn(TAG, "device id is null, menu can not execute");
			}
			// The loaded flag is cleared whether or not a command was sent.
			MenuBridge.getInstance().setMenuLoaded(false);
		}

		/**
		 * 关闭页面
		 */
		@JavascriptInterface
		public void closeMenuWeb() {
			((RootActivity) ViewGlobal.context).runOnUiThread(new Runnable() {

				// Runs on the UI thread because it closes the activity; the loaded flag is cleared
				// after exit.
				@Override
				public void run() {
					((RootActivity) ViewGlobal.context).exit();
					MenuBridge.getInstance().setMenuLoaded(false);
				}
			});
		}

		/**
		 * 显示Toast
		 * 
		 * @param message
		 *            toast内容
		 * @param index
		 *            index
		 */
		@JavascriptInterface
		public void showToast(String message, int index) {
			// Index 0 shows a short toast, 1 a long one, and any other index shows nothing.
			switch (index) {
			case 0:
				CommonUtils.showShortToast(message);
				break;
			case 1:
				CommonUtils.showLongToast(message);
				break;
			default:
				break;
			}
		}

		/**
		 * 获取地址
		 * 
		 * @return 地址json
		 */
		@JavascriptInterface
		public String getAddress() {
			return mAddressJson;
		}

		/**
		 * 获取json
		 * 
		 * @return json
		 */
		@JavascriptInterface
		public String getJson() {
			String time = String.valueOf(new Date().getTime());
			// Hashes the user's API key joined with the millisecond timestamp and trims the result
			// to 32 characters; uid, timestamp and hash are returned together as JSON.
			String miwen = CommonUtils.hashHexTrimmed(AppContextHolder.currentUser.getAPIkey() + time, 32);
			return CommonUtils.buildJson(new String[] { "uid", "ts", "key" }, new Object[] { AppContextHolder.currentUser.getUid(), time, miwen });
		}

		@JavascriptInterface
		public void postDivId(String divId) {
			// Stored in the outer field that WebKeyListener reads on the next back press.
			WebView.this.divId = divId;
		}
	}
}
