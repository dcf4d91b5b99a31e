/*
 * Reacts when the user settles on a city by reloading that city's districts, which
 * TwoPickerLoadCallback handles.
 */
package com.rennoza.steward.view;

import com.rennoza.steward.PickerDataHelper;
import com.garrevan.view.custom.NumberPicker;

class TwoPickerListener implements NumberPicker.OnValueChangeFinishListener {
	final RegUserInfoDetailActivity activity;
	final NumberPicker cityPicker;
	final NumberPicker provincePicker;
	final NumberPicker districtPicker;

	TwoPickerListener(RegUserInfoDetailActivity activity, NumberPicker cityPicker,
			NumberPicker provincePicker, NumberPicker districtPicker) {
		this.activity = activity;
		this.cityPicker = cityPicker;
		this.provincePicker = provincePicker;
		this.districtPicker = districtPicker;
	}

	@Override
	public void onValueChangeFinish(NumberPicker picker, int index) {
		cityPicker.setTag(2);
		// A province tag other than 0 means a province reload is pending (2) or has failed (3).
		// The city list may then not match the shown province, so no districts are loaded.
		if ((int) provincePicker.getTag() != 0) {
			return;
		}
		int provinceId = provincePicker.getValue();
		PickerDataHelper.loadDistricts(activity.context, provinceId, cityPicker.getValue(),
				new TwoPickerLoadCallback(this));
	}
}
