/*
 * Drives the custom flashing view: show() applies the comma-separated colours, period and alpha,
 * then redraws. setValue() switches the flashing on or off.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

public class FlashView extends BaseView {

	private String mColorArray;

	private String mAlph;

	private String mPerTime;

	public FlashView(Context context) {
		super(context);
		view = new com.garrevan.view.custom.FlashView(context);
		view.setId(sViewId);
	}

	@Override
	public void setValue(String value, boolean animation) {
		super.setValue(value, animation);
		// An empty or null value leaves the current state. "true" in any case enables the
		// flashing, and any other text disables it.
		if (!TextUtils.isEmpty(value)) {
			com.garrevan.view.custom.FlashView flashView = (com.garrevan.view.custom.FlashView) view;

			boolean link = Boolean.parseBoolean(value);
			if (link) {
				flashView.setShow(true);
			} else {
				flashView.setShow(false);
			}
			flashView.refreshView();
		}
	}

	@Override
	public void show() {
		super.show();
		com.garrevan.view.custom.FlashView flashView = (com.garrevan.view.custom.FlashView) view;

		if (!TextUtils.isEmpty(mColorArray)) {
			// Colours are split on commas with no trimming, so spaces stay part of each entry.
			flashView.setmColorArray(mColorArray.split(","));
		}

		if (!TextUtils.isEmpty(mPerTime)) {
			flashView.setmPerTime(Integer.parseInt(mPerTime));
		}

		if (!TextUtils.isEmpty(mAlph)) {
			flashView.setmAlph(Integer.parseInt(mAlph));
		}

		flashView.refreshView();
	}

}
