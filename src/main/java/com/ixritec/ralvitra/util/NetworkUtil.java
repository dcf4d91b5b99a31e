/*
 * Two static connectivity checks, each taking a Context and returning false when it is null, with
 * no state kept between calls. The general check asks only the active network, while the Wi-Fi
 * check combines a capability query on newer platforms with the older per-type network info.
 */
package com.ixritec.ralvitra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {

        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                // Only reached when active network info exists and reports available; a missing or
                // unavailable network falls through to the final false.
                return networkInfo.isConnected();
            }
        } else {
            return false;
        }

        return false;
    }

    public static boolean isWifiConnected(Context context) {
        boolean hasWifi = false;
        boolean isWifiConn = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // On API 29 and above the active network's transport is checked, and the legacy
            // TYPE_WIFI query below still runs, so either source reporting Wi-Fi makes the result
            // true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities != null) {
                    hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    Logger.log("NetworkUtil", "isWifiConnected TRANSPORT_WIFI : " + hasWifi);
                }
            }
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isAvailable()) {
                isWifiConn = networkInfo.isConnected();
            }
        }
        return hasWifi || isWifiConn;
    }
}
