/*
 * Stand-in for the vertical tab strip library (q.rorbin VerticalTabLayout, decompiled names kept): a
 * scrolling column of tabs made from the adapter, one selected at a time; a tap selects a tab and tells the
 * listeners.
 */
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.b.b_2;
import q.rorbin.verticaltablayout.widget.TabView;

public class VerticalTabLayout extends ScrollView {

    /** Told when a tab is selected, by the user's tap (true) or by the app, and when a tab loses the selection. */
    public interface i {
        void a(TabView tab, int position, boolean byUser);

        void a(TabView tab, int position);
    }

    private final LinearLayout strip;
    private final List<i> listeners = new ArrayList<>();
    private int selected = -1;

    public VerticalTabLayout(Context context) {
        this(context, null);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.VERTICAL);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Room below the last tab, so that it scrolls clear of what covers the strip's bottom. */
    public void setTabStriBottomPadding(int bottom) {
        strip.setPadding(strip.getPaddingLeft(), strip.getPaddingTop(), strip.getPaddingRight(), bottom);
    }

    public void setTabAdapter(b_2 adapter) {
        strip.removeAllViews();
        selected = -1;
        for (int position = 0; position < adapter.getCount(); position++) {
            TabView tab = new TabView(getContext(), adapter.b(position), adapter.c(position));
            final int index = position;
            tab.setOnClickListener(v -> a(index, true));
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (adapter.getCount() > 0) {
            a(0, false);
        }
    }

    public void a(i listener) {
        listeners.add(listener);
    }

    /** Selects the tab at position, scrolls it into view, and tells the listeners whether the user chose it. */
    public void a(int position, boolean byUser) {
        if (position < 0 || position >= strip.getChildCount()) {
            return;
        }
        if (selected >= 0 && selected < strip.getChildCount() && selected != position) {
            TabView previous = (TabView) strip.getChildAt(selected);
            previous.setChecked(false);
            for (i listener : listeners) {
                listener.a(previous, selected);
            }
        }
        selected = position;
        TabView tab = (TabView) strip.getChildAt(position);
        tab.setChecked(true);
        scrollTo(0, tab.getTop());
        for (i listener : listeners) {
            listener.a(tab, position, byUser);
        }
    }
}
