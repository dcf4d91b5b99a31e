/*
 * Links an IMEI to a ccid and an expiry date, all stored as strings. The date is never parsed or
 * checked, so any comparison of expiry happens elsewhere.
 */
package com.garrevan.bean;

public class IMEICardInfo {

  private String ccid;
  private String imei;
  private String expireDate;

  public String getCcid() {
    return ccid;
  }

  public String getExpireDate() {
    return expireDate;
  }

  public String getImei() {
    return imei;
  }

  public void setCcid(String ccid) {
    this.ccid = ccid;
  }

  public void setExpireDate(String expireDate) {
    this.expireDate = expireDate;
  }

  public void setImei(String imei) {
    this.imei = imei;
  }
}
