package com.garrevan.garrevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 分类列表的外层布局：列表上滑时收起头部（蓝牙扫描结果），回到顶部下拉时再展开
 */
public class NestedScrollingParentLayout extends LinearLayout {

    public interface ScrollListener {
        void onHide();

        void onShow();
    }

    private View headerView;
    private RecyclerView scrollTarget;
    private ScrollListener scrollListener;

    public NestedScrollingParentLayout(Context context) {
        this(context, null);
    }

    public NestedScrollingParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setScrollTarget(RecyclerView target, View contentView, View footerView) {
        this.scrollTarget = target;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & SCROLL_AXIS_VERTICAL) != 0 && target == scrollTarget;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (headerView == null) {
            return;
        }
        if (dy > 0 && headerView.getVisibility() == VISIBLE) {
            headerView.setVisibility(GONE);
            consumed[1] = dy;
            if (scrollListener != null) {
                scrollListener.onHide();
            }
        } else if (dy < 0 && headerView.getVisibility() != VISIBLE && !target.canScrollVertically(-1)) {
            headerView.setVisibility(VISIBLE);
            consumed[1] = dy;
            if (scrollListener != null) {
                scrollListener.onShow();
            }
        }
    }
}
