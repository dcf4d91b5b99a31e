/*
 * Wraps a LinearLayout as a container widget. Its show step sets the orientation from direction,
 * turns keyword substrings in gravity into Gravity flags, then sets hasFit on each child, adds its
 * view and shows it, in list order. Its close step closes each child, runs the base close, then
 * detaches every child view.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.List;

public class FlowView extends BaseView
{
    /**
     * Only "v" gives a vertical layout, any other non-null value gives horizontal, and null falls
     * back to vertical.
     */
    private String direction = null;

    public FlowView(Context context)
    {
        super(context);
        view = new LinearLayout(context);
        view.setId(sViewId);
    }

    @Override
    public void close()
    {
        LinearLayout flow = (LinearLayout)this.view;
        if (children != null)
        {
            for (BaseView childObj : children)
            {
                childObj.close();
            }
        }
        super.close();
        // Detaching here lets a later show add the same child views again; addView throws
        // IllegalStateException for a view that still has a parent.
        flow.removeAllViews();
    }

    @Override
    public void show()
    {
        super.show();
        LinearLayout flow = (LinearLayout)this.view;

        if (direction != null)
        {
            if (direction.equals("v"))
            {
                flow.setOrientation(LinearLayout.VERTICAL);
            }
            else
            {
                flow.setOrientation(LinearLayout.HORIZONTAL);
            }
        }
        else
        {
            flow.setOrientation(LinearLayout.VERTICAL);
        }

        if (gravity != null)
        {
            int flowGravity = Gravity.NO_GRAVITY;
            // Matching is by substring and "hcenter" and "vcenter" both contain "center", hence
            // the exclusions: "hcenter|vcenter" yields CENTER_HORIZONTAL|CENTER_VERTICAL,
            // "vcenter" alone yields only CENTER_VERTICAL, and plain "center" yields full CENTER.
            if (gravity.contains("hcenter"))
            {
                flowGravity |= Gravity.CENTER_HORIZONTAL;
            }
            else if (gravity.contains("center") && !gravity.contains("vcenter"))
            {
                flowGravity |= Gravity.CENTER;
            }

            if (gravity.contains("vcenter"))
            {
                flowGravity |= Gravity.CENTER_VERTICAL;
            }

            if (gravity.contains("bottom"))
            {
                flowGravity |= Gravity.BOTTOM;
            }

            if (gravity.contains("top"))
            {
                flowGravity |= Gravity.TOP;
            }

            if (gravity.contains("left"))
            {
                flowGravity |= Gravity.LEFT;
            }

            if (gravity.contains("right"))
            {
                flowGravity |= Gravity.RIGHT;
            }

            // An unrecognised gravity string sets no flag, so the layout keeps its current
            // gravity.
            if (flowGravity != Gravity.NO_GRAVITY)
            {
                flow.setGravity(flowGravity);
            }
        }

        if (children != null)
        {
            for (BaseView childObj : children)
            {
                // Each child takes the container's hasFit before its view is attached and shown.
                childObj.setHasFit(hasFit);
                flow.addView(childObj.view);

                childObj.show();
            }
        }
    }
}
