/*
 * Mutable bean for one news item: id, title, url, resource, flag, order number and upload time.
 * Equality is decided by id alone, against another FindInformation or a LatestNews, and ordering
 * against a LatestNews compares upload times so that newer items come first.
 */
package com.garrevan.bean;

import com.garrevan.base.domain.LatestNews;

public class FindInformation implements Comparable<LatestNews> {

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof FindInformation) {
      // A null id here throws NullPointerException rather than returning false.
      return id.equals(((FindInformation) obj).getId());
    }
    if (!(obj instanceof LatestNews)) {
      return false;
    }
    // Equality crosses types, so an item matches a LatestNews whose id is the same.
    LatestNews un = (LatestNews) obj;
    if (id.equals(un.getId())) {
      return true;
    }
    return false;
  }

  private String flag;
  private String id;
  private int orderNo;
  private String resource;

  private String title;
  /**
   * Read and written through getTime and setTime, and must hold a decimal number that compareTo
   * can parse as a long.
   */
  private String upLoadtime;

  private String url;

  public String getFlag() {
    return flag;
  }

  public String getId() {
    return id;
  }

  public int getOrderNo() {
    return orderNo;
  }

  public String getResource() {
    return resource;
  }

  public String getTime() {
    return upLoadtime;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  public void setFlag(String flag) {
    this.flag = flag;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setOrderNo(int orderNo) {
    this.orderNo = orderNo;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public void setTime(String upLoadtime) {
    this.upLoadtime = upLoadtime;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public int compareTo(LatestNews another) {
    // A null or non-numeric time on either side throws NumberFormatException.
    long time1 = Long.parseLong(upLoadtime);
    long time2 = Long.parseLong(another.getTime());
    // This gives descending order: with times 200 and 100 the result is -1, so the later upload
    // sorts first.
    if (time1 > time2) {
      return -1;
    } else if (time1 < time2) {
      return 1;
    } else {
      return 0;
    }
  }
}
