/*
 * Subclasses the shared about screen to tint the status bar with this app's title color and to fit
 * the top bar beneath it.
 */
package com.rennoza.steward.view;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;

/**
 * 关于
 */

public class DeviceAboutActivity extends com.garrevan.garrevan.view.DeviceAboutActivity {

    @Override
    protected void initImmersionBar() {
        (mImmersionBar = ImmersionBar.with(this)).statusBarColor(com.rennoza.steward.R.color.bg_title).init();
    }

    @Override
    protected void processLogic() throws Exception {
        // The top bar is offset below the status bar before the inherited logic runs.
        ImmersionBar.setTitleBar(this,findViewById(com.rennoza.steward.R.id.top));
        super.processLogic();
    }
}
