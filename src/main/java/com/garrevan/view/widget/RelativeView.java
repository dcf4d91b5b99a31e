/*
 * Wraps a RelativeLayout as a BaseView node: show() turns the gravity string into Gravity flags
 * and then attaches and shows each child in list order, and close() closes every child before
 * clearing the layout.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;

/**
 * 相对布局视图.
 * 
 * 
 */
public class RelativeView extends BaseView {

    /**
     * 构造器
     * 
     * @param c 上下文环境
     */
    public RelativeView(Context c) {
        super(c);
        view = new RelativeLayout(c);
        view.setId(sViewId);
    }

    @Override
    public void close() {
        RelativeLayout layout = (RelativeLayout) view;

        // Children close first, then the base close runs, and only then are their views detached
        // from the layout.
        for (BaseView baseView : children) {
            baseView.close();
        }
        super.close();
        layout.removeAllViews();
    }

    @Override
    public void show() {
        super.show();
        RelativeLayout layout = (RelativeLayout) view;
        if (gravity != null) {
            // Removing "hcenter" and "vcenter" first keeps those words from matching the plain
            // "center" test; for example "hcenter|top" leaves "|top", so only CENTER_HORIZONTAL
            // and TOP are added.
            if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
                // Flags are only ORed onto the current gravity and never cleared, so repeated
                // show() calls keep the bits set earlier.
                layout.setGravity(layout.getGravity() | Gravity.CENTER);
            }
            if (gravity.contains("hcenter")) {
                layout.setGravity(layout.getGravity() | Gravity.CENTER_HORIZONTAL);
            }
            if (gravity.contains("vcenter")) {
                layout.setGravity(layout.getGravity() | Gravity.CENTER_VERTICAL);
            }
            if (gravity.contains("bottom")) {
                layout.setGravity(layout.getGravity() | Gravity.BOTTOM);
            }
            if (gravity.contains("top")) {
                layout.setGravity(layout.getGravity() | Gravity.TOP);
            }
            if (gravity.contains("left")) {
                layout.setGravity(layout.getGravity() | Gravity.LEFT);
            }
            if (gravity.contains("right")) {
                layout.setGravity(layout.getGravity() | Gravity.RIGHT);
            }
        }

        if (children == null) {
            return;
        }

        for (BaseView baseView : children) {
            layout.addView(baseView.view);
            baseView.show();
        }
    }
}
