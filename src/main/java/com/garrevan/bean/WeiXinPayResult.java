package com.garrevan.bean;

/**
 * 微信支付下单结果.
 */
public class WeiXinPayResult {

  private String prepay_id;
  private String nonce_str;

  public String getPrepay_id() {
    return prepay_id;
  }

  public String getNonce_str() {
    return nonce_str;
  }
}
