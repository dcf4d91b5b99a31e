/*
 * Lets the user drag an ImageView hosted in a WindowManager window around the screen. Touches are
 * read in raw screen coordinates minus the status bar height, and each move or release writes new
 * window x/y values through updateViewLayout, with y clamped between topY and bottomY minus the
 * view height. A release close to the press point counts as a click.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garrevan.base.util.CommonUtils;

public class FloatView extends ImageView {

	/**
	 * 用于更新小悬浮窗的位置
	 */
	private WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

	/**
	 * 小悬浮窗的参数
	 */
	private WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();

	/**
	 * 记录当前手指位置在屏幕上的横坐标值
	 */
	private float x;

	/**
	 * 记录当前手指位置在屏幕上的纵坐标值
	 */
	private float y;

	/**
	 * 记录手指按下时在小悬浮窗的View上的横坐标的值
	 */
	private float mTouchX;

	/**
	 * 记录手指按下时在小悬浮窗的View上的纵坐标的值
	 */
	private float mTouchY;

	/**
	 * 记录手指按下时在屏幕上的横坐标的值
	 */
	private float mStartX;

	/**
	 * 记录手指按下时在屏幕上的纵坐标的值
	 */
	private float mStartY;

	/**
	 * Lower limit for the window's bottom edge; it starts at the screen height and setBottomY can
	 * replace it.
	 */
	private int bottomY;

	/**
	 * 悬浮窗纵坐标的最小值
	 */
	private int topY;

	private OnClickListener mClickListener;

	public FloatView(Context context) {
		super(context);

		bottomY = CommonUtils.getScreenHeight(windowManager);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect frame = new Rect();
		getWindowVisibleDisplayFrame(frame);

		int statusBarHeight = frame.top;
		// 获取相对屏幕的坐标，即以屏幕左上角为原点
		x = event.getRawX();
		y = event.getRawY() - statusBarHeight;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 获取相对View的坐标，即以此View左上角为原点
			mTouchX = event.getX();
			mTouchY = event.getY();
			mStartX = x;
			mStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:

			updateViewPosition(statusBarHeight);
			break;
		case MotionEvent.ACTION_UP:

			updateViewPosition(statusBarHeight);

			mTouchX = mTouchY = 0;

			// Under 5 pixels on each axis counts as a tap: press at (100,200) and release at
			// (103,204) fires the click, but release at (106,200) does not.
			if (Math.abs(x - mStartX) < 5 && Math.abs(y - mStartY) < 5) {
				if (mClickListener != null) {
					mClickListener.onClick(this);
				}
			}
			break;
		default:
			break;
		}
		// Consuming every event keeps the ACTION_MOVE and ACTION_UP events arriving.
		return true;
	}

	public void setBottomY(int bottomY) {
		this.bottomY = bottomY;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mClickListener = l;
	}

	public void setTopY(int topY) {
		this.topY = topY;
	}

	/**
	 * 更新小悬浮窗在屏幕中的位置。
	 */
	private void updateViewPosition(int statusBarHeight) {
		// 更新浮动窗口位置参数
		windowManagerParams = (WindowManager.LayoutParams) getLayoutParams();
		// Subtracting the press offset keeps the touched point under the finger.
		windowManagerParams.x = (int) (x - mTouchX);
		int yMax = bottomY - getHeight();
		int newY = (int) (y - mTouchY);
		if (newY < topY) {
			newY = topY;
		} else if (newY > yMax - statusBarHeight) {
			newY = yMax - statusBarHeight;
		}
		windowManagerParams.y = newY;
		windowManager.updateViewLayout(this, windowManagerParams);
	}

}
