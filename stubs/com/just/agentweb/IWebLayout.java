/*
 * Stand-in for AgentWeb's IWebLayout (com.just.agentweb), written from the project's callers: a layout the
 * app hands to AgentWeb through setWebLayout(), giving the WebView to drive and the view that holds it.
 */
package com.just.agentweb;

import android.view.ViewGroup;
import android.webkit.WebView;

public interface IWebLayout {

	/** the view put into the AgentWeb parent */
	ViewGroup getLayout();

	/** the WebView inside that view */
	WebView getWebView();
}
