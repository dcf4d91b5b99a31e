/*
 * Holds a page's configuration strings, filled by field name through reflection, plus a map of
 * DvidInfo entries keyed by their dvid. Callers set attributes first, then read them through the
 * getters or look relations up with getDvid.
 */
package com.garrevan.view.domain;

import com.garrevan.base.util.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Config {

	private static final String TAG = Config.class.getSimpleName();

	/** 名称 */
	private String name;
	/** 帮助文档的地址 */
	private String help;
	/** 操作引导页面地址 */
	private String guide;
	/** 是否保留引导页 */
	private String keepGuide = "false";
	/** 背景颜色 */
	private String bgColor;
	/** logo图片地址 */
	private String logo;
	/** 渐变颜色 */
	private String gradientColors;
	/** 设备dvid映射集合 */
	private Map<String, DvidInfo> dvids = null;

	/**
	 * 添加一个dvid信息
	 * 
	 * @param dvid
	 *            dvid
	 */
	public void addDvid(DvidInfo dvid) {
		// The map is created lazily; adding a second entry with the same dvid replaces the first.
		if (dvids == null) {
			dvids = new HashMap<String, DvidInfo>();
		}
		dvids.put(dvid.getDvid(), dvid);
	}

	public String getBgColor() {
		return bgColor;
	}

	/**
	 * 返回一个dvid信息
	 * 
	 * @param dvid
	 *            dvid
	 * @return dvid对应的信息
	 */
	public DvidInfo getDvid(String dvid) {
		if (dvids == null) {
			return null;
		}
		return dvids.get(dvid);
	}

	public String getGradientColors() {
		return gradientColors;
	}

	public String getGuide() {
		return guide;
	}

	public String getHelp() {
		return help;
	}

	public String getKeepGuide() {
		return keepGuide;
	}

	public String getLogo() {
		return logo;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name must match a declared field exactly. Only String fields can take the value: the
	 * `dvids` map field or any unknown name throws inside and is only logged.
	 */
	public void setAttribute(String name, String value) {
		try {
			Field field = getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(this, value);
		} catch (Exception e) {
			LogUtils.logWarn(TAG, name + " 没有找到对应的字段信息。");
		}

	}

	public void setHelp(String help) {
		this.help = help;
	}
}
