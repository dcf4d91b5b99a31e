package com.ixritec.scene.bean;

import java.util.List;

/**
 * 城市, 及其区县列表
 */
public class City {

    private int cityId;
    private String cityName;
    private int provinceId;
    private List<District> districtList;

    public int getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public List<District> getDistrictList() {
        return districtList;
    }
}
