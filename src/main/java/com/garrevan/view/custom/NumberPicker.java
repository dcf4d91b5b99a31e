package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 数字选择器：系统 NumberPicker 上加“滚动停止后值确定”的通知，回调中传回本类
 */
public class NumberPicker extends android.widget.NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	public interface OnScrollListener {
		void onScrollStateChange(NumberPicker view, int scrollState);
	}

	public interface OnValueChangeFinishListener {
		void onValueChangeFinish(NumberPicker picker, int newVal);
	}

	public interface Formatter {
		String format(int value);
	}

	private OnScrollListener scrollListener;
	private OnValueChangeFinishListener finishListener;

	public NumberPicker(Context context) {
		super(context);
		init();
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		super.setOnScrollListener(new android.widget.NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(android.widget.NumberPicker view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChange(NumberPicker.this, scrollState);
				}
				if (scrollState == SCROLL_STATE_IDLE && finishListener != null) {
					finishListener.onValueChangeFinish(NumberPicker.this, getValue());
				}
			}
		});
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		super.setOnValueChangedListener(listener == null ? null : new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(NumberPicker.this, oldVal, newVal);
			}
		});
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * 滚动停止（值确定）时通知
	 */
	public void setOnValueChangedFinishListener(OnValueChangeFinishListener listener) {
		this.finishListener = listener;
	}

	public void setFormatter(final Formatter formatter) {
		super.setFormatter(formatter == null ? null : new android.widget.NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return formatter.format(value);
			}
		});
	}
}
