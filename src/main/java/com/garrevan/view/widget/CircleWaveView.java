/*
 * Wraps a CircleWave drawing so it can be configured with string attributes. show() initialises
 * the wave from the view's rounded w and height, then applies the stored range, colour, speed,
 * border, progress and background image. It records the value in operaValue for getValue(). The
 * colour, range and value setters first forward to the base class and then update the wave
 * directly, parsing numbers as integers.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.CircleWave;

public class CircleWaveView extends BaseView {
	
	private String speed;
	private String borderWidth;
	private String borderColor;

	public CircleWaveView(Context context) {
		super(context);
		
		view = new CircleWave(context);
        view.setId(sViewId);
	}
	
	@Override
	public String getValue() {
		return operaValue;
	}
	
	public void setBorderColor(String borderColor, boolean isbak) {
		// Applies the colour whatever isbak is, and does not store it in borderColor.
		if (!TextUtils.isEmpty(borderColor)) {
			((CircleWave) view).setBorderColor(borderColor);
		}
	}
	
	@Override
	public void setColor(String color, boolean isbak) {
		super.setColor(color, isbak);
		if (!TextUtils.isEmpty(color)) {
            ((CircleWave) view).setColor(color);
        }
	}
	
	@Override
	public void setMax(String max, boolean isbak) {
		super.setMax(max, isbak);
		// The wave is updated only when CommonUtils.isNumeric accepts the text, which is then read
		// with Integer.parseInt.
		if (CommonUtils.isNumeric(max)) {
			((CircleWave) view).setMax(Integer.parseInt(max));
		}
	}
	
	@Override
	public void setMin(String min, boolean isbak) {
		super.setMin(min, isbak);
		if (CommonUtils.isNumeric(min)) {
			((CircleWave) view).setMin(Integer.parseInt(min));
		}
	}
	
	public void setSpeed(String speed, boolean isbak) {
		// Backup calls are ignored entirely. speed is a dimension string, parsed by parseDimension
		// and cast to int.
		if(!isbak) {
			this.speed = speed;
			((CircleWave) view).setSpeed((int)xmlContainer.parseDimension(speed));
		}
	}
	
	@Override
	public void setValue(String value, boolean isbak) {
		super.setValue(value, isbak);
		if (CommonUtils.isNumeric(value)) {
			((CircleWave) view).setProgress(Integer.parseInt(value));
			((CircleWave) view).refreshView();
		}
	}
	
	@Override
	public void show() {
		super.show();
		CircleWave circleWave = (CircleWave) view;
		// Width and height are rounded with CommonUtils.roundToInt for init, and every other
		// attribute is applied after it.
		circleWave.init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(height));
		// Unlike setMax and setMin, show() checks only for empty text, so a non-integer max or min
		// throws NumberFormatException here.
		if (!TextUtils.isEmpty(max)) {
			circleWave.setMax(Integer.parseInt(max));
		}
		
		if (!TextUtils.isEmpty(min)) {
			circleWave.setMin(Integer.parseInt(min));
		}
		
		if (!TextUtils.isEmpty(color)) {
            circleWave.setColor(color);
        }
		
		if (!TextUtils.isEmpty(speed)) {
			circleWave.setSpeed((int)xmlContainer.parseDimension(speed));
		}
		
		if (!TextUtils.isEmpty(borderWidth)) {
			circleWave.setBorderMargin((int)xmlContainer.parseDimension(borderWidth));
		}
		
		if (!TextUtils.isEmpty(borderColor)) {
			circleWave.setBorderColor(borderColor);
        }
		
		if (CommonUtils.isNumeric(value)) {
			circleWave.setProgress(Integer.parseInt(value));
		}
		
		// Any non-empty bkImg is loaded as an image; this class has no '#' colour case.
		if (!TextUtils.isEmpty(bkImg)) {
			circleWave.setDrawable(loadImg(bkImg));
		}
		
		// getValue() returns this copy of value, taken when show() runs.
		operaValue = value;
		circleWave.refreshView();
	}

}
