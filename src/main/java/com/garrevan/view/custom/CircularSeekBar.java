package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.ImageStorageUtils;

/**
 * 圆弧拖动条：在起止角度之间画底弧与进度弧，可拖动改变进度，进度越过终点时圈数加一
 */
public class CircularSeekBar extends View {

	public interface OnCircularSeekBarChangeListener {

		void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser, int rotate);

		void onStartTrackingTouch(CircularSeekBar seekBar);

		void onStopTrackingTouch(CircularSeekBar circularSeekBar, int progress, boolean fromUser, int rotate);
	}

	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private BaseDevice device;
	private Drawable pointerDrawable;
	private OnCircularSeekBarChangeListener listener;
	private boolean opera;
	private boolean showPointer = true;
	private int min = 0;
	protected int max = 100;
	private int progress = 0;
	/** 当前圈数，从1开始 */
	private int rotate = 1;
	private int startAngle = 0;
	private int endAngle = 360;
	private float stroke = 10;

	public CircularSeekBar(Context context) {
		super(context);
		backPaint.setStyle(Paint.Style.STROKE);
		backPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(Color.parseColor("#3e93f5"));
	}

	public void setDevice(BaseDevice device) {
		this.device = device;
	}

	/**
	 * @param width 宽
	 * @param height 高
	 * @param stroke 弧线宽度
	 * @param pointer 滑块图片，为空时不画滑块
	 */
	public void init(int width, int height, int stroke, String pointer) {
		if (stroke > 0) {
			this.stroke = stroke;
		}
		backPaint.setStrokeWidth(this.stroke);
		progressPaint.setStrokeWidth(this.stroke);
		float inset = this.stroke;
		arcRect.set(inset, inset, Math.max(width, 1) - inset, Math.max(height, 1) - inset);
		if (pointer != null && device != null) {
			pointerDrawable = ImageStorageUtils.loadProductDrawable(device, pointer);
		}
		invalidate();
	}

	public void setBkImg(String color) {
		backPaint.setColor(Color.parseColor(color));
		invalidate();
	}

	public void setOpera(boolean opera) {
		this.opera = opera;
	}

	public void setShowPointer(boolean show) {
		this.showPointer = show;
		invalidate();
	}

	public void setOnCircularSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
		invalidate();
	}

	public void setEndAngle(int endAngle) {
		this.endAngle = endAngle;
		invalidate();
	}

	public void setMin(int min) {
		this.min = min;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = Math.max(min, Math.min(max, progress));
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	private float sweep() {
		int span = endAngle > startAngle ? endAngle - startAngle : 360 - startAngle + endAngle;
		return max == min ? 0 : span * (progress - min) / (float) (max - min);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int span = endAngle > startAngle ? endAngle - startAngle : 360 - startAngle + endAngle;
		canvas.drawArc(arcRect, startAngle, span, false, backPaint);
		float sweep = sweep();
		canvas.drawArc(arcRect, startAngle, sweep, false, progressPaint);
		if (showPointer && pointerDrawable != null) {
			double angle = Math.toRadians(startAngle + sweep);
			int cx = (int) (arcRect.centerX() + arcRect.width() / 2 * Math.cos(angle));
			int cy = (int) (arcRect.centerY() + arcRect.height() / 2 * Math.sin(angle));
			int half = (int) stroke;
			pointerDrawable.setBounds(cx - half, cy - half, cx + half, cy + half);
			pointerDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!opera || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTracking();
			moveTo(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			moveTo(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			moveTo(event.getX(), event.getY());
			stopTracking();
			return true;
		case MotionEvent.ACTION_CANCEL:
			stopTracking();
			return true;
		default:
			return false;
		}
	}

	private void moveTo(float x, float y) {
		int span = endAngle > startAngle ? endAngle - startAngle : 360 - startAngle + endAngle;
		double angle = Math.toDegrees(Math.atan2(y - arcRect.centerY(), x - arcRect.centerX()));
		double offset = ((angle - startAngle) % 360 + 360) % 360;
		if (offset > span) {
			return;
		}
		moveProgress(min + (int) Math.round(offset * (max - min) / span));
	}

	protected void startTracking() {
		if (listener != null) {
			listener.onStartTrackingTouch(this);
		}
	}

	protected void stopTracking() {
		if (listener != null) {
			listener.onStopTrackingTouch(this, progress, true, rotate);
		}
	}

	/** 拖动到新进度：进度越过终点时圈数加一，退回时减一 */
	protected void moveProgress(int newProgress) {
		if (progress > max - (max - min) / 4 && newProgress < min + (max - min) / 4) {
			rotate++;
		} else if (progress < min + (max - min) / 4 && newProgress > max - (max - min) / 4 && rotate > 1) {
			rotate--;
		}
		progress = newProgress;
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, progress, true, rotate);
		}
	}
}
