package com.garrevan.view.custom;

import android.content.Context;

/**
 * 圆弧进度条：在起止角度之间画底弧与进度弧，可拖动改变进度；多圈计数时由使用者记录圈数
 */
public class ProgressBar extends CircularSeekBar {

	public interface OnProgressChangeListener {

		void onStopTrackingTouch(ProgressBar seekBar);

		void onStartTrackingTouch(ProgressBar seekBar);

		void onProgressChanged(ProgressBar seekBar, int progress, boolean fromUser);
	}

	private OnProgressChangeListener listener;
	/** 已走过的整圈数 */
	private int circleNum = 0;

	public ProgressBar(Context context) {
		super(context);
	}

	/**
	 * @param width 宽
	 * @param height 高
	 * @param stroke 弧线宽度
	 * @param pointer 滑块图片，为空时不画滑块
	 * @param showPointer 是否显示滑块
	 */
	public void init(int width, int height, int stroke, String pointer, String showPointer) {
		setShowPointer(!"false".equals(showPointer));
		init(width, height, stroke, pointer);
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		this.listener = listener;
	}

	public int getMax() {
		return max;
	}

	public int getCircleNum() {
		return circleNum;
	}

	public void setCircleNum(int circleNum) {
		this.circleNum = circleNum;
	}

	@Override
	protected void startTracking() {
		if (listener != null) {
			listener.onStartTrackingTouch(this);
		}
	}

	@Override
	protected void stopTracking() {
		if (listener != null) {
			listener.onStopTrackingTouch(this);
		}
	}

	@Override
	protected void moveProgress(int newProgress) {
		setProgress(newProgress);
		if (listener != null) {
			listener.onProgressChanged(this, getProgress(), true);
		}
	}
}
