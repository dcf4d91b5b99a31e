/*
 * Base fragment that loads its data lazily, the first time it is both visible to the user and has
 * a created view, and sets up the immersion bar under the same conditions. On creation it
 * registers a message handler and applies a stored language choice; on destroy it unregisters the
 * handler and releases the view bindings. Messages reach subclasses through handleMsg only while
 * the fragment is attached. The root view is built once and reused across view recreations.
 * Subclasses supply the view and message handling, and may override the loading and immersion
 * hooks.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;

import java.util.Locale;

public abstract class BaseFragment extends Fragment {
	protected View rootView;
	protected boolean visibleToUser;
	protected boolean needLoadData;
	protected boolean viewCreated;
	protected Activity activity;
	private Unbinder unbinder;
	protected CloudDialog dialog = null;
	protected ImmersionBar immersionBar;
	/**
	 * Messages arriving after the fragment is detached are swallowed, so handleMsg can assume
	 * isAdded(); returning true marks every message handled.
	 */
	protected BroadcastHandler handler = new BroadcastHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (isAdded()) {
				handleMsg(msg);
			}
			return true;
		}
	});

	/**
	 * Returns the literal string "null" when no language was saved; that matches neither branch in
	 * onCreate, so the current locale is kept.
	 */
	private String getLanguage() {
		SharedPreferences preferences = activity.getSharedPreferences(AppConfig.appCodeName + "app_language", Context.MODE_PRIVATE);
		String deviceLang = preferences.getString("language", "null");
		return deviceLang;
	}

	/**
	 * needLoadData is cleared before loadData so later visibility changes never reload, while the
	 * immersion bar is set up again on every visible pass once the view exists.
	 */
	private void loadIfReady() {
		if (visibleToUser && needLoadData) {
			needLoadData = false;
			loadData();
		}
		if (visibleToUser && viewCreated) {
			if (isImmersionEnabled()) {
				initImmersionBar();
			}
		}
	}

	public void setLocale(Locale locale) {

		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		config.locale = locale;
		resources.updateConfiguration(config, dm);
	}

	protected boolean isImmersionEnabled() {
		return AppContext.immersionEnabled;
	}

	public CloudDialog getDialog() {
		return dialog;
	}

	protected void initImmersionBar() {
		try {
			immersionBar = ImmersionBar.with(this);

			immersionBar.keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
		} catch (Exception e) {
			LogUtils.logWarn("BaseFragment", e.getMessage());
		}
	}

	public boolean isCustomBar() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must be assigned before getLanguage, which reads preferences through this field.
		activity = getActivity();
		handler.addSelf(handler);
		super.onCreate(savedInstanceState);

		String deviceLang = getLanguage();
		if (deviceLang.equals("zh-CN")) {
			setLocale(Locale.CHINESE);
		} else if (deviceLang.equals("en-US")) {
			setLocale(Locale.ENGLISH);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached view may still sit in its previous container and must be detached before it is
		// returned; binding happens only on first creation, so createView runs once per instance.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = createView(inflater);
			unbinder = ButterKnife.bind(this, rootView);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeSelf(handler);
		if (immersionBar != null) {
			immersionBar.destroy();
		}
		if (unbinder != null) {
			unbinder.unbind();
		}
	}

	@Override
	public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		initView(rootView);
		initData();
		// Example: the hint arrives before the view exists, so visibleToUser is true but
		// needLoadData is false and nothing loads; here both flags are set and loadIfReady then
		// runs loadData. Returning false loads immediately, whatever the visibility.
		if (shouldLoadImmediately()) {
			needLoadData = true;
			viewCreated = true;
			loadIfReady();
		} else {
			loadData();
			if (isImmersionEnabled()) {
				initImmersionBar();
			}
		}
		afterViewCreated();
	}

	protected void afterViewCreated() {

	}

	protected boolean shouldLoadImmediately() {
		return true;
	}

	protected void initData() {
	}

	protected void onVisible() {
		loadIfReady();
	}

	protected void loadData() {
	}

	protected void onInvisible() {
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Visibility is recorded before onVisible so loadIfReady sees the new value.
		if (isVisibleToUser) {
			visibleToUser = true;
			onVisible();
		} else {
			visibleToUser = false;
			onInvisible();
		}
	}

	public void showDialog(String title) {
		// Each call replaces the dialog field, so dismissDialog reaches only the most recently
		// shown dialog.
		dialog = DialogFactory.createDialog(activity);
		dialog.setTitle(title);
		dialog.show();
	}

	public void showDialogWithStyle(String title, int timeout, boolean cancelable) {
		dialog = DialogFactory.createDialog(activity);
		dialog.setTitle(title);
		dialog.setTimeoutSeconds(timeout);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	public void dismissDialog() {
		// Does nothing if no dialog was ever created or it is already hidden.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	protected abstract View createView(LayoutInflater inflater);

	protected abstract void handleMsg(Message msg);

	protected void initView(View rootView) {
	}
}
