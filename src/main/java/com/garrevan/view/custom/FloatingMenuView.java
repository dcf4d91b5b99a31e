package com.garrevan.view.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 浮动菜单：菜单项排成一行或一列，显示在初始位置
 */
public class FloatingMenuView extends LinearLayout {

	public FloatingMenuView(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	/**
	 * 菜单的初始位置
	 */
	public void setInitPos(int x, int y) {
		setX(x);
		setY(y);
	}

	public void addMenuItem(View item) {
		ViewGroup parent = (ViewGroup) item.getParent();
		if (parent != null) {
			parent.removeView(item);
		}
		addView(item);
	}

	public void showMenu() {
		setVisibility(View.VISIBLE);
	}

	public void removeMenu() {
		removeAllViews();
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}
}
