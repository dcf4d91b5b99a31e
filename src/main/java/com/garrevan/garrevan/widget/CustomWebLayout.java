package com.garrevan.garrevan.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.just.agentweb.IWebLayout;

/**
 * 网页界面(商城、充值中心)的布局: 一个放着WebView的FrameLayout, 交给AgentWeb
 */
public class CustomWebLayout implements IWebLayout {
	private final FrameLayout layout;
	private final WebView webView;

	public CustomWebLayout(Context context) {
		layout = new FrameLayout(context);
		webView = new WebView(context);
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public ViewGroup getLayout() {
		return layout;
	}

	@Override
	public WebView getWebView() {
		return webView;
	}
}
