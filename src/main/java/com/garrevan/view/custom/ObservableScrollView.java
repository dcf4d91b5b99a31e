/*
 * ScrollView that forwards each scroll position change to at most one listener, after the normal
 * ScrollView handling has run.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener set, or after null was set, the change is handled by ScrollView alone.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    /**
     * Replaces any earlier listener; only the last one set is notified.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * Receives the new and previous scroll offsets in pixels together with the view that scrolled.
     */
    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView,
                             int x, int y, int oldx, int oldy);
    }
}
