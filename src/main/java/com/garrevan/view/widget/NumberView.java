/*
 * Drives a NumberPicker whose wheel always runs over indices 0 to n-1, each index showing one
 * string from dispValues. The strings come from a comma-separated dispArray, or are generated from
 * min, max and step. setValue and show turn a value into an index with (value - min) / step,
 * clamped to the array. The change callback turns the index back into operaValue. Scroll callbacks
 * hide the centre EditText while the wheel moves. show() uses reflection to swap in the picker's
 * wheel paint and divider.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ExpressionEvaluator;
import com.garrevan.view.util.font.TypefaceLoader;

import java.lang.reflect.Field;
import java.util.List;

public class NumberView extends BaseView implements NumberPicker.OnScrollListener {
	private static final String TAG = NumberView.class.getSimpleName();

	private boolean isScrolling;

	private String dividerColor = null;

	private String centerSize = "30";

	private String centerColor = "#E8374A";

	private String fontFace;

	private String[] dispValues;

	/**
	 * Read with Boolean.parseBoolean. When true, generated values from 0 to 9 get a leading "0".
	 */
	private String fixZero = "true";

	private String textColor;

	/**
	 * Comma-separated display labels. When set, they replace the generated range, and entries
	 * starting with "@" are localized.
	 */
	private String dispArray;

	public NumberView(Context context) {
		super(context);
		view = new NumberPicker(context);
		((NumberPicker) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		view.setId(sViewId);
		min = "0";
		max = "100";
		step = "1";
	}

	/**
	 * 生成显示数组
	 * @return false 生成错误
	 */
	private boolean calcDispValues(NumberPicker numberPicker) {
		dispValues = null;
		if (!TextUtils.isEmpty(dispArray)) {
			dispValues = dispArray.split(",");
			for (int i = 0; i < dispValues.length; i++) {
				if (dispValues[i].startsWith("@")) {
					dispValues[i] = I18nResources.getLocalizedString(xmlContainer.getPageInfo(), dispValues[i]);
				}
			}
			// Labels are addressed by position, so min becomes "0" and the later (v - min) / step
			// maps a value straight to an array index.
			min = "0";
		} else {
			int step_ = Integer.valueOf(step);
			int max_ = Integer.valueOf(max);
			int min_ = Integer.valueOf(min);

			if (max_ < min_) {
				LogUtils.logWarn(TAG, "NumberView:最大值不能小于最小值");
				return false;
			}

			if (step_ <= 0) {
				LogUtils.logWarn(TAG, "NumberView步长不能小于或等于0" + step);
				return false;
			}

			int cnt = (max_ - min_) / step_ + 1;
			if ((max_ - min_) % step_ != 0) {
				cnt++;
			}

			dispValues = new String[cnt];
			for (int i = 0; i < cnt; i++) {
				int v = i * step_ + min_;
				if (v <= max_) {
					if (v >= 0 && v < 10 && Boolean.parseBoolean(fixZero)) {
						dispValues[i] = "0" + String.valueOf(v);
					} else {
						dispValues[i] = String.valueOf(v);
					}
				} else {
					dispValues[i] = max;
				}
			}
		}

		// The array is cleared before the range changes, so the picker never holds a new range
		// against the old array. The new labels are set last.
		numberPicker.setDisplayedValues(null);
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(dispValues.length - 1);
		numberPicker.setDisplayedValues(dispValues);

		return true;
	}

	/**
	 * 通过反射设置属性
	 */
	private void resetProperty(Object owner, String proname, Object value) {
		Field[] fields = owner.getClass().getDeclaredFields();
		for (Field f : fields) {
			if (!f.getName().equals(proname)) {
				continue;
			}
			f.setAccessible(true);
			try {
				f.set(owner, value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public String getValue() {
		// An empty value falls back to min and is stored, so later calls return that min as well.
		if (TextUtils.isEmpty(operaValue)) {
			operaValue = min;
		}
		return operaValue;
	}

	/**
	 * Only the first EditText child is handled. State 0 ends scrolling, shows the centre text
	 * again and queues every "up" listener's condition 100 ms later on a new Handler. States 1 and
	 * 2 both hide it.
	 */
	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = view.getChildAt(i);
			if (child instanceof EditText) {
				EditText editText = (EditText) child;
				if (scrollState == 0) {
					isScrolling = false;
					if (centerSize != null) {
						editText.setVisibility(View.VISIBLE);
					}
					final List<Listener> listeners = this.listeners;
					if (null != listeners) {
						for (final Listener listener:listeners) {
							if (listener.getType().equals("up")) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
									}
								}, 100);
							}
						}
					}
				} else if (scrollState == 1) {
					isScrolling = true;
					editText.setVisibility(View.GONE);
				} else if (scrollState == 2) {
					isScrolling = true;
					editText.setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	public void refresh() {
		NumberPicker numberPicker = (NumberPicker) view;
		calcDispValues(numberPicker);
	}

	@Override
	public void setEventListener() {
		((NumberPicker)view).setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The centre text is shown again only when no scroll is in progress. Otherwise
				// onScrollStateChange restores it when the wheel stops.
				int count = picker.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = picker.getChildAt(i);
					if (child instanceof EditText) {
						if (!isScrolling) {
							if (centerSize != null) {
								child.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
				}
				// With dispArray the stored value is the index itself. Otherwise it is the label
				// text, so a padded entry gives "03" rather than "3".
				if (!TextUtils.isEmpty(dispArray)) {
					operaValue = String.valueOf(newVal);
				} else {
					operaValue = String.valueOf(dispValues[newVal]);
				}
				List<Listener> listeners = NumberView.this.listeners;
				if (null != listeners) {
					for (Listener listener:listeners) {
						if (listener.getType().equals("change")) {
							DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
						}
					}
				}
			}
		});
	}

	@Override
	public void setMax(String max, boolean xmlDefine) {
		super.setMax(max, xmlDefine);
	}

	@Override
	public void setMin(String min, boolean xmlDefine) {
		super.setMin(min, xmlDefine);
	}

	@Override
	public void setStep(String step, boolean xmlDefine) {
		super.setStep(step, xmlDefine);
	}

	/**
	 * An empty value becomes min. Non-numeric text is logged and skipped after super has stored
	 * it. Example: min 0, step 5, value "12" logs a warning because 12 % 5 != 0, then selects
	 * index 12/5 = 2 ("10"). The index is clamped to the array, so values below min pick index 0.
	 */
	@Override
	public void setValue(String value, boolean xmlDefine) {
		if (TextUtils.isEmpty(value)) {
			value = min;
		}
		super.setValue(value, xmlDefine);
		if (!CommonUtils.isNumeric(value)) {
			LogUtils.logWarn(TAG, "NumberView的值必须为数字" + value);
			return;
		}
		NumberPicker numberPicker = (NumberPicker) view;
		int step_ = Integer.parseInt(step);
		int v = (int) Double.parseDouble(value);
		if (v % step_ != 0) {
			LogUtils.logWarn(TAG, "无效的NumberView值" + value);
		}
		// Builds the labels only when none exist yet. If building fails the picker keeps its
		// current selection.
		if (dispValues == null && !calcDispValues(numberPicker)) {
			return;
		}
		v = Math.max((v - Integer.parseInt(min)) / step_, 0);
		v = Math.min(v, dispValues.length - 1);
		numberPicker.setValue(v); 
	}

	@Override
	public void show() {
		super.show();
		NumberPicker numberPicker = (NumberPicker) view;
		numberPicker.setOnScrollListener(this);
		LogUtils.logInfo(TAG, "Step=" + step + " min=" + min + " max=" + max);
		// A failed build stops here, so value, fonts and divider are never applied.
		if (!calcDispValues(numberPicker)) {
			return;
		}
		if (TextUtils.isEmpty(value)) {
			value = min;
			numberPicker.setValue(0);
		}
		String tmp = value;
		// Text with "{" or "@" goes through ExpressionEvaluator. A null result, or one equal to
		// the input, means it did not resolve and min is used.
		if (tmp.contains("{") || tmp.contains("@")) {
			tmp = ExpressionEvaluator.replaceVariables(xmlContainer, value);
			if (tmp == null || tmp.equals(value)) {
				value = min;
			} else {
				value = tmp;
			}
		}
		if (!CommonUtils.isDigitsOnly(value)) {
			LogUtils.logWarn("NumberView", "value值错误：" + value);
			value = min;
		}
		operaValue = value;
		int v = Integer.parseInt(value);
		v = Math.max((v - Integer.parseInt(min)) / Integer.parseInt(step), 0);
		v = Math.min(v, dispValues.length - 1);
		numberPicker.setValue(v);

		// centerSize defaults to "30", so this block runs unless centerSize has been cleared.
		if (!TextUtils.isEmpty(textColor) || !TextUtils.isEmpty(centerSize) || !TextUtils.isEmpty(fontFace)) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			if(size != -100000){
				paint.setTextSize(size);
			}
			if (!TextUtils.isEmpty(textColor)) {
				paint.setColor(Color.parseColor(textColor));
			}
			if (!TextUtils.isEmpty(fontFace)) {
				paint.setTypeface(TypefaceLoader.loadTypeface(context, fontFace));
			} else {
				Typeface typeface = TypefaceLoader.getGlobalTypeface();
				if (typeface != null) {
					paint.setTypeface(typeface);
				}
			}
			// The configured paint is written into the picker's mSelectorWheelPaint field by
			// reflection, because it is not reached through a setter here.
			resetProperty(numberPicker,"mSelectorWheelPaint", paint);
			int count = numberPicker.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = numberPicker.getChildAt(i);
				if (child instanceof EditText) {
					EditText editText = (EditText) child;
					editText.setFocusable(true);
					editText.setGravity(Gravity.CENTER);
					// Only the centre EditText gets centerSize, scaled by xmlContainer, and
					// centerColor. The other wheel rows use the paint above.
					editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, xmlContainer.scaleFont(centerSize));
					editText.setTextColor(Color.parseColor(centerColor));
					if (!TextUtils.isEmpty(fontFace)) {
						Typeface typeface = TypefaceLoader.loadTypeface(context, fontFace);
						if (typeface != null) {
							editText.setTypeface(typeface);
						}
					} else {
						Typeface typeface = TypefaceLoader.getGlobalTypeface();
						if (typeface != null) {
							editText.setTypeface(typeface);
						}
					}
					break;
				}
			}
		}
		// A value starting with "#" is parsed as a solid colour. Anything else is loaded as an
		// image through loadImg. Either one is written into mSelectionDivider.
		if (dividerColor != null) {
			Object divider;
			if (dividerColor.startsWith("#")) {
				divider = new ColorDrawable(Color.parseColor(dividerColor));
			} else {
				divider = loadImg(dividerColor);
			}
			resetProperty(numberPicker, "mSelectionDivider", divider);
		}
	}

	@Override
	public View updateView(View v) {
		if (v == null) {
			v = new NumberPicker(context);
		}
		return super.updateView(v);
	}

}
