/*
 * Reuses the library guide screen and changes only its look. The top view is placed under the
 * status bar before the base logic runs, and the status bar uses the title background colour.
 */
package com.rennoza.steward.view;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;

public class AddGuideActivityNew extends com.garrevan.garrevan.view.AddGuideActivityNew {

    @Override
    protected void processLogic() throws Exception {
        // 设置顶部状态栏和标题
        ImmersionBar.setTitleBar(this, findViewById(R.id.top));
        super.processLogic();
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar
                .statusBarColor(R.color.bg_title)
                .init();
    }
}
