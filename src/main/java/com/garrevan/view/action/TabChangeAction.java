/*
 * Runs the parent change and, when it succeeds, switches the target TabsView to the configured
 * position.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.TabsView;

/**
 * 用于标签切换时改变控件
 */
public class TabChangeAction extends ChangeAction {

	/**
	 * Must parse as an int; it is parsed on each perform, and null leaves the tab unchanged.
	 */
	private String position;
	
	@Override
	public boolean perform(XmlContainer container, Context ctx, Object... param) {
		boolean flag = super.perform(container, ctx, param);
		if (flag) {
			LogUtils.info("TabChangeAction", "position=" + position);
			if (position != null) {
				TabsView tab = (TabsView) targetView;					
				tab.changTab(Integer.valueOf(position));
			}
		}
		return true;
	}
}
