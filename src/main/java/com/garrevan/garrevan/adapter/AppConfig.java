package com.garrevan.garrevan.adapter;

import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.District;
import com.ixritec.scene.bean.Province;
import com.ixritec.scene.bean.Weather;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 智能场景条件用到的地区和天气数据, 由 AccountDeviceRequests 从云端取得后缓存.
 */
public class AppConfig {

	public static List<Province> provinces;

	/** 省份id对应的城市 */
	public static Map<Integer, List<City>> cityMap = new HashMap<Integer, List<City>>();

	/** 城市id对应的区县 */
	public static Map<Integer, List<District>> districtMap = new HashMap<Integer, List<District>>();

	public static List<Weather> weathers;
}
