/*
 * Opens an internal page by name or, failing that, starts an activity for an intent action.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.content.Intent;

import com.garrevan.base.define.AppConfig;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.helper.DeviceViewHelper;

public class PageAction extends BaseAction {
    private String action;

    @Override
    public boolean perform(XmlContainer container, Context ctx, Object... objs) {
        // name is inherited from the base action and takes priority; with neither set, nothing
        // happens, yet true is returned.
        if (name != null) {
            DeviceViewHelper.openPage(container, name);
        } else if (action != null) {
            Intent intent = new Intent(action);
            // The app's default name is added as the intent category.
            intent.addCategory(AppConfig.defaultAppName);
            ctx.startActivity(intent);
        }
        return true;
    }
}
