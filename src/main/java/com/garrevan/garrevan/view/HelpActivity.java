/*
 * Shows the service help screen with its title set, and answers clicks routed to processClick with
 * a "not developed" toast.
 */
package com.garrevan.garrevan.view;

import android.view.View;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;

public class HelpActivity extends BaseActivity {

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.service_help);
	}
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_help);
	}

	public void processClick(View v) {
		CommonUtils.showShortToastRes(R.string.no_develop);
	}

}
