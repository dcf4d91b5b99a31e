package com.garrevan.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.List;

public class FlowView extends BaseView
{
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
            if (gravity.contains("center"))
            {
                flow.setGravity(Gravity.CENTER);
            }
            else if (gravity.contains("hcenter"))
            {
                flow.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            if (gravity.contains("vcenter"))
            {
                flow.setGravity(Gravity.CENTER_VERTICAL);
            }

            if (gravity.contains("bottom"))
            {
                flow.setGravity(Gravity.BOTTOM);
            }

            if (gravity.contains("top"))
            {
                flow.setGravity(Gravity.TOP);
            }

            if (gravity.contains("left"))
            {
                flow.setGravity(Gravity.LEFT);
            }

            if (gravity.contains("right"))
            {
                flow.setGravity(Gravity.RIGHT);
            }
        }

        if (children != null)
        {
            for (BaseView childObj : children)
            {
                childObj.setHasFit(hasFit);
                flow.addView(childObj.view);

                childObj.show();
            }
        }
    }
}
