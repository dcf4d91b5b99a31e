/*
 * Mutable bean describing one device: BLE and Wi-Fi MACs, a name, current, old and third model
 * strings, a firm code, a BLE-control flag and a status code. The status starts at
 * STATUS_IN_CONFIG, and its setter accepts any int.
 */
package com.ralvitra.bleconfig;

public class FoundDevice {
    private String deviceMac;
    private String deviceModel;
    private String deviceName;
    private String deviceOldModel;
    /**
     * Defaults to 1 (STATUS_IN_CONFIG) rather than 0, so a fresh instance already holds one of the
     * three defined codes.
     */
    private int deviceStatus = STATUS_IN_CONFIG;
    private String deviceThirdModel;    // 模组类型
    private String thirdFirmCode;
    private String wifiMac;
    /**
     * Defaults to false until setCanBleControl is called.
     */
    private boolean canBleControl;

    /**
     * The three status codes, 1 to 3, that deviceStatus is meant to hold.
     */
    public static final int STATUS_IN_CONFIG = 1;
    public static final int STATUS_NOT_CON_WIFI = 2;
    public static final int STATUS_HAS_CON_WIFI = 3;

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceOldModel() {
        return deviceOldModel;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public String getDeviceThirdModel() {
        return deviceThirdModel;
    }

    public String getThirdFirmCode() {
        return thirdFirmCode;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public boolean isCanBleControl() {
        return canBleControl;
    }

    public void setCanBleControl(boolean canBleControl) {
        this.canBleControl = canBleControl;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceOldModel(String deviceOldModel) {
        this.deviceOldModel = deviceOldModel;
    }

    /**
     * There is no range check, so values outside 1 to 3 are stored as given.
     */
    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setDeviceThirdModel(String deviceThirdModel) {
        this.deviceThirdModel = deviceThirdModel;
    }

    public void setThirdFirmCode(String thirdFirmCode) {
        this.thirdFirmCode = thirdFirmCode;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }
}
