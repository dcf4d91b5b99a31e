/*
 * DeviceConnection variant that matches scans only by MAC or Wi-Fi MAC and steps aside while a
 * config connection holds the same MAC. It forwards device faults and status to the manager, and
 * reports and resets to the config manager. Reconnects are capped by maxReconnectCount: early
 * attempts reconnect directly and later ones go through a new scan.
 */
package com.ralvitra.bleconfig;

import android.bluetooth.BluetoothGatt;

public class DeviceControlConnection extends DeviceConnection {
    private static final String TAG = "O0000Oo";

    /**
     * With neither mac nor wifiMac set nothing matches; the advertised name is never used.
     */
    @Override
    public boolean matches(String name, String scanMac, String scanWifiMac) {
        if (this.mac != null) {
            return this.mac.equalsIgnoreCase(scanMac);
        }

        if (this.wifiMac != null) {
            return this.wifiMac.equalsIgnoreCase(scanWifiMac);
        }

        return false;
    }

    /**
     * Does nothing while the manager holds a config connection for this mac.
     */
    @Override
    protected void connectDevice2() {
        if (BleConnectManager.instance().getDeviceConfigConnection(this.mac) != null) {
            BleLogger.debug(TAG, "DeviceControlConnection 有正在配网的connection");
            return;
        }

        super.connectDevice2();
    }

    /**
     * Nothing in this class resets reconnectCount. With maxReconnectCount 5, attempts 1 and 2 call
     * connectDevice2, attempts 3 to 5 start a scan, and from the 6th on nothing happens. With the
     * default of 0, no reconnect is ever made.
     */
    @Override
    protected void reconnectDevice() {
        disconnect();

        reconnectCount++;
        BleLogger.debug(TAG, "reConnectDevice currentConCount: " + reconnectCount + "," + maxReconnectCount);

        if (reconnectCount <= maxReconnectCount) {

            if (reconnectCount <= 2) {
                connectDevice2();
            } else {
                this.scanRequested = true;
                BleConnectManager.instance().startScanLeDevice();
            }
        }
    }

    @Override
    public int getConfigType() {
        return Constant.CONFIG_TYPE_HUAMEI;
    }

    @Override
    public void onDeviceFault(String fault) {
        BleConnectManager.instance().onReceiveDeviceFault(this.mac, fault);
    }

    @Override
    public void onDeviceReport(String report) {
        if (this.connectionStrategy != null)
            this.connectionStrategy.sendDeviceControl(report);
    }

    @Override
    public void onDeviceReset() {
        if (this.connectionStrategy != null)
            this.connectionStrategy.sendConfigEnd();
    }

    @Override
    public void onDeviceStatus(String status, boolean online) {
        BleConnectManager.instance().onReceiveDeviceStatus(this.mac, status, online);
    }

    /**
     * Any event other than a successful connect reports the control link as down first.
     */
    @Override
    public void onConnectionStateChange(int status, int newState) {
        if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_CONNECTED)) {
            BleConnectManager.instance().removeDeviceSendData(this.mac);
        } else {
            notifyConnectionState(false);

            // Status 8 turns autoReconnect off, so handleDisconnected removes this connection
            // instead of reconnecting.
            if (status == 8) {
                this.autoReconnect = false;
            }
        }

        super.onConnectionStateChange(status, newState);
    }
}
