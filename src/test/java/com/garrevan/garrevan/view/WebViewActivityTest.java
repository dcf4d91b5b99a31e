package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrevan.baseapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The web page screen, opened as the config screens open it: title and URL in the Intent. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void loadsTheUrlOfItsIntentWithTheMenuBridge() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		intent.putExtra("url", "http://127.0.0.1/help/config_fail.html");
		intent.putExtra("title", "Connect device");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();

		assertEquals("Connect device", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		WebView webView = findWebView(activity.getWindow().getDecorView());
		assertNotNull(webView);
		assertEquals("http://127.0.0.1/help/config_fail.html", shadowOf(webView).getLastLoadedUrl());
		assertNotNull(shadowOf(webView).getJavascriptInterface("menuJs"));
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
