/*
 * Lets the user type a numeric value for a scene device attribute and, in condition mode, pick one
 * of three comparison options, then hands both back to the caller through setResult. processLogic
 * reads the bounds, previous value, option and mode from the launching Intent and pre-fills the
 * screen. Text edits and option taps both call updateConfirmState, which enables or disables the
 * confirm button. The confirm tap checks the text's format and range before it packs aid, value,
 * opt and valueName into the result. The option field is shared by the tap handlers, the pre-fill
 * switch and the result.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartSceneDeviceAttributeNumberActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private TextView titleView19, confirmButton, optionTv1, optionTv2, optionTv3;

    private EditText valueEdit;
    private TextView nameView;
    private String sceneName, value, aidName;
    /**
     * Inclusive bounds from the "min" and "max" extras; both default to 0, so a caller that omits
     * them can only get back a value equal to 0.
     */
    private long maxValue, minValue;
    /**
     * Holds 4, 3 or 5 after optionTv1, optionTv2 or optionTv3 is tapped, or whatever "opt" carried
     * in; 0 means no option is chosen.
     */
    private int aid, option;
    private View settingLayout;
    /**
     * True means condition mode, where the option row is shown and required; false means action
     * mode, where only the number matters.
     */
    private boolean isConditionOrAction = true, isSelected = false;

    /**
     * Paints all three option buttons as unselected; each caller then repaints the chosen one, so
     * at most one looks selected.
     */
    private void getSavedLanguage() {
        optionTv1.setTextColor(getResources().getColor(R.color.c9));
        optionTv2.setTextColor(getResources().getColor(R.color.c9));
        optionTv3.setTextColor(getResources().getColor(R.color.c9));

        optionTv1.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
        optionTv2.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
        optionTv3.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
    }

    /**
     * Confirm is enabled only when the field is non-empty and, in condition mode, option is 3, 4
     * or 5. For example, condition mode with text "20" and option 0 stays disabled until an option
     * is tapped.
     */
    private void updateConfirmState() {
        if (isConditionOrAction) {
            //当为条件处理
            if (option == 3 || option == 4 || option == 5) {
                if (TextUtils.isEmpty(valueEdit.getText().toString())) {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                } else {
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                }
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
            }
        } else {
            //当为动作处理
            if (!TextUtils.isEmpty(valueEdit.getText().toString())) {
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(getResources().getColor(R.color.white));
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, so clearing the field disables confirm at once.
        updateConfirmState();
    }

    @Override
    protected void findViewById() {

        titleView19 = (TextView) findViewById(R.id.title);
        confirmButton = (TextView) findViewById(R.id.btn_fun_text);
        optionTv1 = (TextView) findViewById(R.id.opt_tv1);
        optionTv2 = (TextView) findViewById(R.id.opt_tv2);
        optionTv3 = (TextView) findViewById(R.id.opt_tv3);
        valueEdit = (EditText) findViewById(R.id.value_et);
        nameView = (TextView) findViewById(R.id.name_tv);
        settingLayout = findViewById(R.id.setting_layout);
    }

    @Override
    protected void handleMsg(Message msg) {
        // An Integer obj equal to what (10049, the pair the list screen's title2 tap sends)
        // returns early and skips both finish and super.handleMsg. Any other Integer obj with that
        // what closes this screen.
        if (msg.what == 10049 && msg.obj instanceof Integer) {
            if ((Integer) msg.obj == msg.what) {
                return;
            }
            finish();
        }
        super.handleMsg(msg);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_device_attribute_number);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_fun_text) {

            String text = valueEdit.getText().toString();
            // Accepts a whole number without leading zeros, or 0, with up to two decimals. For
            // example, "12.34" and "0.5" match, while "012", "1.234" and "-3" do not. No sign is
            // allowed, so negative values never pass.
            Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$");
            Matcher matcher = pattern.matcher(text);
            // The pattern allows a dot with zero decimals ("5."), so that case is rejected
            // separately.
            if (!matcher.matches() || text.endsWith(".")) {
                CommonUtils.showShortToast(CommonUtils.getFormattedString(R.string.smart_scene_number_hint, minValue, maxValue));
                return;
            }

            // The parsed text is compared as a double against the long bounds. For example, with
            // min 0 and max 100, "100" passes and "100.01" is rejected.
            double valueToInt = Double.valueOf(text);
            if (valueToInt < minValue || valueToInt > maxValue) {
                CommonUtils.showShortToast(CommonUtils.getFormattedString(R.string.smart_scene_number_hint, minValue, maxValue));
                return;
            }

            // The validated text is returned as typed, not the parsed double, so "7.50" keeps its
            // trailing zero.
            value = text;
            Intent intent = new Intent();
            intent.putExtra("aid", aid);
            intent.putExtra("value", value);
            intent.putExtra("opt", option);
            intent.putExtra("valueName", aidName);
            setResult(RESULT_OK, intent);
            finish();

        } else if (viewId == R.id.opt_tv1) {
            getSavedLanguage();
            optionTv1.setTextColor(getResources().getColor(R.color.white));
            optionTv1.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);

            // Tab-to-code mapping: optionTv1 is 4, optionTv2 is 3 and optionTv3 is 5; the switch
            // in processLogic must use the same mapping.
            option = 4;
            updateConfirmState();

        } else if (viewId == R.id.opt_tv2) {
            getSavedLanguage();
            optionTv2.setTextColor(getResources().getColor(R.color.white));
            optionTv2.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);

            option = 3;
            updateConfirmState();

        } else if (viewId == R.id.opt_tv3) {
            getSavedLanguage();
            optionTv3.setTextColor(getResources().getColor(R.color.white));
            optionTv3.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);

            option = 5;
            updateConfirmState();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // Missing extras default to condition mode, aid 0, bounds 0, option 0 and not selected.
        isConditionOrAction = getIntent().getBooleanExtra("isConditionOrAction", true);
        sceneName = getIntent().getStringExtra("name");
        aid = getIntent().getIntExtra("aid", 0);
        aidName = getIntent().getStringExtra("aidName");
        maxValue = getIntent().getLongExtra("max", 0);
        minValue = getIntent().getLongExtra("min", 0);
        value = getIntent().getStringExtra("value");
        isSelected = getIntent().getBooleanExtra("isSelected", false);
        option = getIntent().getIntExtra("opt", 0);

        titleView19.setText(sceneName);
        confirmButton.setText(R.string.confirm);
        confirmButton.setVisibility(View.VISIBLE);
        valueEdit.setHint(getResources().getString(R.string.please_input) + "(" + minValue + "~" + maxValue + ")");
        nameView.setText(aidName);

        // A previously saved entry starts with confirm enabled, its option highlighted and its
        // value filled in.
        if (isSelected) {
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(getResources().getColor(R.color.white));
            if (isConditionOrAction) {
                settingLayout.setVisibility(View.VISIBLE);
                getSavedLanguage();

                // Repaints the tab that matches the incoming option, the reverse of the mapping in
                // onClick; an unknown code leaves every tab unselected.
                switch (option) {
                    case 5:
                        optionTv3.setTextColor(getResources().getColor(R.color.white));
                        optionTv3.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
                        break;

                    case 4:
                        optionTv1.setTextColor(getResources().getColor(R.color.white));
                        optionTv1.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
                        break;

                    case 3:
                        optionTv2.setTextColor(getResources().getColor(R.color.white));
                        optionTv2.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
                        break;

                    default:
                        break;
                }
            } else {
                settingLayout.setVisibility(View.GONE);
            }
            // If the text watcher is already attached, this setText runs updateConfirmState, which
            // can override the enabled state set above. The cursor is then moved to the end of the
            // restored text.
            valueEdit.setText(value);
            valueEdit.setSelection(valueEdit.getText().length());
        } else {
            // A new entry starts with confirm disabled until text, and in condition mode an
            // option, are supplied.
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
            if (isConditionOrAction) settingLayout.setVisibility(View.VISIBLE);
            else settingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListener() {
        confirmButton.setOnClickListener(this);
        optionTv1.setOnClickListener(this);
        optionTv2.setOnClickListener(this);
        optionTv3.setOnClickListener(this);
        valueEdit.addTextChangedListener(this);
    }
}
