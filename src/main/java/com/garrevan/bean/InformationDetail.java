package com.garrevan.bean;

/**
 * 资讯详情.
 */
public class InformationDetail {

  private String content;

  public String getContent() {
    return content;
  }
}
