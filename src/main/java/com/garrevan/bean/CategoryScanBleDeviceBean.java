/*
 * Describes one device found by a Bluetooth scan, tied to a Category and optionally a parent
 * Category, with its device MAC, Wi-Fi MAC and setup details. The constructor fixes category,
 * deviceMac and wifiMac, which have no setters, so they change only by building a new instance.
 * Everything else is filled in afterwards through setters.
 */
package com.garrevan.bean;

import com.ixritec.ralvitra.bean.export.Category;

public class CategoryScanBleDeviceBean {

	/**
	 * Stays null unless setParentCategory is called, unlike category, which always comes from the
	 * constructor.
	 */
	private Category parentCategory;
	private boolean canBleControl;//蓝牙设备是否可以直接控制
	private Category category;
	private String deviceMac;
	private String wifiMac;
	/**
	 * configStatus defaults to 0 and is stored as a raw int; no codes are given a meaning here.
	 */
	private int configStatus;
	private String typeForConfig;
	private String deviceScanModel;
	private String thirdFirmCode;
	private String thirdModel;
	
	private String deviceName;
	
	/**
	 * Starts true, so a new bean counts as visible until setNeedShow(false) is called.
	 */
	private boolean needShow = true;

	/**
	 * Stores the arguments as given, with no null or format checks on either MAC string.
	 */
	public CategoryScanBleDeviceBean(Category category, String deviceMac, String wifiMac) {
		this.category = category;
		this.deviceMac = deviceMac;
		this.wifiMac = wifiMac;
	}

	public Category getCategory() {
		return category;
	}

	public int getConfigStatus() {
		return configStatus;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceScanModel() {
		return deviceScanModel;
	}

	public Category getParentCategory() {
		return parentCategory;
	}

	public String getThirdFirmCode() {
		return thirdFirmCode;
	}

	public String getThirdModel() {
		return thirdModel;
	}

	public String getTypeForConfig() {
		return typeForConfig;
	}

	public String getWifiMac() {
		return wifiMac;
	}

	public boolean isCanBleControl() {
		return canBleControl;
	}

	public boolean isNeedShow() {
		return needShow;
	}

	public void setCanBleControl(boolean canBleControl) {
		this.canBleControl = canBleControl;
	}

	public void setConfigStatus(int configStatus) {
		this.configStatus = configStatus;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceScanModel(String deviceScanModel) {
		this.deviceScanModel = deviceScanModel;
	}

	public void setNeedShow(boolean needShow) {
		this.needShow = needShow;
	}

	public void setParentCategory(Category parentCategory) {
		this.parentCategory = parentCategory;
	}

	public void setThirdFirmCode(String thirdFirmCode) {
		this.thirdFirmCode = thirdFirmCode;
	}

	public void setThirdModel(String thirdModel) {
		this.thirdModel = thirdModel;
	}

	public void setTypeForConfig(String typeForConfig) {
		this.typeForConfig = typeForConfig;
	}
}
