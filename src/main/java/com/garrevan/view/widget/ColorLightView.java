/*
 * Joins a ColorLightCircle picker with a brightness from 0 to 100. Each picked color or new
 * brightness recomputes colorValue from the picked hue and saturation with the brightness as HSV
 * value. show registers this listener and applies any non-empty sizes before redrawing.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.custom.ColorLightCircle;

public class ColorLightView extends BaseView implements ColorLightCircle.OnColorChangedListener {

	private String radius;
	private String circleWidth;
	private String pointerRadius;

	private int progress = 100;
	private int colorValue = 0xFFFFFF;
	private int color = 0xFFFFFFFF;
	
	public ColorLightView(Context context) {
		super(context);
		
		view = new ColorLightCircle(context);
        view.setId(sViewId);
	}
	
	private void sendColor() {
		// Masking drops the alpha byte so only RGB goes into the HSV conversion.
		int nowColor = 0xFFFFFF & color;
		float[] hsv = new float[3];
		Color.colorToHSV(nowColor, hsv);
		// Progress 50 becomes HSV value 0.5, so a picked pure red yields a half-bright red.
		hsv[2] = progress / 100.0f;
		colorValue = Color.HSVToColor(hsv);
		LogUtils.logError("ccj", "----colorValue & 0x00FFFFFF----:"+(colorValue & 0x00FFFFFF));
	}
	
	@Override
	public void colorChanged(int color) {
		this.color = color;
		sendColor();
	}
	
	@Override
	public void colorDone(int color) {
	}
	
	@Override
	public void setValue(String value, boolean isbak) {
		super.setValue(value, isbak);
		if(!TextUtils.isEmpty(value)) {
			// Values outside 0 to 100 are ignored and keep the previous brightness; non-numeric
			// text throws NumberFormatException.
			if((Integer.parseInt(value) >= 0 && Integer.parseInt(value) <= 100)){
				progress = Integer.parseInt(value);
				sendColor();
			}
		}
	}
	
	@Override
	public void show() {
		super.show();
		ColorLightCircle circle = (ColorLightCircle) view;
		// Without this registration colorChanged is never reached and the picked color stays
		// white.
		circle.setmListener(this);
		
		if (!TextUtils.isEmpty(radius)) {
			circle.setmRadius(Float.parseFloat(radius));
        }
		
		if (!TextUtils.isEmpty(circleWidth)) {
			circle.setmCircleWidth(Integer.parseInt(circleWidth));
        }
		
		if (!TextUtils.isEmpty(pointerRadius)) {
			circle.setmThumbRadius(Float.parseFloat(pointerRadius));
        }
		
		circle.refreshView();
	}

}
