/*
 * Holds process-wide static storage for region picker data. DataCallback's fetches write into it:
 * a province list, cities keyed by province id and districts keyed by city id. A
 * registration-detail field, its key name and a free-form extras map sit alongside.
 */
package com.rennoza.steward;

import com.rennoza.steward.bean.UserRegDetailInfo;
import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.District;
import com.ixritec.scene.bean.Province;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 区域缓存
 */
public class RegionCache {
    /**
     * 身份信息
     */
    public static final String USER_REG_DETAIL_KEY = "userRegDetail";

    /**
     * 省份
     */
    public static List<Province> provinces = new ArrayList<>();

    /**
     * 各省份对应的城市
     */
    public static HashMap<Integer, List<City>> citiesByProvince = new HashMap<>();

    /**
     * 各城市对应的地区信息
     */
    public static HashMap<Integer, List<District>> districtsByCity = new HashMap<>();

    /**
     * 用户身份信息
     */
    public static UserRegDetailInfo sUserRegDetailInfo;

    /**
     * This has no initializer, so it stays null until some code assigns it.
     */
    public static HashMap<String, Object> extras;

}
