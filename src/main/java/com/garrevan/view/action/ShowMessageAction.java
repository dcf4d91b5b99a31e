/*
 * Sends broadcast 2033 with the page device's id, after failing with a log when there is no device
 * and with a toast when the device is virtual.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.R;
import com.garrevan.view.container.XmlContainer;

public class ShowMessageAction extends BaseAction {

	private static final String TAG = ShowMessageAction.class.getSimpleName();
	@Override
	public boolean perform(XmlContainer container, Context ctx, Object... param) {		
		BaseDevice pageInfo = container.getPageInfo();
		if (pageInfo == null) {
			LogUtils.error(TAG,"未找到设备");
			return false;
		}
		// Virtual devices are refused before any broadcast is sent.
		if (pageInfo.isVirtual()) {
			CommonUtils.showShortToastRes(R.string.virtual_device_no_opera);
			return false;
		}
		BroadcastHandler.sendMsg(2033, container.getPageInfo().getId());
		return true;
	}
}
