package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ViewGlobal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天气动作：把已获取的天气写入界面的天气dvid，然后执行回调；值为 1 表示有天气数据，0 表示没有
 */
public class WeatherAction extends BaseAction {
	private static final String TAG = WeatherAction.class.getSimpleName();

	private Condition callback;

	public void setCallback(Condition callback) {
		this.callback = callback;
	}

	@Override
	public String getValue() {
		return value == null ? "0" : value;
	}

	@Override
	public boolean perform(XmlContainer container, Context context, Object... param) {
		JSONObject weather = ViewGlobal.getInstance().getWeather();
		value = "0";
		if (weather != null && container != null && container.getPageInfo() != null) {
			try {
				DeviceViewHelper.updateWeatherInfo(container.getPageInfo(), weather);
				value = "1";
			} catch (JSONException e) {
				LogUtils.logWarn(TAG, "weather data error:" + e.getMessage());
			}
		}
		DeviceViewHelper.executeCondition(container, callback);
		return true;
	}
}
