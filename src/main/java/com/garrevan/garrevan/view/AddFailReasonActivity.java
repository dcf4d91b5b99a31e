package com.garrevan.garrevan.view;

import android.widget.TextView;

import com.garrevan.baseapp.R;

/**
 * 添加失败原因：显示添加（或重置）失败的设备
 */
public class AddFailReasonActivity extends BaseActivity {

    private TextView deviceText;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_add_fail_reason);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        deviceText = (TextView) findViewById(R.id.fail_reason_device);
    }

    @Override
    protected void processLogic() throws Exception {
        boolean reset = "reset".equals(getIntent().getStringExtra("bindDevice"));
        titleView.setText(reset ? R.string.txt_reset_fail_reason : R.string.txt_fail_reason);
        String device = getIntent().getStringExtra("device_model_name");
        if (device == null) {
            device = getIntent().getStringExtra("deviceModel");
        }
        if (device == null) {
            device = getIntent().getStringExtra("deviceCode");
        }
        deviceText.setText(device);
    }
}
