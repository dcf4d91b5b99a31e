/*
 * Final registration step: the user enters a nickname and password, may pick an avatar, and
 * submits a phone registration using the phone and verification token passed in the intent. Clicks
 * on the visibility icon or switch flip the password box between masked and plain text, with the
 * box's tag as the mode. Avatar picking goes through a choice dialog, permission checks and
 * ImagePicker; onActivityResult then decodes the result, checks its size and stores it as Base64
 * in AppContext.avatarBase64. The registration reply arrives as a message to handleMsg, which
 * closes the page on success or shows the error.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.CodeSyncLauncher;
import com.garrevan.garrevan.helper.ImagePicker;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.EnumData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;

public class RegFinishActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	/** 昵称编辑框 */
	protected EditText nameEdit;
	/** 密码编辑框 */
	protected EditText pwdEdit;
	/**密码明文密文切换*/
	protected ImageView pwdToggle;

	protected Button finishButton;
	/**手机号码*/
	protected String phone;
	/**验证码校验令牌*/
	protected String valCodeToken;

	/**
	 * Created in processLogic; onActivityResult and the permission callbacks rely on it being set.
	 */
	private ImagePicker photoHelper;
	private View headPhoto;
	private View pwdSwitch;
	
	@Override
	protected void handleMsg(Message msg) {
		// 1019 reports success and 1020 failure to handleRegResult; any other code is ignored.
		switch (msg.what) {
		case 1019:
			handleRegResult(msg, true);
			break;
		case 1020:
			handleRegResult(msg, false);
			break;
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		nameEdit = (EditText) findViewById(R.id.set_name_edit);
		pwdEdit = (EditText) findViewById(R.id.set_pwd_edit);
		pwdToggle = (ImageView) findViewById(R.id.hide_show_img);
		finishButton = (Button) findViewById(R.id.reg_finish_btn);
		pwdSwitch = findViewById(R.id.pwd_switch);
		headPhoto = findViewById(R.id.head_photo);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_reg_finish);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are skipped. Request codes 0 and 1 go to ImagePicker.cropImage with a
		// 150 by 150 size; code 2 carries the picture to apply.
		if (resultCode != RESULT_CANCELED) { 
			switch (requestCode) {
			case 0:
				photoHelper.cropImage(data, 0, 150, 150);
				break;
			case 1:
				photoHelper.cropImage(data, 1, 150, 150);
				break;
			case 2: // 返回的结果
				applyPickedPhoto(data);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.hide_show_img || id == R.id.pwd_switch) {

			// Tag "0" means the text is shown and a click masks it; "1" means masked and a click
			// shows it. Each branch moves the cursor to the end and swaps in the matching tinted
			// icon, and any other tag leaves everything as is.
			String pwdFlag = (String) pwdEdit.getTag();
			if (!TextUtils.isEmpty(pwdFlag) && "0".equals(pwdFlag)) { // 标记为0时，点击后转换为密文
				pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				pwdEdit.setTag("1");
				CommonUtils.moveCursorToEnd(pwdEdit);
				Drawable drawable = getResources().getDrawable(R.drawable.pwd_off).mutate();
				pwdToggle.setImageDrawable(ViewUtils.tintDrawable(drawable,ColorStateList.valueOf(getResources().getColor(R.color.cc))));

			} else if (!TextUtils.isEmpty(pwdFlag) && "1".equals(pwdFlag)) { // 标记为1时，点击后转换为明文
				pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				pwdEdit.setTag("0");
				CommonUtils.moveCursorToEnd(pwdEdit);
				Drawable drawable = getResources().getDrawable(R.drawable.pwd_on).mutate();
				pwdToggle.setImageDrawable(ViewUtils.tintDrawable(drawable,ColorStateList.valueOf(getResources().getColor(R.color.theme_color_blue))));
			}
		} else if (id == R.id.reg_finish_btn) { // 点击完成按钮，提交注册
			if (!NetworkUtils.isNetworkAvailable(this)) {
				CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
				return;
			}
			// The raw, untrimmed password is checked with matchesPattern; the username is the
			// phone plus a suffix from appendRandomSuffix, while the plain phone goes into the
			// telephone field.
			String password = pwdEdit.getText().toString();
			if (CommonUtils.matchesPattern(password)) {
				String username = CommonUtils.appendRandomSuffix(phone);
				String nickname = nameEdit.getText().toString();
				// The waiting dialog stays open until handleRegResult closes it.
				showDialog(getResources().getString(R.string.tip_register_waiting));

				registerUser(username, password, nickname, valCodeToken);
			} else {
				CommonUtils.showShortToastRes(R.string.app_password_rule_2);
			}
			if (pwdEdit.getError() != null) {
				pwdToggle.setVisibility(View.GONE);
			} else {
				pwdToggle.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.head_photo) {// 选择用户头像
			showPhotoPicker(getString(R.string.head_photo));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults) {
		// Empty results are logged and ignored without calling super.
		if (grantResults == null || grantResults.length == 0) {
			LogUtils.logError(TAG, "onRequestPermissionsResult grantResults null or length 0");
			return;
		}
		switch (requestCode) {
		// Request 1 needs the first two results granted; it then opens the gallery, starts
		// CodeSyncLauncher with the app code name and channel, deletes old logs, and returns
		// without calling super.
		case 1:
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				CommonUtils.showShortToastRes(R.string.no_store_permission);
			} else {
				photoHelper.openGallery();
				CodeSyncLauncher.startCodeSync(AppConfig.appCodeName, AppConfig.appChannel);
				LogUtils.deleteOldLogs();
			}
			return;
		// Request 2 checks write-storage permission directly instead of reading grantResults, then
		// opens the camera or shows the settings tip.
		case 2:
			if (!PermissionUtil.checkPermission(AppContext.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showWritePermissionTip();
			} else {
				photoHelper.openCamera();
			}
			break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void setListener() {
		pwdToggle.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		pwdSwitch.setOnClickListener(this);
		pwdEdit.addTextChangedListener(this);
		nameEdit.addTextChangedListener(this);
		headPhoto.setOnClickListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both values are read before filtering; a setText below re-enters this method with the
		// filtered text before this call finishes.
		String nickname = CommonUtils.getTrimmedText(nameEdit);
		String password = CommonUtils.getTrimmedText(pwdEdit);
		if (nameEdit.hasFocus()) {
			if (!TextUtils.isEmpty(nickname)) {
				// The nickname is filtered in mode 0 on its trimmed text and the password in mode
				// 1 on the raw text; a replaced text puts the cursor at its end.
				String filteredStr = CommonUtils.filterInput(nickname, 0);
				if (!nickname.equals(filteredStr)) {
					nameEdit.setText(filteredStr);
					nameEdit.setSelection(filteredStr.length());
				}
			}
		} else if (pwdEdit.hasFocus()) {
			if (!TextUtils.isEmpty(s.toString())) {
				String filteredStr = CommonUtils.filterInput(s.toString(), 1);
				if (!s.toString().equals(filteredStr)) {
					pwdEdit.setText(filteredStr);
					pwdEdit.setSelection(filteredStr.length());
				}
			}
		}
		// The finish button is enabled only when both trimmed values are non-empty.
		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(nickname)) {
			finishButton.setEnabled(false);
		} else {
			finishButton.setEnabled(true);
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
		titleView.setText(R.string.reg_finish);
		photoHelper = new ImagePicker(this);
		Intent intent = getIntent();
		phone = intent.getStringExtra("mobilePhone");
		valCodeToken = intent.getStringExtra("valCodeToken");
		// Starts in tag "0" with the grey pwd_off icon; onClick flips tag and icon together.
		pwdEdit.setTag("0");
		Drawable drawable = getResources().getDrawable(R.drawable.pwd_off).mutate();
		pwdToggle.setImageDrawable(ViewUtils.tintDrawable(drawable,ColorStateList.valueOf(Color.parseColor("#cccccc"))));
		
		// Clears any Base64 avatar left in AppContext before a new picture can be picked.
		AppContext.avatarBase64 = null;
	}

	/**
	 * 注册
	 * @param username
	 * @param password
	 * @param nickname
	 * @param token 验证码校验令牌
	 */
	protected void registerUser(String username, String password, String nickname, String token) {
		// The request always goes out as a phone-type registration carrying the verification
		// token, with the telephone taken from the phone extra.
		User aUser = new User();
		//注册接口一律使用手机注册
		aUser.setUsername(username);
		aUser.setNickname(nickname);
		aUser.setPassword(password);
		aUser.setTelephone(phone);
		AccountDeviceRequests.registerUser(aUser, EnumData.UserType.PHONE, token);
	}

	/**
	 * 注册结果
	 * @param msg
	 * @param isok
	 */
	protected void handleRegResult(Message msg, boolean isok) {
		if (isok) { // 注册成功，关闭页面
			// Both branches close the waiting dialog shown in onClick; a null error text closes it
			// without a toast.
			closeDialog();
			finish();
		} else { // 注册失败,关闭对话框并弹出失败提示
			closeDialog();
			String errMsg = (String) msg.obj;
			if (errMsg != null) {
				CommonUtils.showShortToast(errMsg);
			}
		}
	}

	/**
	 * 显示存储写入权限提示对话框，需用户手动设置
	 */
	protected void showWritePermissionTip() {
		try {
			// Any exception while building the dialog is logged as a warning and no dialog shows.
			final Dialog dialog = new Dialog(this,R.style.all_dialog);
			dialog.setContentView(R.layout.register_camera_write_permission_tip_dialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtil.openAppSettings(RegFinishActivity.this);
					dialog.dismiss();
				}
			});
			dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			LogUtils.logWarn(TAG, "checkPermission new dialog error:"
					+ e.getMessage());
		}

	}

	/**
	 * 显示图片选择对话框
	 * 
	 * @param title
	 */
	private void showPhotoPicker(String title) {
		// Position 0 takes a photo and position 1 picks a local image; the dialog closes first,
		// and each choice checks its permission, showing a tip dialog instead of opening the
		// picker when it is missing.
		final CloudDialog dialog = DialogFactory.createDialog(this, 3);
		dialog.setItems(getResources().getStringArray(R.array.photo_from));
		dialog.setTitle(title);
		dialog.getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						dialog.dismiss();
						switch (position) {
						case 0: // 拍照
							if (!PermissionUtil.checkPermission(RegFinishActivity.this, Manifest.permission.CAMERA)) {
								showCameraPermissionTip();
							} else {
								photoHelper.openCamera();
							}
							break;
						case 1:// 本地图片
							if (!PermissionUtil.checkPermission(AppContext.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								showWritePermissionTip();
							} else {
								photoHelper.openGallery();
							}
							break;
						}

					}
				});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 设置头像
	 */
	private void applyPickedPhoto(Intent data) {
		try {

			// A camera file from ImagePicker takes priority over the result's data URI; if neither
			// gives a bitmap only a warning is logged.
			File cameraFile = photoHelper.getCameraFile();
			Bitmap bitmap = null;
			if (cameraFile != null) {
				Uri uri = Uri.fromFile(cameraFile);
				bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
			} else {
				Uri photoUri = data.getData();
				if (photoUri != null) {
					bitmap =  BitmapFactory.decodeStream(getContentResolver().openInputStream(photoUri));
				} 
			}
			if (bitmap != null) {
				Drawable drawable = new BitmapDrawable(getResources(), bitmap);
				// 图片压缩质量
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Compresses to JPEG at quality 60 and rejects results over 100 * 1024 = 102400
				// bytes; for example, a 120000-byte JPEG shows the size toast and leaves the
				// current avatar unchanged.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				byte[] bytes = stream.toByteArray();
				int length = bytes.length;
				if (length > 100 * 1024) {
					CommonUtils.showShortToastRes(R.string.avatar_max_size);
					return;
				}
				// Base64.DEFAULT inserts line breaks into the encoded text; the preview is then
				// set as the head photo view's background.
				AppContext.avatarBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
				showAvatar(drawable);
			} else {
				LogUtils.logWarn(TAG, "setPicToView bitmap null");
			}
		} catch (FileNotFoundException e) {
			// A stream that cannot be opened is printed and nothing changes on screen.
			e.printStackTrace();
		}
	}

	/**
	 * 显示用户头像
	 * 
	 * @param drawable
	 */
	protected void showAvatar(Drawable drawable) {
		if (drawable != null) {
			CommonUtils.setBackgroundCompat(headPhoto, drawable);
		}
	}

	/**
	 * 点击拍照时权限对话框提示
	 */
	protected void showCameraPermissionTip() {
		try {
			// Confirm asks the system for the camera permission and closes the tip; any exception
			// while building the dialog is only logged.
			final Dialog dialog = new Dialog(this, R.style.all_dialog);
			dialog.setContentView(R.layout.camera_permission_tip2_dialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.findViewById(R.id.confirm).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 申请相机权限
							PermissionUtil.requestPermission(RegFinishActivity.this, Manifest.permission.CAMERA);
							dialog.dismiss();
						}
					});
			dialog.findViewById(R.id.cancle).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.show();
		} catch (Exception e) {
			LogUtils.logWarn(TAG, "checkPermission new dialog error:"
					+ e.getMessage());
		}
	}
}
