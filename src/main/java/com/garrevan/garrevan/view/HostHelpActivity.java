/*
 * Shows the host help layout and sets the screen's title; it has no other behaviour.
 */
package com.garrevan.garrevan.view;

import com.garrevan.baseapp.R;

public class HostHelpActivity extends BaseActivity {

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.title_host_help);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_host_help);
	}

}
