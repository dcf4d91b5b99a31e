/*
 * Mutable holder for one device's MAC address, state code, name and short flags; name has no
 * setter here, and clear() resets only mac and state, leaving name and flags untouched.
 */
package com.ralvitra.bleconfig;

public class DeviceConfig {

    //mac地址
    private String mac;

    private int state;
    //设备名称
    private String name;

    private short flags;

    public DeviceConfig() {
        this.flags = 0;
    }

    public String getMac() { return mac; }

    public short getFlags() { return flags; }

    public String getName() { return name; }

    public int getState() { return state; }

    public void clear() {
        this.mac = null;
        this.state = 0;
    }

    public void setMac(String mac) { this.mac = mac; }

    public void setFlags(short flags) { this.flags = flags; }

    public void setState(int state) { this.state = state; }
}
