/*
 * Describes how a device model joins the network: a model id, a model pin string and a networkType
 * code, with the three constants naming the codes.
 */
package com.garrevan.bean;

public class DeviceConfigType {

  public static final int TYPE_BLE = 3;//蓝牙设备
  public static final int TYPE_2G_3G_4G = 2;//2,3,4G配网
  public static final int TYPE_WIFI = 1;//wifi设备配置

  private String modelId;
  private String modelPin;
  /**
   * The constants give codes 1, 2 and 3. setNetworkType accepts any int without checking, and the
   * default 0 matches none of them.
   */
  private int networkType;

  public String getModelId() {
    return modelId;
  }

  public String getModelPin() {
    return modelPin;
  }

  public int getNetworkType() {
    return networkType;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public void setModelPin(String modelPin) {
    this.modelPin = modelPin;
  }

  public void setNetworkType(int networkType) {
    this.networkType = networkType;
  }
}
