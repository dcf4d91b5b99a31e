/*
 * Activity base that routes root messages to an overridable handleMsg hook and exits when its
 * device is offline.
 */
package com.garrevan.view.widget;

import android.os.Message;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;

public class BaseContainer extends RootActivity {
	protected BaseDevice device = null;

	@Override
	protected void handleRootMsg(final Message msg) {
		handleMsg(msg);
	}

	protected void handleMsg(final Message msg) {

	}

	protected void offline() {
		// A null device never exits; both links must be down.
		if (device != null) {
			if (!device.isOnline() && !device.isLanOnline()) {
				exit();
			}
		}
	}

}
