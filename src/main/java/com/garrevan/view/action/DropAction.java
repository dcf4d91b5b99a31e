/*
 * Performs a drag of the view named from onto the view named name by passing both names to
 * DeviceViewHelper.showDropValue.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.widget.BaseView;

/**
 * 执行一个拖动动作
 */
public class DropAction extends BaseAction {
	private String from; // 被拖动控件的名称
	
	@Override
	public boolean perform(XmlContainer container, Context context, Object ... args) {
		// 目标控件
		BaseView target = container.findView(name);
		BaseView fromView = container.findView(from);
		// The helper receives names, not views, so both are looked up here only to check they
		// exist; if either is missing, the action returns false.
		if(target != null && fromView != null) {
			// 交给Helper处理
			DeviceViewHelper.showDropValue(container, name, from);
			return true;
		}
		return false;
	}
}
