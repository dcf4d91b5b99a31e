/*
 * Replaces the library base activity's bar setup so subclasses get a status bar in the title
 * background colour.
 */
package com.rennoza.steward.view;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;

public class BaseActivity extends com.garrevan.garrevan.view.BaseActivity {

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarColor(R.color.bg_title).init();
    }
}
