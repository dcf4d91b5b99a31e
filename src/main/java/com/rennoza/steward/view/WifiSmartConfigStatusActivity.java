/*
 * Reuses the parent status activity unchanged, overriding only the immersion-bar setup so the
 * status bar is tinted with the app's title background colour.
 */
package com.rennoza.steward.view;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;

public class WifiSmartConfigStatusActivity extends com.garrevan.garrevan.view.WifiSmartConfigStatusActivity {


    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarColor(R.color.bg_title).init();
    }

}
