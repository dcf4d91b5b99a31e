/*
 * Pairs a device id with an int OTA type code for an upgrade request, with no checks on either
 * value.
 */
package com.ixritec.ralvitra.bean.export;

public class DeviceUpgrade {
    private String deviceId;
    private int otaType;

    public String getDeviceId() {
        return deviceId;
    }

    public int getOtaType() {
        return otaType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOtaType(int otaType) {
        this.otaType = otaType;
    }
}
