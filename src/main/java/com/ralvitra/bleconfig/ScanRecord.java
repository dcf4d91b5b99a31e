/*
 * Plain holder for one scan result: device MAC, raw data bytes and RSSI. setData keeps the array
 * reference as given, and toString shows the mac and the hex of data but not RSSI.
 */
package com.ralvitra.bleconfig;

public class ScanRecord {
    public String getMac() {
        return mac;
    }

    public byte[] getData() {
        return data;
    }

    public int getRssi() { return rssi; }

    private String mac;
    private byte[] data;
    private int rssi;

    @Override
    public String toString() {
        return "mac, data : " + mac + "," + BleUtils.bytesToHex(data);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
