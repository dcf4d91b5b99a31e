/*
 * Animates a bitmap strip, pointerWidth wide and as tall as the view, sliding from beyond the left
 * edge to beyond the right edge and back, then stops and tells the listener. start schedules a
 * Timer every 50 ms whose task only posts a message; updateHandler then moves the strip by speed,
 * flips the bitmap 180 degrees at each turn and invalidates, and onDraw places the bitmap at the
 * new offset. end cancels and drops the timer, so the next start builds a new one.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 指定区域的图片滚动弹跳效果
 */
@SuppressLint("HandlerLeak")
public class SplashImage extends View {
	private OnSplashChangeListener listener;
	private Bitmap bitmap; // 拖动条的代码
	private float pointerWidth = 50;
	private float pointerHeight = 150;
	private float speed = 40;
	/**
	 * Right edge of the strip in view pixels; the strip spans moveLen - pointerWidth to moveLen.
	 */
	private float moveLen;// 移动的长度
	private Paint paint;
	private RectF rectF; // 拖动条的矩形
	private float mWidth;
	private float mHeight;
	private Timer timer;
	private MyTimerTask task;
	boolean isForward = true;
	/**
	 * With speed 40, width 400 and pointerWidth 50, the edge climbs from 0 and turns at 480, the
	 * first value past 450, then falls 40 per tick until -120 drops below -80; there it resets to
	 * 0, flips the bitmap back and stops the timer.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isForward) {
				moveLen += speed;
			} else {
				moveLen -= speed;
			}
			if (moveLen > mWidth + pointerWidth) {
				isForward = false;
				bitmap = adjustPhotoRotation(bitmap, 180);
			}
			if (moveLen < -speed * 2) {
				moveLen = 0;
				isForward = true;
				bitmap = adjustPhotoRotation(bitmap, 180);
				end();
				if (listener != null) {
					// Reported with fromUser true once the full out-and-back run ends.
					listener.onStopTrackingTouch(SplashImage.this, true);// for not repeating brush
				}
			}
			invalidate();// redraw the interface
		}
	};

	public SplashImage(Context context) {
		this(context, null);
	}

	public SplashImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SplashImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initObj();
	}

	public void init(float width, float height) {
		this.mWidth = width;
		this.mHeight = height;
	}

	/**
	 * splash event change handler
	 */
	public interface OnSplashChangeListener {

		/**
		 * @param view
		 *            The SplashImage whose progress has changed
		 * @param progress
		 *            The current progress level.
		 */
		void onProgressTrackingTouch(SplashImage view, int progress);

		/**
		 * Called when the image has run forward and back once.
		 *
		 * @param view
		 *            The SplashImage that stopped
		 */
		void onStopTrackingTouch(SplashImage view, boolean fromUser);
	}

	public void setDrawable(Drawable drawable) {
		if (drawable != null) {
			// A non-null drawable must be a BitmapDrawable or the cast fails; null keeps the
			// current bitmap.
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		}
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setSplashListener(OnSplashChangeListener listener) {
		this.listener = listener;
	}

	/** 开始 **/
	public void refreshView() {
		invalidate();
		start();
	}

	public void setPointerWidth(float width) {
		pointerWidth = width;
	}

	public void setPointerHeight(float height) {
		pointerHeight = height;
	}

	public float getPointerWidth() {
		return pointerWidth;
	}

	public float getPointerHeight() {
		return pointerHeight;
	}

	// rotate bitmap
	private Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {

		// Rotates about the bitmap's center; at 180 degrees the result keeps the same size.
		Matrix m = new Matrix();
		m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
				(float) bm.getHeight() / 2);

		Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		return bm1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawProgress(canvas);
	}

	private void initObj() {
		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER); // 设置文本的在那个位置
		rectF = new RectF();
		timer = new Timer();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		end();
	}

	private void start() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		task = new MyTimerTask(updateHandler);
		if (timer == null) {
			timer = new Timer();
		}
		// The first tick runs at once and brings the edge to 0, with the strip still wholly off
		// the left edge.
		moveLen = -speed;
		isForward = true;
		timer.schedule(task, 0, 50);
	}
	
	private void end() {
		if (timer != null) {
			// A cancelled Timer cannot schedule again, which is why it is nulled here and rebuilt
			// in start.
			timer.cancel();// 推出循环
			timer = null;
		}
		if (task != null) {
			task.cancel();
			// 将原任务从队列中移除
			task = null;
		}
	}

	private void drawProgress(Canvas canvas) {
		if (bitmap != null) {
			rectF.set((moveLen - pointerWidth), 0, moveLen, mHeight);
			canvas.drawBitmap(bitmap, null, rectF, paint); // draw progress
		}
	}

	class MyTimerTask extends TimerTask {

		Handler handler;

		public MyTimerTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Runs on the timer thread and only posts an empty message, leaving state changes and
			// invalidate to the handler.
			handler.sendMessage(handler.obtainMessage());
		}
	}

}
