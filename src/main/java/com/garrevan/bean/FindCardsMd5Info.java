/*
 * Pairs a file URL with an MD5 string. Both are stored as given, and nothing here downloads the
 * file or checks the hash.
 */
package com.garrevan.bean;

public class FindCardsMd5Info {

  private String md5;
  private String fileUrl;

  public String getFileUrl() {
    return fileUrl;
  }

  public String getMd5() {
    return md5;
  }

  public void setFileUrl(String fileUrl) {
    this.fileUrl = fileUrl;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }
}
