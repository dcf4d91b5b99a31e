/*
 * Holds a pairing between a device and a child device: ids and names for both sides, MAC strings,
 * a model id, a bind time and whether they are bound. All members are plain accessors.
 */
package com.garrevan.bean;

public class DeviceSubDeviceInfo {

  /**
   * bindTime is a string, so any parsing or ordering by time happens outside this class.
   */
  private String bindTime;
  private String deviceId;
  private String deviceIdChild;
  private String deviceMac;
  private String deviceName;
  private String deviceNameChild;
  /**
   * Defaults to false. Its getter is named hasBound() rather than isHasBound(), so JavaBeans-style
   * introspection that looks for is/get prefixes will not see it as a property.
   */
  private boolean hasBound;
  /**
   * mac is stored separately from deviceMac, and this class neither compares nor syncs the two.
   */
  private String mac;
  private String modelId;

  public String getBindTime() {
    return bindTime;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceIdChild() {
    return deviceIdChild;
  }

  public String getDeviceMac() {
    return deviceMac;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getDeviceNameChild() {
    return deviceNameChild;
  }

  public String getMac() {
    return mac;
  }

  public String getModelId() {
    return modelId;
  }

  public boolean hasBound() {
    return hasBound;
  }

  public void setBindTime(String bindTime) {
    this.bindTime = bindTime;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setDeviceIdChild(String deviceIdChild) {
    this.deviceIdChild = deviceIdChild;
  }

  public void setDeviceMac(String deviceMac) {
    this.deviceMac = deviceMac;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setDeviceNameChild(String deviceNameChild) {
    this.deviceNameChild = deviceNameChild;
  }

  public void setHasBound(boolean hasBound) {
    this.hasBound = hasBound;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }
}
