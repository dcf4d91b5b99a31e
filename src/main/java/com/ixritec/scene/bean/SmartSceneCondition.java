/*
 * Mutable holder for one condition of a scene. It has many of the same device and product fields
 * as SmartSceneAction, plus an optTypeId, location ids (provinceId, cityId, districtId) and timer
 * values (timerType, time, period). Accessors store and return values unchanged and perform no
 * validation. toString prints every field, expanding the extra list through the toString of each
 * ExtraDevice. Only productAttrId starts at -1; all other fields start at their language defaults.
 */
package com.ixritec.scene.bean;

import java.util.List;

public class SmartSceneCondition {

    private int type;
    private String value;
    private int orderNo;
    private String deviceValueName;
    private int deviceTypeId;
    /**
     * optTypeId is an int with no range check and defaults to 0 when never set.
     */
    private int optTypeId;
    private String enumValue;
    private String deviceId;
    /**
     * gid, deviceId and the other string fields stay null until set, and toString then shows them
     * as 'null' inside quotes.
     */
    private String gid;
    private String deviceName;
    private String modelName;
    private String buyAddress;
    private String fileId;
    private int dvid;
    /**
     * provinceId, cityId and districtId are independent ints, each defaulting to 0, and nothing
     * here checks that a city belongs to the province or a district to the city.
     */
    private int provinceId;
    private int cityId;
    private int districtId;
    /**
     * timerType, time and period are stored as given with no unit conversion or range check, and
     * all three default to 0.
     */
    private int timerType;
    private int time;
    private int period;

    private String productId;
    private String productName;
    private String productFileId;
    /**
     * Set to -1 at construction instead of 0, so getProductAttrId() returns -1 for a condition
     * whose product attribute was never assigned. Any value that is set, including 0, replaces it.
     */
    private int productAttrId = -1;

    /**
     * Null until setExtra runs; getExtra returns the stored list itself, so changes made through
     * it are visible here and in toString.
     */
    private List<ExtraDevice> extra;

    public String getBuyAddress() {
        return buyAddress;
    }

    public int getCityId() {
        return cityId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public String getDeviceValueName() {
        return deviceValueName;
    }

    public int getDistrictId() {
        return districtId;
    }

    public int getDvid() {
        return dvid;
    }

    public String getEnumValue() {
        return enumValue;
    }

    public String getFileId() {
        return fileId;
    }

    public String getGid() {
        return gid;
    }


    public int getOptTypeId() {
        return optTypeId;
    }

    /**
     * orderNo is returned as stored, and nothing in this class orders conditions by it or keeps it
     * unique within a scene.
     */
    public int getOrderNo() {
        return orderNo;
    }

    public int getPeriod() {
        return period;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public int getTime() {
        return time;
    }

    public int getTimerType() {
        return timerType;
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

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public void setDeviceValueName(String deviceValueName) {
        this.deviceValueName = deviceValueName;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public void setDvid(int dvid) {
        this.dvid = dvid;
    }

    public void setEnumValue(String enumValue) {
        this.enumValue = enumValue;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }


    public void setOptTypeId(int optTypeId) {
        this.optTypeId = optTypeId;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public void setPeriod(int period) {
        this.period = period;
    }



    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTimerType(int timerType) {
        this.timerType = timerType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }



    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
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

    public List<ExtraDevice> getExtra() {
        return extra;
    }

    public void setExtra(List<ExtraDevice> extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        // Fields appear in declaration order, so a condition created with no setters prints
        // type=0, value='null', provinceId=0, timerType=0, productAttrId=-1 and extra=null.
        return "SmartSceneCondition{" +
                "type=" + type +
                ", value='" + value + '\'' +
                ", orderNo=" + orderNo +
                ", deviceValueName='" + deviceValueName + '\'' +
                ", deviceTypeId=" + deviceTypeId +
                ", optTypeId=" + optTypeId +
                ", enumValue='" + enumValue + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", gid='" + gid + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", modelName='" + modelName + '\'' +
                ", buyAddress='" + buyAddress + '\'' +
                ", fileId='" + fileId + '\'' +
                ", dvid=" + dvid +
                ", provinceId=" + provinceId +
                ", cityId=" + cityId +
                ", districtId=" + districtId +
                ", timerType=" + timerType +
                ", time=" + time +
                ", period=" + period +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", productFileId='" + productFileId + '\'' +
                ", productAttrId=" + productAttrId +
                ", extra=" + extra +
                '}';
    }


}
