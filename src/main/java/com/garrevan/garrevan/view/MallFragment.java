package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.ixritec.ralvitra.util.AppConfig2;

import java.util.HashMap;
import java.util.Map;

/**
 * 商城界面, 使用WebView加载商城页面
 */
@SuppressLint("JavascriptInterface")
public class MallFragment extends BaseFragment implements View.OnClickListener {
	private static final String logTag = MallFragment.class.getSimpleName();
	private TextView titleView;
	private ImageView refreshButton, backButton;
	private String homeUrl, currentUrl;
	private RotateAnimation rotateAnimation;
	private WebView webView;
	private WebSettings webSettings;
	private boolean openedExternal;
	private CookieManager cookieManager;
	private View topBar;
	private int tintColor;
	private Runnable spinRunnable = new Runnable() {
		@Override
		public void run() {
			refreshButton.startAnimation(rotateAnimation);
		}
	};
	private Handler handler;
	private boolean initialized = false;
	/**
	 * 查找控件
	 * @param rootView fragment的根布局
	 */
	@Override
	protected void initView(View rootView) {
		webView = (WebView) rootView.findViewById(R.id.mall_web);
		titleView = (TextView) rootView.findViewById(R.id.title);
		backButton = (ImageView) rootView.findViewById(R.id.back_img);
		refreshButton = (ImageView) rootView.findViewById(R.id.btn_fun1);
		topBar = rootView.findViewById(R.id.top);
		tintColor = getResources().getColor(R.color.c5);
	}

	/**
	 * 初始化布局
	 * @param inflater 布局加载器
	 */
	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_mall, null);
	}

	@Override
	protected void initData() {
		webView.setOnKeyListener(new BackKeyListener());
		backButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
	}

	class BackKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
					if (homeUrl.equals(currentUrl)) {
						return false;
					} else {
						// 返回上一页面时不使用缓存
						webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						webView.goBack();
						return true;
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void initImmersionBar() {
		super.initImmersionBar();
		immersionBar.statusBarDarkFont(true, 0.2f)
				.statusBarColor(R.color.white)
				.init();
	}

	/**
	 * 按键回调
	 * @param view 点击view
	 */
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.btn_fun1) {
			refreshButton.startAnimation(rotateAnimation);
			webView.loadUrl(currentUrl);
		} else if (viewId == R.id.back_img) {
			if (currentUrl.equals(homeUrl)) {
				return;
			}
			if (webView.canGoBack()) {
				webView.goBack();
			}
		}
	}

	/**
	 * 销毁
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			clearWebData();
			webView.removeAllViews();
			webView.destroy();
		}
	}

	@Override
	protected void onInvisible() {
		super.onInvisible();
	}

	/**
	 * 中断
	 */
	@Override
	public void onPause() {
		super.onPause();
		webView.clearFocus();
		WebViewHelper.pauseWebView(webView);
	}

	/**
	 * 恢复
	 */
	@Override
	public void onResume() {
		super.onResume();
		WebViewHelper.resumeWebView(webView);
	}

	@Override
	protected void onVisible() {
		super.onVisible();
	}

	protected boolean getLanguage() {
		return true;
	}

	/**
	 * 初始化界面和WebView, 加载商城页面
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@RequiresApi(api = 19)
	@Override
	protected void afterViewCreated() {
		if (AppContext.immersionEnabled) {
			ImmersionBar.setTitleBar(activity, topBar);
		}
		titleView.setText(R.string.tab_mall);
		refreshButton.setImageResource(R.drawable.refresh_img);
		refreshButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.GONE);

		topBar.setBackgroundResource(R.color.white);
		refreshButton.setColorFilter(tintColor);
		titleView.setTextColor(tintColor);
		if(AppContext.isLoggedIn()) {
			homeUrl = getResources().getString(R.string.url_mall_logined) + AppConfig2.config.getLoginName();
		} else {
			homeUrl = getResources().getString(R.string.url_mall);
		}
		currentUrl = homeUrl;

		webSettings = webView.getSettings();
		webSettings.setAppCacheEnabled(true);
		webSettings.setBlockNetworkImage(false);
		// 设置支持缩放   
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			float fontScale;
			try {
				fontScale = android.provider.Settings.System.getFloat(getActivity().getContentResolver(), Settings.System.FONT_SCALE);
				LogUtils.logError(logTag, "fontScale=" + fontScale);
				if (fontScale > 1 && fontScale < 1.15) {
					webSettings.setTextZoom(95);
				} else if (fontScale >= 1.15) {
					webSettings.setTextZoom(90);
				}
			} catch (Settings.SettingNotFoundException e) {
				LogUtils.logWarn(logTag, e.getMessage());
			}
		}
		webSettings.setJavaScriptEnabled(true);

		webView.addJavascriptInterface(new LoginJsBridge(), "myInterfaceName");
		webView.setWebViewClient(new MallWebClient());
		CookieSyncManager.createInstance(getActivity());
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		LogUtils.logError(logTag, "load currentUrl: " + currentUrl);

		loadPage(currentUrl, false);
		initRotateAnimation();

	}

	private void clearWebData() {
		webView.clearCache(true);
		webView.clearHistory();
		if (Build.VERSION.SDK_INT >= 22) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager localCookieSyncManager = CookieSyncManager.createInstance(getActivity());
			localCookieSyncManager.startSync();
			CookieManager localCookieManager = CookieManager.getInstance();
			localCookieManager.removeAllCookie();
			localCookieManager.removeSessionCookie();
			localCookieSyncManager.stopSync();
			localCookieSyncManager.sync();
		}
	}
	private void loadPage(String url, boolean logout) {
		if (cookieManager == null || webView == null || url == null) {
			return;
		}
		cookieManager.removeSessionCookie();
		CookieSyncManager.getInstance().sync();
		homeUrl = currentUrl = url;

		Map<String, String> params = new HashMap<>();
		if(logout) {
			params.put("logout", "1");
		} else {
			String ts = String.valueOf(System.currentTimeMillis());
			String key = CommonUtils.hashHexTrimmed(AppConfig2.config.getAPIkey() + ts, 32);
			params.put("ts", ts);
			params.put("uid", AppConfig2.config.getUid());
			params.put("key", key);
		}
		webView.loadUrl(url, params);
	}

	class MallWebClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogUtils.logError(logTag, "OnPageFinished url: " + url);

			if(webSettings != null) {
				webSettings.setBlockNetworkImage(false);
			}
			currentUrl = url;
			if(homeUrl.equals(currentUrl)) {
				titleView.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.GONE);
				refreshButton.setVisibility(View.GONE);
			} else {
				titleView.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			openedExternal = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(visibleToUser) {
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					openInAppWeb(url);
					openedExternal = true;
				}
			}
			return true;
		}
	}

	private void openInAppWeb(String url) {
		Intent intent = AppPages.createIntent("app_web");
		intent.putExtra("url", url);
		intent.putExtra("type", "mall");
		startActivity(intent);
	}

	private class LoginJsBridge {
		@JavascriptInterface
		public void toAppLogin() {
			Intent intent = AppPages.createIntent("app_login");
			startActivity(intent);
		}

	}

	/**
	 * 消息回调
	 * @param msg 消息体
	 */
	@Override
	public void handleMsg(Message msg) {
		if (!getLanguage()) {
			return;
		}
		switch (msg.what) {
			case 1007: {
				handleLoginMessage(msg);
			}
			break;
			case 1001: {
				handleLogoutMessage(msg);
			}
			break;
			case 9019: {
				handleHomeMessage(msg);
			}
			break;
			case 9004: {
				handleReloadMessage(msg);
			}
			break;
			default: {
				handleDefaultMessage(msg);
			}
			break;
		}
	}

	protected void handleLoginMessage(Message msg) {
		LogUtils.logError(logTag, "开始登录商城.");
		if (getActivity() == null || webView == null || homeUrl == null) {
			return;
		}
		loadPage(getResources().getString(R.string.url_mall_logined) + AppConfig2.config.getLoginName(), false);
	}

	protected void handleLogoutMessage(Message msg) {
		LogUtils.logError(logTag, "开始退出商城.");
		if (getActivity() == null || webView == null || homeUrl == null) {
			return;
		}

		loadPage(getResources().getString(R.string.url_mall), true);
	}

	protected void handleReloadMessage(Message msg) {
		if (!openedExternal && webView != null) {
			webView.loadUrl(currentUrl);
		}
	}

	protected void handleHomeMessage(Message msg) {
		if (!currentUrl.equals(homeUrl)) {
			webView.clearHistory();
			webView.loadUrl(homeUrl);
			titleView.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 其他消息, 默认不处理
	 * @param msg 消息体
	 */
	protected void handleDefaultMessage(Message msg) {}

	private void initRotateAnimation() {
		rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setFillAfter(false);
		rotateAnimation.setRepeatCount(0);
	}
}
