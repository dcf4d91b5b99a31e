/*
 * Holds an IMEI, a display time string and a card-status code, with isCancelled() turning the code
 * into a yes/no answer.
 */
package com.garrevan.bean;

public class Card4GInfo {

  private String imei;
  private String showTime;
  
  /**卡状态，1 表示已销号*/
  private int isCancelled = 2;

  public String getImei() {
    return imei;
  }

  public int getIsCancelled() {
    return isCancelled;
  }

  public String getShowTime() {
    return showTime;
  }
  
  /**
   * Only the value 1 counts as cancelled, so the default 2, and 0 or any other code passed to
   * setIsCancelled, yields false.
   */
  public boolean isCancelled(){
    return isCancelled == 1;
  }

  public void setImei(String imei) {
    this.imei = imei;
  }

  public void setIsCancelled(int isCancelled) {
    this.isCancelled = isCancelled;
  }

  public void setShowTime(String showTime) {
    this.showTime = showTime;
  }
}
