/*
 * Renders an integer day-of-week bitmask as a text label inside a MyTextView. show() splits the
 * comma-separated day names in dispValues into seven entries and resolves "@"-prefixed entries
 * through I18nResources. It then re-evaluates the stored value with ExpressionEvaluator and
 * applies drawables, size, color, style, font, gravity and ellipsizing. setValue() tests each mask
 * in valuesArray against the number and picks a special label (no day, workdays, every day) when
 * one applies. Otherwise it joins the selected names, starting from firstDayOfWeek, and parses
 * dispValues itself if show() has not run yet.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.custom.MyTextView;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.helper.ExpressionEvaluator;

public class WeekTextView extends BaseView {

    /**
     * Asset names for compound drawables, loaded with loadImg in show() and placed left, top,
     * right and bottom.
     */
    private String leftImg = null;
    private String rightImg = null;
    private String topImg = null;
    private String bottomImg = null;

    /** 特殊值的显示 */
    private String onlyValue; // 只有这一天
    private String workValue; // 工作日
    private String commonValue; // 每天

    /** 星期的显示 */
    private String dispValues;
    private String fontFace = null;
    /**
     * Parsed with Boolean.parseBoolean, so only "true" in any case enables single-line end
     * truncation, and show() applies it only when gravity is set.
     */
    private String ellipsize = "false";

    private String[] dispArray;

    /**
     * One bit per dispArray slot, in the same order: slot i is selected when valuesArray[i] &
     * value is nonzero. setValue treats slots 5 and 6 (0x01 and 0x40) as the weekend.
     */
    private int[] valuesArray = new int[]{
            0x00000020,
            0x00000010,
            0x08,
            0x04,
            0x02,
            0x01,
            0x40
    };

    private String divider = " ";

    /**
     * 1-based dispArray slot that is listed first; "1" keeps the dispArray order.
     */
    private String firstDayOfWeek = "1";

    public WeekTextView(Context context) {
        super(context);
        view = new MyTextView(context, null);
        view.setId(sViewId);
    }

    /**
     * 设置字体色，并不是背景色
     */
    @Override
    public void setColor(String color, boolean updateData) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        super.setColor(color, updateData);
        ((TextView) view).setTextColor(Color.parseColor(color));
    }

    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    @Override
    public void setSize(String size, boolean updateData) {
        super.setSize(size, updateData);
        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
    }

    @Override
    public void setStyle(String style, boolean updateData) {
        super.setStyle(style, updateData);
        TextPaint tp = ((TextView) view).getPaint();
        // Only "bold" changes the paint, and nothing here turns fake bold off again.
        if (style.equals("bold")) {
            tp.setFakeBoldText(true);
        }
    }

    @Override
    public void setText(String text, boolean updateData) {
        // Every text, including the labels setValue picks, passes through
        // CommonUtils.resolveDuration before BaseView stores it and the view shows it.
        text = CommonUtils.resolveDuration(text);
        super.setText(text, updateData);
        ((TextView) view).setText(text);
    }

    @Override
    public void setValue(String value, boolean updateData) {
        if (value == null) {
            return;
        }
        if (TextUtils.isEmpty(value)) { // 数据为空时按0处理
            value = "0";
        }
        super.setValue(value, updateData);

        // dispArray is normally built in show(); this lazy parse covers setValue calls that come
        // first. Unlike show(), it does not localize onlyValue, workValue or commonValue.
        if (dispArray == null) {
            if (dispValues == null) {
                LogUtils.logWarn("WeekTextView", "dispValues not set");
                return;
            }
            dispArray = dispValues.split(",");
            if (dispArray.length != 7) {
                LogUtils.logWarn("WeekTextView", "dispValues set error, must set 7 strings respent name of day of week");
                dispArray = null;
                return;
            }

            for (int i = 0; i < 7; i++) {
                if (dispArray[i].startsWith("@")) {
                    dispArray[i] = I18nResources.getLocalizedString(xmlContainer.getResourceContext(), dispArray[i]);
                }
            }
        }
        StringBuffer leftBuff = new StringBuffer();
        StringBuffer rightBuff = new StringBuffer();
        // Values that CommonUtils.isDigitsOnly rejects leave the displayed text unchanged,
        // although super.setValue has already stored them.
        if (!CommonUtils.isDigitsOnly(value)) {
            return;
        }
        int week = Integer.valueOf(value);
        // Zero selects no day, so onlyValue is shown, or the text is cleared when onlyValue is
        // unset.
        if (week == 0) {
            if (onlyValue != null) {
                setText(onlyValue, false);
            }
            else {
                setText("", false);
            }
            return;
        }
        boolean isWork = true;
        int count = 0;
        // Converts the setting to a 0-based slot. Slots at or after it fill leftBuff, and earlier
        // slots fill rightBuff, which is appended afterwards, so the week is rotated. Example:
        // with firstDayOfWeek "3", value 0x21 selects slot 0 (0x20) and slot 5 (0x01). Slot 5 goes
        // left and slot 0 goes right, giving dispArray[5] + " " + dispArray[0].
        int firstDayOfWeek_int = Integer.parseInt(firstDayOfWeek)-1;
        for (int i = 0; i < 7; i++) {
            // isWork stays true only when slots 0 to 4 are all selected and neither weekend slot
            // is. For example, 0x3E qualifies, while 0x3F also sets slot 5 and fails.
            if (i == 5 || i == 6) {
                // 周末被选中则不是工作日
                if ((valuesArray[i] & week) > 0) {
                    isWork = false;
                }
            }
            else if ((valuesArray[i] & week) == 0) {
                isWork = false;
            }
            if ((valuesArray[i] & week) > 0) {
                if(i>=firstDayOfWeek_int) {
                    leftBuff.append(dispArray[i]).append(divider);
                }
                else {
                    rightBuff.append(dispArray[i]).append(divider);
                }
                count++;
            }
        }

        if (isWork && workValue != null) { // 工作日
            setText(workValue, false);
            return;
        }

        // Reached only when the workday label did not apply. All seven bits (0x7F) give count 7;
        // that case cannot also be a workday, because its weekend bits clear isWork.
        if (count == 7 && commonValue != null) { // 每天
            setText(commonValue, false);
            return;
        }
        // Each name was appended with a trailing divider. Cutting the last character of the final
        // buffer removes exactly that divider only while divider is one character long.
        String show = null;
        if(rightBuff.length()>0) {
        	show = leftBuff.toString() + rightBuff.substring(0,rightBuff.length()-1);
        } else {
        	show = leftBuff.substring(0,leftBuff.length()-1);
        }
        setText(show, false);
    }

    @Override
    public void show() {
        super.show();
        ((TextView) view).setIncludeFontPadding(false);

        // All the steps below, styling included, run only when dispValues is set; otherwise show()
        // just logs a warning.
        if (dispValues != null) {
            dispArray = dispValues.split(",");
            if (dispArray.length != 7) {
                LogUtils.logWarn("WeekTextView", "dispValues set error, must set 7 strings respent name of day of week");
                dispArray = null;
                return;
            }

            for (int i = 0; i < 7; i++) {
                if (dispArray[i].startsWith("@")) {
                    dispArray[i] = I18nResources.getLocalizedString(xmlContainer.getResourceContext(), dispArray[i]);
                }
            }
            if (commonValue != null && commonValue.startsWith("@")) {
                commonValue = I18nResources.getLocalizedString(xmlContainer.getResourceContext(), commonValue);
            }
            if (onlyValue != null && onlyValue.startsWith("@")) {
                onlyValue = I18nResources.getLocalizedString(xmlContainer.getResourceContext(), onlyValue);
            }
            if (workValue != null && workValue.startsWith("@")) {
                workValue = I18nResources.getLocalizedString(xmlContainer.getResourceContext(), workValue);
            }

            // Re-evaluates the stored value as an expression against xmlContainer, now that
            // dispArray and the localized special labels are ready, so the label is rebuilt from
            // them.
            if (value != null) {
                setValue(ExpressionEvaluator.evaluateExpression(xmlContainer, value, 0, null), true);
            }

            if (leftImg != null || rightImg != null || topImg != null || bottomImg != null) {
                Drawable left = loadImg(leftImg);
                Drawable right = loadImg(rightImg);
                Drawable top = loadImg(topImg);
                Drawable bottom = loadImg(bottomImg);
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            }

            if (text != null) {
                ((TextView) view).setText(text);
            }

            // -100000.0F marks a size that was never set.
            if (this.size != -100000.0F) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
            }
            if (this.color != null) {
                ((TextView) view).setTextColor(Color.parseColor(this.color));
            }
            if (style != null) {
                TextPaint tp = ((TextView) view).getPaint();
                if (style.equals("bold")) {
                    tp.setFakeBoldText(true);
                }
            }
            if (this.fontFace != null) {
                // fontFace names a file inside the assets "fonts/" folder.
                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + this.fontFace);
                ((TextView) view).setTypeface(tf);
            }

            if (gravity != null) {
                int g = Gravity.NO_GRAVITY;
                // "hcenter" and "vcenter" are stripped before searching for "center", so neither
                // one also sets full CENTER. A plain "center" sets both axes.
                if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
                    g |= Gravity.CENTER;
                }
                if (gravity.contains("hcenter")) {
                    g |= Gravity.CENTER_HORIZONTAL;
                }
                if (gravity.contains("vcenter")) { // 垂直居中
                    g |= Gravity.CENTER_VERTICAL;
                }
                if (gravity.contains("bottom")) {
                    g |= Gravity.BOTTOM;
                }
                if (gravity.contains("top")) {
                    g |= Gravity.TOP;
                }

                if (gravity.contains("left")) {
                    g |= Gravity.LEFT;
                }
                if (gravity.contains("right")) {
                    g |= Gravity.RIGHT;
                }

                ((TextView) view).setGravity(g);
                if (Boolean.parseBoolean(ellipsize)) {
                    ((TextView) view).setSingleLine(true);
                    ((TextView) view).setEllipsize(TruncateAt.END);
                }

            }
        }
        else {
            LogUtils.logWarn("WeekTextView", "dispValues not set");
        }
    }

    @Override
    public View updateView(View convertView) {
        // A plain TextView is created only when no convertView is passed; a recycled view goes to
        // BaseView.updateView as it is.
        if (convertView == null) {
            convertView = new TextView(context);
        }

        return super.updateView(convertView);
    }
}
