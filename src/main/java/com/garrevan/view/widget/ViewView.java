/*
 * Wraps a plain Android View as this widget's `view`, giving it an id from BaseView.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.View;

/**
 * 视图
 * 
 */
public class ViewView extends BaseView {

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public ViewView(Context context) {
		super(context);
		view = new View(context);
		// The id is read from the class-wide field `BaseView.sViewId` when the object is built.
		view.setId(BaseView.sViewId);
	}
}
