/*
 * Locks or unlocks a container's views from string settings. Each call parses the exclusion list
 * and the enable and mask flags, turns optional Y bounds into scaled positions, then sets the
 * container's mask visibility before applying the enabled state to the root's children.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.widget.BaseView;

public class LockAction extends BaseAction {
	private String exclude = null;
	private String enable = null;
	private String mask = null;
	private boolean enabled = false;
	private boolean masked = false;
	private String[] array = null;
	private String startY = null;
	private String endY = null;

	@Override
	public boolean perform(XmlContainer container, Context ctx, Object... objs) {
		if (exclude != null) {
			if (!exclude.trim().equals("")) {
				// The array is replaced only for a non-blank exclude, so otherwise it keeps
				// whatever the previous call set.
				array = exclude.split(",");
			}
		}
		// Only null or exactly "false" disables; any other text, even "no", enables.
		if (enable == null || enable.equals("false")) {
			enabled = false;
		} else {
			enabled = true;
		}
		if (mask == null || mask.equals("false")) {
			masked = false;
		} else {
			masked = true;
		}

		BaseView root = container.getRoot();
		if (root == null) {
			return false;
		}

		// A value of -1 marks an unset bound.
		float startYPos = -1;
		if (startY != null) {
			// For example, a scaled value of 50 with an expand scale of 0.5 gives 50 × 1.5 = 75.
			startYPos = (container.scaleFont(startY)) * (container.getExpendScale()+1.0F);
		}
		float endYPos = -1;
		if (endY != null) {
			endYPos = (container.scaleFont(endY)) * (container.getExpendScale()+1.0F);
		}
		DeviceViewHelper.setContainerVisible(container, masked, startYPos, endYPos);
		DeviceViewHelper.setChildrenEnabled(container.getPageInfo(), root, enabled, array, masked);
		return true;
	}

}
