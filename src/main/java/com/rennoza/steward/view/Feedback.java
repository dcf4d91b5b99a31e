/*
 * Subclasses the shared feedback screen only to apply this app's status bar color and to place the
 * top bar under the status bar.
 */
package com.rennoza.steward.view;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;

/**
 * 此页面用于开发者联系用户，反馈给开发者的问题
 */
public class Feedback extends com.garrevan.garrevan.view.Feedback {

    @Override
    protected void initImmersionBar() {
        (mImmersionBar = ImmersionBar.with(this)).statusBarColor(com.rennoza.steward.R.color.bg_title).init();
    }

    @Override
    protected void processLogic() throws Exception {
        // The offset is applied before the inherited setup runs.
        ImmersionBar.setTitleBar(this,findViewById(com.rennoza.steward.R.id.top));
        super.processLogic();
    }
}
