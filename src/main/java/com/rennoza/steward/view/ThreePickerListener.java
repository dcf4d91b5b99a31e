/*
 * Reacts when the user settles on a province by reloading its cities, then its districts, through
 * ThreePickerLoadCallback and ThreePickerCityCallback.
 */
package com.rennoza.steward.view;

import com.rennoza.steward.PickerDataHelper;
import com.garrevan.view.custom.NumberPicker;

class ThreePickerListener implements NumberPicker.OnValueChangeFinishListener {
	
	final RegUserInfoDetailActivity activity;
	final NumberPicker provincePicker;
	final NumberPicker cityPicker;
	final NumberPicker districtPicker;

	ThreePickerListener(RegUserInfoDetailActivity activity, NumberPicker provincePicker,
			NumberPicker cityPicker, NumberPicker districtPicker) {
		this.activity = activity;
		this.provincePicker = provincePicker;
		this.cityPicker = cityPicker;
		this.districtPicker = districtPicker;
	}

	@Override
	public void onValueChangeFinish(NumberPicker picker, int index) {
		// Tag 2 marks a province reload as pending. It becomes 0 only after the districts arrive,
		// or 3 on failure. Meanwhile TwoPickerListener ignores city changes.
		provincePicker.setTag(2);
		int provinceId = provincePicker.getValue();
		PickerDataHelper.loadCities(activity.context, provinceId, new ThreePickerLoadCallback(this, provinceId));
	}
}
