/*
 * Mutable holder for a device search response: id, model, key, mac and an int timestamp.
 * DeviceConnection.onDeviceInfoReceived sets mac from its own connection before passing the object
 * to the manager.
 */
package com.ralvitra.bleconfig;

public class DeviceSearchRspInfo {
    private String deviceId;
    private String deviceModel;
    private String key;
    private String mac;
    private int timestamp;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getKey() {
        return key;
    }

    public String getMac() {
        return mac;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Values are joined by commas in the header's order, with timestamp before key rather than in
     * declaration order, and null fields print as null. A fresh instance gives
     * "deviceId,deviceModel,timestamp,key,mac: null,null,0,null,null".
     */
    @Override
    public String toString() {
       StringBuilder buffer = new StringBuilder();
       buffer.append("deviceId,deviceModel,timestamp,key,mac: ");
       buffer.append(deviceId);
       buffer.append(",");
        buffer.append(deviceModel);
        buffer.append(",");
        buffer.append(timestamp);
        buffer.append(",");
        buffer.append(key);
        buffer.append(",");
        buffer.append(mac);
        return buffer.toString();
    }
}
