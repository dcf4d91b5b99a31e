package com.garrevan.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 运行时权限。请求码：1 存储，2 单个权限(如相机)，4 定位
 *
 */
public class PermissionUtil {
	public static final int REQUEST_STORAGE = 1;
	public static final int REQUEST_PERMISSION = 2;
	public static final int REQUEST_LOCATION = 4;

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean checkPermission(Context context, String permission) {
		return hasPermission(context, permission);
	}

	public static void requestPermission(Activity activity, String permission) {
		ActivityCompat.requestPermissions(activity, new String[] { permission }, REQUEST_PERMISSION);
	}

	public static void requestStoragePermission(Activity activity) {
		ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
	}

	public static void requestLocationPermission(Activity activity) {
		ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);
	}

	/**
	 * 打开本应用的系统设置页，由用户手动开启权限
	 */
	public static void openAppSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
