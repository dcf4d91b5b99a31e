package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 横向占位条：背景图上按当前值在最小值与最大值之间的比例画进度，可在进度末端显示气泡图
 */
public class HolderBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable drawable;
	private Drawable bubbleDrawable;
	private boolean showBubble;
	private float min = 0;
	private float max = 100;
	private float currData = 0;

	public HolderBar(Context context) {
		super(context);
		paint.setColor(Color.parseColor("#3e93f5"));
	}

	public void setColor(String color) {
		if (color != null) {
			paint.setColor(Color.parseColor(color));
		}
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public void setBubbleDrawable(Drawable drawable) {
		this.bubbleDrawable = drawable;
	}

	public void setShowBubble(boolean showBubble) {
		this.showBubble = showBubble;
	}

	public void setMax(float max) {
		this.max = max;
	}

	public void setMin(float min) {
		this.min = min;
	}

	public void setCurrData(float currData) {
		this.currData = currData;
	}

	public void refreshView() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (drawable != null) {
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
		}
		float ratio = max > min ? (Math.max(min, Math.min(max, currData)) - min) / (max - min) : 0;
		float end = w * ratio;
		canvas.drawRect(0, 0, end, h, paint);
		if (showBubble && bubbleDrawable != null) {
			int half = h / 2;
			bubbleDrawable.setBounds((int) end - half, 0, (int) end + half, h);
			bubbleDrawable.draw(canvas);
		}
	}
}
