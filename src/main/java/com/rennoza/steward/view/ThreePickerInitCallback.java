/*
 * Starts the first fill of the province, city and district pickers. The provinces arrive here and
 * are shown at the activity's saved province index. The cities of that province are then requested
 * through ThreePickerInitLoadCallback, which in turn asks for districts. Each later stage reaches
 * the pickers and the activity through this object.
 */
package com.rennoza.steward.view;

import android.widget.TextView;

import com.rennoza.steward.DataCallback;
import com.ixritec.scene.bean.Province;
import com.rennoza.steward.PickerDataHelper;
import com.garrevan.view.custom.NumberPicker;

import java.util.List;

class ThreePickerInitCallback implements DataCallback.ResultCallback {

	final RegUserInfoDetailActivity activity;
	final NumberPicker provincePicker;
	final NumberPicker cityPicker;
	final NumberPicker districtPicker;
	final TextView loadedView;

	ThreePickerInitCallback(RegUserInfoDetailActivity activity, NumberPicker provincePicker,
			NumberPicker cityPicker, NumberPicker districtPicker, TextView loadedView) {
		this.activity = activity;
		this.provincePicker = provincePicker;
		this.cityPicker = cityPicker;
		this.districtPicker = districtPicker;
		this.loadedView = loadedView;
	}

	@Override
	public void onFailed(String param) {
		// If provinces fail, no lower level can be loaded, so every picker gets the one-entry
		// placeholder array.
		String[] values = { "没有数据" };
		RegUserInfoDetailActivity.access$6700(activity, provincePicker, values, 0);
		RegUserInfoDetailActivity.access$6700(activity, cityPicker, values, 0);
		RegUserInfoDetailActivity.access$6700(activity, districtPicker, values, 0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(Object param) {
		List<Province> provinces = (List<Province>) param;
		// An index of -1 means there is no saved choice and falls back to the first entry:
		// provinceIndex -1 shows and loads position 0.
		activity.setProvincePicker(provincePicker, provinces, (activity.provinceIndex == -1 ? 0
				: activity.provinceIndex));
		PickerDataHelper.loadCities(activity.context, (activity.provinceIndex != -1 ? activity.provinceIndex : 0),
				new ThreePickerInitLoadCallback(this));
	}
}
