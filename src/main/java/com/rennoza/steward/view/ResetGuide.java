/*
 * Specializes the base reset guide screen: it tints the status bar with the title color and fits
 * the top view below it before the base logic runs.
 */
package com.rennoza.steward.view;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;

public class ResetGuide extends com.garrevan.garrevan.view.ResetGuide {

	@Override
	protected void initImmersionBar()
	{
		mImmersionBar = ImmersionBar.with(this);
		mImmersionBar.statusBarColor(R.color.bg_title).init();
	}
	
	@Override
	protected void processLogic() throws Exception {
		ImmersionBar.setTitleBar(this, (findViewById(R.id.top)));
		super.processLogic();
	}
}
