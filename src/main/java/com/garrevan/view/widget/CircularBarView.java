/*
 * Adapts a CircularSeekBar to the widget's text properties, parsing min, max, value and angles as
 * integers. show sets the bar's geometry from the rounded width, height and stroke, then applies
 * min, max and progress in that order. setEventListener wires touch callbacks that turn progress
 * and turn count back into value before running the listener's condition.
 */
package com.garrevan.view.widget;

import android.content.Context;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.CircularSeekBar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;

public class CircularBarView extends BaseView {
	
	private String pointer = null;
	private String startAngle = null;
	private String endAngle = null;
	private String opera = null;

	public CircularBarView(Context context) {
		super(context);
		
		view = new CircularSeekBar(context);
        view.setId(sViewId);
        
        ((CircularSeekBar) view).setDevice(xmlContainer.getDevice());
	}
	
	@Override
	public String getValue() {
		// value is a String, so String.valueOf returns the text "null" instead of null when
		// nothing has been set.
		return String.valueOf(value);
	}

	@Override
	public void setBkImg(String bkImg, boolean isbak) {
		// The literal text "null" clears the background, text starting with "#" goes to the seek
		// bar as a color, and anything else is loaded as an image.
		if(bkImg.equals("null")) CommonUtils.setBackgroundCompat(view, null);
		else if(bkImg.startsWith("#")) ((CircularSeekBar) view).setBkImg(bkImg);
		else {
			CommonUtils.setBackgroundCompat(view, loadImg(bkImg));
		}
	}
	
	@Override
	public void setEnable(String enable, boolean isbak) {
		super.setEnable(enable, isbak);
		if(enable.equals("true")) ((CircularSeekBar) view).setEnabled(true);
		else ((CircularSeekBar) view).setEnabled(false);
	}
	
	@Override
	protected void setEventListener(final Listener listener) {
		// Other listener types attach nothing; the three accepted types enable operation and share
		// one callback that checks the type again on each event.
		if(listener.getType().equals("down") || listener.getType().equals("up") || listener.getType().equals("move")) {
			((CircularSeekBar) view).setOpera(true);
			((CircularSeekBar) view).setOnCircularSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
				
				@Override
				public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser, int rotate) {
					if(listener.getType().equals("move")) {
						// value counts whole turns: with max 100, progress 30 on rotate 2 gives 30
						// + 1 * 100 = 130, while rotate 1 leaves just the progress.
						value = String.valueOf((progress + (rotate - 1) * Integer.parseInt(max)));
						DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
					}
				}
				
				@Override
				public void onStartTrackingTouch(CircularSeekBar seekBar) {
					if(listener.getType().equals("down")) DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
				}
				
				@Override
				public void onStopTrackingTouch(CircularSeekBar circularSeekBar, int progress, boolean fromUser, int rotate) {
					if(listener.getType().equals("up")) {
						value = String.valueOf((progress + (rotate - 1) * Integer.parseInt(max)));
						DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
					}
				}
			});
		}
	}
	
	@Override
	public void setMax(String max, boolean isbak) {
		super.setMax(max, isbak);
		CircularSeekBar circularSeekBar = (CircularSeekBar) view;
		circularSeekBar.setMax(Integer.parseInt(max));
		// Re-applies the stored progress so it is judged against the new range.
		if(value != null) circularSeekBar.setProgress(Integer.parseInt(value));
	}
	
	@Override
	public void setMin(String min, boolean isbak) {
		super.setMin(min, isbak);
		CircularSeekBar circularSeekBar = (CircularSeekBar) view;
		circularSeekBar.setMin(Integer.parseInt(min));
		if(value != null) circularSeekBar.setProgress(Integer.parseInt(value));
	}
	
	public void setShowPointer(boolean show) {
		((CircularSeekBar) view).setShowPointer(show);
	}
	
	@Override
	public void setValue(String value, boolean isbak) {
		super.setValue(value, isbak);
		((CircularSeekBar) view).setProgress(Integer.parseInt(value));
	}
	
	@Override
	public void show() {
		super.show();
        CircularSeekBar seekBarImpl = (CircularSeekBar) view;
        seekBarImpl.init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(height), CommonUtils.roundToInt(stroke), pointer);
        // Any opera setting except null or "false" enables operation; this overwrites what
        // setEventListener set.
        if(opera != null && !opera.equals("false")) seekBarImpl.setOpera(true);
        else seekBarImpl.setOpera(false);
        if(startAngle != null) seekBarImpl.setStartAngle(Integer.parseInt(startAngle));
        if(endAngle != null) seekBarImpl.setEndAngle(Integer.parseInt(endAngle));
        // min and max come before progress so the progress is set within the final range.
        if(min != null) seekBarImpl.setMin(Integer.parseInt(min));
        if(max != null) seekBarImpl.setMax(Integer.parseInt(max));
        if(value != null) seekBarImpl.setProgress(Integer.parseInt(value));
    }

}
