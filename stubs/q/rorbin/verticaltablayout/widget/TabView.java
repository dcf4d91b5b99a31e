/*
 * Stand-in for the vertical tab strip library's tab: a title with its icon, drawn as selected or not.
 */
package q.rorbin.verticaltablayout.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class TabView extends TextView {

    private a_2.d title;
    private a_2.c icon;

    public TabView(Context context, a_2.d title, a_2.c icon) {
        super(context);
        this.title = title;
        this.icon = icon;
        setGravity(Gravity.CENTER_VERTICAL);
        if (title != null) {
            setText(title.content);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, title.size);
        }
        setClickable(true);
        setChecked(false);
    }

    /** Shows the tab as selected or not: the title's colour and the icon's picture. */
    public void setChecked(boolean checked) {
        setSelected(checked);
        if (title != null) {
            setTextColor(checked ? title.selectedColor : title.normalColor);
        }
        if (icon != null) {
            int res = checked ? icon.selectedRes : icon.normalRes;
            setCompoundDrawablePadding(icon.margin);
            if (icon.gravity == Gravity.END || icon.gravity == Gravity.RIGHT) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, res, 0);
            } else if (icon.gravity == Gravity.TOP) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, res, 0, 0);
            } else if (icon.gravity == Gravity.BOTTOM) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, res);
            } else {
                setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0);
            }
        }
    }
}
