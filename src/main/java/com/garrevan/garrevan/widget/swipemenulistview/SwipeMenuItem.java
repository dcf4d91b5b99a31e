package com.garrevan.garrevan.widget.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单中的一项: 背景, 宽度(px), 文字及其大小(sp)和颜色.
 */
public class SwipeMenuItem {

	final Context context;
	Drawable background;
	int width;
	String title;
	int titleSize;
	int titleColor;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
}
