package com.garrevan.bean;

/**
 * 按账号查找到的用户.
 */
public class SearchFamily {

  private String uid;
  private String nickname;
  private String avatar;

  public String getUid() {
    return uid;
  }

  public String getNickname() {
    return nickname;
  }

  public String getAvatar() {
    return avatar;
  }
}
