package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.BaseIndicatorView;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.IWebLayout;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.widget.CustomWebLayout;

import org.json.JSONObject;

public class MallWebViewActivity extends BaseActivity implements View.OnClickListener {
	private TextView titleView;
	private ImageView refreshButton, backButton;
	private String currentUrl, initialUrl, shopId;
	private RotateAnimation rotateAnimation;
	private AgentWeb.PreAgentWeb agentWeb;
	private View topBar, loadFailView;
	/**
	 * True from onResume until onStop; only the two shouldOverrideUrlLoading overrides read it.
	 */
	private boolean resumed;
	/**
	 * Only onPageFinished and the two URL-override methods add behaviour; every other callback
	 * just forwards to the superclass.
	 */
	protected WebViewClient webClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtils.logError(TAG, "OnPageFinished url: " + url);
			// Remembers the last fully loaded address, including any token query string, so the
			// refresh button reloads that page rather than the bare mall URL.
			currentUrl = url;

		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {//页面加载开始
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {//返回错误信息
			super.onReceivedError(view, request, error);
		}
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {//相应错误时
			super.onReceivedHttpError(view, request, errorResponse);
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {//处理https ssl certificate error
			super.onReceivedSslError(view, handler, error);
		}
		@Nullable
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return super.shouldInterceptRequest(view, request);
		}
		//不在前台时拦截优酷的 intent:// 链接, true 表示拦截
		@RequiresApi(api = 21)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// In the foreground, every navigation gets the default handling.
			if (resumed) {
				return super.shouldOverrideUrlLoading(view, request);
			}
			if (request.getUrl() != null && request.getUrl().toString().startsWith("intent://") && request.getUrl().toString().contains("com.youku.phone")) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {//版本过低的处理方式
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (resumed) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			if (url.startsWith("intent://") && url.contains("com.youku.phone")) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	};

	class WebBackKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// The key is consumed only when back() returns true; returning false lets the key
				// reach the activity's own back handling.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && agentWeb != null && agentWeb.get() != null) {
					return agentWeb.get().back();
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * 按键回调
	 * @param view 点击view
	 */
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.btn_fun1) {
			// The spin is purely visual and plays once per tap, whether or not a reload follows.
			refreshButton.startAnimation(rotateAnimation);
			if (agentWeb != null && agentWeb.get() != null) {
				agentWeb.go(currentUrl);
			}
		} else if (viewId == R.id.back_img) {
			if (agentWeb != null && agentWeb.get() != null) {
				agentWeb.get().back();
			}
		}
	}

	@Override
	protected void processLogic() {
		titleView.setText(R.string.tab_mall);
		refreshButton.setImageResource(R.drawable.refresh_img);
		refreshButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);

		// Both fields start at the mall address, so a refresh before any page has finished loading
		// reloads that address.
		currentUrl = initialUrl = getResources().getString(R.string.url_mall);
		initRotateAnimation();
		showDialog(getString(R.string.tip_wait));
		// The wait dialog opened above stays up until one of the handleMsg branches calls
		// closeDialog.
		AccountDeviceRequests.getShareCodeByUser("1");

	}

	@Override
	public void onStop() {
		super.onStop();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent != null) {
			initialUrl = intent.getStringExtra("url");
			shopId = intent.getStringExtra("shopId");
		}
		((TextView)findViewById(R.id.title)).setText(getString(R.string.tab_mall));

	}

	@Override
	public void onDestroy() {
		// Teardown sits in try/finally so that super.onDestroy still runs if the web cleanup
		// throws; clearing agentWeb makes the later null checks skip.
		try {
			if (agentWeb != null && agentWeb.get() != null) {
				agentWeb.get().getWebLifeCycle().onDestroy();
				WebView webView = agentWeb.get().getWebCreator().getWebView();
				if (webView != null) {
					webView.stopLoading();
					webView.removeAllViewsInLayout();
					webView.removeAllViews();
				}
				agentWeb = null;
			}
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		} finally {
			super.onDestroy();
		}
	}
	@Override
	public void onBackPressed() {
		if (agentWeb != null && agentWeb.get() != null) {
			// Walks back in the page history first and falls back to the default back behaviour
			// only when back() returns false.
			if (!agentWeb.get().back()) {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void back(View view) {
		if (agentWeb != null && agentWeb.get() != null) {
			if (!agentWeb.get().back()) {
				// Same rule as onBackPressed, but ends the activity with finish() when no page
				// history is left.
				finish();
			}
		}
	}

	@Override
	public void handleMsg(Message msg) {
		switch (msg.what) {
			// Message code 9040 carries a JSONObject and 9041 a String; any other code goes to the
			// base class.
			case 9040: {
				handleLoginResult((JSONObject) msg.obj);
			}
			break;
			case 9041: {
				showLoadError((String) msg.obj);
			}
			break;
			default:
				super.handleMsg(msg);
				break;
		}
	}

	protected void showLoadError(String response) {
		closeDialog();
		CommonUtils.showShortToast(response);
		// Hides the web container and reveals the failure view; handleLoginResult reverses both
		// when data arrives.
		agentWeb.get().getWebCreator().getWebParentLayout().setVisibility(View.GONE);
		loadFailView.setVisibility(View.VISIBLE);
	}

	protected void handleLoginResult(JSONObject response) {
		LogUtils.logError(TAG, "商城登录成功");
		closeDialog();
		if (agentWeb == null || response == null) {
			return;
		}
		// For example, data {"accessToken":"a","refreshToken":"r","expiresIn":"3600"} and shopId
		// "7" give url_mall + "?accessToken=a&refreshToken=r&expiresIn=3600&shopId=7"; a missing
		// key becomes an empty value through optString, and a null shopId becomes the text "null".
		JSONObject data = response.optJSONObject("data");
		if(data != null) {
			agentWeb.get().getWebCreator().getWebParentLayout().setVisibility(View.VISIBLE);
			loadFailView.setVisibility(View.GONE);
			loadUrl(getResources().getString(R.string.url_mall)
					+ "?accessToken=" + data.optString("accessToken")
					+ "&refreshToken=" + data.optString("refreshToken")
					+ "&expiresIn=" + data.optString("expiresIn")
					+ "&shopId=" + shopId);
		} else {
			LogUtils.logInfo(TAG, "onMallLoginSuccess data null");
		}
	}

	/**
	 * 设置监听
	 */
	@Override
	protected void setListener() {
		backButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
	}

	private void loadUrl(String url) {
		agentWeb.go(url);
	}


	/**
	 * 查找控件
	 */
	@Override
	protected void findViewById() {
		super.findViewById();
		titleView = (TextView) findViewById(R.id.title);
		backButton = (ImageView) findViewById(R.id.back_img);
		refreshButton = (ImageView) findViewById(R.id.btn_fun1);
		topBar = findViewById(R.id.top);
		loadFailView = findViewById(R.id.loading_fail);

		// Attaches the web view to fragment_root_layout at full size, uses strict security
		// checking and a custom error page, and disallows opening other pages; ready() yields the
		// PreAgentWeb that go() loads URLs through.
		agentWeb = AgentWeb.with(this)
				//传入AgentWeb 的父控件 。
				.setAgentWebParent((FrameLayout) findViewById(R.id.fragment_root_layout),
						FrameLayout.LayoutParams.MATCH_PARENT,
						new LinearLayout.LayoutParams(-1,-1))
				.setCustomIndicator(getSavedLanguage())
				.setWebLayout(createWebLayout())
				.setWebViewClient(webClient)
				.setWebChromeClient(new WebChromeClient())
				.setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
				.setMainFrameErrorView(R.layout.agentweb_error_page,-1)
				.setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
				.interceptUnkownUrl()
				.createAgentWeb()
				.ready();
		if(agentWeb != null) {
			// Routes hardware back keys pressed while the WebView has focus through the page
			// history.
			agentWeb.get().getWebCreator().getWebView().setOnKeyListener(new WebBackKeyListener());
		}
	}

	@Nullable
	protected IWebLayout createWebLayout() {
		return new CustomWebLayout(this);
	}

	protected BaseIndicatorView getSavedLanguage() {
		// Supplies the progress indicator passed to setCustomIndicator; this class returns none.
		return null;
	}




	private void initRotateAnimation() {
		// One full turn about the icon's centre in 1000 ms, with no repeat; because fillAfter is
		// false, the icon does not keep the animation's end state.
		rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setFillAfter(false);
		rotateAnimation.setRepeatCount(0);
	}



	@Override
	protected void loadViewLayout() {
		// This layout must contain every id looked up in findViewById, including
		// fragment_root_layout and loading_fail.
		setContentView(R.layout.activity_mall);
	}


}
