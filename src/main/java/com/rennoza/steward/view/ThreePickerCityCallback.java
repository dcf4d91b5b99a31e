/*
 * This is the last step of a province change. It receives the districts of the new province's
 * first city and fills the district picker. It then clears the tags that ThreePickerListener set,
 * so later city changes are accepted again.
 */
package com.rennoza.steward.view;

import com.rennoza.steward.DataCallback;
import com.ixritec.scene.bean.District;

import java.util.List;

class ThreePickerCityCallback implements DataCallback.ResultCallback {

	final ThreePickerLoadCallback loadCallback;
	ThreePickerCityCallback(ThreePickerLoadCallback loadCallback) {
		this.loadCallback = loadCallback;
	}

	@Override
	public void onFailed(String param) {
		String[] values = { "没有数据" };
		RegUserInfoDetailActivity.access$6700(loadCallback.listener.activity, loadCallback.listener.districtPicker, values, 0);
		// Tag 3 marks the province reload as failed, and TwoPickerListener skips district loads
		// until the tag returns to 0.
		loadCallback.listener.provincePicker.setTag(3);
	}

	@Override
	public void onSuccess(Object param) {
		@SuppressWarnings("unchecked")
		List<District> districts = (List<District>) param;
		loadCallback.listener.activity.setDistrictPicker(loadCallback.listener.districtPicker, districts, 0);
		loadCallback.listener.provincePicker.setTag(0);
		loadCallback.listener.cityPicker.setTag(0);
		loadCallback.listener.districtPicker.setTag(0);
	}
}
