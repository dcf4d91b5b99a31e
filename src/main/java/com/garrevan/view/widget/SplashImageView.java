/*
 * Wraps a SplashImage widget as a BaseView: touch callbacks run the conditions of matching
 * listeners, and show applies the configured size, pointer, speed and image. Move events run every
 * "move" listener; stop events run "stop" listeners only when isUp is true. getValue reports
 * operaValue, which show copies from value.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.SplashImage;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;

public class SplashImageView extends BaseView{

	private String pointer; //指针图片资源
	private String pointerWidth; //指针宽
	private String pointerHeight; //指针高
	private String speed;

	public SplashImageView(Context context) {
		super(context);
		// Later casts of view to SplashImage rely on this assignment.
		view = new SplashImage(context);
		view.setId(sViewId);
	}

	@Override
	public String getValue() {
		return operaValue;
	}

	@Override
	public void setColor(String data,boolean fromRule) {
		super.setColor(data,fromRule);
	}

	@Override
	public void setEventListener() {
		((SplashImage) view).setSplashListener(new SplashImage.OnSplashChangeListener() {

			@Override
			public void onProgressTrackingTouch(SplashImage seekBar, int progress) {
				// With no listeners set, touch events are ignored.
				if (listeners == null) {
					return;
				}
				for (Listener listener : listeners) {
					if(listener.getType().equals("move")){
						DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
					}
				}
			}

			@Override
			public void onStopTrackingTouch(SplashImage seekBar, boolean isUp) {
				if (listeners == null) {
					return;
				}
				// A stop callback with isUp false runs nothing.
				if(isUp){
					for (Listener listener : listeners) {
						if(listener.getType().equals("stop")){
							DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
						}
					}
				}
			}

		});
	}

	@Override
	public void show() {
		super.show();
		SplashImage splashImage = (SplashImage)view;
		// Width and height are rounded before init, ahead of the setters below.
		splashImage.init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(this.height));
		// Null or empty settings are skipped, so the widget keeps its own values.
		if(!TextUtils.isEmpty(pointerWidth))
			splashImage.setPointerWidth((int) xmlContainer.scaleFont(pointerWidth));
		if(!TextUtils.isEmpty(pointerHeight))
			splashImage.setPointerHeight((int) xmlContainer.scaleFont(pointerHeight));
		// Speed is scaled through scaleFont like the pointer sizes, then truncated to int.
		if(!TextUtils.isEmpty(speed))
			splashImage.setSpeed((int) xmlContainer.scaleFont(speed));
		if(!TextUtils.isEmpty(pointer))
			splashImage.setDrawable(loadImg(pointer));
		operaValue = value;
		splashImage.refreshView();
	}

}
