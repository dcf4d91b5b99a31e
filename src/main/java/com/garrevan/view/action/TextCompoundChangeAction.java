/*
 * Runs the parent change and then sets the four compound images of the target TextView, loading
 * each named file as a product drawable for the page's device.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.TextView;

/**
 * 文字前后图标改变动作类
 */
public class TextCompoundChangeAction extends ChangeAction {

	private String leftImg;
	
	private String rightImg;
	
	private String topImg;
	
	private String bottomImg;
	
	/**
	 * A null or empty name gives null, so null is passed for that side.
	 */
	private Drawable loadImg(BaseDevice devInfo, String filename) {
		Drawable img = null;
		if (!TextUtils.isEmpty(filename)){
			img = ImageStorageUtils.loadProductDrawable(devInfo, filename);
		}
		return img;
	}
	
	/**
	 * Takes exactly two arguments, so Java picks it for two-argument calls, while calls with extra
	 * params go to the inherited varargs perform.
	 */
	public boolean perform(XmlContainer container, Context ctx) {
		boolean flag = super.perform(container, ctx);
		// A failed parent change, or no image configured at all, ends with true and leaves the
		// view as it was.
		if (!flag) {
			return true;
		}
		if (leftImg == null && rightImg == null 
				&& topImg == null && bottomImg == null) {
			return true;
		}
		
		Drawable left = loadImg(container.getPageInfo(), leftImg);
		Drawable right = loadImg(container.getPageInfo(), rightImg);
		Drawable top = loadImg(container.getPageInfo(), topImg);
		Drawable bottom = loadImg(container.getPageInfo(), bottomImg);
		
		BaseView targetView = this.targetView;
		if (targetView == null) {
			LogUtils.error("TextCompoundChangeAction","target have not seted");
			return false;
		} else {
			TextView target = (TextView)targetView;
			target.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		}
		return true;
	}
}
