/*
 * Container widget backed by a RelativeLayout: show moves every child's view into this layout and
 * shows it, while close closes the children before emptying the layout.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

public class BlockView extends BaseView {

	/**
	 * <p>是否响应事件焦点</p>
	 */
	private String focusable;

	public BlockView(Context context) {
		super(context);
		view = new RelativeLayout(context);
		view.setId(sViewId);
	}

	@Override
	public void close() {

		RelativeLayout detailView = (RelativeLayout) view;

		if (children != null) {

			for (BaseView child : children) {
				child.close();
			}
		}

		super.close();

		detailView.removeAllViews();
	}

	@Override
	public void show() {
		super.show();

		RelativeLayout rel = (RelativeLayout) view;

		// Only the exact string "true" sets focus; null or other values leave focus untouched.
		if ("true".equals(focusable)) {

			rel.setFocusable(true);
			rel.setFocusableInTouchMode(true);
		}

		if (children == null) {
			return;
		}

		for (BaseView child : children) {
			child.setHasFit(hasFit);

			ViewGroup parent = (ViewGroup) child.view.getParent();

			// addView throws for a view that still has a parent, so repeated show calls must
			// detach it first.
			if (parent != null) {
				parent.removeView(child.view);
			}

			rel.addView(child.view);

			child.show();
		}
	}

}
