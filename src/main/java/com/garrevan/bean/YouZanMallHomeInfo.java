package com.garrevan.bean;

/**
 * 有赞商城首页地址.
 */
public class YouZanMallHomeInfo {

  private String url;
  private String clientId;

  public String getUrl() {
    return url;
  }

  public String getClientId() {
    return clientId;
  }
}
