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
	private OnValueChangeListener valueListener;
	private boolean scrolling;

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
				scrolling = scrollState != SCROLL_STATE_IDLE;
				if (scrollListener != null) {
					scrollListener.onScrollStateChange(NumberPicker.this, scrollState);
				}
				if (!scrolling && finishListener != null) {
					finishListener.onValueChangeFinish(NumberPicker.this, getValue());
				}
			}
		});
		super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				if (valueListener != null) {
					valueListener.onValueChange(NumberPicker.this, oldVal, newVal);
				}
				// 不在滚动中的改值（无滚轮样式的 +、- 按钮，点按）即已确定
				if (!scrolling && finishListener != null) {
					finishListener.onValueChangeFinish(NumberPicker.this, newVal);
				}
			}
		});
	}

	public void setOnValueChangedListener(OnValueChangeListener listener) {
		this.valueListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * 滚动停止或不经滚动改值（值确定）时通知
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
