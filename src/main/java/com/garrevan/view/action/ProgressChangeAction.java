/*
 * Extends the change action for progress bars so it can also show or hide the pointer after the
 * base change runs.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.ProgressView;

/**
 * 进度条专用变更动作
 */
public class ProgressChangeAction extends ChangeAction {
	
	private String showPointer; //显示进度条指针

	/**
	 * Has no varargs parameter, so it overloads rather than overrides the base perform.
	 */
	public boolean perform(XmlContainer container, Context ctx) {
		boolean retValue = super.perform(container, ctx);
		if (retValue) {
			if (showPointer != null) {
				// Only "true" shows the pointer; any other non-null value hides it.
				if ("true".equals(showPointer)) {
					((ProgressView) targetView).setShowPointer(true);
				} else {
					((ProgressView) targetView).setShowPointer(false);
				}
			}
		}
		return true;
	}
}
