/*
 * Asks for the menu by broadcasting a fixed message code and always reports success.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.view.container.XmlContainer;

public class MenuAction extends BaseAction {

	@Override
	public boolean perform(XmlContainer container, Context ctx, Object... objs) {
		BroadcastHandler.sendMsg(9003);
		return true;
	}

}
