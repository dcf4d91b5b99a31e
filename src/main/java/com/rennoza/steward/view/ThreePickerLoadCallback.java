/*
 * Receives the cities of a newly chosen province and shows them from the first entry. It then asks
 * for the districts of that first city.
 */
package com.rennoza.steward.view;

import com.rennoza.steward.DataCallback;
import com.rennoza.steward.PickerDataHelper;

import java.util.List;

class ThreePickerLoadCallback implements DataCallback.ResultCallback {
	/**
	 * This is the province index captured when the reload began, so districts are requested for it
	 * rather than for the picker's current value.
	 */
	final int provinceId;
	final ThreePickerListener listener;

	ThreePickerLoadCallback(ThreePickerListener listener, int provinceId) {
		this.listener = listener;
		this.provinceId = provinceId;
	}

	@Override
	public void onFailed(String param) {
		String[] values = { "没有数据" };
		RegUserInfoDetailActivity.access$6700(listener.activity, listener.cityPicker, values, 0);
		RegUserInfoDetailActivity.access$6700(listener.activity, listener.districtPicker, values, 0);
		listener.provincePicker.setTag(3);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(Object param) {
		List<String> citys = (List<String>) param;
		RegUserInfoDetailActivity.access$6500(listener.activity, listener.cityPicker, citys, 0);
		// City index 0 matches the city picker, which was just set to its first entry.
		PickerDataHelper.loadDistricts(listener.activity.context, provinceId, 0, new ThreePickerCityCallback(this));
	}
}
