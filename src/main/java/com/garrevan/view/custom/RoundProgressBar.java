package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度（0~100）：从起始角度画进度弧，起始角度可逐步递减形成转动
 */
public class RoundProgressBar extends View {

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private int progress = 0;
	private int startAngle = 90;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.parseColor("#33ffffff"));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(Color.WHITE);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}


	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
		postInvalidate();
	}

	/**
	 * 起始角度减小一步，转动一格
	 */
	public void startAngleReduce() {
		startAngle = (startAngle - 10 + 360) % 360;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 12f);
		ringPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeWidth(stroke);
		rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		canvas.drawArc(rect, 0, 360, false, ringPaint);
		canvas.drawArc(rect, startAngle, 360 * progress / 100f, false, progressPaint);
	}
}
