/*
 * Back action that exits the app when a global context exists, except that an autoClose of "true"
 * limits exiting to a PageView context.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.widget.PageView;

public class BackAction extends BaseAction {
    private String autoClose;

    @Override
    public boolean perform(XmlContainer container, Context context, Object... args) {
        Context context2 = ViewGlobal.context;
        if (context2 != null) {
            // Only the exact string "true" turns on this check; if the context is then not a
            // PageView, false is returned and nothing exits.
            if ("true".equals(autoClose)) {
                if (!(context2 instanceof PageView)) {
                    return false;
                }
            }
            DeviceViewHelper.exitApp();
        }
        return true;
    }
}
