/*
 * Wraps one location client shared through static fields: the first constructor call agrees to the
 * privacy terms, creates the client and applies the default option, and later instances reuse it.
 * Each method checks that the client exists, so if creation threw, calls do nothing and return
 * false or null. Typical use is to register a listener and then call start; setLocationOption
 * stops a running client and does not restart it, so start must be called again.
 */
package com.garrevan.base;

import android.content.Context;
import android.webkit.WebView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.garrevan.base.util.LogUtils;

public class LocationService {

	/**
	 * Last option given to setLocationOption, or an empty one created by getOption; getOption does
	 * not apply it to the client.
	 */
	private static LocationClientOption customOption;
	/**
	 * Built once by getDefaultOption and shared by all instances.
	 */
	private static LocationClientOption defaultOption;
	private static  LocationClient locationClient;
	private Object lock = new Object();

	public LocationService(Context context) {

		synchronized (lock) {
			if (locationClient == null) {
				try {
					// Set before the client is created; if creation throws, the error is only
					// logged and locationClient stays null, so the next constructor call tries
					// again.
					LocationClient.setAgreePrivacy(true);
					locationClient = new LocationClient(context);
					locationClient.setLocOption(getDefaultOption());
				} catch (Exception e) {

					LogUtils.logInfo("LocationService", "Exception : "+e.getMessage());
				}
			}
		}
	}

	/**
	 * 定位SDK 监听函数
	 * 
	 * @param listener
	 *            监听函数
	 * @category 注册监听函数
	 */
	public boolean registerListener(BDAbstractLocationListener listener) {

		if (listener == null || locationClient == null) {
			return false;
		}

		locationClient.registerLocationListener(listener);

		return true;
	}

	/**
	 * 定位SDK 监听函数
	 * 
	 * @param listener
	 *            监听函数
	 * @category 注销监听函数
	 */
	public void unregisterListener(BDAbstractLocationListener listener) {
		if (listener == null || locationClient == null) {
			return;
		}

		locationClient.unRegisterLocationListener(listener);
	}

	/**
	 * @category 开始定位
	 */
	public void start() {

		synchronized (lock) {
			// The isStarted check makes a second start on a running client do nothing.
			if (null != locationClient && !locationClient.isStarted()) {
				locationClient.start();
			}
		}
	}

	/**
	 * @category 停止定位
	 */
	public void stop() {
		synchronized (lock) {
			if (locationClient != null) {
				locationClient.stop();
			}
		}

	}

	/**
	 * @category 获取当前自定义配置
	 */
	public LocationClientOption getOption() {

		// Created lazily when setLocationOption has not run yet.
		if (customOption == null) {
			customOption = new LocationClientOption();
		}
		return customOption;
	}

	/**
	 * 配置定位SDK参数
	 * 
	 * @param option
	 *            LocationClientOption 定位SDK的配置参数
	 * @category 配置定位SDK参数
	 * @return 始终为 false
	 */
	public static boolean setLocationOption(LocationClientOption option) {

		// Static, so it needs no instance but only acts after a constructor created the client. It
		// returns false in every case, so the result cannot signal success.
		if (option == null || locationClient == null) {
			return false;
		}
		if (locationClient.isStarted()) {
			locationClient.stop();
		}
		customOption = option;
		locationClient.setLocOption(option);
		return false;
	}

	/**
	 * @return 默认配置
	 */
	public LocationClientOption getDefaultOption() {
		// Created once; later calls return the same object.
		if (defaultOption == null) {
			defaultOption = new LocationClientOption();

			// 设置定位模式：高精度
			defaultOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

			// 设置返回经纬度坐标类型：bd09ll 百度经纬度坐标
			defaultOption.setCoorType("bd09ll");

			// 设置发起定位请求的间隔，单位ms
			defaultOption.setScanSpan(3000);

			// 设置是否需要地址信息
			defaultOption.setIsNeedAddress(true);

			// 设置是否需要地址描述
			defaultOption.setIsNeedLocationDescribe(true);

			// 设置是否需要设备方向结果
			defaultOption.setNeedDeviceDirect(false);

			// 设置是否当GPS有效时按照1S/1次频率输出GPS结果
			defaultOption.setLocationNotify(false);

			// 设置stop的时候不杀死定位进程
			defaultOption.setIgnoreKillProcess(true);

			// 设置是否需要地址描述
			defaultOption.setIsNeedLocationDescribe(true);

			// 设置是否需要周边POI信息
			defaultOption.setIsNeedLocationPoiList(true);

			// 设置是否收集Crash信息
			defaultOption.SetIgnoreCacheException(false);

			// 设置是否使用gps
			defaultOption.setOpenGps(true);

			// 设置定位时是否需要海拔信息
			defaultOption.setIsNeedAltitude(false);

		}

		return defaultOption;
	}

	/**
	 * @return SDK版本
	 */
	public String getSdkVersion() {
		if (locationClient != null) {
			return locationClient.getVersion();
		}
		return null;
	}

	/**
	 * @return 定位是否已启动
	 */
	public boolean isStarted() {
		if (locationClient != null) {
			return locationClient.isStarted();
		}
		return false;
	}

	/**
	 * 请求热点状态
	 * 
	 * @return boolean
	 */
	public boolean requestHotSpotState() {
		if (locationClient != null) {
			return locationClient.requestHotSpotState();
		}
		return false;
	}

	/**
	 * 
	 * 调用后直接调用单次定位请求
	 */
	public void requestLocation() {
		// Asks for a single fix; results go to registered listeners, and nothing happens when the
		// client was not created.
		if (locationClient != null) {
			locationClient.requestLocation();
		}
	}

	/**
	 * AGPS辅助定位
	 * 
	 * @param : WebView对象
	 */
	public void enableAssistantLocation(WebView webView) {
		if (locationClient != null) {
			locationClient.enableAssistantLocation(webView);
		}
	}

	/**
	 * 关闭辅助定位
	 */
	public void disableAssistantLocation() {
		if (locationClient != null) {
			locationClient.disableAssistantLocation();
		}
	}

}
