package com.rennoza.steward.bean;

/**
 * 用户注册的详细信息: 所在地区, 小区, 联系方式, 购买渠道.
 */
public class UserRegDetailInfo {

    private String loginName;
    private String username;
    private String telephone;
    private int provinceId;
    private String provinceName;
    private int cityId;
    private String cityName;
    private int districtId;
    private String districtName;
    private int villageId;
    private String villageName;
    private String address;
    private String buyChannel;
    private String orderForm;

    public String getUsername() {
        return username;
    }

    public String getTelephone() {
        return telephone;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public int getCityId() {
        return cityId;
    }

    public int getDistrictId() {
        return districtId;
    }

    public int getVillageId() {
        return villageId;
    }

    public String getAddress() {
        return address;
    }

    public String getBuyChannel() {
        return buyChannel;
    }

    public String getOrderForm() {
        return orderForm;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public void setVillageId(int villageId) {
        this.villageId = villageId;
    }

    public void setVillageName(String villageName) {
        this.villageName = villageName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBuyChannel(String buyChannel) {
        this.buyChannel = buyChannel;
    }

    public void setOrderForm(String orderForm) {
        this.orderForm = orderForm;
    }

    @Override
    public String toString() {
        return "UserRegDetailInfo{loginName=" + loginName + ", username=" + username + ", telephone=" + telephone
                + ", province=" + provinceId + " " + provinceName + ", city=" + cityId + " " + cityName
                + ", district=" + districtId + " " + districtName + ", village=" + villageId + " " + villageName
                + ", address=" + address + ", buyChannel=" + buyChannel + ", orderForm=" + orderForm + "}";
    }
}
