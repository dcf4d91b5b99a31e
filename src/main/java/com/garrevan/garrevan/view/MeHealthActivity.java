/*
 * Shows today's step count from the database next to a target step count kept in the cache, and
 * lets the user change the target through a numeric dialog. The target is read under the key
 * "_targetSteps_" with "7000" as the fallback. onResume refreshes both texts each time the screen
 * returns. The confirm handler checks the range, saves the value, updates the label and may send a
 * broadcast. processLogic hides the step display when the settings checker reports no support.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog.ClickCallback;
import com.garrevan.base.core.CloudDialog.MessageDialog;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.SettingsChecker;
import com.garrevan.baseapp.R;

/**
 * 我的健康
 */

public class MeHealthActivity extends BaseActivity {

    /**
     * Holds the same string as the key literal that onResume and the dialog read and write.
     */
    public static final String TARGET_STEPS_KEY = "_targetSteps_";
    
    private TextView todaySteps;
    private TextView targetStepsText;
    private RelativeLayout stepContainer;
    private View setTargetButton;
    private LinearLayout notSupportLayout;
    /**
     * Last step count read from the database; it is refreshed on resume and again after a target
     * is confirmed.
     */
    private int stepCount;
    
    @Override
    protected void findViewById() {
        todaySteps = (TextView) findViewById(R.id.today_steps);
        targetStepsText = (TextView) findViewById(R.id.target_steps);
        stepContainer = (RelativeLayout) findViewById(R.id.step_container);
        notSupportLayout = (LinearLayout) findViewById(R.id.not_support_ll);
        setTargetButton = findViewById(R.id.set_target_step);
    }
    
    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_health);
    }

    @SuppressLint({ "StringFormatInvalid", "StringFormatMatches" })
    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so a newly saved target shows up; when nothing is cached the
        // default "7000" is shown.
        String targetSteps = CacheManager.getString("_targetSteps_", "7000");
        stepCount = DBUtil.getInstance().getTodaySteps();
        todaySteps.setText(String.valueOf(stepCount));
        targetStepsText.setText(getString(R.string.step, targetSteps));
    }
    
    public void processClick(View v) {
        if (v.getId() == R.id.set_target_step) {
            // Captured before the dialog opens so the confirm handler can compare the typed text
            // against it.
            final String targetSteps = CacheManager.getString("_targetSteps_", "7000");
            final MessageDialog dialog = new MessageDialog(this, true);
            dialog.setTitle(R.string.dialog_title);
            final EditText input = dialog.getEditText();
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(targetSteps);
            //设置最大输入长度
            dialog.setMaxLength(6);
            dialog.setConfirmButton(R.string.confirm, new ClickCallback() {
                
                @SuppressLint({ "StringFormatInvalid", "StringFormatMatches" })
                @Override
                public void onAction() {
                    String mSteps = input.getText().toString();
                    int n;
                    try {
                        n = Integer.valueOf(mSteps);
                    } catch (NumberFormatException e) {
                        // empty or invalid input counts as out of range
                        n = 0;
                    }
                    // Accepts 1 to 500000 inclusive. "600000" fits the six-character limit but is
                    // rejected here with a toast, as are "0" and an empty field, and nothing is
                    // saved.
                    if (n > 500000 || n <= 0) {
                        CommonUtils.showToastRes(MeHealthActivity.this, R.string.step_range);
                        return;
                    }
                    // Stores the parsed number's string, so typing "007000" saves "7000".
                    CacheManager.putAll(new String[] { "_targetSteps_" }, new String[] { String.valueOf(n) });
                    targetStepsText.setText(getString(R.string.step, n));
                    stepCount = DBUtil.getInstance().getTodaySteps();
                    // Compares the typed text, not the number, with the text cached when the
                    // dialog opened, and sends message 1037 only when they differ.
                    if (!mSteps.equals(targetSteps)) {
                        BroadcastHandler.sendMsg(1037);
                    }
                }
            });
            dialog.show();
        }
    }
    
    @Override
    protected void processLogic() throws Exception {
        boolean support = new SettingsChecker(this).isSupported();
        if (!support) {
            // Without support the step display and the target button are hidden and the notice is
            // shown; the supported branch leaves the button's visibility as the layout sets it.
            stepContainer.setVisibility(View.GONE);
            notSupportLayout.setVisibility(View.VISIBLE);
            setTargetButton.setVisibility(View.GONE);
        } else {
            stepContainer.setVisibility(View.VISIBLE);
            notSupportLayout.setVisibility(View.GONE);
        }
    }
}
