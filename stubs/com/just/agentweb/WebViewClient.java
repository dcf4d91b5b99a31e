/*
 * Stand-in for AgentWeb's WebViewClient (com.just.agentweb), written from the project's callers: the client
 * handed to AgentWeb, which sets it on the android.webkit.WebView it drives. What the callers reach through
 * super does AgentWeb's part: a link of a scheme the WebView cannot show is stopped when the page asked
 * interceptUnkownUrl(), and a failed main frame shows the error view set by setMainFrameErrorView().
 */
package com.just.agentweb;

import android.net.Uri;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {

	AgentWeb agentWeb;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (agentWeb == null || !agentWeb.interceptUnknownUrl) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return !("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
				|| "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme));
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (agentWeb != null) {
			agentWeb.showMainFrameError();
		}
	}
}
