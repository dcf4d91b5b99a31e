/*
 * Stand-in for AgentWeb (com.just.agentweb), the WebView wrapper, written from the project's callers:
 * with(activity|fragment), the builder (parent, indicator, web layout, clients, security type, error view,
 * other-page ways, interceptUnkownUrl, createAgentWeb), PreAgentWeb (ready, go, get) and AgentWeb's
 * web creator, life cycle, JS interface holder, JS access entry, back, handleKeyEvent and clearWebCache.
 * It drives a real android.webkit.WebView: puts it in the given parent, turns JavaScript on, sets the
 * clients, loads the URLs and adds the JS objects.
 */
package com.just.agentweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;

public class AgentWeb {

	public enum SecurityType {
		STRICT_CHECK
	}

	public static AgentBuilder with(Activity activity) {
		return new AgentBuilder(activity);
	}

	public static AgentBuilder with(Fragment fragment) {
		return new AgentBuilder(fragment.getActivity());
	}

	public static class AgentBuilder {
		private final Activity activity;
		private ViewGroup parent;
		private int index = -1;
		private ViewGroup.LayoutParams layoutParams;
		private BaseIndicatorView indicator;
		private IWebLayout webLayout;
		private WebViewClient webViewClient;
		private WebChromeClient webChromeClient;
		private SecurityType securityType;
		private int errorLayout = -1;
		private int errorClickId = -1;
		private boolean interceptUnknownUrl;

		AgentBuilder(Activity activity) {
			this.activity = activity;
		}

		public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
			return setAgentWebParent(parent, -1, layoutParams);
		}

		public AgentBuilder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams layoutParams) {
			this.parent = parent;
			this.index = index;
			this.layoutParams = layoutParams;
			return this;
		}

		public AgentBuilder setCustomIndicator(BaseIndicatorView indicator) {
			this.indicator = indicator;
			return this;
		}

		public AgentBuilder setWebLayout(IWebLayout webLayout) {
			this.webLayout = webLayout;
			return this;
		}

		public AgentBuilder setWebViewClient(WebViewClient webViewClient) {
			this.webViewClient = webViewClient;
			return this;
		}

		public AgentBuilder setWebChromeClient(WebChromeClient webChromeClient) {
			this.webChromeClient = webChromeClient;
			return this;
		}

		public AgentBuilder setSecurityType(SecurityType securityType) {
			this.securityType = securityType;
			return this;
		}

		/** errorLayout is shown when the main frame fails; a click on clickId (-1: anywhere) reloads */
		public AgentBuilder setMainFrameErrorView(int errorLayout, int clickId) {
			this.errorLayout = errorLayout;
			this.errorClickId = clickId;
			return this;
		}

		public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
			// this stand-in never opens other apps: DISALLOW is what it always does
			return this;
		}

		public AgentBuilder interceptUnkownUrl() {
			this.interceptUnknownUrl = true;
			return this;
		}

		public PreAgentWeb createAgentWeb() {
			return new PreAgentWeb(new AgentWeb(this));
		}
	}

	public static class PreAgentWeb {
		private final AgentWeb agentWeb;
		private boolean ready;

		PreAgentWeb(AgentWeb agentWeb) {
			this.agentWeb = agentWeb;
		}

		public PreAgentWeb ready() {
			if (!ready) {
				agentWeb.ready();
				ready = true;
			}
			return this;
		}

		public AgentWeb go(String url) {
			ready();
			return agentWeb.go(url);
		}

		public AgentWeb get() {
			return agentWeb;
		}
	}

	public class WebCreator {
		public WebView getWebView() {
			return webView;
		}

		/** the layout AgentWeb put into the parent, holding the WebView */
		public FrameLayout getWebParentLayout() {
			return webParentLayout;
		}
	}

	public class WebLifeCycle {
		public void onResume() {
			webView.onResume();
		}

		public void onPause() {
			webView.onPause();
		}

		public void onDestroy() {
			ViewGroup p = (ViewGroup) webParentLayout.getParent();
			if (p != null) {
				p.removeView(webParentLayout);
			}
			webView.destroy();
		}
	}

	public class JsInterfaceHolder {
		@SuppressLint("JavascriptInterface")
		public JsInterfaceHolder addJavaObject(String name, Object object) {
			if (builder.securityType == SecurityType.STRICT_CHECK && !hasJavascriptInterface(object)) {
				throw new IllegalArgumentException(object.getClass().getName()
						+ " has no @JavascriptInterface method: not added as " + name);
			}
			webView.addJavascriptInterface(object, name);
			return this;
		}
	}

	public class JsAccessEntrace {
		/** calls the page's function method with the params as string arguments */
		public void quickCallJs(String method, String... params) {
			StringBuilder js = new StringBuilder("javascript:").append(method).append("(");
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					if (i > 0) {
						js.append(",");
					}
					js.append("'").append(params[i] == null ? null : params[i].replace("'", "\\'")).append("'");
				}
			}
			js.append(")");
			webView.loadUrl(js.toString());
		}
	}

	private final AgentBuilder builder;
	final boolean interceptUnknownUrl;
	private WebView webView;
	private FrameLayout webParentLayout;
	private View errorView;
	private final WebCreator webCreator = new WebCreator();
	private final WebLifeCycle webLifeCycle = new WebLifeCycle();
	private final JsInterfaceHolder jsInterfaceHolder = new JsInterfaceHolder();
	private final JsAccessEntrace jsAccessEntrace = new JsAccessEntrace();

	private AgentWeb(AgentBuilder builder) {
		this.builder = builder;
		this.interceptUnknownUrl = builder.interceptUnknownUrl;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void ready() {
		View content;
		if (builder.webLayout != null) {
			webView = builder.webLayout.getWebView();
			content = builder.webLayout.getLayout();
		} else {
			webView = new WebView(builder.activity);
			content = webView;
		}
		webParentLayout = new FrameLayout(builder.activity);
		webParentLayout.addView(content, new FrameLayout.LayoutParams(-1, -1));
		if (builder.indicator != null) {
			webParentLayout.addView(builder.indicator);
		}
		builder.parent.addView(webParentLayout, builder.index, builder.layoutParams);

		webView.getSettings().setJavaScriptEnabled(true);
		WebViewClient client = builder.webViewClient != null ? builder.webViewClient : new WebViewClient();
		client.agentWeb = this;
		webView.setWebViewClient(client);
		webView.setWebChromeClient(builder.webChromeClient != null ? builder.webChromeClient : new WebChromeClient());
	}

	private AgentWeb go(String url) {
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
		return this;
	}

	public WebCreator getWebCreator() {
		return webCreator;
	}

	public WebLifeCycle getWebLifeCycle() {
		return webLifeCycle;
	}

	public JsInterfaceHolder getJsInterfaceHolder() {
		return jsInterfaceHolder;
	}

	public JsAccessEntrace getJsAccessEntrace() {
		return jsAccessEntrace;
	}

	/** goes back in the WebView's history; false when there is nothing to go back to */
	public boolean back() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	public boolean handleKeyEvent(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return back();
		}
		return false;
	}

	public void clearWebCache() {
		webView.clearCache(true);
	}

	void showMainFrameError() {
		if (builder.errorLayout == -1) {
			return;
		}
		if (errorView == null) {
			errorView = LayoutInflater.from(builder.activity).inflate(builder.errorLayout, webParentLayout, false);
			View clickView = builder.errorClickId == -1 ? errorView : errorView.findViewById(builder.errorClickId);
			clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					errorView.setVisibility(View.GONE);
					webView.reload();
				}
			});
			webParentLayout.addView(errorView);
		}
		errorView.setVisibility(View.VISIBLE);
	}

	private static boolean hasJavascriptInterface(Object object) {
		for (Method method : object.getClass().getMethods()) {
			if (method.isAnnotationPresent(JavascriptInterface.class)) {
				return true;
			}
		}
		return false;
	}
}
