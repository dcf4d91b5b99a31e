/*
 * Holds one payment record: amount, status code, time string and payment type code, each with a
 * plain getter and setter.
 */
package com.garrevan.bean;

public class DeviceChargingRecord {

  private int payPrice;
  /**
   * payStatus and payType are raw int codes that default to 0, and this class assigns no meaning
   * to any value.
   */
  private int payStatus;
  private String payTime;
  private int payType;

  public int getPayPrice() {
    return payPrice;
  }

  public int getPayStatus() {
    return payStatus;
  }

  public String getPayTime() {
    return payTime;
  }

  public int getPayType() {
    return payType;
  }

  public void setPayPrice(int payPrice) {
    this.payPrice = payPrice;
  }

  public void setPayStatus(int payStatus) {
    this.payStatus = payStatus;
  }

  public void setPayTime(String payTime) {
    this.payTime = payTime;
  }

  public void setPayType(int payType) {
    this.payType = payType;
  }
}
