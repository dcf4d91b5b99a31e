/*
 * Reads the device's current Wi-Fi IPv4 address as the int WifiInfo reports;
 * ProtocolUtil.ipToString turns it into dotted text.
 */
package com.garrevan.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * WIFI地址工具类
 */
public class WifiAddressUtil {

    public static int getWifiIp(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            return wifiinfo.getIpAddress();
        } catch (Exception e) {
            Log.e("net", e.getMessage());
        }
        // 0 also covers failures such as a null context.
        return 0;
    }
}
