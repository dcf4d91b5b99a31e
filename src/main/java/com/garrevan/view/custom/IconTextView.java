package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 底部标签：文字上方画图标，选中程度（0~1）决定选中图标的透明度
 */
public class IconTextView extends TextView {

	private Drawable icon;
	private float iconAlpha = 0;

	public IconTextView(Context context) {
		super(context);
	}

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIcon(int resId) {
		icon = getResources().getDrawable(resId, getContext().getTheme());
		setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		setIconAlpha(iconAlpha);
	}

	public void setIconAlpha(float alpha) {
		iconAlpha = Math.max(0, Math.min(1, alpha));
		if (icon != null) {
			icon.setAlpha((int) (127 + 128 * iconAlpha));
		}
		invalidate();
	}
}
