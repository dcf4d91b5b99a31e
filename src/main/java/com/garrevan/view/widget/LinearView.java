/*
 * Lays out child widgets in a platform LinearLayout, vertically by default or horizontally. show()
 * sizes the layout, sets orientation and gravity, then re-parents every child into the layout and
 * shows it; close() closes the children before the base and then empties the layout.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garrevan.view.container.DeviceViewManager;

import java.util.List;

/**
 * 线性布局
 *
 */
public class LinearView extends BaseView {

	private String direction = null;
	private String scroll = "true";
	
	public LinearView(Context context) {
		super(context);
		view = new LinearLayout(context);
		view.setId(sViewId);
	}
	
    public String getScroll() {
		return scroll;
	}

	@Override
	public void close() {
		LinearLayout linearLayout = (LinearLayout) view;
		List<BaseView> children = this.children;
		if (null != children) {
			for (BaseView baseView : children) {
				baseView.close();
			}
		}
		super.close();
		linearLayout.removeAllViews();
	}

	@Override
	public void show() {
		super.show();
		// With scroll "false" the height becomes screen height minus status bar height, applied
		// only when layout params already exist.
		if(scroll.equals("false"))
		{
			ViewGroup.LayoutParams pm = view.getLayoutParams();
			if(null != pm)
			{
				pm.height = DeviceViewManager.getScreenHeight() - DeviceViewManager.getStatusBarHeight() ;
			}
		}
	    LinearLayout linearLayout = (LinearLayout) view;
		if (null == direction || direction.equals("v")) {
			linearLayout.setOrientation(LinearLayout.VERTICAL);
		}else {
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
		if (null != gravity) {
            int g = Gravity.NO_GRAVITY;
            // hcenter wins over a bare center, and "center" only yields full CENTER when no
            // "vcenter" is present; e.g. "vcenter|center" gives just CENTER_VERTICAL.
            if (gravity.contains("hcenter")) {
                g |= Gravity.CENTER_HORIZONTAL;
            } else if (gravity.contains("center") && !gravity.contains("vcenter")) {
                g |= Gravity.CENTER;
            }
            if (gravity.contains("vcenter")) {
                g |= Gravity.CENTER_VERTICAL;
            }
            if (gravity.contains("bottom")) {
            	g |= Gravity.BOTTOM;
            }
            if (gravity.contains("top")) {
            	g |= Gravity.TOP;
            }
            if (gravity.contains("left")) {
            	g |= Gravity.LEFT;
            }
            if (gravity.contains("right")) {
            	g |= Gravity.RIGHT;
            }
            // With no recognised keyword the layout keeps its current gravity.
            if (g != Gravity.NO_GRAVITY) {
            	linearLayout.setGravity(g);
            }
        }
		
		List<BaseView> children = this.children;
		if (null != children) {
		    for (BaseView baseView : children) {
		        baseView.setHasFit(hasFit);
		        // A view can have only one parent, so addView would throw if the child were still
		        // attached elsewhere; it is detached first.
		        ViewGroup v = (ViewGroup) baseView.view.getParent();
		        if (null != v) {
		            v.removeView(baseView.view);
		        }
		        linearLayout.addView(baseView.view);
		        baseView.show();
		    }
		}
	}
}
