/*
 * Mutable holder for one device entry: an id string, a name string and an int named actual, each
 * set and read through plain accessors with no checks.
 */
package com.ixritec.scene.bean;

public class ExtraDevice {

    private String deviceId;
    private String deviceName;
    /**
     * Defaults to 0 until setActual is called, and the setter accepts any int.
     */
    private int actual;

    public int getActual() {
        return actual;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setActual(int actual) {
        this.actual = actual;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String toString() {
        return "ExtraDevice{" +
                "deviceId='" + deviceId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", actual=" + actual +
                '}';
    }
}
