/*
 * Adapts a HolderBar to the BaseView attribute model. The color and value setters forward to the
 * bar and redraw it. show() copies each non-empty string attribute onto the bar, parsing numbers
 * as floats, and refreshes the bar once at the end.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.view.custom.HolderBar;

public class HolderbarView extends BaseView {
	
	private String showBubble;
	private String bubbleImg;
	
	public HolderbarView(Context context) {
		super(context);
		view = new HolderBar(context);
		view.setId(sViewId);
	}
	
	@Override
	public void setColor(String value, boolean refresh) {
		// The base call receives null instead of the color, and the real value goes only to the
		// bar.
		super.setColor(null, refresh);
		HolderBar hb = (HolderBar) view;
		hb.setColor(value);
		hb.refreshView();
	}
	
	@Override
	public void setValue(String value, boolean refresh) {
		super.setValue(value, refresh);
		if(!TextUtils.isEmpty(value)) {
			HolderBar hb = (HolderBar) view;
			hb.setCurrData(Float.parseFloat(value));
			hb.refreshView();
		}
	}
	
	@Override
	public void show() {
		// hide the background from the base view, the bar draws it itself
		String temp_bk = bkImg;
		bkImg = null;
		super.show();
		// bkImg is restored right after super.show() so the check below can hand the same image to
		// the bar as a drawable.
		bkImg = temp_bk;
		
		HolderBar hb = (HolderBar) view;
		Drawable drawable = null;
		if(!TextUtils.isEmpty(bkImg)) {
			drawable = loadImg(bkImg);
			if (null != drawable) {
				hb.setDrawable(drawable);
			}
		}
		if(!TextUtils.isEmpty(this.bubbleImg)) {
			drawable = loadImg(this.bubbleImg);
			if (null != drawable) {
				hb.setBubbleDrawable(drawable);
			}
		}
		if(!TextUtils.isEmpty(max)) {
			hb.setMax(Float.parseFloat(max));
		}
		if(!TextUtils.isEmpty(min)) {
			hb.setMin(Float.parseFloat(min));
		}
		if(!TextUtils.isEmpty(color)) {
			hb.setColor(color);
		}
		if(!TextUtils.isEmpty(value)) {
			hb.setCurrData(Float.parseFloat(value));
		}
		if(!TextUtils.isEmpty(showBubble)) {
			// Boolean.parseBoolean returns true only for "true" in any letter case, so any other
			// text turns the bubble flag off.
			hb.setShowBubble(Boolean.parseBoolean(showBubble));
		}
		hb.refreshView();
	}
}
