/*
 * Collects a brand name and model from the user and reports them through the RalvitraSDK request
 * manager. Text watchers on both fields keep the commit button enabled only while both hold
 * non-blank text. commit checks the network, shows a progress dialog and sends the report. The
 * result arrives in handleMsg, where 1034 closes the screen with RESULT_OK and 1035 shows an error
 * toast; the back view and the back button both finish with RESULT_CANCELED.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.ixritec.ralvitra.RalvitraSDK;

import org.json.JSONObject;

public class CommitDeviceTypeActivity extends BaseActivity implements TextWatcher
{
    /**
     * When true, a failed report still closes the screen with RESULT_OK if the SDK's message
     * server is connected; messages 9001 and 9010 and error code 10179 clear it.
     */
    private boolean awaitingReport;

    private EditText brandNameEdit;
    private EditText modelEdit;
    private Button commitButton;

    protected void resetAwaitingReport() {
        awaitingReport = false;
    }

    protected void onReportTimeout() {
        awaitingReport = false;
    }

    @Override
    public void back(View v)
    {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    public void commit(View v)
    {
        // Without a network the report isn't sent and only a toast is shown.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
        } else {
            showDialog(getString(R.string.operating), 50, false);
            RalvitraSDK.getRequestManager().reportDeviceBrand(CommonUtils.getTrimmedText(brandNameEdit), CommonUtils.getTrimmedText(modelEdit));
        }
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        brandNameEdit = (EditText) findViewById(R.id.edit_brand_name);
        modelEdit = (EditText) findViewById(R.id.edit_device_model);
        commitButton = (Button) findViewById(R.id.btn_commit);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 1034:
                handleReportResult(msg, true);
                break;
            case 1035:
                handleReportResult(msg, false);
                break;
            case 9001:
                resetAwaitingReport();
                break;
            case 9010:
                onReportTimeout();
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        this.setContentView(R.layout.activity_commit_device_type);
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
    {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
    {
        // Both fields are checked trimmed, so text made only of spaces counts as empty and keeps
        // commit disabled.
        if (TextUtils.isEmpty(CommonUtils.getTrimmedText(brandNameEdit)) || TextUtils.isEmpty(CommonUtils.getTrimmedText(modelEdit))) {
            commitButton.setEnabled(false);
        } else {
            commitButton.setEnabled(true);
        }
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.commit_aircondition_type);
    }

    @Override
    protected void setListener() {
        brandNameEdit.addTextChangedListener(this);
        modelEdit.addTextChangedListener(this);
    }

    protected void handleReportResult(Message msg, boolean successful) {
        // Success closes the dialog, confirms with a toast and returns RESULT_OK.
        if (successful) {
            closeDialog();
            CommonUtils.showShortToastRes(R.string.report_brand_model_success);
            setResult(RESULT_OK);
            finish();
            return;
        }
        closeDialog();
        String message = null;
        Object errorObj = msg.obj;
        if (errorObj instanceof JSONObject) {
            // A JSON error maps its "code" field (-1 when absent) to a message through ErrorCodes,
            // falling back to the generic failure text when the code has no mapping.
            int errorCode = ((JSONObject) errorObj).optInt("code", -1);
            message = ErrorCodes.getInstance().getMessageByCode(errorCode);
            if (message == null) {
                message = getString(R.string.report_brand_model_fail);
            }
            CommonUtils.showShortToast(message);
            if (errorCode == 10179)
                awaitingReport = false;
        } else if (errorObj instanceof String && (message = (String) errorObj) != null) {
            CommonUtils.showShortToast(message);
        }

        // Even after a failure the screen may close as successful, but only while awaitingReport
        // is still set.
        if (awaitingReport && RalvitraSDK.getMessageManager().isServerConnected()) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
