/*
 * Plain holder of guide data for a device: add type, title, description, image reference, firm,
 * product and model strings, plus an int index. Each member only stores or returns its field.
 */
package com.garrevan.bean;

public class DeviceGuideInfo {

  private String addType;
  private String desc;
  private String firm;
  /**
   * image is kept as a string reference, and this class neither loads nor validates it.
   */
  private String image;
  /**
   * Defaults to 0. Nothing here sorts by index or checks that it is unique.
   */
  private int index;
  private String model;
  private String product;
  private String title;

  public String getAddType() {
    return addType;
  }

  public String getDesc() {
    return desc;
  }

  public String getFirm() {
    return firm;
  }

  public String getImage() {
    return image;
  }

  public int getIndex() {
    return index;
  }

  public String getModel() {
    return model;
  }

  public String getProduct() {
    return product;
  }

  public String getTitle() {
    return title;
  }

  public void setAddType(String addType) {
    this.addType = addType;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public void setFirm(String firm) {
    this.firm = firm;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public void setProduct(String product) {
    this.product = product;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
