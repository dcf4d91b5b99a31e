package com.ixritec.scene.bean;

import java.util.List;

/**
 * 省/直辖市, 及其城市列表
 */
public class Province {

    private int provinceId;
    private String provinceName;
    private List<City> cityList;

    public int getProvinceId() {
        return provinceId;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public List<City> getCityList() {
        return cityList;
    }
}
