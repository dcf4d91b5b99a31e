package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.SearchFamily;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.ralvitra.RalvitraSDK;

import java.util.List;

/**
 * 添加家庭成员: "app_me_add_family" (我的家庭, 空位带关系名 nickName) 按账号查找用户后邀请;
 * "app_me_add_family2" (分享设备页已找到用户 fuid, nickName, avatar, 带设备 did) 邀请该用户并分享设备.
 */
public class AddFamilyActivity extends BaseActivity implements View.OnClickListener {

	private EditText accountEdit;
	private EditText relationEdit;
	private TextView nickNameView;
	private ImageView headPhoto;
	private View addButton;
	private String familyUid;
	private String deviceId;

	@Override
	protected void findViewById() {
		super.findViewById();
		accountEdit = (EditText) findViewById(R.id.account_edit);
		relationEdit = (EditText) findViewById(R.id.name_edit);
		nickNameView = (TextView) findViewById(R.id.nick_name);
		headPhoto = (ImageView) findViewById(R.id.head_photo);
		addButton = findViewById(R.id.add_btn);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 3033: // 查找结果
			List<SearchFamily> users = (List<SearchFamily>) msg.obj;
			if (users == null || users.isEmpty()) {
				closeDialog();
				CommonUtils.showShortToastRes(R.string.can_not_find_user);
			} else if (users.get(0).getUid().equals(UserSession.currentUser.getOpenId())) {
				closeDialog();
				CommonUtils.showShortToastRes(R.string.tip_cannot_add_self);
			} else {
				familyUid = users.get(0).getUid();
				addFamily();
			}
			break;
		case 3035: // 已邀请
			if (deviceId != null) {
				AccountDeviceRequests.shareFamilyDevice(familyUid, deviceId);
			} else {
				onAdded();
			}
			break;
		case 3045:
			if (deviceId != null) {
				onAdded();
			}
			break;
		case 3034:
		case 3036:
		case 3046:
			closeDialog();
			CommonUtils.showShortToast((String) msg.obj);
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_family);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_btn) {
			String account = accountEdit.getText().toString().replace(" ", "");
			if (accountEdit.getVisibility() == View.VISIBLE) {
				familyUid = null;
			}
			if (familyUid == null && TextUtils.isEmpty(account)) {
				CommonUtils.showShortToastRes(R.string.please_input);
			} else if (!NetworkUtils.isNetworkAvailable(this)) {
				CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			} else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
			} else {
				showDialog(getString(R.string.operating), 15, false);
				if (familyUid != null) {
					addFamily();
				} else {
					AccountDeviceRequests.searchFamily(account);
				}
			}
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.family_request);
		Intent intent = getIntent();
		familyUid = intent.getStringExtra("fuid");
		deviceId = intent.getStringExtra("did");
		if (familyUid != null) {
			accountEdit.setVisibility(View.GONE);
			nickNameView.setText(intent.getStringExtra("nickName"));
			ImageLoader.load(intent.getStringExtra("avatar"), headPhoto);
		} else {
			nickNameView.setVisibility(View.GONE);
			headPhoto.setVisibility(View.GONE);
			relationEdit.setText(intent.getStringExtra("nickName"));
		}
	}

	@Override
	protected void setListener() {
		addButton.setOnClickListener(this);
	}

	private void addFamily() {
		AccountDeviceRequests.addFamilyMember(familyUid, CommonUtils.getTrimmedText(relationEdit));
	}

	private void onAdded() {
		closeDialog();
		AccountDeviceRequests.getFamilyList();
		CommonUtils.showLongToastRes(this, R.string.tip_family_requested);
		finish();
	}
}
