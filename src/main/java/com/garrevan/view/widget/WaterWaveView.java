/*
 * Adapts a WaterWave custom view to the BaseView widget API. Setters pass each value to the
 * superclass, then forward it to the wave at once when it is non-empty or numeric. show()
 * initializes the wave with the rounded w and height, pushes every stored setting, and redraws it.
 * The bubble image and bubble count take effect only once both are known.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.WaterWave;

public class WaterWaveView extends BaseView {

	private String waveHeight;// 波浪高度
	private String waveWidth;// 波浪宽度
	private String pupple;// 气泡
	private String puppleNum;// 气泡数量

	public WaterWaveView(Context context) {
		super(context);
		view = new WaterWave(context);
		view.setId(BaseView.sViewId);
	}
	
	@Override
	public String getValue() {
		// Returns operaValue, which show() sets to the value it last displayed.
		return operaValue;
	}

	@Override
	public void setColor(String color, boolean isList) {
		super.setColor(color, isList);
		if (!TextUtils.isEmpty(color)) {
			((WaterWave) view).setColor(color);
		}
	}

	@Override
	public void setMax(String max, boolean isList) {
		super.setMax(max, isList);
		if (CommonUtils.isNumeric(max)) {
			((WaterWave) view).setMax(Integer.parseInt(max));
		}
	}

	@Override
	public void setMin(String min, boolean isList) {
		super.setMin(min, isList);
		if (CommonUtils.isNumeric(min)) {
			((WaterWave) view).setMin(Integer.parseInt(min));
		}
	}

	/**
	 * 更换气泡
	 * 
	 * @param src
	 *            路径
	 * @param isList
	 *            是否为列表
	 */
	public void setPupple(String src, boolean isList) {
		if (!isList) {
			// In list mode the image goes to the wave but is not stored, so a later show() will
			// not reapply it.
			pupple = src;
		}
		// Nothing happens until a bubble count exists, because the wave takes the image and count
		// together.
		if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(puppleNum)) {
			Drawable bitmap = loadImg(src);
			// 先按宽高初始化
			((WaterWave) view).init(CommonUtils.roundToInt(w),
					CommonUtils.roundToInt(height));
			((WaterWave) view).changePupple(bitmap);
		}
	}

	/**
	 * 更换气泡数目
	 * 
	 * @param src
	 *            数目
	 * @param isList
	 *            是否为列表
	 */
	public void setPuppleNum(String src, boolean isList) {
		if (!isList) {
			// As in setPupple, list mode skips storing, so show() falls back to the stored count
			// or to 1.
			puppleNum = src;
		}
		if (!TextUtils.isEmpty(puppleNum) && !TextUtils.isEmpty(pupple)) {
			int num = 0;
			if (!TextUtils.isEmpty(puppleNum)) {
				// parseInt throws NumberFormatException if the stored count is not an integer.
				num = Integer.parseInt(puppleNum);
			}
			Drawable bitmap = loadImg(pupple);
			// 先按宽高初始化
			((WaterWave) view).init(CommonUtils.roundToInt(w),
					CommonUtils.roundToInt(height));
			((WaterWave) view).setPuppleList(bitmap, num);
		}
	}

	@Override
	public void setValue(String value, boolean isList) {
		super.setValue(value, isList);
		if (CommonUtils.isNumeric(value)) {
			((WaterWave) view).setProgress(Integer.parseInt(value));
		}
	}

	@Override
	public void show() {
		super.show();
		WaterWave wave = (WaterWave) view;
		// init comes first so that the later size-based settings work on the current rounded w and
		// height.
		wave.init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(height));
		if (!TextUtils.isEmpty(max)) {
			wave.setMax(Integer.parseInt(max));
		}
		if (!TextUtils.isEmpty(min)) {
			wave.setMin(Integer.parseInt(min));
		}
		if (!TextUtils.isEmpty(waveWidth)) {
			wave.setmWaveWidth((int) xmlContainer.parseDimension(waveWidth));
		}
		if (!TextUtils.isEmpty(waveHeight)) {
			wave.setmWaveHeight((int) xmlContainer.parseDimension(waveHeight));
		}
		if (!TextUtils.isEmpty(color)) {
			wave.setColor(color);
		}
		if (!TextUtils.isEmpty(pupple)) {
			// With an image but no count, one bubble is shown; for example, pupple set and
			// puppleNum empty gives num = 1.
			int num = 1;
			if (!TextUtils.isEmpty(puppleNum)) {
				num = Integer.parseInt(puppleNum);
			}
			Drawable bitmap = loadImg(pupple);
			wave.setPuppleList(bitmap, num);
		}
		if (CommonUtils.isNumeric(value)) {
			wave.setProgress(Integer.parseInt(value));
		}
		operaValue = value;
		wave.refreshView();
	}
}
