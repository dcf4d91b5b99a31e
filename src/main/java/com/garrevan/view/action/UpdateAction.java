/*
 * Stores a value evaluated from the configured expression into the page device's setting cache
 * under dvid, and into the matching DvidInfo when one is found.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.helper.ViewUtils;

/**
 * 更新动作
 */
public class UpdateAction extends BaseAction {
	
	private static final String TAG = UpdateAction.class.getSimpleName();
	
	/**
	 * 要更新的变量缓存表中对应的dvid
	 */
	private String dvid;
	
	@Override
	public boolean perform(XmlContainer container, Context ctx, Object... param) {
		if (dvid != null && value != null) {
			// Resolved with zero decimals and the "round" mode; both dvid and value must be set,
			// or else it logs and returns false.
			String realValue = getRealValue(container, value, "0", "round", param);
			container.getPageInfo().putAsSetting(dvid, realValue);
			DvidInfo di = ViewUtils.findDvidInfo(container, dvid);
			if (di != null) {
				di.setValue(realValue);
			}
			return true;
		}
		LogUtils.error(TAG, "dvid[" + dvid + "] or value is empty, can not update");
		return false;
	}
}
