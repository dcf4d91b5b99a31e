/*
 * Shows a whole number of seconds as a clock-style string built from a format pattern.
 * getTimeString splits the seconds into hour, minute and second parts and can zero-pad them. It
 * can also drop zero parts from the pattern, then puts the numbers in place of the first "h", "m"
 * and "s" and wraps the result in evaluated prefix and suffix expressions. setText, setValue and
 * show all pass their text through getTimeString, and input that fails the digit check is shown
 * unchanged.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.custom.MyTextView;
import com.garrevan.view.helper.ExpressionEvaluator;

/**
 * 时间显示
 */
public class TimeTextView extends BaseView {

	/**
	 * The first "h", "m" and "s" are replaced by numbers and all other characters are kept, e.g.
	 * 3725 seconds gives "01:02:05".
	 */
	private String format = "h:m:s";// 格式
	private String suffix;// 后缀
	private String prefix;// 前缀
	/**
	 * Only the string "true" turns padding on, so a single digit such as 3 becomes "03".
	 */
	private String fill = "true";// 是否填充，如3显示为03
	private String fontFace;// 字体
	/**
	 * When "true", getTimeString removes zero-valued parts from the pattern before filling it in.
	 */
	private String filter = "false";// 是否过滤

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public TimeTextView(Context context) {
		super(context);
		view = new MyTextView(context, null);
		view.setId(BaseView.sViewId);
	}

	/**
	 * 获取小时
	 * 
	 * @param time
	 *            时间
	 * @return 小时字符串
	 */
	private String getHour(int time) {
		// Hours are not wrapped at 24, e.g. 90000 gives 25, and padding applies only below 10, so
		// 100 hours shows as "100".
		int hour = (time / 3600);
		if (hour < 10 && Boolean.parseBoolean(fill)) {
			return new StringBuilder("0").append(hour).toString();
		} else {
			return new StringBuilder("").append(hour).toString();
		}
	}

	/**
	 * 获取分钟
	 * 
	 * @param time
	 *            时间
	 * @return 分钟字符串
	 */
	private String getMinute(int time) {
		// Minutes come from what is left after whole hours, e.g. 3725 % 3600 = 125, and 125 / 60 =
		// 2.
		int minute = (time % 3600) / 60;
		if (minute < 10 && Boolean.parseBoolean(fill)) {
			return new StringBuilder("0").append(minute).toString();
		} else {
			return new StringBuilder("").append(minute).toString();
		}
	}

	/**
	 * 获取秒
	 * 
	 * @param time
	 *            时间
	 * @return 秒字符串
	 */
	private String getSecond(int time) {
		// This is the same as time % 60, e.g. 3725 gives 5.
		int second = (time % 3600) % 60;
		if (second < 10 && Boolean.parseBoolean(fill)) {
			return new StringBuilder("0").append(second).toString();
		} else {
			return new StringBuilder("").append(second).toString();
		}
	}

	/**
	 * 获取时间字符串
	 * 
	 * @param time
	 *            时间
	 * @return 时间全名
	 */
	private String getTimeString(String time) {
		// Null or empty input yields "", so the view is cleared rather than showing a zero time.
		if (TextUtils.isEmpty(time)) {
			return "";
		}
		String timeStr = time;
		if (CommonUtils.isNumeric(timeStr)) {
			// Negative numbers are clamped to "0", so "-5" displays as "00:00:00" with padding on.
			if (Double.parseDouble(timeStr) < 0) {
				timeStr = "0";
			}
		}
		// Input that fails the digit-only check is returned as it is, without prefix or suffix.
		if (!CommonUtils.isDigitsOnly(timeStr)) {
			return timeStr;
		}
		// parseInt throws NumberFormatException for digit strings beyond the int range.
		int realTime = Integer.parseInt(timeStr);
		String hour = getHour(realTime);
		String minute = getMinute(realTime);
		String second = getSecond(realTime);
		String time1 = this.format;
		// A pattern starting with "@" is a key resolved through I18nResources for the container's
		// device.
		if (time1.startsWith("@")) {
			time1 = I18nResources.getLocalizedString(xmlContainer.getDevice(), this.format);
		}
		if (Boolean.parseBoolean(filter)) {
			// With zero hours the pattern is cut from its first "m", e.g. "h:m:s" becomes "m:s".
			if (!(Integer.parseInt(hour) != 0)) {
				// 小时为零
				if (time1.contains("h")) {
					time1 = time1.substring(time1.indexOf("m"));
				}
			}
			if (!(Integer.parseInt(minute) != 0)) {
				// 分钟为零
				if (time1.contains("m")) {
					// With zero minutes the part from "m" up to "s" is removed, e.g. 3605 turns
					// "h:m:s" into "h:s" and displays "01:05"; after the hour cut, "m:s" becomes
					// "s", so 5 seconds shows "05".
					time1 = (time1.contains("h") ? time1.substring(0,
							time1.indexOf("m")) : "")
							+ (time1.contains("s") ? time1.substring(time1
									.indexOf("s")) : "");
				}
			}
			if (!(Integer.parseInt(second) != 0)) {
				// 秒为零
				if (time1.contains("s")) {
					// With zero seconds everything from "s" onward is cut, so 3660 leaves the
					// pattern "h:m:" and displays "01:01:".
					time1 = time1.substring(0, time1.indexOf("s"));
				}
			}
		}
		// hour, minute and second are built by StringBuilder and are never null, so this test
		// depends on time1 alone.
		if ((time1 != null) && (hour != null) && (minute != null)
				&& (second != null)) {
			// Hours are replaced first, then minutes, then seconds; the digits put in contain no
			// letters, so a later replacement never matches an earlier result.
			String timeStr2 = time1.replaceFirst("h", hour)
					.replaceFirst("m", minute).replaceFirst("s", second);
            if (prefix != null) {
                // The prefix and suffix are evaluated as expressions on every call, not stored in
                // resolved form.
                timeStr2 = ExpressionEvaluator.evaluateExpression(xmlContainer, prefix, 0, null) + timeStr2;
            }
            if (suffix != null) {
                timeStr2 = timeStr2 + ExpressionEvaluator.evaluateExpression(xmlContainer, suffix, 0, null);
            }
			return timeStr2;
		} else {
			LogUtils.logWarn("xyz", "数据异常");
		}
		return "";
	}

	/**
	 * 获取前缀
	 * 
	 * @return 前缀字符串
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * 获取后缀
	 * 
	 * @return 后缀字符串
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * 设置前缀
	 * 
	 * @param perfix
	 *            前缀
	 */
	public void setPrefix(String perfix) {
		this.prefix = perfix;
	}

	/**
	 * 设置后缀
	 * 
	 * @param suffix
	 *            后缀
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public void setText(String text, boolean isList) {
		// super receives the raw text while the view shows the formatted time.
		super.setText(text, isList);
		((android.widget.TextView) view).setText(getTimeString(text));
	}

	@Override
	public void setValue(String value, boolean isList) {
		super.setValue(value, isList);
		// Empty input leaves the current display in place instead of clearing it.
		if (!TextUtils.isEmpty(value)) {
			((android.widget.TextView) view).setText(getTimeString(value));
		}
	}

	@Override
	public void show() {
		super.show();
		android.widget.TextView timeTextView = ((android.widget.TextView) view);
		if (this.text != null) {
			// The stored text is evaluated as an expression first and then formatted as a time.
			timeTextView.setText(getTimeString(ExpressionEvaluator.evaluateExpression(xmlContainer, this.text, 0, null)));
		}
		if (this.size != -100000.0F) {
			timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
		}
		// Unlike TextView.show(), any non-null color is parsed here, so an unparseable value
		// throws.
		if (this.color != null) {
			timeTextView.setTextColor(Color.parseColor(this.color));
		}
		if (this.style != null) {
			TextPaint paint = timeTextView.getPaint();
			if (this.style.equals("bold")) {
				paint.setFakeBoldText(true);
			}
		}
		if (fontFace != null) {
			timeTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace));
		}
		if (this.gravity != null) {
			int gravity = 0;
			// The gravity words map to flags the same way as in TextView.show().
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
			timeTextView.setGravity(gravity);
		}
	}

	@Override
	public View updateView(View view) {
		if(null == view){
			view = new android.widget.TextView(context);
		}
		return super.updateView(view);
	}
}
