/*
 * Stand-in for AgentWeb's BaseIndicatorView (com.just.agentweb), written from the project's callers: the type
 * of a custom loading indicator passed to setCustomIndicator(); AgentWeb puts it above the WebView.
 */
package com.just.agentweb;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseIndicatorView extends FrameLayout {

	public BaseIndicatorView(Context context) {
		super(context);
	}
}
