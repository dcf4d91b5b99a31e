/*
 * Plain holder for a device's model, PIN and MAC, handed to the config manager through
 * DeviceConnection.onDeviceModelInfo; all fields start null.
 */
package com.ralvitra.bleconfig;

public class DeviceModelInfo {
    private String deviceModel;
    private String devicePin;
    private String mac;

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDevicePin() {
        return devicePin;
    }

    public String getMac() {
        return mac;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDevicePin(String devicePin) {
        this.devicePin = devicePin;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
