/*
 * Records one shared device: its id, model id, name and share time.
 */
package com.garrevan.bean;

public class FamilySharedDevice {

  private String deviceId;
  private String modelId;
  /**
   * A long, unlike the string times in the other holders; no unit is stated here, and it defaults
   * to 0 when never set.
   */
  private long shareTime;
  private String deviceName;

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getModelId() {
    return modelId;
  }

  public long getShareTime() {
    return shareTime;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public void setShareTime(long shareTime) {
    this.shareTime = shareTime;
  }
}
