/*
 * Lays child BaseViews out in a RelativeLayout. show() attaches and shows each child in order, and
 * close() closes every child, then itself, then empties the layout.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.util.List;

public class FrameView extends BaseView
{
    public FrameView(Context context)
    {
        super(context);
        view = new RelativeLayout(context);
        view.setId(sViewId);
    }

    @Override
    public void close()
    {
        RelativeLayout relative = (RelativeLayout)this.view;
        if (children != null)
        {
            for (BaseView childObj : children)
            {
                childObj.close();
            }
        }
        super.close();
        relative.removeAllViews();
    }

    @Override
    public void show()
    {
        super.show();
        RelativeLayout frame = (RelativeLayout)this.view;

        if (children == null)
        {
            return;
        }

        for (BaseView childObj : children)
        {
            // Passes this view's hasFit setting down before the child is shown.
            childObj.setHasFit(hasFit);
            ViewParent parent = childObj.view.getParent();
            // A view that still has a parent cannot be added to another ViewGroup (Android throws
            // IllegalStateException), so the child is detached first.
            if (parent != null)
            {
                ((ViewGroup)parent).removeView(childObj.view);
            }

            frame.addView(childObj.view);
            childObj.show();
        }
    }
}
