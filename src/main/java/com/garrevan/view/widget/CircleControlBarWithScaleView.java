/*
 * Wraps a touchable CircleControlBarWithScale, a circular slider with thumb, scale and text, so it
 * can be configured with string attributes. Styling is kept as strings when isbak is false, and
 * show() converts it and pushes it into the control. While the user drags, the listener installed
 * by setEventListener() copies the control's current data into operaValue. It then runs the
 * conditions of matching move, change or up listeners through DeviceViewHelper. getValue() reports
 * that operaValue, and later setter calls change the control directly and redraw it.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.custom.CircleControlBarWithScale;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;

import java.util.List;

public class CircleControlBarWithScaleView extends BaseView{

	private String margin;  //轨迹距离内边距的距离 
	private String thumbWidth;  //滑动块宽度
	private String thumbHeight;  //滑动块高度
	private String thumbBgImg;  //滑动块背景图片
	private String textMargin;//文本内容和滑动圆弧的距离
	private String unit;   //圆弧的单位显示文字
	private String textSize;  //文本大小
	private String textColor;  //文本字体颜色
	private String progressWidth;  //进度圆弧的线宽
	private String onColor;  //进度颜色
	private String offColor;  //进度未达到的颜色,就是灰色进度条那里的颜色
	private String perAngle;  //灰色进度条每段之间的夹角
	private String startAngle;  //进度圆弧的起始角度
	private String sweepAngle;  //进度圆弧的长度
	private String showProgress;  //是否显示按比例显示的进度
	
	private String outArcWidth;  //外部进度圆弧线条宽度
	private String outArcColor;  //外部进度圆弧颜色
	private String perWidth;  //内圈每段小进度条的宽度(起始位置)
	
	/**
	 * Passed through as text to setColorPercent, so its format is decided by the control.
	 */
	private String colorPercent;
	

	public CircleControlBarWithScaleView(Context context) {
		super(context);
		
		view = new CircleControlBarWithScale(context);
        view.setId(sViewId);
	}
	@Override
	public String getValue() {
		return operaValue;
	}
	
	/**
	 * Redraws the control with its current state without changing any attribute.
	 */
	public void refresh() {
		CircleControlBarWithScale circleControlBarWithScale = (CircleControlBarWithScale) view;
		circleControlBarWithScale.refreshView();
	}
	
	@Override
	public void setBkImg(String bkImg, boolean isbak) {
		if(!TextUtils.isEmpty(bkImg)) {
			CircleControlBarWithScale circleControlBarWithScale = (CircleControlBarWithScale) view;
			if(bkImg.startsWith("#")) circleControlBarWithScale.setmBackColor(bkImg);
			else {
				circleControlBarWithScale.setDrawable(loadImg(bkImg)); 
			}
			circleControlBarWithScale.refreshView();
		}
		
	}
	
	
	@Override
	public void setBkRGBColor(int red, int green, int blue) {
		CircleControlBarWithScale circleControlBarWithScale = (CircleControlBarWithScale) view;
		circleControlBarWithScale.setBkRGBColor(red, green, blue);
		circleControlBarWithScale.refreshView();
	}
	
	public void setColorPercent(String colorPercent, boolean isbak) {
		// Applied to the control immediately. It is kept only for non-backup calls, so show()
		// reapplies the stored text.
		if(!isbak) this.colorPercent = colorPercent;
		if(!TextUtils.isEmpty(colorPercent)) {
			CircleControlBarWithScale circleControlBarWithScale = (CircleControlBarWithScale) view;
			circleControlBarWithScale.setColorPercent(colorPercent);
			circleControlBarWithScale.refreshView();
		}
	}
	
	
	@Override
	public void setEnable(String enable, boolean isbak) {
		super.setEnable(enable, isbak);
		if(!TextUtils.isEmpty(enable)) {
			if("true".equals(enable)) ((CircleControlBarWithScale) view).setTouchable(true);
			else if("false".equals(enable)) ((CircleControlBarWithScale) view).setTouchable(false);
		}
	}
	
	@Override
	public void setEventListener() {
		CircleControlBarWithScale circleControlBarWithScale = (CircleControlBarWithScale) view;
		
		circleControlBarWithScale.setOnCircleProgressChangeListener(new CircleControlBarWithScale.OnCircleProgressChangeListener() {
			@Override
			public void onProgressChanged(CircleControlBarWithScale circleSeekBar,
					int progress) {
				if(listeners == null) return;
				for(Listener temp : listeners) {
					// 实时获得变化后的圆弧的(当前数值)并调用同步到设备
					if(!temp.getType().equals("move") && !temp.getType().equals("change")) continue; 
					// operaValue is written before the condition runs, so anything reading
					// getValue() during executeCondition sees the new value. The value comes from
					// getCurrData(), and the int progress argument is not used.
					operaValue = String.valueOf(circleSeekBar.getCurrData());
					DeviceViewHelper.executeCondition(xmlContainer, temp.getCondition());
				}
			}

			@Override
			public void onStartTrackingTouch(CircleControlBarWithScale circleSeekBar,
					int progress) {
				if(listeners == null) return;
				for(Listener temp : listeners) {
					// 实时获得变化后的圆弧的(当前数值)并调用同步到设备
					if(!temp.getType().equals("move")) continue; 
					operaValue = String.valueOf(circleSeekBar.getCurrData());
					DeviceViewHelper.executeCondition(xmlContainer, temp.getCondition());
				}
			}

			@Override
			public void onStopTrackingTouch(CircleControlBarWithScale circleSeekBar,
					int progress) {
				if(listeners == null) return;
				for(Listener temp : listeners) {
					// 实时获得变化后的圆弧的(当前数值)并调用同步到设备
					if(!temp.getType().equals("up")) continue; 
					operaValue = String.valueOf(circleSeekBar.getCurrData());
					DeviceViewHelper.executeCondition(xmlContainer, temp.getCondition());
				}
			}
		});
	}
	
	@Override
	public void setMax(String max, boolean isbak) {
		try {
			if(!TextUtils.isEmpty(max)) {
				 ((CircleControlBarWithScale) view).setmMax(Float.parseFloat(max));
			}
			super.setMax(max, isbak);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setMin(String min, boolean isbak) {
		try {
			if(!TextUtils.isEmpty(min)) {
				((CircleControlBarWithScale) view).setmMin(Float.parseFloat(min));
			}
			super.setMin(min, isbak);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applied at once and kept only for non-backup calls, so show() reapplies the stored colour.
	 */
	public void setOnColor(String onColor, boolean isbak) {
		if(!isbak) this.onColor = onColor;
		if(!TextUtils.isEmpty(onColor)) {
			CircleControlBarWithScale circleControlBarWithScale = (CircleControlBarWithScale) view;
			circleControlBarWithScale.setmOnColor(onColor);
			circleControlBarWithScale.refreshView();
		}
	}
	
	public void setShowProgress(String showProgress, boolean isbak) {
		if(!isbak) this.showProgress = showProgress;
		if(!TextUtils.isEmpty(showProgress)) {
			CircleControlBarWithScale circleControlBarWithScale = (CircleControlBarWithScale) view;
			// Only exact lowercase strings change the flag, but any other non-empty text still
			// triggers a redraw.
			if("true".equals(showProgress)) circleControlBarWithScale.setShowProgress(true);
			else if("false".equals(showProgress)) circleControlBarWithScale.setShowProgress(false);
			circleControlBarWithScale.refreshView();
		}
	}
	
	@Override
	public void setValue(String value, boolean isbak) {
		super.setValue(value, isbak);
		if(!TextUtils.isEmpty(value)) {
			CircleControlBarWithScale circleControlBarWithScale = (CircleControlBarWithScale) view;
			try {
				if(!TextUtils.isEmpty(value)) {
					circleControlBarWithScale.setCurrData(Integer.valueOf(value));
				}
			} catch (NumberFormatException e) {
				LogUtils.logWarn("CircleControlBar", "setValue error:" + e.getMessage());
			}
			circleControlBarWithScale.refreshView();
		}
	}
	
	@Override
	public void show() {
		// bkImg is hidden from super.show() for that call only, then restored for the control's
		// own background handling.
		String temp = bkImg;
		bkImg = null;
		super.show();
		bkImg = temp;
		
		CircleControlBarWithScale circleControlBarWithScale = (CircleControlBarWithScale) view;
       
        if(!TextUtils.isEmpty(bkImg)) {
        	if(bkImg.startsWith("#")){
        		circleControlBarWithScale.setmBackColor(bkImg);
        		circleControlBarWithScale.setShowBackground(true);
        	}
        	else {
        		Drawable drawable = loadImg(bkImg);
        		// A null drawable leaves the background flag unchanged.
        		if(null != drawable) {
        			circleControlBarWithScale.setDrawable(drawable); 
        			circleControlBarWithScale.setShowBackground(true);
        		}
        	}
        }
        
        if(!TextUtils.isEmpty(margin)) circleControlBarWithScale.setmMargin((int)(xmlContainer.parseDimension(margin)));
        if(!TextUtils.isEmpty(thumbWidth)) circleControlBarWithScale.setThumbWidth((int)(xmlContainer.parseDimension(thumbWidth)));
        if(!TextUtils.isEmpty(thumbHeight)) circleControlBarWithScale.setThumbHeight((int)(xmlContainer.parseDimension(thumbHeight)));
        if(!TextUtils.isEmpty(unit)) circleControlBarWithScale.setUnit(unit);
		// The thumb image is loaded on each show() and gets its own redraw before the remaining
		// attributes are applied.
		if(!TextUtils.isEmpty(thumbBgImg)) {
			circleControlBarWithScale.setmThumbBitmap(loadImg(thumbBgImg));
			circleControlBarWithScale.refreshView();
		}
		if(!TextUtils.isEmpty(textMargin)) circleControlBarWithScale.setmTextMargin((int)(xmlContainer.parseDimension(textMargin)));
		// Text size keeps the float from parseDimension, unlike the int-cast dimensions around it.
		if(!TextUtils.isEmpty(textSize)) circleControlBarWithScale.setTextSize(xmlContainer.parseDimension(textSize));
		if(!TextUtils.isEmpty(textColor)) circleControlBarWithScale.setTextColor(textColor);
        if(!TextUtils.isEmpty(progressWidth)) circleControlBarWithScale.setmProgressWidth((int)(xmlContainer.parseDimension(progressWidth)));
        if(!TextUtils.isEmpty(onColor)) circleControlBarWithScale.setmOnColor(onColor);
        if(!TextUtils.isEmpty(colorPercent)) circleControlBarWithScale.setColorPercent(colorPercent);
        if(!TextUtils.isEmpty(offColor)) circleControlBarWithScale.setmOffColor(offColor);
        if(!TextUtils.isEmpty(perAngle)) circleControlBarWithScale.setmPerAngle(Integer.parseInt(perAngle));
        // max and min are set before the current value. A non-numeric max or min, like a
        // non-integer perAngle, startAngle or sweepAngle, throws out of show(); only the value
        // parse is caught.
        if(!TextUtils.isEmpty(max)) circleControlBarWithScale.setmMax(Float.parseFloat(max));
        if(!TextUtils.isEmpty(min)) circleControlBarWithScale.setmMin(Float.parseFloat(min));
        try {
        	// Uses Integer.valueOf like setValue, so a decimal value is logged and the control
        	// keeps its old data.
        	if(!TextUtils.isEmpty(value)) circleControlBarWithScale.setCurrData(Integer.valueOf(value));
        } catch (NumberFormatException e) {
        	LogUtils.logWarn("CircleControlBar", "show value error:" + e.getMessage());
        }
        if(!TextUtils.isEmpty(startAngle)) circleControlBarWithScale.setmStartAngle(Integer.parseInt(startAngle));
        if(!TextUtils.isEmpty(sweepAngle)) circleControlBarWithScale.setmSweepAngle(Integer.parseInt(sweepAngle));
        if(!TextUtils.isEmpty(perWidth)) circleControlBarWithScale.setmPerWidth((int)(xmlContainer.parseDimension(perWidth)));
        if(!TextUtils.isEmpty(outArcWidth)) circleControlBarWithScale.setmOutArcWidth((int)(xmlContainer.parseDimension(outArcWidth)));
        if(!TextUtils.isEmpty(outArcColor)) circleControlBarWithScale.setmOutArcColor(outArcColor);
        if(!TextUtils.isEmpty(showProgress)) circleControlBarWithScale.setShowProgress(Boolean.parseBoolean(showProgress));
        
        // Single redraw once each stored attribute has been pushed into the control.
        circleControlBarWithScale.refreshView();
	}

}
