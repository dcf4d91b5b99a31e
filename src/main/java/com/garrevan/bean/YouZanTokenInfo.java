/*
 * Holds an access token and an optional cookie key and value, and can write them out as an
 * org.json JSONObject.
 */
package com.garrevan.bean;

import com.garrevan.base.util.LogUtils;

import org.json.JSONObject;

/**
 * 有赞商城token封装类.
 */
public class YouZanTokenInfo {

  private String access_token;
  private String cookie_key;
  private String cookie_value;

  public String getAccessToken() {
    return access_token;
  }

  public String getCookieKey() {
    return cookie_key;
  }

  public String getCookieValue() {
    return cookie_value;
  }

  public void setAccessToken(String access_token) {
    this.access_token = access_token;
  }

  public void setCookieKey(String cookie_key) {
    this.cookie_key = cookie_key;
  }

  public void setCookieValue(String cookie_value) {
    this.cookie_value = cookie_value;
  }

  /**
   * Puts access_token unconditionally, then adds each cookie field only when it is non-null. If a
   * put throws, a warning is logged and whatever was added so far is returned, so the result is
   * never null but may be partial.
   */
  public JSONObject toJsonObject() {
    JSONObject obj = new JSONObject();
    try {
      obj.put("access_token", access_token);
      // Null cookie fields are skipped rather than written, so the JSON simply lacks those keys.
      if (cookie_key != null) {
        obj.put("cookie_key", cookie_key);
      }
      if (cookie_value != null) {
        obj.put("cookie_value", cookie_value);
      }
    } catch (Exception e) {
      LogUtils.logWarn("YouZanTokenInfo", "toJsonObject error");
    }
    return obj;
  }
}
