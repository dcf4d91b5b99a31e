/*
 * Wraps Android's WifiManager and ConnectivityManager to scan for access points, classify their
 * security from capability strings, build and save network configurations, connect, and poll until
 * an SSID and an IP address appear. The constructor captures a WifiManager, a WifiInfo snapshot
 * and the Context, and these are shared by the instance methods. Scans fill two cached lists,
 * scanResults and ssidList, and the SSID lookups read those caches, so a scan must run before
 * them. A connect goes from connectWifi to getCipherTypeBySsid, then addAndEnableNetworkWithType,
 * which calls createWifiConfiguration; waitForConnection and waitForSsidConnected wrap this in
 * blocking one-second retry loops.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.garrevan.base.core.BroadcastHandler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class WifiUtil {
    public static final String TAG = WifiUtil.class.getSimpleName();
    /**
     * Placeholder SSID string the platform reports when the real SSID is not available;
     * getCurrentSsid and getWifiSsid treat it as no SSID.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";
    private WifiManager wifiManager = null;
    /**
     * Snapshot taken in the constructor and refreshed only after a successful add-and-enable in
     * connectWifi, so getIpAddress2, getNetworkId, getMacAddress and getBssid can report stale
     * values.
     */
    private WifiInfo wifiInfo = null;
    /**
     * Latest results read by refreshScanResults; it stays null until the first refresh returns a
     * list.
     */
    private List<ScanResult> scanResults = null;
    /**
     * SSIDs of scanResults in the same order, including duplicates when several access points
     * share one SSID.
     */
    private List<String> ssidList = null;
    /**
     * Null until createWifiLock runs, so acquireWifiLock and releaseWifiLock need createWifiLock
     * first.
     */
    WifiManager.WifiLock wifiLock = null;


    /**
     * The context is kept for the API 27 fallback in getCurrentSsid; ssidList starts empty, so it
     * is never null after construction.
     */
    public WifiUtil(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        this.context = context;
        ssidList = new ArrayList<String>();
    }



    /**
     * Walks every interface and returns the first address that is neither loopback nor IPv6, or
     * null when none exists or enumeration throws SocketException.
     */
    public static InetAddress getLocalInetAddress() {
        InetAddress inetAddress = null;
        final Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    inetAddress = addresses.nextElement();
                    // inetAddress is cleared on each rejected candidate so that a rejected last
                    // element cannot leave a non-null value for the outer check.
                    if (!inetAddress.isLoopbackAddress()) {

                        String hostAddress = inetAddress.getHostAddress();
                        if (hostAddress.contains(":")) {
                            // IPv6 地址不取
                            inetAddress = null;
                            continue;
                        }
                        // This break leaves only the inner loop; the non-null check below then
                        // stops the outer loop.
                        break;
                    } else {
                        inetAddress = null;
                    }
                }
                if (inetAddress != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }



    public void acquireWifiLock() {
        wifiLock.acquire();
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    /**
     * Returns true without a call when Wi-Fi is already off; otherwise returns whatever
     * setWifiEnabled(false) reports.
     */
    public boolean disableWifi() {
        if (wifiManager.isWifiEnabled()) {
            return wifiManager.setWifiEnabled(false);
        }
        return true;
    }


    /**
     * Must run before acquireWifiLock or releaseWifiLock, because both dereference wifiLock.
     */
    public void createWifiLock() {
        wifiLock = wifiManager.createWifiLock("Test");
    }

    /**
     * Coarse classifier. WEP is tested first, then any "WPA" substring, which also matches "WPA2".
     * Example: "[WPA2-PSK-CCMP][ESS]" gives WIFICIPHER_WPA and "[ESS]" gives WIFICIPHER_NOPASS.
     * The INVALID start value is replaced on every path, so it is never returned.
     */
    public WifiCipherType parseCipherType(String capabilities) {
        LogUtils.logError(TAG, "capabilities:" + capabilities);
        WifiCipherType cipherType = WifiCipherType.WIFICIPHER_INVALID;
        boolean isWEP = capabilities.contains("WEP");
        boolean isWPA = capabilities.contains("WPA");
        if (isWEP) {
            return WifiCipherType.WIFICIPHER_WEP;
        }
        if (isWPA) {
            return WifiCipherType.WIFICIPHER_WPA;
        } else
            cipherType = WifiCipherType.WIFICIPHER_NOPASS;
        LogUtils.logError(TAG, "WifiCipherType:" + cipherType);
        return cipherType;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    public DhcpInfo getDhcpInfo() {
        return wifiManager.getDhcpInfo();
    }

    /**
     * Reads the constructor-time snapshot; getConnectionInfo2 queries live state instead.
     */
    public int getIpAddress2() {
        return (wifiInfo == null) ? 0 : wifiInfo.getIpAddress();
    }

    /**
     * Starts a scan, then checks for an exact, case-sensitive match against the raw SSIDs in
     * ssidList.
     */
    public boolean isSsidScanned(String ssid) {
        if (ssid == null) {
            return false;
        }
        startScan();
        if (ssidList.contains(ssid)) {
            return true;
        }
        return false;
    }

    public int getNetworkId() {
        return (wifiInfo == null) ? 0 : wifiInfo.getNetworkId();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    public String getWifiInfoString() {
        return wifiInfo == null ? "NULL" : wifiInfo.toString();
    }

    public List<ScanResult> getCachedScanResults() {
        return scanResults;
    }

    public List<String> getSsidList() {
        return ssidList;
    }

    /**
     * Polls the live connection once a second for up to 30 retries until the IP is non-zero. The
     * local address and DHCP server lines only log and do not affect the result.
     */
    public boolean isIpAddressObtained() {
        int ipAddress = getConnectionInfo2().getIpAddress();
        LogUtils.logError(TAG, "isGetIpSuccess Address 1 =" + ipAddress);

        InetAddress inetAddress = getLocalInetAddress();
        if (inetAddress != null) {
            LogUtils.logError(TAG, "isGetIpSuccess inetAddress 1 =" + inetAddress.getHostAddress());
        }else{
            LogUtils.logError(TAG, "isGetIpSuccess inetAddress null");
        }

        DhcpInfo dhcpInfo = getDhcpInfo();
        String ipAddressString = CommonUtils.ipFromInt(dhcpInfo.serverAddress);
        LogUtils.logError(TAG, "AP server address :" + ipAddressString);
        int i = 0;
        // Example: the IP appears on the 5th retry, so i is 5 and the result is true. It counts
        // only when it is present at the first read or within 29 retries, because i reaching 30
        // yields false.
        while (ipAddress == 0 && i<30) {
            i++;
            try {
                Thread.sleep(1000);
                WifiInfo info = getConnectionInfo2();
                ipAddress = info.getIpAddress();
                LogUtils.logError(TAG, "isGetIpSuccess Address 2 =" + ipAddress);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        if (i<30) {
            return true;
        }
        return false;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Needs scanResults to be non-null, so a scan refresh must have returned results first.
     * Entries are numbered from 1, as in "Index_1:".
     */
    public StringBuilder dumpScanResults() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < scanResults.size(); i++) {
            sb.append("Index_" + Integer.valueOf(i + 1).toString() + ":");
            sb.append((scanResults.get(i)).toString());
            sb.append("/n");
        }
        return sb;
    }

    /**
     * Returns true without a call when Wi-Fi is already on; otherwise returns
     * setWifiEnabled(true)'s result, which connectWifi uses as its first gate.
     */
    public boolean enableWifi() {
        if (!wifiManager.isWifiEnabled()) {
            return wifiManager.setWifiEnabled(true);
        }
        return true;
    }

    /**
     * Releases only when the lock is held, so repeated calls after one release do nothing.
     */
    public void releaseWifiLock() {
        if (wifiLock.isHeld())
            wifiLock.release();
    }

    /**
     * startScan only requests a scan; refreshScanResults right after reads whatever results the
     * system holds, which can be from an earlier scan.
     */
    public void startScan() {

        wifiManager.startScan();
        refreshScanResults();
    }

    public void refreshScanResults() {
        scanResults = wifiManager.getScanResults();
        // When the system returns null, ssidList keeps its previous contents rather than being
        // cleared.
        if (scanResults != null) {
            ssidList.clear();
            for (int i = 0; i < scanResults.size(); i++) {
                ssidList.add((scanResults.get(i)).SSID);
            }
        }
    }

    /**
     * Matches the SSID after removing double quotes and returns parseSecurityType's code. Both "no
     * match" and "open network" give 0, so 0 cannot tell them apart.
     */
    public int getSecurityTypeBySsid(String ssid) {
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                if (result.SSID.replaceAll("\"", "").equals(ssid)) {
                    return parseSecurityType(result.capabilities);
                }
            }
        }
        return 0;
    }

    /**
     * Blocks the caller: it first waits in 100 ms steps while Wi-Fi is enabling, and an interrupt
     * there is swallowed and the wait goes on.
     */
    public boolean connectWifi(String ssid, String password) {
        if (!enableWifi()) {
            return false;
        }
        while (getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException ie) {
            }
        }

        WifiConfiguration wifiConfig = findConfiguredNetwork(ssid);
        boolean isSuccess = false;
        // A saved network is reused only when no password is given; with a password it is
        // forgotten and rebuilt below, so a changed password can take effect.
        if (wifiConfig != null && password == null) {
            LogUtils.logInfo(TAG, "connectWifi ssid, networkId : " + ssid + "," + wifiConfig.networkId);
            boolean enableNetwork = wifiManager.enableNetwork(wifiConfig.networkId, true);
            if (enableNetwork) {
                // 成功连接指定的wifi
                BroadcastHandler.sendMsg(9038);
            }
            return enableNetwork;
        }
        // The cipher type comes from the cached scan results, so an SSID not in the latest results
        // gives INVALID and the connect fails without touching saved networks.
        startScan();
        WifiCipherType type = getCipherTypeBySsid(ssid);


        LogUtils.logError(TAG, "WifiCipherType=" + type.name());
        if (type == WifiCipherType.WIFICIPHER_INVALID) {
            LogUtils.logError(TAG, "WifiCipherType:WIFICIPHER_INVALID" + type);
            return false;
        }
        isSuccess = addAndEnableNetworkWithType(ssid, password, type);
        LogUtils.logError(TAG, "connectWifi addNetwork : " + isSuccess);
        if (isSuccess) {
            // Refreshes the cached snapshot so the getters that read it see the new connection.
            wifiInfo = wifiManager.getConnectionInfo();
        }
        return isSuccess;
    }

    /**
     * Uses the cached scanResults, strips quotes from each SSID, and returns INVALID when the
     * cache is null or no SSID matches exactly. The first matching result decides the type.
     */
    public WifiCipherType getCipherTypeBySsid(String ssid) {
        WifiCipherType cipherType = WifiCipherType.WIFICIPHER_INVALID;
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                if (result.SSID.replaceAll("\"", "").equals(ssid)) {
                    return parseCipherTypeDetailed(result.capabilities);
                }
            }
        }
        return cipherType;
    }

    // 0: 无密码, 1: WEP, 2: WPA-PSK, 3: WPA2-PSK, 4: WPA-PSK 与 WPA2-PSK
    public int parseSecurityType(String capabilities) {
        int type = 0;
        boolean isWep = capabilities.contains("WEP");
        boolean isWpa = capabilities.contains("WPA-PSK");
        boolean isWpa2 = capabilities.contains("WPA2-PSK");
        if (isWep) return 1;
        if (isWpa && isWpa2) return 4;
        if (isWpa2) return 3;
        if (isWpa) return 2;
        return type;
    }

    /**
     * Unlike the other lookups, this one compares the raw SSID without removing quotes. The
     * frequency bounds are exclusive MHz: 2437 gives true and 5180 gives false.
     */
    public boolean is24GHzNetwork(String ssid) {
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                if (result.SSID != null && result.SSID.equals(ssid)) {
                    if (result.frequency > 2400 && result.frequency < 2500) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * PSK markers take priority over EAP markers, and EAP is reported only when no PSK marker is
     * present. Example: "[WPA2-EAP-CCMP]" gives WIFICIPHER_WPA2_EAP and "[ESS]" gives
     * WIFICIPHER_NOPASS. INVALID is never returned from here; it comes only from
     * getCipherTypeBySsid.
     */
    public WifiCipherType parseCipherTypeDetailed(String capabilities) {
        WifiCipherType cipherType = WifiCipherType.WIFICIPHER_INVALID;
        boolean isWEP = capabilities.contains("WEP");
        boolean isWPA = capabilities.contains("WPA-PSK");
        boolean isWPA2 = capabilities.contains("WPA2-PSK");
        boolean isEapWpa = capabilities.contains("WPA-EAP");
        boolean isEapWpa2 = capabilities.contains("WPA2-EAP");
        if (isWEP) {
            return WifiCipherType.WIFICIPHER_WEP;
        }
        if (isWPA && isWPA2) {
            return WifiCipherType.WIFICIPHER_WPA_PSK_WPA2_PSK;
        } else if (isWPA2) {
            return WifiCipherType.WIFICIPHER_WPA2_PSK;
        } else if (isWPA) {
            return WifiCipherType.WIFICIPHER_WPA_PSK;
        } else if (isEapWpa && isEapWpa2) {
            return WifiCipherType.WIFICIPHER_WPA_EAP_WPA2_EAP;
        } else if (isEapWpa2) {
            return WifiCipherType.WIFICIPHER_WPA2_EAP;
        } else if (isEapWpa) {
            return WifiCipherType.WIFICIPHER_WPA_EAP;
        } else
            cipherType = WifiCipherType.WIFICIPHER_NOPASS;
        return cipherType;
    }

    /**
     * Two-stage wait: up to 30 one-second polls until getCurrentSsid equals the target, then
     * isIpAddressObtained's own wait of up to 30 more seconds, so a call can block for about a
     * minute.
     */
    public boolean waitForSsidConnected(String ssid) {
        if(ssid == null){
            return false;
        }
        int i = 0;
        String curSSID = null;
        while (true) {
            curSSID = getCurrentSsid();
            // getCurrentSsid returns null while disconnected or unknown, and the target is
            // non-null here, so a null simply counts as a mismatch.
            if (!ssid.equals(curSSID)) {
                if (i < 30) {
                    LogUtils.logError(TAG, "target ssid=" + ssid + " curSsid=" + curSSID);
                    i++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                    continue;
                }
            }
            break;
        }
        // When all 30 polls missed, i is 30, the result is false, and the IP check is skipped by
        // short-circuit evaluation.
        if (i < 30 && isIpAddressObtained()) {
            return true;
        }
        return false;
    }

    /**
     * Saved configurations store the SSID wrapped in double quotes, as createWifiConfiguration
     * writes it, so the plain ssid is wrapped before the comparison.
     */
    public WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * The lookup runs twice, and the second result supplies the networkId. The result is
     * removeNetwork's result, or false when nothing is saved under this SSID.
     */
    public boolean forgetNetworkBySsid(String ssid) {
        if (findConfiguredNetworkBySsid(ssid) != null) {
            return removeNetwork(findConfiguredNetworkBySsid(ssid).networkId);
        }
        return false;
    }

    /**
     * Returns the first saved configuration whose quoted SSID matches, or null.
     */
    public WifiConfiguration findConfiguredNetworkBySsid(String ssid) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    public String getMacAddress() {
        return (wifiInfo == null) ? "NULL" : wifiInfo.getMacAddress();
    }

    /**
     * 获取连接的wifi的名字
     */
    private String getSsidByNetworkId(Context context) {
        // Each early return yields the placeholder string, so callers compare against UNKNOWN_SSID
        // and never get null from these paths.
        String connectedWifiSSID = "<unknown ssid>";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return connectedWifiSSID;
        }

        WifiInfo wifInfo = wifiManager.getConnectionInfo();

        if (wifInfo == null) {
            return connectedWifiSSID;
        }

        int networkId = wifInfo.getNetworkId();
        List<WifiConfiguration> configuredNetworks = wifiManager
                .getConfiguredNetworks();
        LogUtils.logInfo(TAG, "getSSIDByNetworkId configuredNetworks : " + configuredNetworks);
        if (configuredNetworks == null) {
            return connectedWifiSSID;
        }

        for (WifiConfiguration wc : configuredNetworks) {
            if (wc.networkId == networkId) {
                // The configured SSID keeps its surrounding quotes; getWifiSsid strips them
                // afterwards.
                connectedWifiSSID = wc.SSID;
                return connectedWifiSSID;
            }
        }

        return connectedWifiSSID;
    }

    /**
     * Returns null unless Wi-Fi is ENABLED. A reported "0x" or the unknown placeholder is turned
     * into null after quotes are removed.
     */
    public String getCurrentSsid() {
        String SSID = null;

        if (getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            SSID = wifiManager.getConnectionInfo().getSSID();
            if (SSID != null) {
                LogUtils.logWarn(TAG, "Current wifi ssid is " + SSID);
                SSID = SSID.replaceAll("\"", "");
                if ("0x".equals(SSID)) {
                    SSID = null;
                } else if (UNKNOWN_SSID.equalsIgnoreCase(SSID)) {
                    SSID = null;
                }
            }
            if(SSID == null){
                // The fallback runs only on API level 27, where it takes the SSID from the active
                // network's extra info and drops its quotes.
                if(context != null && Build.VERSION.SDK_INT == 27 ){
                    ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo2 = cm.getActiveNetworkInfo();
                    if (activeNetInfo2 != null && activeNetInfo2.isConnected() && activeNetInfo2.getExtraInfo() != null) {
                        SSID = activeNetInfo2.getExtraInfo().replace("\"", "");
                    }
                    LogUtils.logInfo(TAG, "Current SDK_INT 27 ssid: " + SSID);
                }
            }
        }
        return SSID;
    }

    /**
     * Set by the constructor; getCurrentSsid checks it for null before using it in the API 27
     * fallback.
     */
    Context context = null;

    /**
     * Combines two checks with OR: on API 29 and above, whether the active network has Wi-Fi
     * transport; on every level, whether the legacy TYPE_WIFI info is available and connected. A
     * null ctx gives false.
     */
    public boolean isWifiConnected(Context ctx) {
        boolean api_21 = false;
        boolean api_other = false;
        if (ctx != null) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    boolean networkAvailable = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    api_21 = networkAvailable;
                    LogUtils.logInfo(TAG, "isWifiConnected TRANSPORT_WIFI : " + api_21);

                }
            }
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (networkInfo != null && networkInfo.isAvailable()) {
                api_other = networkInfo.isConnected();
            }
        }
        boolean connected = api_21 || api_other;
        return connected;
    }

    /**
     * addNetwork returns the new network id, and enableNetwork with true also asks the system to
     * prefer this network. The broadcast is posted only when enableNetwork reports success.
     */
    public boolean addAndEnableNetwork(WifiConfiguration w) {
        int wcgID = wifiManager.addNetwork(w);
        boolean isSuccess = wifiManager.enableNetwork(wcgID, true);
        if (isSuccess) {
            // 成功连接指定的wifi
            BroadcastHandler.sendMsg(9038);
        }
        return isSuccess;
    }

    /**
     * Queries live connection info on each call, unlike the cached wifiInfo snapshot.
     */
    public WifiInfo getConnectionInfo2() {
        return wifiManager.getConnectionInfo();
    }

    public String getBssid() {
        return (wifiInfo == null) ? "NULL" : wifiInfo.getBSSID();
    }

    /**
     * Disables the saved network first so the system does not reconnect to it straight away, then
     * drops the current connection.
     */
    public void disconnectNetwork(int networkId) {
        wifiManager.disableNetwork(networkId);
        wifiManager.disconnect();
    }

    /**
     * Besides building the config, this removes any saved network with the same SSID, so calling
     * it has a side effect. It returns null for every EAP type and for INVALID; only NOPASS, WEP,
     * WPA and the three PSK types get a configuration.
     */
    public WifiConfiguration createWifiConfiguration(String ssid,
                                                     String password,   WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();

        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + ssid + "\"";

        WifiConfiguration tempConfig = findConfiguredNetwork(ssid);
        if (tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }


        if (type == WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == WifiCipherType.WIFICIPHER_WEP) {
            config.hiddenSSID = true;
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (type == WifiCipherType.WIFICIPHER_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedProtocols
                    .set(WifiConfiguration.Protocol.WPA);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }else if (type == WifiCipherType.WIFICIPHER_WPA_PSK
                || type == WifiCipherType.WIFICIPHER_WPA2_PSK
                || type == WifiCipherType.WIFICIPHER_WPA_PSK_WPA2_PSK) {

            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedProtocols
                    .set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols
                    .set(WifiConfiguration.Protocol.WPA);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        } else {
            return null;
        }
        return config;
    }

    /**
     * Starts a scan, then returns the first SSID whose second underscore-separated part equals the
     * suffix, ignoring case. Example: "Cam_AB12_x" matches "ab12", while "Cam" has no second part
     * and is skipped.
     */
    public String findScannedSsidBySuffix(String ssidSuffix) {
        if (TextUtils.isEmpty(ssidSuffix)) {
            return null;
        }
        startScan();
        if (ssidList != null) {
            for (String ssid : ssidList) {
                String arr[] = ssid.split("_");
                if (arr.length > 1 && arr[1].equalsIgnoreCase(ssidSuffix)) {
                    return ssid;
                }
            }
        }
        return null;
    }

    /**
     * Three cases: if a saved network was removed, a fresh one is added; if one is saved but could
     * not be removed, its id is reused; otherwise a new one is added. The broadcast is posted only
     * when enableNetwork succeeds.
     */
    public boolean addAndEnableNetworkWithType(String ssid, String passwd, WifiCipherType type) {

        int netID = 0;
        if (forgetNetworkBySsid(ssid)) {
            LogUtils.logError(TAG, "addNetWork 1");
            netID = wifiManager.addNetwork(createWifiConfiguration(ssid, passwd, type));
        } else if (findConfiguredNetworkBySsid(ssid) != null) {
            netID = findConfiguredNetworkBySsid(ssid).networkId;
            LogUtils.logError(TAG, "addNetWork 2");
        } else {
            netID = wifiManager.addNetwork(createWifiConfiguration(ssid, passwd, type));
        }

        boolean isSuccess = wifiManager.enableNetwork(netID, true);
        if (isSuccess) {
            // 成功连接指定的wifi
            BroadcastHandler.sendMsg(9038);
        }
        return isSuccess;
    }

    public boolean removeNetwork(int netID) {
        return wifiManager.removeNetwork(netID);
    }

    /**
     * parseCipherType yields only WEP, WPA and NOPASS; parseCipherTypeDetailed yields every
     * constant except WPA and INVALID; INVALID marks an SSID with no matching scan result.
     */
    public enum WifiCipherType {
        WIFICIPHER_WEP,
        WIFICIPHER_WPA,
        WIFICIPHER_NOPASS,
        WIFICIPHER_INVALID,
        WIFICIPHER_WPA_PSK_WPA2_PSK,
        WIFICIPHER_WPA_EAP_WPA2_EAP,
        WIFICIPHER_WPA_PSK,
        WIFICIPHER_WPA_EAP,
        WIFICIPHER_WPA2_PSK,
        WIFICIPHER_WPA2_EAP;
    }

    /**
     * Tries three sources in order until one gives a usable SSID: the connection info, the extra
     * info of the active network when it is connected Wi-Fi, and then the saved configuration
     * whose id matches the current network.
     */
    public String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String trimSSID = null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String SSID = wifiInfo != null ? wifiInfo.getSSID() : null;

        if (SSID != null) {
            trimSSID = SSID.trim();
        }
        LogUtils.logInfo(TAG, "getWifiSSID result 1 : " + trimSSID);
        // trimSSID is checked for emptiness first, so trim() is reached only when it is non-null.
        if (TextUtils.isEmpty(trimSSID) || UNKNOWN_SSID.equalsIgnoreCase(trimSSID.trim())) {
            NetworkInfo netInfo = getActiveNetworkInfo2(context);

            if (netInfo != null && netInfo.isConnected()
                    && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (netInfo.getExtraInfo() != null) {
                    trimSSID = netInfo.getExtraInfo().replace("\"", "");
                    LogUtils.logInfo(TAG, "getWifiSSID result 2 : " + trimSSID);
                }
            }
        }
        if (TextUtils.isEmpty(trimSSID) || UNKNOWN_SSID.equalsIgnoreCase(trimSSID.trim())) {
            // 根据当前networkId从已配置网络中查找
            trimSSID = getSsidByNetworkId(context);
            LogUtils.logInfo(TAG, "getWifiSSID result 3 : " + trimSSID);
        }
        // Strips one pair of enclosing quotes, for example "\"Home\"" becomes "Home"; an SSID with
        // a quote at only one end is left as it is.
        if (!TextUtils.isEmpty(trimSSID) && trimSSID.charAt(0) == '"' && trimSSID.charAt(trimSSID.length() - 1) == '"') {
            trimSSID = trimSSID.substring(1, trimSSID.length() - 1);
        }
        // The placeholder from any of the three sources turns into null here, so callers see
        // either a real SSID or null.
        if (UNKNOWN_SSID.equalsIgnoreCase(trimSSID.trim())) {
            return null;
        }

        return trimSSID;
    }

    /**
     * Retries connectWifi once a second. It returns true only when connectWifi succeeds within its
     * first 30 calls; at i of 30 the 31st call's result cannot give true. Each attempt scans and
     * may remove and re-add the saved network.
     */
    public boolean waitForConnection(String ssid, String password) {
        int i = 0;
        while (connectWifi(ssid, password) == false) {
            if (i < 30) {
                i++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }

        }

        if (i < 30) {
            return true;
        }
        return false;

    }

    /**
     * Catches any exception from the lookup and returns null, so callers handle an absent service
     * and a failure the same way.
     */
    public NetworkInfo getActiveNetworkInfo2(Context context) {
        NetworkInfo netInfo = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return netInfo;
    }
}
