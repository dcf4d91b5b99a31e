/*
 * Closes the view with the given name; if no view has that name, clears the action of that name
 * instead. Always returns true, even when neither is found.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;

/**
 * 关闭Dialog，Popup等支持直接关闭的View控件
 */
public class CloseAction extends BaseAction {
	
	@Override
	public boolean perform(XmlContainer container, Context context, Object ... args) {
		BaseView target = container.findView(name);
		if(target != null) {
			target.close();
		}else {
			BaseAction action = container.getAction(name);
			if(action != null) {
				action.clear();
			}
		}
		return true;
	}
}
