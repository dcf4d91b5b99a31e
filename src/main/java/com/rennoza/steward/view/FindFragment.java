/*
 * Service-tab fragment with three entries: a help page shown in the in-app web screen, problem
 * feedback, and a hotline dial. afterViewCreated and initData use the fields that initView
 * assigns, so initView has to run before both of them. onClick then routes each tap by view id.
 */
package com.rennoza.steward.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.view.BaseFragment;

public class FindFragment extends BaseFragment implements View.OnClickListener{

    private View topView;
    private TextView titleText;
    private View backImg;
    private View helpLayout, feedbackLayout,sailLayout;

    @Override
    protected View createView(LayoutInflater inflater) {
        // The layout is inflated with no parent, so no container's layout parameters are applied
        // to its root.
        return inflater.inflate(R.layout.fragment_find, null);
    }

    @Override
    protected void afterViewCreated() {
        ImmersionBar.setTitleBar(activity,topView);/* 设置顶部状态栏*/
        titleText.setText(R.string.tab_service);
        // INVISIBLE hides the back button while still reserving its space in the layout.
        backImg.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initData() {

        helpLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        sailLayout.setOnClickListener(this);
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // On top of the base configuration, this sets light status bar icons, lets the layout
        // adjust for the keyboard, and turns off the KitKat navigation bar option.
        immersionBar.statusBarDarkFont(false)
                .keyboardEnable(true)
                .navigationBarWithKitkatEnable(false)
                .init();
    }

    @Override
    protected void handleMsg(Message msg) {

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.layout_help) {
            Intent intent = AppPages.createIntent("app_web");/* 常见问题 */
            intent.putExtra("url", getString(R.string.url_question));
            intent.putExtra("title", getString(R.string.common_problem));
            startActivity(intent);
        } else if (viewId == R.id.layout_feedback) { /* 问题反馈 */
            // Feedback needs a logged-in session, so a user without one is sent to the login page
            // instead.
            if (UserSession.isLoggedIn()) {
                startActivity(AppPages.createIntent("app_feedback"));
            } else {
                startActivity(AppPages.createIntent("app_login"));
            }
        } else if (viewId == R.id.layout_sail) {
            // ACTION_DIAL only fills the hotline number into the dialer, so the user still places
            // the call themselves.
            Intent sailIntent = new Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:" + getString(R.string.service_hotline_num)));
            startActivity(sailIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void initView(View parentView) {
        topView = parentView.findViewById(R.id.top);
        titleText = parentView.findViewById(R.id.title);
        backImg = parentView.findViewById(R.id.back_img);
        helpLayout = parentView.findViewById(R.id.layout_help);
        feedbackLayout = parentView.findViewById(R.id.layout_feedback);
        sailLayout = parentView.findViewById(R.id.layout_sail);
    }
}
