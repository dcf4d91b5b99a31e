/*
 * Lets the user type a new group name and submit it as a create-group request. Typing filters the
 * input and enables the add button only for a non-blank name. selectDevices checks the network,
 * shows a progress dialog and sends the request. The reply arrives in handleMsg, which closes the
 * dialog and either opens the device-selection page with the new group id or toasts the error
 * text.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.ixritec.ralvitra.bean.export.Group;

/**
 * 设备分组
 */
public class EditGroupNameActivity extends BaseActivity implements TextWatcher {
    /** 分组名 **/
    protected ClearEditText groupNameEdit;
    /** 添加分组按钮 **/
    private Button addGroupButton;

    /**
     * 处理创建结果
     * @param msg 创建消息
     * @param success 是否成功
     */
    protected void handleCreateResult(Message msg, boolean success) {
        if (success) {
            closeDialog();
            // On success msg.obj must hold an Integer group id. finish() removes this screen, so
            // backing out of device selection does not return here.
            Intent intent = AppPages.createIntent("app_select_device");
            intent.putExtra("isAddGroup", true);
            intent.putExtra("groupId", (Integer) msg.obj);
            startActivity(intent);
            finish();
        } else {
            closeDialog();
            // On failure msg.obj must hold a String, which is shown as-is.
            CommonUtils.showShortToast((String) msg.obj);
        }
    }

    @Override
    public void back(View view) {
        this.onBackPressed();
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        groupNameEdit = (ClearEditText) this.findViewById(R.id.group_name);
        addGroupButton = (Button) this.findViewById(R.id.add_group_btn);
    }

    @Override
    public void handleMsg(Message msg) {
        // Only codes 2041 and 2042 are handled; any other message is ignored.
        switch (msg.what) {
            case 2041:
                handleCreateResult(msg, true);
                break;
            case 2042:
                handleCreateResult(msg, false);
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.edit_group_name);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText fires this listener again, but the text is then already filtered, so the equals
        // check stops a loop. The cursor is moved to the end after the replacement.
        if (groupNameEdit.hasFocus() && !TextUtils.isEmpty(s.toString())) {
            String inputInfo = CommonUtils.filterInput(s.toString(), 0);
            if (!s.toString().equals(inputInfo)) {
                groupNameEdit.setText(inputInfo);
                groupNameEdit.setSelection(inputInfo.length());
            }
        }
        // A whitespace-only name leaves the button disabled, because the check uses the trimmed
        // text.
        if (!TextUtils.isEmpty(CommonUtils.getTrimmedText((TextView) groupNameEdit))) {
            addGroupButton.setEnabled(true);
        } else {
            addGroupButton.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.create_new_group);
    }

    /**
     * 选择设备
     * @param view 按钮视图
     */
    public void selectDevices(View view) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            return;
        }
        // The dialog stays open until handleCreateResult closes it.
        showDialog(getString(R.string.operating), 30, false);
        Group group = new Group();
        // The untrimmed text is sent, so leading or trailing spaces reach the request.
        group.setName(groupNameEdit.getText().toString());
        AccountDeviceRequests.addGroup2(group);
    }

    @Override
    protected void setListener() {
        groupNameEdit.addTextChangedListener(this);
    }
}
