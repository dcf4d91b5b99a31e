/*
 * Drives a FloatingMenuView. On show() it is created once from ViewGlobal.context, positioned,
 * given each child's view as a menu item, then displayed. close() closes the children and removes
 * the menu.
 */
package com.garrevan.view.widget;

import android.content.Context;

import com.garrevan.view.custom.FloatingMenuView;
import com.garrevan.view.helper.ViewGlobal;

public class FloatMenuView extends BaseView {

	private String initX;

	private String initY;

	private String orientation;

	public FloatMenuView(Context context) {
		super(context);
	}

	@Override
	public void close() {
		for (BaseView baseView : children) {
			baseView.close();
		}
		((FloatingMenuView) view).removeMenu();
	}

	public String getInitX() {
		return initX;
	}

	public String getInitY() {
		return initY;
	}

	public void setInitX(String initX) {
		this.initX = initX;
	}

	public void setInitY(String initY) {
		this.initY = initY;
	}

	@Override
	public void show() {
		// The menu view is created lazily and reused on later calls.
		if (view == null) {
			view = new FloatingMenuView(ViewGlobal.context);
		}
		FloatingMenuView concentricMenuView = (FloatingMenuView) view;
		if (initX != null && initY != null) {
			// The position is set only when both coordinates are present; each is parsed as an
			// int.
			concentricMenuView.setInitPos(Integer.parseInt(initX), Integer.parseInt(initY));
		}

		if (orientation != null) {
			concentricMenuView.setOrientation(Integer.parseInt(orientation));
		}

		if (children == null) {
			// With no children, the menu is configured but showMenu() is never called.
			return;
		}

		for (BaseView baseView : children) {
			// Each child's view is added as a menu item before that child's own show() runs.
			concentricMenuView.addMenuItem(baseView.view);
			baseView.show();
		}

		concentricMenuView.showMenu();
	}

}
