/*
 * This is the middle stage of the first fill. It shows the cities of the chosen province at the
 * saved city index, then requests that city's districts for ThreePickerInitCityCallback.
 */
package com.rennoza.steward.view;

import com.rennoza.steward.DataCallback;
import com.rennoza.steward.PickerDataHelper;

import java.util.List;

class ThreePickerInitLoadCallback implements DataCallback.ResultCallback {
	final ThreePickerInitCallback initCallback;

	ThreePickerInitLoadCallback(ThreePickerInitCallback initCallback) {
		this.initCallback = initCallback;
	}

	@Override
	public void onFailed(String param) {
		String[] values = { "没有数据" };
		// Without cities no districts can be requested, so both lower pickers get the placeholder.
		RegUserInfoDetailActivity.access$6700(initCallback.activity, initCallback.cityPicker, values, 0);
		RegUserInfoDetailActivity.access$6700(initCallback.activity, initCallback.districtPicker, values, 0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(Object param) {
		List<String> citys = (List<String>) param;
		RegUserInfoDetailActivity.access$6500(initCallback.activity, initCallback.cityPicker, citys,
				(initCallback.activity.cityIndex == -1 ? 0 : initCallback.activity.cityIndex));
		// The province and city indexes use the same -1-to-0 fallback as the pickers, so the
		// districts loaded match the entries shown.
		PickerDataHelper.loadDistricts(initCallback.activity.context, (initCallback.activity.provinceIndex != -1 ? initCallback.activity.provinceIndex
				: 0), (initCallback.activity.cityIndex != -1 ? initCallback.activity.cityIndex : 0),
				new ThreePickerInitCityCallback(this));
	}
}
