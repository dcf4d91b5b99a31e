/*
 * Edits the user's nickname: the field starts from the session user, input is filtered as it is
 * typed, and the finish button sends a new User carrying only the trimmed nickname. A 1005 result
 * stores the trimmed field text in UserSession, broadcasts 9013 and closes the screen; 1006 shows
 * the server's error text.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.ralvitra.bean.export.User;

public class NickActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	private View finishButton;
	private ClearEditText nickEdit;

	protected void onNickUpdateResult(Message msg, boolean successful) {
		if (successful) {
			// The session value is read from the field at result time, trimmed the same way as the
			// request.
			UserSession.updateNickname(nickEdit.getText().toString().trim());
			BroadcastHandler.sendMsg(9013);
			finish();
		} else {
			String content = (String) msg.obj;
			if (content != null)
				CommonUtils.showShortToast(content);
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		finishButton = findViewById(R.id.nick_finish_btn);
		nickEdit = (ClearEditText) findViewById(R.id.nick_edit);
		if (UserSession.currentUser.getNickname() != null) {
			nickEdit.setText(UserSession.currentUser.getNickname());
			// Puts the cursor after the existing nickname so typing appends to it.
			CommonUtils.moveCursorToEnd(nickEdit);
		}
		titleView.setText(R.string.my_nick);
	}

	@Override
	protected void handleMsg(final Message msg) {
		switch (msg.what) {
		case 1005:
			onNickUpdateResult(msg, true);
			break;
		case 1006:
			onNickUpdateResult(msg, false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_nick);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nick_finish_btn) {
			if (!NetworkUtils.isNetworkAvailable(this)) {
				CommonUtils.showShortToast(getString(R.string.tip_network_unavailable));
				return;
			}
			// A fresh User with only the nickname set is sent.
			User u = new User();
			u.setNickname(nickEdit.getText().toString().trim());
			AccountDeviceRequests.modUser2(u);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!TextUtils.isEmpty(CommonUtils.getTrimmedText(nickEdit))) {
			// filterInput with mode 0 may drop characters; writing the filtered text back fires
			// onTextChanged again, which then finds no difference and stops.
			String contents = CommonUtils.filterInput(s.toString(), 0);
			if (!s.toString().equals(contents)) {
				nickEdit.setText(contents);
				nickEdit.setSelection(contents.length());
			}
		}
		// The finish button is enabled only while the trimmed text is non-empty, so "   " keeps it
		// disabled.
		if (!TextUtils.isEmpty(CommonUtils.getTrimmedText(nickEdit))) {
			finishButton.setEnabled(true);
		} else {
			finishButton.setEnabled(false);
		}
	}

	@Override
	protected void setListener() {
		finishButton.setOnClickListener(this);
		nickEdit.addTextChangedListener(this);
		nickEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// swallow the enter key so the nickname stays on one line
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});
	}

}
