package com.garrevan.garrevan.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;

/**
 * APP升级: 提示云端发布的新版本, 用户确认后由 UpdateService 下载安装包; 强制升级时不能取消.
 */
public class AppUpdateService {
	private static final String TAG = "AppUpdateService";

	public static void startUpdate(Context context) {
		final AppVersion version = AppContext.appVersion;
		if (version == null) {
			LogUtils.logWarn(TAG, "startUpdate: no version info");
			return;
		}
		final Context ctx = context instanceof Activity ? context : AppContext.currentContext;
		CloudDialog dialog = DialogFactory.createDialog(ctx, 1);
		dialog.setTitle(ctx.getString(R.string.me_latest_version) + " " + version.getVersion());
		dialog.setContent(version.getNote());
		dialog.setConfirmButton(ctx.getString(R.string.start_update), new CloudDialog.ClickCallback() {
			@Override
			public void onAction() {
				Intent intent = new Intent(ctx, UpdateService.class);
				intent.putExtra(UpdateService.UPDATE_URL_KEY, version.getUrl());
				ctx.startService(intent);
			}
		});
		if (version.getForce() == 1) {
			dialog.hideCancelButton();
			dialog.setCancelable(false);
		}
		dialog.show();
	}
}
