/*
 * Shows a toast whose text is a localized string for an "@" tip, or else the tip resolved with
 * decimal, round and the call params; perform returns false both after showing it and when the
 * text is null.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.container.XmlContainer;

/**
 * 提示类动作
 */
public class TipAction extends BaseAction {

	private String tip;

	private String decimal = "0";

	private String round = "down";

	@Override
	public boolean perform(XmlContainer container, Context ctx, Object... param) {
		String displayString = null;
		if (tip.startsWith("@")) {
			displayString = I18nResources.getLocalizedString(container.getPageInfo(),tip);
		} else {
			displayString = getRealValue(container, tip, decimal, round, param);
		}
		if (displayString == null) {
			return false;
		}
		CommonUtils.showToast(ctx, displayString);
		return false;
	}
}
