/*
 * Adapts the library About screen to this app. The top view is placed under the status bar, and
 * the status bar takes the title background colour. The base logic then runs, after which the
 * extra entry view is hidden.
 */
package com.rennoza.steward.view;

import android.content.Intent;
import android.view.View;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;

public class AboutActivity extends com.garrevan.garrevan.view.AboutActivity  {


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void processLogic() throws Exception {
        // 设置顶部状态栏和标题
        ImmersionBar.setTitleBar(this, findViewById(R.id.top));

        super.processLogic();
        // This runs after super.processLogic(), so any visibility the base setup gives this view
        // is overridden.
        extraEntryView.setVisibility(View.GONE);
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarColor(R.color.bg_title)
                .init();
    }
}
