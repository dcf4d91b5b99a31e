/*
 * DeviceConnection variant that matches scan results by MAC, then Wi-Fi MAC, then the model part
 * of the advertised name. Before connecting, it drops any control connection for the same MAC and
 * stops scanning. Write failures while configuring, and every reconnect, fall back to closing the
 * link and restarting the BLE scan rather than reconnecting directly.
 */
package com.ralvitra.bleconfig;

public class DeviceConfigConnection extends DeviceConnection {
    private static final String TAG = "O0000O0o";

    /**
     * The order is fixed: a known mac decides alone, then a known wifiMac, and the name is parsed
     * only when both are null. With deviceModel "M1", "X_M1_A1" matches, "X_M1_ux" is rejected,
     * and a name without any underscore matches any device.
     */
    @Override
    public boolean matches(String name, String scanMac, String scanWifiMac) {
        BleLogger.debug(TAG, "matched : " + this.mac + "," + this.wifiMac + "," + this.deviceModel + "," + scanMac + "," + scanWifiMac);
        if (this.mac != null) {
            return this.mac.equalsIgnoreCase(scanMac);
        }

        if (this.wifiMac != null) {
            return this.wifiMac.equalsIgnoreCase(scanWifiMac);
        }

        if (name != null) {
            String[] parts = name.split("_");
            if (parts.length == 1) {
                return true;
            }
            if (parts.length > 1 && ((parts[1].equals(this.deviceModel)) || (parts[1].equals(this.deviceOldModel)))) {
                // A last part of Ux or Bx, in any case, rejects the name; it is logged and falls
                // through to false.
                if (!parts[(parts.length - 1)].equalsIgnoreCase("Ux") && !parts[(parts.length - 1)].equalsIgnoreCase("Bx")) {
                    return true;
                }
                BleLogger.debug(TAG, "device not in config ： " + name);
            }

        }

        return false;
    }

    /**
     * Any control connection for this mac is removed and the scan stopped before the base class
     * opens the GATT link; only then is the scan info copied into the config manager.
     */
    @Override
    protected void connectDevice2() {
        BleLogger.debug(TAG, "DeviceConfigConnection connectDevice");

        DeviceConnection deviceControlConnection =
                BleConnectManager.instance().getDeviceControlConnection(this.mac);
        if (deviceControlConnection != null) {
            BleLogger.debug(TAG, "DeviceConfigConnection connectDevice control connect disconnect");
            deviceControlConnection.disconnectAndRemove();
        }

        BleConnectManager.instance().stopScanLeDevice();
        super.connectDevice2();
        setScanInfo(this.advertisedName, this.advertisedMac, this.deviceModel);
    }

    /**
     * A failed write restarts the scan only while the config manager reports configuring;
     * otherwise it is ignored.
     */
    @Override
    public void onWriteFailed() {
        if ((this.connectionStrategy != null) && (this.connectionStrategy.isConfiguring()))
            restartScan();
    }

    @Override
    protected void reconnectDevice()
    {
        restartScan();
    }

    @Override
    protected void restartScan() {
        // disconnect resets scanRequested to false, so the flag must be set again after it, before
        // the scan restarts.
        disconnect();

        this.scanRequested = true;
        setScanInfo(this.advertisedName, this.advertisedMac, this.deviceModel);

        BleConnectManager.instance().stopScanLeDevice();
        BleConnectManager.instance().startScanLeDevice();
    }

    /**
     * Both comparisons ignore case, and a null argument only fails its own half of the test.
     */
    @Override
    public boolean matchesModel(String model, String oldModel) {
        return ((model != null) && (model.equalsIgnoreCase(this.deviceModel))) || ((oldModel != null) && (oldModel.equalsIgnoreCase(this.deviceOldModel)));
    }

    @Override
    public void onConnectionStateChange(int status, int newState) {
        // 0 and 2 are GATT_SUCCESS and STATE_CONNECTED: on a successful connect, pending
        // config-connection send data is cleared before the base class starts service discovery.
        if ((status == 0) && (newState == 2))
            BleConnectManager.instance().removeAllConfigConnSendData();
        super.onConnectionStateChange(status, newState);
    }

    @Override
    public int getConfigType() {
        return Constant.CONFIG_TYPE_WJL;
    }
}
