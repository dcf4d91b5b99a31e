/*
 * Fills the district picker after a city change. On success it resets the city and district tags
 * to 0; on failure it shows a placeholder and tags the city picker with 3.
 */
package com.rennoza.steward.view;

import com.rennoza.steward.DataCallback;
import com.ixritec.scene.bean.District;

import java.util.List;

class TwoPickerLoadCallback implements DataCallback.ResultCallback {
	final TwoPickerListener listener;

	TwoPickerLoadCallback(TwoPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFailed(String param) {
		String[] values = { "没有数据" };
		RegUserInfoDetailActivity.access$6700(listener.activity, listener.districtPicker, values, 0);
		listener.cityPicker.setTag(3);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(Object param) {
		List<District> districts = (List<District>) param;
		// A newly chosen city always shows its districts from the first entry.
		listener.activity.setDistrictPicker(listener.districtPicker, districts, 0);
		listener.cityPicker.setTag(0);
		listener.districtPicker.setTag(0);
	}
}
