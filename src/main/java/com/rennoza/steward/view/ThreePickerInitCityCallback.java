/*
 * This is the final stage of the first fill. It shows the loaded districts at the saved district
 * index and then marks the whole picker set as loaded.
 */
package com.rennoza.steward.view;

import com.rennoza.steward.DataCallback;
import com.ixritec.scene.bean.District;

import java.util.List;

class ThreePickerInitCityCallback implements DataCallback.ResultCallback {

	final ThreePickerInitLoadCallback loadCallback;

	ThreePickerInitCityCallback(ThreePickerInitLoadCallback loadCallback) {
		this.loadCallback = loadCallback;
	}

	@Override
	public void onFailed(String param) {
		String[] values = { "没有数据" };
		RegUserInfoDetailActivity.access$6700(loadCallback.initCallback.activity, loadCallback.initCallback.districtPicker, values, 0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(Object param) {
		List<District> districts = (List<District>) param;
		loadCallback.initCallback.activity.setDistrictPicker(loadCallback.initCallback.districtPicker, districts,
				(loadCallback.initCallback.activity.districtIndex == -1 ? 0
						: loadCallback.initCallback.activity.districtIndex));
		// The true tag on loadedView is set only here, after all three levels have loaded; the
		// failure path leaves it untouched.
		loadCallback.initCallback.loadedView.setTag(true);
	}
}
