/*
 * Replaces the library category list's bar setup: light status bar text, with keyboard handling
 * turned on using the given mode value.
 */
package com.rennoza.steward.view;

import com.gyf.barlibrary.ImmersionBar;

public class CategoryListActivity2 extends com.garrevan.garrevan.view.CategoryListActivity2 {



    @Override
    protected void initImmersionBar() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(false).keyboardEnable(true, 51).init();
    }
}
