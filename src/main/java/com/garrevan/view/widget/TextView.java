/*
 * Wraps a MyTextView as a configurable text widget. The color, size, style and text setters hand
 * each value to the inherited BaseView state through super and also write it straight to the
 * native view. show() then re-applies the stored attributes in one pass, together with the fields
 * this class keeps itself: images, font, single-line, line spacing, ellipsize, scroll and gravity.
 * Text applied by show() goes through ExpressionEvaluator, whereas setText runs
 * CommonUtils.resolveDuration on its input first.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garrevan.base.util.AppContextHolder;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.MyTextView;
import com.garrevan.view.helper.ExpressionEvaluator;

/**
 * 通用文本
 */
public class TextView extends BaseView {

	/**
	 * The four side images are sources handed to loadImg; when all four are null, show() leaves
	 * the compound drawables untouched.
	 */
	private String leftImg = null;
	private String rightImg = null;
	private String topImg = null;
	private String bottomImg = null;
	private String singleLine;
	private String lineHeight;
	private String ellipsize;
	private String fontFace = null;// 字体(assets/fonts下的文件名, 包含后缀名)
	/**
	 * Read with Boolean.parseBoolean, so only "true" (in any case) turns scrolling on; any other
	 * text, null included, means off.
	 */
	private String scroll = "false";//是否滚动

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public TextView(Context context) {
		super(context);
		// The native view is built in the constructor so that setters called before show() already
		// have a view to write to.
		view = new MyTextView(context, null);
		view.setId(BaseView.sViewId);
	}

	@Override
	public void setColor(String color, boolean isList) {
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse; show() by
		// contrast applies only colors that start with "#".
		super.setColor(color, isList);
		((android.widget.TextView) view).setTextColor(Color.parseColor(color));
	}

	/**
	 * 设置四周图标
	 * 
	 * @param leftDrawable
	 *            左边图标
	 * @param topDrawable
	 *            上边图标
	 * @param rightDrawable
	 *            右边图标
	 * @param bottomDrawable
	 *            下边图标
	 */
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable leftDrawable,
			Drawable topDrawable, Drawable rightDrawable, Drawable bottomDrawable) {
		((android.widget.TextView) view).setCompoundDrawablesWithIntrinsicBounds(
				leftDrawable, topDrawable, rightDrawable, bottomDrawable);
	}

	@Override
	public void setSize(String size, boolean isList) {
		super.setSize(size, isList);
		((android.widget.TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
				this.size);
	}

	@Override
	public void setStyle(String style, boolean isList) {
		super.setStyle(style, isList);
		TextPaint paint = ((android.widget.TextView) view).getPaint();
		// Only "bold" has an effect, by faking bold on the paint; no other style clears an earlier
		// fake bold, and a null style throws here.
		if (style.equals("bold")) {
			paint.setFakeBoldText(true);
		}
	}

	@Override
	public void setText(String text, boolean isList) {
		// The duration-resolved string, not the raw input, is what both super and the native view
		// receive.
		String resolveDuration = CommonUtils.resolveDuration(text);
		super.setText(resolveDuration, isList);
		((android.widget.TextView) view).setText(resolveDuration);
	}

	@Override
	public void setValue(String value, boolean isList) {
		super.setValue(value, isList);
	}

	@Override
	public void show() {
		super.show();
		android.widget.TextView textView = ((android.widget.TextView) view);
		// Font padding is dropped on every show, so spacing and gravity work from the glyph
		// bounds.
		textView.setIncludeFontPadding(false);
		
		if (Boolean.parseBoolean(scroll)) {
			textView.setMovementMethod(new ScrollingMovementMethod());
		}
		
		if ((leftImg != null) || (rightImg != null) || (topImg != null)
				|| (bottomImg != null)) {
			// 图片
			Drawable leftDrawable = loadImg(leftImg);
			Drawable rightDrawable = loadImg(rightImg);
			Drawable topDrawable = loadImg(topImg);
			Drawable bottomDrawable = loadImg(bottomImg);
			textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable,
					topDrawable, rightDrawable, bottomDrawable);
		}
		if (this.text != null) {
			// The stored text is evaluated as an expression with index 0 and no extra argument
			// before display.
			textView.setText(ExpressionEvaluator.evaluateExpression(xmlContainer, this.text, 0, null));
		}
		// Resizing is skipped while size still holds -100000, which this code treats as unset.
		if (this.size != -100000.0F) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
		}
		// Only "#" colors are applied here, so a color name that setColor would accept is ignored
		// by show().
		if ((this.color != null) && (this.color.startsWith("#"))) {
			textView.setTextColor(Color.parseColor(this.color));
		}
		if (this.style != null) {
			TextPaint paint = textView.getPaint();
			if (this.style.equals("bold")) {
				paint.setFakeBoldText(true);
			}
		}
		if (fontFace != null) {
			// A fontFace with no matching file under assets/fonts makes createFromAsset throw.
			textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace));
		}

		if (singleLine != null) {
			textView.setSingleLine(Boolean.parseBoolean(singleLine));
		}

		if (lineHeight != null) {
			// lineHeight is a multiplier with no extra spacing, e.g. "1.5" gives one and a half
			// times the line height; non-numeric text throws NumberFormatException.
			textView.setLineSpacing(0, Float.parseFloat(lineHeight));
		}

		if (ellipsize != null) {
			// Upper-cased and matched against TruncateAt names, e.g. "end" becomes END; an unknown
			// name throws IllegalArgumentException.
			textView.setEllipsize(TruncateAt.valueOf(ellipsize.toUpperCase(AppContextHolder.getLocale())));
		}

		if (this.gravity != null) {
			int gravity = 0;
			// "hcenter" and "vcenter" are stripped first so that only a bare "center" selects
			// CENTER; e.g. "center" gives CENTER, while "hcenter|top" gives CENTER_HORIZONTAL|TOP.
			if (this.gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
				gravity = Gravity.CENTER;
			}
			if (this.gravity.contains("hcenter")) {
				gravity |= Gravity.CENTER_HORIZONTAL;
			}
			if (this.gravity.contains("vcenter")) {
				gravity |= Gravity.CENTER_VERTICAL;
			}
			if (this.gravity.contains("bottom")) {
				gravity |= Gravity.BOTTOM;
			}
			if (this.gravity.contains("top")) {
				gravity |= Gravity.TOP;
			}
			if (this.gravity.contains("left")) {
				gravity |= Gravity.LEFT;
			}
			if (this.gravity.contains("right")) {
				gravity |= Gravity.RIGHT;
			}
			textView.setGravity(gravity);
		}
	}

	@Override
	public View updateView(View view) {
		if (null == view) {
			// With no view passed in, a plain android.widget.TextView is created before handing
			// off to super.
			view = new android.widget.TextView(context);
		}
		return super.updateView(view);
	}
}
