/*
 * Draws two translucent filled waves that scroll in opposite directions, with bitmaps drifting
 * randomly over them. refreshView builds the control points of both waves from progress, min, max
 * and the view size, then starts a Timer task. Every 50 ms that task shifts both point lists,
 * rewrites their heights and posts a redraw. onDraw turns each list into a chain of quadratic
 * curves closed down to the bottom edge, then draws the bitmaps. The timer task and the
 * synchronized methods lock on the view, and end stops the timer and is called on detach.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class WaterWave extends View {

	/**
	 * Control points for the first wave, a quarter wave width apart; by index mod 4 they sit at
	 * the level line, below it, at it, then above it (screen y grows downward).
	 */
	private List<Point> mPointsList;
	private List<Point> mPointsList2;

	class Point {
		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		private float x;

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		private float y;

		public void setX(float x) {
			this.x = x;
		}

		public void setY(float y) {
			this.y = y;
		}
	}

	/**
	 * Runs on the Timer thread, moving wave 1 left by speed1 and wave 2 right by speed2 each tick;
	 * once a wave has travelled more than one wave width its points snap back to their start x.
	 * Example: width 380 and speed 8 give mMoveLen1 = -384 after 48 ticks, which triggers the
	 * reset.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// Locking on the view keeps refreshView and setProgress from clearing and refilling
			// the lists while this loop walks them.
			synchronized (WaterWave.this) {
			mMoveLen1 -= speed1;
			leftSide1 -= speed1;
			mMoveLen2 += speed2;
			leftSide2 += speed2;

			for (int i = 0; i < Math.min(mPointsList.size(), mPointsList2.size()); i++) {
				mPointsList.get(i).setX(mPointsList.get(i).getX() - speed1);
				mPointsList2.get(i).setX(mPointsList2.get(i).getX() + speed2);

				// Heights are rewritten every tick, so a new mWaveHeight from its setter shows
				// without rebuilding the points.
				switch (i % 4) {
				case 0:
					mPointsList.get(i).setY(levelLine);
					mPointsList2.get(i).setY(levelLine);
					break;
				case 1:
					mPointsList.get(i).setY(levelLine + mWaveHeight);
					mPointsList2.get(i).setY(levelLine + mWaveHeight);
					break;
				case 2:
					mPointsList.get(i).setY(levelLine);
					mPointsList2.get(i).setY(levelLine);
					break;
				case 3:
					mPointsList.get(i).setY(levelLine - mWaveHeight);
					mPointsList2.get(i).setY(levelLine - mWaveHeight);
					break;
				default:
					break;
				}
			}

			if (mMoveLen1 < -mWaveWidth) {
				mMoveLen1 = 0;
				resetPoints1();
			}

			if (mMoveLen2 >= mWaveWidth) {
				mMoveLen2 = 0;
				resetPoints2();
			}

			// postInvalidate is used because this runs off the UI thread.
			postInvalidate();
			}
		}

	}

	private Context context;
	private MyTimerTask task;
	private Timer timer;

	private String color = "#fa6745";

	private int max = 100;

	private int min = 0;

	private int progress = 100;

	private float mHeight;
	private float mWidth;

	/**
	 * Pixels the first wave moves per timer tick.
	 */
	public float speed1 = 8f;

	public float speed2 = 8f;
	/**
	 * Largest step, in pixels per axis, that each bitmap takes on each drawn frame.
	 */
	public int puppleSpeed = 1;
	/**
	 * 水纹的宽度
	 */
	private float mWaveWidth = 380;

	private Paint paint;
	private Path wavePath;
	private Path wavePath2;

	/**
	 * Y of the resting water surface, derived from progress in refreshView.
	 */
	private float levelLine;

	/**
	 * X where the first wave's bottom edge ends once negated in drawProgress; starts at mWaveWidth
	 * and falls by speed1 per tick.
	 */
	private float leftSide1;

	private float leftSide2;

	private float mWaveHeight = 30f;

	/**
	 * Distance each wave has moved since its last reset, compared against mWaveWidth.
	 */
	private float mMoveLen1,mMoveLen2;
	private Rect puppleRect;
	/**
	 * Each map holds one bitmap keyed to its current {left, top} position.
	 */
	private List<Map<Bitmap, int[]>> puppleList;
	private Random random;

	public WaterWave(Context context) {
		this(context, null);
	}

	public WaterWave(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public WaterWave(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		this.context = context;
		initObj();
	}

	/**
	 * Alpha 178 of 255 lets the overlap of the two waves show through.
	 */
	private void drawProgress(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor(color));
		paint.setAlpha(178);

		if (mPointsList != null && mPointsList.size() > 0) {
			wavePath.reset();
			// Points of this wave start at x = mWaveWidth, so beginning the path one width further
			// left starts it at x 0 before any movement.
			wavePath.moveTo(mPointsList.get(0).getX() - mWaveWidth, mPointsList
					.get(0).getY());
			int i;
			// Each step uses point i+1 as control and i+2 as end, so four points span one wave
			// width; with 13 points the loop ends with i = 12, the last point.
			for (i = 0; i < mPointsList.size() - 2; i = i + 2) {
				wavePath.quadTo(mPointsList.get(i + 1).getX(),
						mPointsList.get(i + 1).getY(),
						mPointsList.get(i + 2).getX(),
						mPointsList.get(i + 2).getY());
			}
			wavePath.lineTo(mPointsList.get(i).getX(), mHeight);
			wavePath.lineTo(-leftSide1, mHeight);
			wavePath.close();

			canvas.drawPath(wavePath, paint);
		}

		if (mPointsList2 != null && mPointsList2.size() > 0) {
			wavePath2.reset();
			wavePath2.moveTo(mPointsList2.get(0).getX(), mPointsList2.get(0)
					.getY());

			int i;
			for (i = 0; i < mPointsList2.size() - 2; i = i + 2) {
				wavePath2.quadTo(mPointsList2.get(i + 1).getX(), mPointsList2
						.get(i + 1).getY(), mPointsList2.get(i + 2).getX(),
						mPointsList2.get(i + 2).getY());
			}
			wavePath2.lineTo(mPointsList2.get(i).getX(), mHeight);
			// leftSide2 moves with point 0 of this wave, so the bottom edge ends directly under
			// the path's start.
			wavePath2.lineTo(leftSide2, mHeight);
			wavePath2.close();

			canvas.drawPath(wavePath2, paint);
		}
	}

	/**
	 * Random walk: each frame every bitmap moves up to puppleSpeed per axis, clamped to 0..mWidth
	 * across and 2*mWaveHeight..mHeight down. The new position is stored back so the motion builds
	 * up. The size treats the bitmap's pixel size as dp and halves it: a 40 px bitmap at density 2
	 * is drawn 40 px wide.
	 */
	private void drawPupples(Canvas canvas) {
		if (puppleList == null|| puppleList.size() == 0) {
			return;
		}
		for (int i=0; i<puppleList.size(); i++) {
			for (Map.Entry<Bitmap, int[]> entry : puppleList.get(i).entrySet()) {
				int puppleL = entry.getValue()[0];
				int puppleT = entry.getValue()[1];
				if (random.nextBoolean()) {
					puppleL = (puppleL + puppleSpeed) > mWidth ? (int) mWidth
							: puppleL + puppleSpeed;
				} else {
					puppleL = (puppleL - puppleSpeed) < 0 ? 0 : puppleL
							- puppleSpeed;
				}
				if (random.nextBoolean()) {
					puppleT = (puppleT + puppleSpeed) > mHeight ? (int) mHeight
							: puppleT + puppleSpeed;
				} else {
					puppleT = (puppleT - puppleSpeed) < 2 * mWaveHeight ? 2 * (int) mWaveHeight
							: puppleT - puppleSpeed;
				}

				// Writing through the entry updates the position held in the map.
				entry.setValue(new int[] { puppleL, puppleT });

				puppleRect.set(puppleL, puppleT,
						puppleL + dip2px(context, entry.getKey().getWidth()) / 2,
						puppleT + dip2px(context, entry.getKey().getHeight()) / 2);
				paint.setAlpha(255);
				canvas.drawBitmap(entry.getKey(), null, puppleRect, paint);
			}
		}
	}

	private void initObj() {
		paint = new Paint();
		paint.setAntiAlias(true);
		wavePath = new Path();
		wavePath2 = new Path();
		timer = new Timer();
		mPointsList = new ArrayList<>();
		mPointsList2 = new ArrayList<>();

		puppleRect = new Rect();
		puppleList = new ArrayList<Map<Bitmap,int[]>>();
		random = new Random();
	}

	/**
	 * Puts the x values back a quarter width apart from 0; y is left for the next tick to rewrite.
	 */
	private void resetPoints1() {
		leftSide1 = mWaveWidth;
		for (int i = 0; i < mPointsList.size(); i++) {
			mPointsList.get(i).setX((float) i * (float) mWaveWidth / 4);
		}
	}

	private void resetPoints2() {
		leftSide2 = -mWaveWidth;
		for (int i = 0; i < mPointsList2.size(); i++) {
			mPointsList2.get(i).setX(
					(float) i * (float) mWaveWidth / 4 - mWaveWidth);
		}
	}

	/**
	 * Keeps at most one task scheduled; a cancelled Timer cannot take new tasks, so end's null
	 * timer is replaced here.
	 */
	private void start() {
		if (task != null) {
			return;
		}
		task = new MyTimerTask();
		if (null == timer) {
			timer = new Timer();
		}

		timer.schedule(task, 0, 50);
	}

	/**
	 * Replaces every bitmap with one 70%-scaled copy of the new drawable while keeping each
	 * position. The cast needs a BitmapDrawable.
	 */
	public void changePupple(Drawable bubble){
		if (null == puppleList) {
			return;
		}
		List<Map<Bitmap,int[]>> newpuppleList = new ArrayList<>();
		Bitmap b = ((BitmapDrawable)bubble).getBitmap();
		Matrix matrix = new Matrix();
		matrix.postScale(0.7f, 0.7f);
		// 创建新的图片
		Bitmap newbBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
				b.getHeight(), matrix, true);
		for (int i=0; i<puppleList.size(); i++) {
			for (Map.Entry<Bitmap, int[]> e : puppleList.get(i).entrySet()) {
				Map<Bitmap, int[]> map = new HashMap<>();
				map.put(newbBitmap, e.getValue());
				newpuppleList.add(map);
			}
		}
		puppleList.clear();
		puppleList.addAll(newpuppleList);
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 11 dp at density 1.5 gives 16.5 +
	 * 0.5 = 17.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void end() {
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public float getmWaveHeight() {
		return mWaveHeight;
	}

	public float getmWaveWidth() {
		return mWaveWidth;
	}

	/**
	 * onMeasure overwrites these values on the next measure pass.
	 */
	public void init(float width, float height) {
		this.mWidth = width;
		this.mHeight = height;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		end();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawProgress(canvas);
		drawPupples(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.mWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.mHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	public synchronized void refreshView() {
		mPointsList.clear();
		mPointsList2.clear();

		// Example: height 400, range 0..100, progress 50, wave height 30 gives 400 - 200 + 30 =
		// 230; at progress = max the crests reach y 0.
		levelLine = mHeight - (progress - min) * mHeight / (max - min)
				+ mWaveHeight;

		leftSide1 = mWaveWidth;
		leftSide2 = -mWaveWidth;

		// Example: width 1080 and wave width 380 give round(3.34) = 3, so 17 points are built.
		int n = (int) Math.round(mWidth / mWaveWidth + 0.5);

		for (int i = 0; i < (4 * n + 5); i++) {
			float x = (float) i * (float) mWaveWidth / 4 + mWaveWidth;
			float x2 = (float) i * (float) mWaveWidth / 4 - mWaveWidth;

			float y = 0;
			float y2 = 0;

			switch (i % 4) {
			case 0:
				y = levelLine;
				y2 = levelLine;
				break;
			case 1:
				y = levelLine + mWaveHeight;
				y2 = levelLine + mWaveHeight;
				break;
			case 2:
				y = levelLine;
				y2 = levelLine;
				break;
			case 3:
				y = levelLine - mWaveHeight;
				y2 = levelLine - mWaveHeight;
				break;
			default:
				break;
			}
			mPointsList.add(new Point(x, y));
			mPointsList2.add(new Point(x2, y2));
		}

		invalidate();
		// If a task is already running, start returns and that task keeps moving the new points.
		start();
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setMin(int min) {
		this.min = min;
	}

	/**
	 * Values outside min..max are ignored. The running task is cancelled so refreshView schedules
	 * a fresh one on the same timer.
	 */
	public synchronized void setProgress(int progress) {

		if (progress > max || progress < min) {
			return;
		}

		if (null != task) {
			task.cancel();
			task = null;
		}

		mPointsList.clear();
		mPointsList2.clear();

		this.progress = progress;
		refreshView();
	}

	/**
	 * Grows or shrinks the bubble list to puppleNum; when growing, a random half of the new
	 * bitmaps are scaled to 70%. A measured width above 0 is needed, since nextInt rejects bounds
	 * of 0 or less.
	 */
	public void setPuppleList(Drawable bubble,int puppleNum) {
		List<Map<Bitmap, int[]>> newpuppleList = new ArrayList<>();
		int size = puppleList.size();
		if (puppleNum >= size) {
			newpuppleList.addAll(puppleList);
			// The bound is read while puppleList is unchanged, so exactly puppleNum minus the old
			// size are added.
			for (int i=0; i<puppleNum-puppleList.size(); i++) {
				Bitmap b = ((BitmapDrawable) bubble).getBitmap();
				if (random.nextBoolean()) {
					Matrix matrix = new Matrix();
					matrix.postScale(0.7f, 0.7f);
					// 创建新的图片
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
							b.getHeight(), matrix, true);
				}
				int l = random.nextInt((int) mWidth);
				int t = random.nextInt(Math.max(1, (int) mHeight - 4
						* (int) mWaveHeight - b.getHeight()))
						+ 2 * (int) mWaveHeight;
				Map<Bitmap, int[]> map = new HashMap<>();
				map.put(b, new int[] { l, t });
				newpuppleList.add(map);
			}
			puppleList.clear();
			puppleList.addAll(newpuppleList);
		}else {
			newpuppleList.addAll(puppleList);
			List<Map<Bitmap, int[]>> removeList = new ArrayList<>();
			// Shrinking drops the oldest entries, from the front of the list.
			for (int i=0; i<puppleList.size()-puppleNum; i++) {
				removeList.add(puppleList.get(i));
			}
			newpuppleList.removeAll(removeList);
			puppleList.clear();
			puppleList.addAll(newpuppleList);
		}
	}


	public void setmWaveHeight(float mWaveHeight) {
		this.mWaveHeight = mWaveHeight;
	}

	/**
	 * A new width is used for spacing only on the next refreshView, but the timer task reads it at
	 * once for its reset checks.
	 */
	public void setmWaveWidth(float mWaveWidth) {
		this.mWaveWidth = mWaveWidth;
	}
}
