package com.garrevan.base.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * 手机是否支持计步(计步传感器)
 *
 */
public class SettingsChecker {
	private final Context context;

	public SettingsChecker(Context context) {
		this.context = context;
	}

	public boolean isSupported() {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
	}

	public boolean isEnabled() {
		return isSupported();
	}
}
