package com.ixritec.scene.bean;

/**
 * 区/县
 */
public class District {

    private int districtId;
    private String districtName;

    public int getDistrictId() {
        return districtId;
    }

    public String getDistrictName() {
        return districtName;
    }
}
