/*
 * Stand-in for ImmersionBar 2.x (com.gyf.barlibrary), the status-bar styling library, written from
 * the project's callers: with(activity|fragment), statusBarColor, statusBarDarkFont, fitsSystemWindows,
 * keyboardEnable, navigationBarWithKitkatEnable, init, destroy and the static setTitleBar.
 * init() applies the settings to the activity's window through the platform's own Window calls.
 */
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class ImmersionBar {

	private final Activity activity;
	private Integer statusBarColor;
	private boolean darkFont;
	private boolean fitsSystemWindows;
	private boolean keyboardEnable;
	private int keyboardMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

	private ImmersionBar(Activity activity) {
		this.activity = activity;
	}

	public static ImmersionBar with(Activity activity) {
		return new ImmersionBar(activity);
	}

	public static ImmersionBar with(Fragment fragment) {
		return new ImmersionBar(fragment.getActivity());
	}

	/** @param statusBarColor a colour resource id */
	public ImmersionBar statusBarColor(int statusBarColor) {
		this.statusBarColor = ContextCompat.getColor(activity, statusBarColor);
		return this;
	}

	/** @param statusBarColor a colour such as "#RRGGBB" */
	public ImmersionBar statusBarColor(String statusBarColor) {
		this.statusBarColor = Color.parseColor(statusBarColor);
		return this;
	}

	public ImmersionBar statusBarDarkFont(boolean darkFont) {
		this.darkFont = darkFont;
		return this;
	}

	/** statusAlpha darkens the bar where the platform cannot draw dark icons; this platform can (API 23+) */
	public ImmersionBar statusBarDarkFont(boolean darkFont, float statusAlpha) {
		return statusBarDarkFont(darkFont);
	}

	public ImmersionBar fitsSystemWindows(boolean fits) {
		this.fitsSystemWindows = fits;
		return this;
	}

	public ImmersionBar keyboardEnable(boolean enable) {
		this.keyboardEnable = enable;
		return this;
	}

	public ImmersionBar keyboardEnable(boolean enable, int keyboardMode) {
		this.keyboardEnable = enable;
		this.keyboardMode = keyboardMode;
		return this;
	}

	/** The navigation bar is only styled on KitKat; nothing to do on later versions. */
	public ImmersionBar navigationBarWithKitkatEnable(boolean enable) {
		return this;
	}

	public void init() {
		if (activity == null) {
			return;
		}
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		if (!fitsSystemWindows) {
			// the content goes under a transparent status bar
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		window.getDecorView().setSystemUiVisibility(flags);
		window.setStatusBarColor(statusBarColor != null ? statusBarColor
				: (fitsSystemWindows ? Color.BLACK : Color.TRANSPARENT));
		ViewGroup content = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
		if (content != null && content.getChildCount() > 0) {
			content.getChildAt(0).setFitsSystemWindows(fitsSystemWindows);
		}
		if (keyboardEnable) {
			window.setSoftInputMode(keyboardMode);
		}
	}

	public void destroy() {
		statusBarColor = null;
	}

	/** Pads the top of a title bar by the status bar's height, for content laid under the status bar. */
	public static void setTitleBar(Activity activity, View view) {
		if (activity == null || view == null) {
			return;
		}
		int height = getStatusBarHeight(activity);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null && lp.height > 0) {
			lp.height += height;
			view.setLayoutParams(lp);
		}
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height,
				view.getPaddingRight(), view.getPaddingBottom());
	}

	private static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}
