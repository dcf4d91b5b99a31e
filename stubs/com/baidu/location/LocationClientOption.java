// Stand-in for the Baidu location SDK's LocationClientOption: the settings LocationClient reads
// (the interval between fixes, whether GPS may be used, whether an address is wanted).
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	String coorType = "gcj02";
	int scanSpan = 0;
	boolean needAddress = false;
	boolean openGps = false;

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	public void setCoorType(String type) {
		coorType = type;
	}

	public void setScanSpan(int millis) {
		scanSpan = millis;
	}

	public void setIsNeedAddress(boolean need) {
		needAddress = need;
	}

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	// what follows tunes the vendor's service only; Android's LocationManager has no such settings
	public void setIsNeedLocationDescribe(boolean need) {
	}

	public void setNeedDeviceDirect(boolean need) {
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}

	public void setIsNeedLocationPoiList(boolean need) {
	}

	public void SetIgnoreCacheException(boolean ignore) {
	}

	public void setIsNeedAltitude(boolean need) {
	}
}
