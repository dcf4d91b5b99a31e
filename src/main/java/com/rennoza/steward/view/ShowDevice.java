package com.rennoza.steward.view;

public class ShowDevice extends com.garrevan.garrevan.view.ShowDevice {
	@Override
	protected void shareDevice() {
		// Device sharing is disabled.
	}

}
