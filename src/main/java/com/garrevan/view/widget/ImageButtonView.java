/*
 * Shows an ImageButton whose clickability and image are taken from string attributes when show()
 * runs.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

/**
 * 图片按钮
 *
 */
public class ImageButtonView extends BaseView {

	private String clickable = "true";

	public ImageButtonView(Context context) {
		super(context);
		view = new ImageButton(context);
		view.setId(sViewId);
	}

	@Override
	public void show() {
		super.show();
		ImageButton button = (ImageButton) view;

		// Only the exact string "true" enables clicks; any other value, including "TRUE", disables
		// them.
		if (clickable.equals("true")) {
			button.setClickable(true);
		} else {
			button.setClickable(false);
		}

		if (null != this.img) {
		    Drawable drawable = loadImg(this.img);
		    button.setImageDrawable(drawable);
		}
	}
}
