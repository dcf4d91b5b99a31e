/*
 * Specializes the shared user-list screen. It tints the status bar with this app's title color,
 * offsets the top bar beneath the status bar, and supplies an adapter that puts avatars straight
 * onto ImageViews. createAdapter passes the list to that adapter. Both the adapter and the
 * activity fall back to the inherited avatar handling for any other view type.
 */
package com.rennoza.steward.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;
import com.ixritec.ralvitra.bean.export.User;

import java.util.List;

/**
 * 用户列表
 */

public class DeviceUsersActivity extends com.garrevan.garrevan.view.DeviceUsersActivity {

    @Override
    protected com.garrevan.garrevan.view.DeviceUsersActivity.UserListAdapter createAdapter(List<User> userList) {
        // Wraps the given list in the local adapter, so list rows use the ImageView avatar
        // handling below.
        return new DeviceUserAdapter(userList);
    }

    @Override
    protected void initImmersionBar() {
        (mImmersionBar = ImmersionBar.with(this)).statusBarColor(com.rennoza.steward.R.color.bg_title).init();
    }

    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this,findViewById(com.rennoza.steward.R.id.top));
        super.processLogic();
    }

    private class DeviceUserAdapter extends UserListAdapter {

        public DeviceUserAdapter(List<User> userList) {
            super(userList);
        }

        @Override
        protected void setAvatar(View view, Drawable drawable) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(drawable);
            } else {
                super.setAvatar(view, drawable);
            }
        }

    }

    /**
     * This is the same ImageView check as the adapter's, applied to avatar views that the activity
     * itself binds.
     */
    @Override
    protected void setAvatar(View view, Drawable drawable) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            super.setAvatar(view, drawable);
        }
    }

}
