/*
 * Wraps a CircleBar drawing so it can be configured with string attributes. Setters that take an
 * isbak flag apply the value to the bar at once. They keep it in a field only when isbak is false,
 * so a later show() reapplies it. show() converts each non-empty field of this class, plus the
 * inherited background, range and value, into the bar's own types. It ends with a single
 * refreshView().
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.custom.CircleBar;

public class CircleBarView extends BaseView {
	
	/**
	 * Dimension strings (this one, progressWidth, perWidth, outArcWidth) go through
	 * xmlContainer.parseDimension in show() and are then cast to int, so a result of 12.7 becomes
	 * 12.
	 */
	private String margin;  //轨迹距离内边距的距离 
	private String progressWidth;  //进度圆弧的线宽
	private String onColor;  //进度颜色
	private String offColor;  //进度未达到的颜色,就是灰色进度条那里的颜色
	/**
	 * perAngle, startAngle and sweepAngle must hold plain integers, because show() reads them with
	 * Integer.parseInt.
	 */
	private String perAngle;  //灰色进度条每段之间的夹角
	private String startAngle;  //进度圆弧的起始角度
	private String sweepAngle;  //进度圆弧的长度
	private String showProgress;  //是否显示按比例显示的进度
	
	private String outArcWidth;  //外部进度圆弧线条宽度
	private String outArcColor;  //外部进度圆弧颜色
	private String perWidth;  //内圈每段小进度条的宽度(起始位置)
	
	public CircleBarView(Context context) {
		super(context);
		view = new CircleBar(context);
        view.setId(sViewId);
	}

	@Override
	public void setBkImg(String bkImg, boolean isbak) {
		if(!TextUtils.isEmpty(bkImg)) {
			CircleBar circleBar = (CircleBar) view;
			if(bkImg.startsWith("#")) circleBar.setmBackColor(bkImg);
			else circleBar.setDrawable(loadImg(bkImg)); 
			circleBar.refreshView();
		}
	}
	
	@Override
	public void setBkRGBColor(int red, int green, int blue) {
		CircleBar circleBar = (CircleBar) view;
		circleBar.setBkRGBColor(red, green, blue);
		circleBar.refreshView();
	}

	/**
	 * Applied to the bar immediately. When isbak is true the field keeps its old value, so a later
	 * show() restores that old colour instead.
	 */
	public void setOnColor(String onColor, boolean isbak) {
		if(!isbak) this.onColor = onColor;
		if(!TextUtils.isEmpty(onColor)) {
			CircleBar circleBar = (CircleBar) view;
			circleBar.setmOnColor(onColor);
			circleBar.refreshView();
		}
	}
	
	public void setShowProgress(String showProgress, boolean isbak) {
		if(!isbak) this.showProgress = showProgress;
		if(!TextUtils.isEmpty(showProgress)) {
			CircleBar circleBar = (CircleBar) view;
			// Only the exact lowercase strings switch the flag, so "TRUE" is ignored here even
			// though show() accepts it through Boolean.parseBoolean. The bar is redrawn either
			// way.
			if("true".equals(showProgress)) circleBar.setShowProgress(true);
			else if("false".equals(showProgress)) circleBar.setShowProgress(false);
			circleBar.refreshView();
		}
	}
	
	@Override
	public void setValue(String value, boolean isbak) {
		super.setValue(value, isbak);
		if(!TextUtils.isEmpty(value)) {
			CircleBar circleBar = (CircleBar) view;
			try {
				if(!TextUtils.isEmpty(value)) {
					circleBar.setCurrData(Float.parseFloat(value));
				}
			} catch (NumberFormatException e) {
				LogUtils.logWarn("CircleBarView", "setValue error:" + e.getMessage());
			}
			circleBar.refreshView();
		}
	}
	
	@Override
	public void show() {
		// bkImg is cleared only for the duration of super.show(), so that call does not see it. It
		// is then restored so the bar's own background handling below can use it.
		String temp = bkImg;
		bkImg = null;
		super.show();
		bkImg = temp;
		
        CircleBar circleBar = (CircleBar) view;
       
        if(!TextUtils.isEmpty(bkImg)) {
        	if(bkImg.startsWith("#")) {
        		circleBar.setmBackColor(bkImg);
        		circleBar.setShowBackground(true);
        	}
        	else {
        		Drawable drawable = loadImg(bkImg);
        		// When the image cannot be loaded, the background flag is left as it was.
        		if(null != drawable) {
        			circleBar.setDrawable(drawable); 
        			circleBar.setShowBackground(true);
        		}
        	}
        }
        
        if(!TextUtils.isEmpty(margin)) circleBar.setmMargin((int)(xmlContainer.parseDimension(margin)));
        if(!TextUtils.isEmpty(progressWidth)) circleBar.setmProgressWidth((int)(xmlContainer.parseDimension(progressWidth)));
        if(!TextUtils.isEmpty(onColor)) circleBar.setmOnColor(onColor);
        if(!TextUtils.isEmpty(offColor)) circleBar.setmOffColor(offColor);
        // Only the value parse below is guarded. A non-integer perAngle, startAngle or sweepAngle,
        // or a non-numeric max or min, throws NumberFormatException out of show() before
        // refreshView() runs.
        if(!TextUtils.isEmpty(perAngle)) circleBar.setmPerAngle(Integer.parseInt(perAngle));
        if(!TextUtils.isEmpty(max)) circleBar.setmMax(Float.parseFloat(max));
        if(!TextUtils.isEmpty(min)) circleBar.setmMin(Float.parseFloat(min));
        try {
        	if(!TextUtils.isEmpty(value)) circleBar.setCurrData(Float.parseFloat(value));
        } catch (NumberFormatException e) {
        	LogUtils.logWarn("CircleBarView", "show value error:" + e.getMessage());
        }
        if(!TextUtils.isEmpty(startAngle)) circleBar.setmStartAngle(Integer.parseInt(startAngle));
        if(!TextUtils.isEmpty(sweepAngle)) circleBar.setmSweepAngle(Integer.parseInt(sweepAngle));
        
        if(!TextUtils.isEmpty(perWidth)) circleBar.setmPerWidth((int)(xmlContainer.parseDimension(perWidth)));
        if(!TextUtils.isEmpty(outArcWidth)) circleBar.setmOutArcWidth((int)(xmlContainer.parseDimension(outArcWidth)));
        if(!TextUtils.isEmpty(outArcColor)) circleBar.setmOutArcColor(outArcColor);
        if(!TextUtils.isEmpty(showProgress)) circleBar.setShowProgress(Boolean.parseBoolean(showProgress));
        
        // One redraw after all attributes are set, rather than one per setter call.
        circleBar.refreshView();
    }

}
