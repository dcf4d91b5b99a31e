/*
 * Holds a lookup result: an int code together with a device id, a gid and an IMEI.
 */
package com.garrevan.bean;

public class GidByMacInfo {

  /**
   * Defaults to 0, and no value is interpreted here, so callers decide which codes mean the other
   * fields are filled.
   */
  private int code;
  private String deviceId;
  private String gid;
  private String imei;

  public int getCode() {
    return code;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getGid() {
    return gid;
  }

  public String getImei() {
    return imei;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setGid(String gid) {
    this.gid = gid;
  }

  public void setImei(String imei) {
    this.imei = imei;
  }
}
