/*
 * Draws a gauge view: an optional background (a bitmap or a solid color), a thin outer arc, and a
 * ring of radial tick lines that starts at mStartAngle and spans mSweepAngle. onMeasure takes the
 * center and radius from the measured size, and onDraw draws the background, then the arc, then
 * the ticks. The ticks up to the current value are redrawn over the plain ticks in a gradient,
 * which drawProgress builds on every draw through rgbArraySize and initPaintColor. None of the
 * setters redraw the view, so callers call refreshView after changing state.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CircleBar extends View {
	private Bitmap mBackBitmap;
	private Paint mBackPaint;
	private Paint mOnPaint;
	private Paint mOffPaint;
	private float mWidth;
	private float mHeight;
	private List<Integer> redArray;
	private List<Integer> greenArray;
	private List<Integer> blueArray;
	private float mMargin = 20;
	private float mProgressWidth = 20;
	private float mOutArcWidth = 5;
	/**
	 * Holds either one "#rrggbb" color or two of them separated by a comma; initPaintColor reads
	 * them as the gradient's start and end colors.
	 */
	private String mOnColor = "#fbfbf9";// 开启颜色
	private String mOffColor = "#dab741";// 关闭的颜色
	private int mBackColor = Color.parseColor("#cda917");
	private String mOutArcColor = "#bcc85e";// 外弧颜色
	private int mStartAngle = 135;
	private int mSweepAngle = 270;
	/**
	 * Angular step in degrees between ticks, used by both tick loops and as the interval for
	 * rgbArraySize.
	 */
	private int mPerAngle = 3;// 每段距离
	private float mPerWidth = 3;
	private float mMax = 100;
	private float mMin = 0;
	/**
	 * drawProgress maps this value from the range mMin..mMax onto an angle within mSweepAngle.
	 */
	private float mData = 0;

	private boolean showProgress = true;
	private boolean showBackground = false;
	private RectF mBackRecF;

	private float mXCircle;
	private float mYCircle;
	private float mOutRadius;

	/**
	 * initPaintColor overwrites these from mOnColor, so setting them directly has no lasting
	 * effect.
	 */
	private String startColor = "#00ff00";
	private String endColor = "#ff0000";

	public CircleBar(Context context) {
		this(context, null);
	}

	public CircleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		// The circle is centered in the view, and its radius is half the shorter side; for
		// example, 400x300 gives a center of (200,150) and a radius of 150.
		mXCircle = mWidth / 2;
		mYCircle = mHeight / 2;
		if (mWidth > mHeight) {
			mOutRadius = mHeight / 2;
		} else {
			mOutRadius = mWidth / 2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBackground) {
			drawBackground(canvas);
		}
		// The background is drawn first so that the arc and the ticks are painted over it.
		drawArc(canvas);
		drawProgress(canvas);
	}

	/**
	 * draw out arc
	 * 
	 * @param canvas
	 */
	private void drawArc(Canvas canvas) {
		// The stroke is centered on the rectangle's edge, so insetting by the stroke width keeps
		// it inside the view; the rectangle covers the whole view, so the arc becomes an oval when
		// the width and height differ.
		mBackRecF.set(mOutArcWidth, mOutArcWidth, mWidth - mOutArcWidth,
				mHeight - mOutArcWidth);
		mBackPaint.setColor(Color.parseColor(mOutArcColor));
		mBackPaint.setStyle(Paint.Style.STROKE);
		mBackPaint.setStrokeWidth(mOutArcWidth);
		canvas.drawArc(mBackRecF, mStartAngle, mSweepAngle, false, mBackPaint);
	}

	/**
	 * draw background
	 * 
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas) {
		mBackPaint.setStyle(Paint.Style.FILL);
		mBackRecF.set(0, 0, mWidth, mHeight);
		if (mBackBitmap != null) {
			canvas.drawBitmap(mBackBitmap, null, mBackRecF, mBackPaint);
		} else {
			mBackPaint.setColor(mBackColor);
			canvas.drawRect(0, 0, mWidth, mHeight, mBackPaint);
		}
	}

	/**
	 * 圆周上点的x坐标
	 * 
	 * @param x
	 *            圆点的x坐标
	 * @param y
	 *            圆点的y坐标
	 * @param r
	 *            圆的半径
	 * @param a
	 *            角度
	 */
	private float getXOnCircle(float x, float y, float r, float a) {
		// The angle in degrees is converted to radians; because the screen's y axis points down, a
		// growing angle moves clockwise, and 135 lies toward the lower left.
		return (float) (x + r * Math.cos(a * Math.PI / 180));
	}

	/**
	 * 圆周上点的y坐标
	 * 
	 * @param x
	 *            圆点的x坐标
	 * @param y
	 *            圆点的y坐标
	 * @param r
	 *            圆的半径
	 * @param a
	 *            角度
	 */
	private float getYOnCircle(float x, float y, float r, float a) {
		return (float) (y + r * Math.sin(a * Math.PI / 180));
	}

	private void drawProgress(Canvas canvas) {
		// The value is turned into degrees of sweep; for example, min 0, max 100, data 50 and
		// sweep 270 give 135.
		int progress = (int) Math.abs(((mData - mMin) * mSweepAngle / (mMax - mMin)));

		// 先绘制进度为0的背景
		for (int i = 2; i < mSweepAngle; i += mPerAngle) {
			float x0 = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, i
					+ mStartAngle);
			float y0 = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, i
					+ mStartAngle);
			float x1 = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin
					- mProgressWidth, i + mStartAngle);
			float y1 = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin
					- mProgressWidth, i + mStartAngle);
			mOffPaint.setStrokeWidth(mPerWidth);
			mOffPaint.setColor(Color.parseColor(mOffColor));
			canvas.drawLine(x0, y0, x1, y1, mOffPaint);
		}
		
		if(!showProgress){
			return ;
		}
		
		// When progress is 2 or less, the loop below draws nothing, and rgbArraySize would return
		// 0, a value that initPaintColor divides by.
		if(progress > 2){
	    	// The color count matches the loop's iterations; for example, progress 135 with step 3
	    	// gives 133/3=44 plus 1 for the remainder, so 45, matching j=2..134.
	    	initPaintColor(rgbArraySize(2, progress, mPerAngle));
		}
		
		int k = 0;

		for (int j = 2; j < progress; j += mPerAngle) {
			float x0 = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, j
					+ mStartAngle);
			float y0 = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, j
					+ mStartAngle);
			float x1 = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin
					- mProgressWidth, j + mStartAngle);
			float y1 = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin
					- mProgressWidth, j + mStartAngle);

			// k moves in step with j, so each tick takes the next color of the gradient.
			mOnPaint.setARGB(255, redArray.get(k), greenArray.get(k), blueArray.get(k));
			mOnPaint.setStrokeWidth(mPerWidth);
			canvas.drawLine(x0, y0, x1, y1, mOnPaint);
			
			k++;
		}
	}

	/**
	 * Called once from the constructor; these paints, the rectangle and the lists are reused by
	 * every draw.
	 */
	private void initPaints() {
		mBackPaint = new Paint();
		mBackPaint.setAntiAlias(true);

		mOnPaint = new Paint();
		mOnPaint.setAntiAlias(true);

		mOffPaint = new Paint();
		mOffPaint.setAntiAlias(true);

		mBackRecF = new RectF();
		
		redArray = new ArrayList<Integer>();
		greenArray = new ArrayList<Integer>();
		blueArray = new ArrayList<Integer>();
	}
	
	/**
	 * 计算刻度间颜色RGB值
	 * 
	 * @param num
	 *            刻度线数目
	 */
	public void initPaintColor(int num) throws NullPointerException,
			IndexOutOfBoundsException {
		// With no comma, the start and end colors are the same, so all the ticks get one solid
		// color.
		if(mOnColor.split(",").length <= 1){
			endColor = startColor = mOnColor;
		}else{
			startColor = mOnColor.split(",")[0];
			endColor = mOnColor.split(",")[1];
		}
		
		redArray.clear();
		greenArray.clear();
		blueArray.clear();
		//开始、结束颜色的红绿蓝色值
		int startR = Integer.parseInt(startColor.substring(1, 3), 16);
		int startG = Integer.parseInt(startColor.substring(3, 5), 16);
		int startB = Integer.parseInt(startColor.substring(5, 7), 16);
		int endR = Integer.parseInt(endColor.substring(1, 3), 16);
		int endG = Integer.parseInt(endColor.substring(3, 5), 16);
		int endB = Integer.parseInt(endColor.substring(5, 7), 16);
		// Integer division truncates, so the gradient can stop short of the end color; for
		// example, red from 0x00 to 0xff over 45 ticks gives a step of 5, so the last tick's red
		// is 220.
		int diffR = (endR - startR) / (num);
		int diffG = (endG - startG) / (num);
		int diffB = (endB - startB) / (num);

		for (int i = 0; i < num; i++) {

			int newR = startR + (diffR * i);
			int newG = startG + (diffG * i);
			int newB = startB + (diffB * i);

			// Each channel is clamped to 0..255, the range that setARGB takes.
			if (newR > 255)
				newR = 255;
			if (newG > 255)
				newG = 255;
			if (newB > 255)
				newB = 255;
			if (newR < 0)
				newR = 0;
			if (newG < 0)
				newG = 0;
			if (newB < 0)
				newB = 0;
			
			redArray.add(newR);
			greenArray.add(newG);
			blueArray.add(newB);
		}
	}

	public boolean isShowBackground() {
		return showBackground;
	}

	/** 获取区间范围的长度 */
	public int rgbArraySize(int begin, int end, int interval) {
		int ret = 0;
		if (interval != 0) {
			ret = (end - begin) / interval;
			if ((end - begin) % interval != 0) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * Schedules a redraw; call it after the setters, since they only store values.
	 */
	public void refreshView() {
		invalidate();
	}

	/**
	 * set back ground RGB color
	 * 
	 * @param R
	 * @param G
	 * @param B
	 */
	public void setBkRGBColor(int R, int G, int B) {
		mBackColor = Color.rgb(R, G, B);
	}

	/**
	 * A value outside mMin..mMax is ignored, and the previous value stays in place.
	 */
	public void setCurrData(float mData) {
		if (mData < mMin || mData > mMax)
			return;
		this.mData = mData;
	}

	/**
	 * Only a BitmapDrawable works here, because any other Drawable fails the cast; drawBackground
	 * scales the bitmap to the whole view.
	 */
	public void setDrawable(Drawable drawable) {
		BitmapDrawable bd = (BitmapDrawable) drawable;
		mBackBitmap = bd.getBitmap();
	}

	public void setShowBackground(boolean showBackground) {
		this.showBackground = showBackground;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public void setmBackColor(String mBackColor) {
		this.mBackColor = Color.parseColor(mBackColor);
	}

	/**
	 * mOutRadius is taken from the current size minus the margin here, but the next onMeasure sets
	 * it back to half the shorter side, and drawProgress subtracts mMargin from whichever value
	 * holds.
	 */
	public void setmMargin(float mMargin) {
		this.mMargin = mMargin;
		if (mWidth > mHeight) {
			mOutRadius = mHeight / 2;
		} else {
			mOutRadius = mWidth / 2;
		}
		mOutRadius -= mMargin;
	}

	public void setmMax(float mMax) {
		this.mMax = mMax;
	}

	public void setmMin(float mMin) {
		this.mMin = mMin;
	}

	public void setmOffColor(String mOffColor) {
		this.mOffColor = mOffColor;
	}

	public void setmOnColor(String mOnColor) {
		this.mOnColor = mOnColor;
	}

	public void setmOutArcColor(String mOutArcColor) {
		this.mOutArcColor = mOutArcColor;
	}

	public void setmOutArcWidth(float mOutArcWidth) {
		this.mOutArcWidth = mOutArcWidth;
	}
	
	public void setmPerAngle(int mPerAngle) {
		this.mPerAngle = mPerAngle;
	}
	
	public void setmPerWidth(float mPerWidth) {
		this.mPerWidth = mPerWidth;
	}
	
	public void setmProgressWidth(float mProgressWidth) {
		this.mProgressWidth = mProgressWidth;
	}

	/**
	 * Only angles from -360 to 360 are accepted; other values are ignored.
	 */
	public void setmStartAngle(int stAng) {
		if (stAng > 360 || stAng < -360)
			return;
		mStartAngle = stAng;
	}

	/**
	 * Only sweeps from 0 to 360 are accepted; other values leave the current sweep in place.
	 */
	public void setmSweepAngle(int swAng) {
		if (swAng > 360 || swAng < 0)
			return;
		mSweepAngle = swAng;
	}
}
