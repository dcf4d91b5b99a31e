/*
 * ScrollView that lets the normal scrolling handle each touch, then reports whether a move has
 * drifted horizontally at least threshold pixels from the x where the last touch ended, logging
 * each step.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.garrevan.base.util.LogUtils;

public class MyScrollView extends ScrollView
{
    private int threshold = 500;// 判定为滚动的阈值，单位是像素
    private float mLastMotionX;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Runs first on every event, so scrolling happens whatever this method returns.
        super.onTouchEvent(ev);
        LogUtils.logError("ccj", "----onTouchEvent----");
        float x = ev.getX();
        switch(ev.getAction()){
            case MotionEvent.ACTION_UP:
                LogUtils.logError("ccj", "----ACTION_UP----"+ev.getX());
                // The stored x starts at 0, so before any release a move at x=520 gives 520 >= 500
                // and returns true; after a release at x=100 it gives 420 and returns false.
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtils.logError("ccj", "----ACTION_MOVE----"+ev.getX());
                LogUtils.logError("ccj", "----Math.abs(x - mLastMotionX)----" + Math.abs(x - mLastMotionX));
                return Math.abs(x - mLastMotionX) >= threshold;
        }

        return true;
    }


    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
