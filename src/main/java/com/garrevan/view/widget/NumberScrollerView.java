/*
 * Wraps a NumberScroller widget and keeps its settings as strings. Most setters store the string
 * only when xmlDefine is false, and they push a recognised value to the widget at once. show()
 * sizes the widget from w and height, then reapplies every stored setting in a fixed order. Touch
 * callbacks copy the scroller's value into operaValue and run the conditions of matching
 * listeners, and getValue() hands that value back to callers.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.NumberScroller;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;

import java.util.List;

public class NumberScrollerView extends BaseView {

	private String step1;

	private String step2;

	private String step3;

	private String length;

	private String focusSize;

	private String lineColor;

	private String lineWidth;

	private String focusColor;

	private String pointer;

	private String lineHeight;

	private String pointerHeight;

	private String pointerWidth;

	private String touchable;

	private String isPointerVisible;

	private String isEnlarge;

	public NumberScrollerView(Context context) {
		super(context);
		view = new NumberScroller(context);
		view.setId(sViewId);
	}

	@Override
	public String getValue() {
		return operaValue;
	}

	/**
	 * Only the exact strings "true" and "false" change touchability; any other non-empty text is
	 * ignored.
	 */
	@Override
	public void setEnable(String enable, boolean xmlDefine) {
		super.setEnable(enable, xmlDefine);
		if(!TextUtils.isEmpty(enable)){
			if ("true".equals(enable)) {
				((NumberScroller)view).setTouchable(true);
			} else if ("false".equals(enable)) {
				((NumberScroller)view).setTouchable(false);
			}
		}
	}

	/**
	 * A literal "true" or "false" toggles enlarging on the widget. Any other non-empty value still
	 * triggers a redraw but changes nothing.
	 */
	public void setEnlarge(String value, boolean xmlDefine) {
		if (!xmlDefine) {
			isEnlarge = value;
		}
		if (!TextUtils.isEmpty(value)) {
			if ("true".equals(value)) {
				((NumberScroller)view).setEnlarge(true);
			} else if ("false".equals(value)) {
				((NumberScroller)view).setEnlarge(false);
			}
			((NumberScroller)view).refreshView();
		}
	}

	/**
	 * Links the scroller's callbacks to this view's listeners. Release runs "up" conditions and
	 * dragging runs "move" conditions.
	 */
	@Override
	public void setEventListener() {
		((NumberScroller)view).setOnViewChangedListener(new NumberScroller.OnViewChangedListener() {

			@Override
			public void onStopTrackingTouch(int value) {
				List<Listener> listeners = NumberScrollerView.this.listeners;
				if(listeners == null) {
					return;
				}
				// operaValue is written only inside the loop, so with no listener of the matching
				// type the value read by getValue() stays at its old number.
				for(final Listener listener:listeners){
					if (listener.getType().equals("up")) {
						operaValue = String.valueOf(value);
						DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
					}
				}
			}

			@Override
			public void onProgressTrackingTouch(int value) {
				List<Listener> listeners = NumberScrollerView.this.listeners;
				if(listeners == null) {
					return;
				}
				for(final Listener listener:listeners){
					if (listener.getType().equals("move")) {
						operaValue = String.valueOf(value);
						DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
					}
				}
			}
		});
	}

	/**
	 * Stores the colour only when it is not from XML, but any non-empty colour is applied and
	 * redrawn at once either way.
	 */
	public void setFocusColor(String color, boolean xmlDefine) {
		if (!xmlDefine) {
			focusColor = color;
		}
		if (!TextUtils.isEmpty(color)) {
			((NumberScroller)view).setFocusColor(color);
			((NumberScroller)view).refreshView();
		}
	}

	/**
	 * super keeps the string. The widget is only updated when the text passes
	 * CommonUtils.isNumeric, so "abc" leaves the old maximum in place.
	 */
	@Override
	public void setMax(String max, boolean xmlDefine) {
		super.setMax(max, xmlDefine);
		if(CommonUtils.isNumeric(max)){
			((NumberScroller)view).setMax(Integer.parseInt(max));
		}

	}

	@Override
	public void setMin(String min, boolean xmlDefine) {
		super.setMin(min, xmlDefine);
		if(CommonUtils.isNumeric(min)){
			((NumberScroller)view).setMin(Integer.parseInt(min));
		}
	}

	public void setPointerVisible(String value, boolean xmlDefine) {
		if (!xmlDefine) {
			isPointerVisible = value;
		}
		if (!TextUtils.isEmpty(value)) {
			if ("true".equals(value)) {
				((NumberScroller)view).setPointerVisible(true);
			} else if ("false".equals(value)) {
				((NumberScroller)view).setPointerVisible(false);
			}
			((NumberScroller)view).refreshView();
		}
	}

	/**
	 * The progress moves only for numeric text, but super.setValue stores the raw string whatever
	 * it is.
	 */
	@Override
	public void setValue(String value, boolean xmlDefine) {
		super.setValue(value, xmlDefine);
		if(CommonUtils.isNumeric(value)){
			((NumberScroller)view).setProgress(Integer.parseInt(value));
		}
	}

	/**
	 * Runs after the attributes are collected. init must come first so the widget knows its size
	 * before the range, steps and styling are set.
	 */
	@Override
	public void show() {
		super.show();
		NumberScroller numberScroller = (NumberScroller) view;
		numberScroller.init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(height));
		if (!TextUtils.isEmpty(max)) {
			numberScroller.setMax(Integer.parseInt(max));
		} 
		if (!TextUtils.isEmpty(min)) {
			numberScroller.setMin(Integer.parseInt(min));
		}
		if (!TextUtils.isEmpty(step1)) {
			numberScroller.setVelocityStep1(Integer.parseInt(step1));
		}
		if (!TextUtils.isEmpty(step2)) {
			numberScroller.setVelocityStep2(Integer.parseInt(step2));
		}
		if (!TextUtils.isEmpty(step3)) {
			numberScroller.setVelocityStep3(Integer.parseInt(step3));
		}
		if (!TextUtils.isEmpty(length)) {
			numberScroller.setLength(Integer.parseInt(length));
		}
		// The text size is passed through only when size differs from the -100000 value tested
		// here.
		if(size != -100000){
			numberScroller.setTextSize((int)size);
		}
		if (!TextUtils.isEmpty(focusSize)) {
			numberScroller.setTextFocusSize((int) xmlContainer.scaleFont(focusSize));
		}
		if (!TextUtils.isEmpty(color)) {
			numberScroller.setColor(color);
		}
		if (!TextUtils.isEmpty(focusColor)) {
			numberScroller.setFocusColor(focusColor);
		}
		if (!TextUtils.isEmpty(lineColor)) {
			numberScroller.setLineColor(lineColor);
		}
		if (!TextUtils.isEmpty(lineWidth)) {
			numberScroller.setLineWidth(Integer.parseInt(lineWidth));
		}
		if (!TextUtils.isEmpty(lineHeight)) {
			numberScroller.setLineHeight(Integer.parseInt(lineHeight));
		}
		if (!TextUtils.isEmpty(pointerWidth)) {
			numberScroller.setPointerWidth(Float.parseFloat(pointerWidth));
		}
		if (!TextUtils.isEmpty(pointerHeight)) {
		}
		if (!TextUtils.isEmpty(pointer)) {
			numberScroller.setPointerImg(loadImg(pointer));
		}
		if (!TextUtils.isEmpty(enable)){
			if("true".equals(enable)){
				numberScroller.setTouchable(true);
			}else if("false".equals(enable)){
				numberScroller.setTouchable(false);
			}
		}				
		// Applied after enable, so when both are set touchable decides: enable "false" with
		// touchable "true" leaves the widget touchable.
		if (!TextUtils.isEmpty(touchable)){
			if("true".equals(touchable)){
				numberScroller.setTouchable(true);
			}else if("false".equals(touchable)){
				numberScroller.setTouchable(false);
			}
		}
		if (!TextUtils.isEmpty(isPointerVisible)){
			if("true".equals(isPointerVisible)){
				numberScroller.setPointerVisible(true);
			}else if("false".equals(isPointerVisible)){
				numberScroller.setPointerVisible(false);
			}
		}
		if (!TextUtils.isEmpty(isEnlarge)) {
			if ("true".equals(isEnlarge)) {
				numberScroller.setEnlarge(true);
			} else if ("false".equals(isEnlarge)) {
				numberScroller.setEnlarge(false);
			}
		}
		if(CommonUtils.isNumeric(value)){
			numberScroller.setProgress(Integer.parseInt(value));
		}
		// Copies value even when it is not numeric, so getValue() returns exactly what was
		// configured until a touch callback overwrites it.
		operaValue = value;
		numberScroller.refreshView();
	}

}
