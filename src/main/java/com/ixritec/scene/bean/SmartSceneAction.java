/*
 * Mutable holder for one action in a scene. It carries device fields, a matching set of product
 * fields, scene fields (rid, sceneName, sceneStatus), ordering and delay values, and an optional
 * list of ExtraDevice entries. Accessors store and return values unchanged with no validation.
 * toString flattens all the fields, including the toString of each ExtraDevice. Only productAttrId
 * has an explicit initial value; every other field starts at its language default.
 */
package com.ixritec.scene.bean;

import java.util.List;

public class SmartSceneAction {

    private int type;
    /**
     * delay and orderNo are plain ints with no range check and a default of 0, and nothing here
     * sorts actions by orderNo.
     */
    private int delay;
    private int orderNo;
    private String value;
    private String deviceValueName;
    /**
     * deviceTypeId and dvid default to 0, so an action whose device ints were never set cannot be
     * told apart from one set to 0.
     */
    private int deviceTypeId;
    private String enumValue;
    private String deviceId;
    private String deviceName;
    private String gid;
    private String modelName;
    private String buyAddress;

    private String fileId;
    private int dvid;
    private String rid;
    private String sceneName;
    /**
     * sceneStatus is a separate int here and is not linked to any SmartScene's status field.
     */
    private int sceneStatus;

    /**
     * productId, productName and productFileId are strings held next to the device fields, and
     * nothing here requires either group to be filled.
     */
    private String productId;
    private String productName;
    private String productFileId;
    /**
     * Starts at -1 rather than the int default of 0, so a fresh action reports getProductAttrId()
     * == -1 until setProductAttrId is called. An unset product attribute can therefore be
     * recognised by comparing against -1, while 0 means a value was actually set.
     */
    private int productAttrId = -1;

    /**
     * Null until setExtra is called; getExtra returns this same list, so adding to it changes this
     * action, and toString prints extra=null when it was never set.
     */
    private List<ExtraDevice> extra;

    public String getBuyAddress() {
        return buyAddress;
    }

    public int getDelay() {
        return delay;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public String getDeviceValueName() {
        return deviceValueName;
    }

    public int getDvid() {
        return dvid;
    }

    public String getEnumValue() {
        return enumValue;
    }

    public List<ExtraDevice> getExtra() {
        return extra;
    }

    public String getFileId() {
        return fileId;
    }

    public String getGid() {
        return gid;
    }

    public String getModelName() {
        return modelName;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public int getProductAttrId() {
        return productAttrId;
    }

    public String getProductFileId() {
        return productFileId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getRid() {
        return rid;
    }

    public String getSceneName() {
        return sceneName;
    }

    public int getSceneStatus() {
        return sceneStatus;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setBuyAddress(String buyAddress) {
        this.buyAddress = buyAddress;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public void setDeviceValueName(String deviceValueName) {
        this.deviceValueName = deviceValueName;
    }

    public void setDvid(int dvid) {
        this.dvid = dvid;
    }

    public void setEnumValue(String enumValue) {
        this.enumValue = enumValue;
    }

    public void setExtra(List<ExtraDevice> extra) {
        this.extra = extra;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public void setProductAttrId(int productAttrId) {
        this.productAttrId = productAttrId;
    }

    public void setProductFileId(String productFileId) {
        this.productFileId = productFileId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void setSceneStatus(int sceneStatus) {
        this.sceneStatus = sceneStatus;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }



    @Override
    public String toString() {
        // An action built with new SmartSceneAction() and no setters prints type=0, value='null',
        // productAttrId=-1 and extra=null among its other defaults.
        return "SmartSceneAction{" +
                "type=" + type +
                ", delay=" + delay +
                ", orderNo=" + orderNo +
                ", value='" + value + '\'' +
                ", deviceValueName='" + deviceValueName + '\'' +
                ", deviceTypeId=" + deviceTypeId +
                ", enumValue='" + enumValue + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", gid='" + gid + '\'' +
                ", modelName='" + modelName + '\'' +
                ", buyAddress='" + buyAddress + '\'' +
                ", fileId='" + fileId + '\'' +
                ", dvid=" + dvid +
                ", rid='" + rid + '\'' +
                ", sceneName='" + sceneName + '\'' +
                ", sceneStatus=" + sceneStatus +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", productFileId='" + productFileId + '\'' +
                ", productAttrId=" + productAttrId +
                ", extra=" + extra +
                '}';
    }
}
