package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * 渐变色条：按颜色与位置画横向渐变，值（0~100）为显示的长度百分比，设置了时长时渐变到新值
 */
public class Gradient extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int[] colors;
	private float[] positions;
	/** 当前显示的值 */
	private float current = 0;
	/** 目标值 */
	private float target = 0;
	/** 变化时长（秒） */
	private float duration = 0;
	private long startTime;
	private float startValue;

	public Gradient(Context context) {
		super(context);
	}

	/**
	 * @param colors 逗号分隔的颜色
	 */
	public void setColors(String colors) {
		if (colors == null) {
			return;
		}
		String[] parts = colors.split(",");
		this.colors = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			this.colors[i] = Color.parseColor(parts[i].trim());
		}
		invalidate();
	}

	/**
	 * @param locations 逗号分隔的颜色位置（0~1），与颜色一一对应
	 */
	public void setValues(String locations) {
		if (locations == null) {
			positions = null;
			return;
		}
		String[] parts = locations.split(",");
		positions = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			positions[i] = Float.parseFloat(parts[i].trim());
		}
		invalidate();
	}

	/**
	 * 重置变化时长
	 */
	public void setHasDuration(String time) {
		duration = time == null ? 0 : Float.parseFloat(time);
	}

	/**
	 * @param value 值（0~100）
	 * @param time 变化时长（秒），为空时使用已设置的时长
	 * @param refresh 是否以动画变化
	 */
	public void setValue(float value, String time, boolean refresh) {
		if (time != null) {
			duration = Float.parseFloat(time);
		}
		target = Math.max(0, Math.min(100, value));
		if (refresh && duration > 0) {
			startValue = current;
			startTime = System.currentTimeMillis();
		} else {
			current = target;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (current != target) {
			float done = (System.currentTimeMillis() - startTime) / (duration * 1000);
			current = done >= 1 ? target : startValue + (target - startValue) * done;
			if (current != target) {
				postInvalidateOnAnimation();
			}
		}
		if (colors == null || colors.length < 2 || getWidth() == 0) {
			return;
		}
		float[] pos = positions != null && positions.length == colors.length ? positions : null;
		paint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, pos, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth() * current / 100, getHeight(), paint);
	}
}
