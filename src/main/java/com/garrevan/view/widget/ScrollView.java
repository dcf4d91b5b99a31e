/*
 * Lays out child views vertically inside an Android ScrollView. show() builds one vertical
 * LinearLayout, adds each child's view to it and shows that child. close() closes the children
 * first and then empties both the inner layout and the scroll view.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 滚动视图.
 * 
 * 
 */
public class ScrollView extends BaseView {

    /** 
     * 是否显示滚动条
     */
    private String scroll;

    /**
     * 构造器
     * 
     * @param c
     *            上下文环境
     */
    public ScrollView(Context c) {
        super(c);
        view = new android.widget.ScrollView(c);
        view.setId(sViewId);
    }

    /**
     * The children are closed before the base close. After that, the inner layout and the scroll
     * view are emptied.
     */
    @Override
    public void close() {
        android.widget.ScrollView scrollView = (android.widget.ScrollView) view;

        for (BaseView baseView : children) {
            baseView.close();
        }
        
        super.close();

        // The inner layout is the single child at index 0, added by show(). It is null if show()
        // never ran.
        LinearLayout elem = (LinearLayout) scrollView.getChildAt(0);
        
        if (elem != null) {
            elem.removeAllViews();
        }

        scrollView.removeAllViews();
    }

    @Override
    public void show() {
        super.show();
        android.widget.ScrollView scrollView = (android.widget.ScrollView) view;
        // A ScrollView can hold only one direct child, so one LinearLayout holds all the children.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);
        scrollView.scrollTo(0, 0);
        // Only the exact value "no" hides the vertical scrollbar.
        if (scroll != null && scroll.equals("no")) {
            scrollView.setVerticalScrollBarEnabled(false);
        }
        if (children == null) {
            return;
        }

        for (BaseView baseView : children) {
            // Each child's view is attached to the layout before that child is shown.
            layout.addView(baseView.view);
            baseView.show();
        }
    }
}
