/*
 * Wraps a MyEditText and configures it in show() from string attributes: text with variables
 * replaced, a localized hint, input filters, side images, pixel size, colour, bold, single-line
 * and gravity. getValue() returns the trimmed text and caches it in operaValue. setText() keeps
 * the widget, value and operaValue in step. setEventListener() runs a listener's condition on
 * every text change when its type is "change".
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.view.custom.MyEditText;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ExpressionEvaluator;

public class EditView extends BaseView {

	private String style = null;

	private String leftImg = null;

	private String rightImg = null;

	private String focusable = null;

	private String hint = null;

	private String hintColor = null;

	/**
	 * Holds characters that may not be typed; any inserted chunk that contains one of them is
	 * rejected whole.
	 */
	private String filter = null;

	private String singleLine = null;

	public EditView(Context context) {
		super(context);
		view = new MyEditText(context, null);
		view.setId(sViewId);
	}

	@Override
	public String getValue() {
		EditText editText = (EditText) view;
		// The trimmed text is cached in operaValue, so operaValue reflects the last getValue()
		// call.
		String value = editText.getText().toString().trim();
		this.operaValue = value;
		return value == null ? "" : value;
	}

	/**
	 * A hint starting with "@" is looked up for the device through I18nResources; with no
	 * translation, the raw key itself is shown.
	 */
	private String parseHint(String hint) {
		if (hint.startsWith("@")) {
			String tmp = I18nResources.getLocalizedString(xmlContainer.getDevice(), hint);
			if (tmp == null) {
				return hint;
			}
			return tmp;
		} else {
			return hint;
		}
	}

	@Override
	public void setEventListener(final Listener listener) {
		EditText editText = (EditText) view;
		// Each call adds a new watcher rather than replacing one, so listeners accumulate on the
		// widget.
		editText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The type is checked on every change, so listeners of any other type register a
				// watcher that never acts.
				if ("change".equals(listener.getType())) {
					DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
				}
			}

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
		});
	}

	@Override
	public void setText(String value, boolean animation) {
		super.setText(value, animation);
		// A null value leaves the widget's text as it was, but value and operaValue still become
		// null.
		if (value != null) {
			((EditText) view).setText(value);
		}
		this.value = value;
		this.operaValue = value;
	}

	@Override
	public void show() {
		super.show();

		EditText editText = (EditText) this.view;
		editText.setIncludeFontPadding(false);

		if ("false".equals(focusable)) {
			editText.setFocusable(false);
		}

		if (text != null) {
			// The displayed text and both stored values get the same string after variable
			// replacement.
			String tmp = ExpressionEvaluator.replaceVariables(xmlContainer, text);
			editText.setText(tmp);
			this.value = tmp;
			this.operaValue = tmp;
		}

		if (hint != null) {
			editText.setHint(parseHint(hint));
		}

		if (hintColor != null) {
			editText.setHintTextColor(Color.parseColor(hintColor));
		}

		// max is parsed as a character limit; a non-numeric max throws NumberFormatException.
		if (this.filter != null || this.max != null) {
			InputFilter lengthFilter = null;
			if (max != null) {
				lengthFilter = new InputFilter.LengthFilter(Integer.parseInt(max));
			}

			InputFilter nameKeyFilter = null;
			if (filter != null) {
				nameKeyFilter = new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						// If any character in the inserted range is in filter, returning "" drops
						// the whole insertion, so pasting "a/b" with filter "/" inserts nothing.
						// Returning null keeps the input unchanged.
						for (int i = start; i < end; i++) {

							if (filter.contains(Character.toString(source.charAt(i)))) {
								return "";
							}
						}
						return null;
					}

				};
			}

			// setFilters replaces the whole filter list, so when both filters exist they are
			// passed together in one array.
			if (lengthFilter != null && nameKeyFilter != null) {
				editText.setFilters(new InputFilter[] { lengthFilter, nameKeyFilter });
			} else if (lengthFilter != null) {
				editText.setFilters(new InputFilter[] { lengthFilter });
			} else if (nameKeyFilter != null) {
				editText.setFilters(new InputFilter[] { nameKeyFilter });
			}
		}

		if (leftImg != null || rightImg != null) {
			Drawable leftDrawable = loadImg(leftImg);
			Drawable rightDrawable = loadImg(rightImg);
			// The intrinsic-bounds variant sizes each side image from the drawable itself; top and
			// bottom are cleared.
			editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
		}

		if (this.size != -100000.0F) {
			// COMPLEX_UNIT_PX uses size as raw pixels, with no sp scaling by the widget.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

		if (color != null) {
			editText.setTextColor(Color.parseColor(color));
		}

		if (style != null) {
			TextPaint paint = editText.getPaint();
			// Only "bold" has an effect, and it uses the paint's fake bold rather than a bold
			// typeface.
			if (style.equals("bold")) {
				paint.setFakeBoldText(true);
			}
		}

		if (singleLine != null) {
			editText.setSingleLine(Boolean.parseBoolean(singleLine));
		}
		if (this.gravity != null) {
			// Gravity keywords are matched as substrings and OR'd onto the current gravity, so
			// "hcenter|vcenter" yields CENTER and combinations accumulate.
			if (this.gravity.contains("hcenter")) {
				editText.setGravity(editText.getGravity() | Gravity.CENTER_HORIZONTAL);
			}
			if (this.gravity.contains("vcenter")) {
				editText.setGravity(editText.getGravity() | Gravity.CENTER_VERTICAL);
			}

			if (this.gravity.contains("bottom")) {
				editText.setGravity(editText.getGravity() | Gravity.BOTTOM);
			}
			if (this.gravity.contains("top")) {
				editText.setGravity(editText.getGravity() | Gravity.TOP);
			}
			if (this.gravity.contains("left")) {
				editText.setGravity(editText.getGravity() | Gravity.LEFT);
			}
			if (this.gravity.contains("right")) {
				editText.setGravity(editText.getGravity() | Gravity.RIGHT);
			}
		}

		if (xmlContainer != null) {
			BaseDevice device = xmlContainer.getDevice();
			// This runs last, so CLA firmware forces single-line mode even over an explicit
			// singleLine="false".
			if (device != null && device.getFirmware().equals("CLA")) {
				editText.setSingleLine(true);
			}
		}
	}

}
