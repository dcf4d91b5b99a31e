/*
 * Shows the view named by name, returning false if it is missing.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;

/**
 * 显示一个支持直接显示的View控件，如 Dialog
 */
public class DialogAction extends BaseAction {
	
	@Override
	public boolean perform(XmlContainer container, Context context, Object ... args) {
		// 目标View,比如一个popup
		BaseView target = container.findView(name);
		if(target == null) {
			return false;
		}
		// A view that is already showing is cleared first, so show starts it afresh.
		if(target.isShowing()) {
			target.clear();
		}
		target.show();
		return true;
	}
}
