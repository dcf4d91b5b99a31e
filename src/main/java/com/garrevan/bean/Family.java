package com.garrevan.bean;

/**
 * 家庭成员.
 */
public class Family {

  private String uid;
  private String avatar;
  private String nickname;
  private String status;
  private String relationName;

  public String getUid() {
    return uid;
  }

  public String getAvatar() {
    return avatar;
  }

  public String getNickname() {
    return nickname;
  }

  public String getStatus() {
    return status;
  }

  public String getRelationName() {
    return relationName;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setRelationName(String relationName) {
    this.relationName = relationName;
  }
}
