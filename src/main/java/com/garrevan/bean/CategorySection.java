/*
 * Wraps any object as one row of a sectioned list, flagged as either a section header or an item,
 * with an optional root-name prefix.
 */
package com.garrevan.bean;

public class CategorySection extends com.chad.library.adapter.base.entity.JSectionEntity {

  /**
   * 父分类名前缀
   */
  private String rootPreName;
  private Object object;
  private boolean isHeader;

  public CategorySection(boolean isHeader, Object object) {
    this.isHeader = isHeader;
    this.object = object;
  }

  public Object getObject() {
    return object;
  }

  public String getRootPreName() {
    return rootPreName;
  }

  /**
   * Overrides the JSectionEntity method with the constructor's flag, which cannot change
   * afterwards because there is no setter.
   */
  @Override
  public boolean isHeader() {
    return isHeader;
  }

  public void setRootPreName(String rootPreName) {
    this.rootPreName = rootPreName;
  }
}
