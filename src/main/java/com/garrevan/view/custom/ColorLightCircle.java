/*
 * Draws a color ring centered in the view and lets the user drag a white thumb around it to pick a
 * color. initPaints builds a sweep-gradient stroke paint for the ring and a white stroke paint for
 * the thumb. onMeasure stores the view size, whose halves serve as the center for both drawing and
 * touch math. On a move inside the touch band, the touch angle is computed, the thumb is snapped
 * onto the ring at mRadius, a color is picked from mCircleColors by that angle and sent to
 * colorChanged. A lift inside the band sends the last picked color to colorDone.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

//追光彩灯控件实现
public class ColorLightCircle extends View {
	
	private float mWidth;
	private float mHeight;
	private Paint mPaint;
	private RectF mRectF;

	private int[] mThumbColors;
	private Paint mThumbPaint;
	
	private int[] mCircleColors;
	
	private float mRadius = 210;
	private int mCircleWidth = 30;
	private float mThumbRadius = 15;
	private int mThumbWidth = 10;
	
	private float mYlocation;
	private float mXLocation;
	private boolean isThumbOn = false;
	
	private int mColor;
	
	private OnColorChangedListener mListener;

	public ColorLightCircle(Context context) {
		this(context, null);
	}

	public ColorLightCircle(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorLightCircle(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	//初始化画笔
	private void initPaints() {

		// Red at both ends makes the sweep wrap with no seam at 0 degrees. The gradient is
		// centered at (0,0) because onDraw moves the canvas origin to the view center before
		// drawing the ring.
		mCircleColors = new int[] {
				0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
				0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
		};
		Shader s = new SweepGradient(0, 0, mCircleColors, null);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(s);
		mPaint.setStyle(Paint.Style.STROKE);
		
		// The oval is centered on the origin for the same reason; setmRadius resets these bounds
		// when the radius changes.
		mRectF = new RectF(-mRadius, -mRadius, mRadius, mRadius);
		
		// Every stop is opaque white, so the thumb's gradient yields a solid white stroke.
		mThumbColors = new int[]{
				0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
				0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF
		};
		Shader s1 = new SweepGradient(0, 0, mThumbColors, null);
		mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mThumbPaint.setShader(s1);
		mThumbPaint.setStyle(Paint.Style.STROKE);
	}

	//获取根据圆上一点所在角度(0~360)
	private float getAngleByXY(float x0, float y0, float x1, float y1) {
		float angle = 0;

		if ((x1 - x0) >= 0 && (y1 - y0) >= 0) { // 一象限
			angle = (float) (Math.atan((y1 - y0) / (x1 - x0)) * 180 / Math.PI);
		}

		if ((x1 - x0) < 0 && (y1 - y0) >= 0) { // 二象限
			angle = (float) (180 - Math.atan((y1 - y0) / (x0 - x1)) * 180 / Math.PI);
		}

		if ((x1 - x0) < 0 && (y1 - y0) < 0) { // 三象限
			angle = (float) (Math.atan((y1 - y0) / (x1 - x0)) * 180 / Math.PI + 180);
		}

		if ((x1 - x0) >= 0 && (y1 - y0) < 0) { // 四象限
			angle = (float) (360 - Math.atan((y0 - y1) / (x1 - x0)) * 180 / Math.PI);
		}

		return angle;
	}
	
	//根据圆心,半径,角度(0~360)取圆上点所在x坐标
	private float getXOnCircle(float x0, float y0, float radius, float angle) {
		// Uses the same clockwise, y-down convention as getAngleByXY, so passing its angle back
		// places the point on the ring in the direction of the touch.
		float x = (float) (x0 + radius * Math.cos(angle * Math.PI / 180));
		return x;
	}
	
	//根据圆心,半径,角度(0~360)取圆上点所在Y坐标
	private float getYOnCircle(float x0, float y0, float radius, float angle) {
		float y = (float) (y0 + radius * Math.sin(angle * Math.PI / 180));
		return y;
	}
	
	//判断点是否在圆环范围内 参数为(该圆圆心x坐标,该圆圆心y坐标,目标点x坐标,目标点y坐标,圆环内经,圆环外径)
	private boolean isTouchOnCircle(float x0, float y0, float x1, float y1, float radius1, float radius2) {
		// Plain Euclidean distance; both band edges count as inside.
		double d = Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2));

		if (d >= radius1 && d <= radius2) {
			return true;
		}

		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Stroke widths are set on every draw, so a new setmCircleWidth value shows after the next
		// invalidate.
		mPaint.setStrokeWidth(mCircleWidth);
		canvas.translate(mWidth / 2, mHeight / 2);
		canvas.drawOval(mRectF, mPaint);
		// The origin is moved back because the thumb position is stored in view coordinates, not
		// center-relative ones.
		canvas.translate(-mWidth / 2, -mHeight / 2);
		mThumbPaint.setStrokeWidth(mThumbWidth);
		// The thumb stays hidden until the first move inside the band.
		if (isThumbOn) {
			canvas.drawCircle(mXLocation, mYlocation, mThumbRadius, mThumbPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured size is the reference for the ring center in onDraw and onTouchEvent.
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		
		// The band runs from a third of the radius to the ring's outer edge. With the defaults
		// that is 70 to 225 px, since mCircleWidth / 2 is integer division (30 / 2 = 15).
		boolean isInCircle = isTouchOnCircle(mWidth / 2, mHeight / 2, x, y, mRadius / 3, mRadius + mCircleWidth / 2);

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Moves outside the band are consumed but change nothing, so the thumb and mColor keep
			// their last values.
			if (!isInCircle) {
				return true;
			}
			
			float angle = getAngleByXY(mWidth / 2, mHeight / 2, x, y);

			mXLocation = getXOnCircle(mWidth / 2, mHeight / 2, mRadius, angle);
			mYlocation = getYOnCircle(mWidth / 2, mHeight / 2, mRadius, angle);
			isThumbOn = true;
			
			// The angle picks a bucket, not the blended gradient color. For example, 100 degrees
			// gives 100*7/360 = 1.94, so index 1 (magenta).
			mColor = mCircleColors[(int) (angle * mCircleColors.length / 360)];
			if (mListener != null) {
				mListener.colorChanged(mColor);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// mColor holds the color from the last valid move, or 0 if no move has landed in the
			// band yet.
			if (isInCircle) {
				if (mListener != null) {
					mListener.colorDone(mColor);
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		default:
			break;
		}

		// Returning true for every action, including DOWN, keeps the following MOVE and UP events
		// coming to this view.
		return true;
	}
	
	/**
	 * 刷新View
	 */
	public void refreshView() {
		invalidate();
	}
	
	/**
	 * 设置渐变圆环宽度
	 */
	public void setmCircleWidth(int mCircleWidth) {
		// This does not redraw by itself; call refreshView or wait for the next move.
		this.mCircleWidth = mCircleWidth;
	}
	
	/**
	 * 设置颜色改变监听器
	 */
	public void setmListener(OnColorChangedListener mListener) {
		this.mListener = mListener;
	}
	
	/**
	 * 设置渐变圆环半径
	 */
	public void setmRadius(float mRadius) {
		// The bounds are updated too, so the drawn ring and the touch band follow the new radius.
		// The thumb moves only on the next valid move.
		this.mRadius = mRadius;
		this.mRectF.set(-mRadius, -mRadius, mRadius, mRadius);
	}
	
	/**
	 * 设置进度圆点半径
	 */
	public void setmThumbRadius(float mThumbRadius) {
		this.mThumbRadius = mThumbRadius;
	}

	public interface OnColorChangedListener{
		/**
		 * 颜色改变事件(在移动过程中会不断触发)
		 * @param color 获取的颜色值
		 */
		public void colorChanged(int color);
		/**
		 * 颜色完成事件(流程中只会调用一次保证获取的颜色值为最终确定值)
		 * @param color 获取的颜色值
		 */
		public void colorDone(int color);
	}
}
