package com.garrevan.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 网络状态
 *
 */
public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 当前连接的wifi是否为2.4G频段
	 */
	public static boolean is24GHzWifi() {
		WifiManager wm = (WifiManager) AppContext.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		int frequency = info == null ? -1 : info.getFrequency();
		return frequency > 2400 && frequency < 2500;
	}
}
