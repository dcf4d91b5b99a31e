package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 能感知软键盘显示/隐藏的布局：高度明显变小时通知 1（软键盘弹出），恢复时通知 0（收起）
 */
public class LinearLayoutView extends LinearLayout {

	public interface KeyBordStateListener {
		void stateChange(int state);
	}

	private KeyBordStateListener keyBordStateListener;

	public LinearLayoutView(Context context) {
		super(context);
	}

	public LinearLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyBordStateListener(KeyBordStateListener listener) {
		this.keyBordStateListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (keyBordStateListener == null || oldh == 0 || w != oldw) {
			return;
		}
		int threshold = getResources().getDisplayMetrics().heightPixels / 4;
		if (oldh - h > threshold) {
			keyBordStateListener.stateChange(1);
		} else if (h - oldh > threshold) {
			keyBordStateListener.stateChange(0);
		}
	}
}
