/*
 * Lets a user finish a phone registration by setting a display name, a password and, optionally,
 * an avatar, then submitting. processLogic reads the phone number and verification token from the
 * launching intent, and setListener routes clicks and text changes back into this activity.
 * Submitting goes through registerUser. The outcome arrives as a message in handleMsg, which
 * closes the waiting dialog and either finishes the screen or shows the error. The avatar is taken
 * from the camera or gallery behind permission prompts, cropped, and kept as Base64 in the shared
 * AppContext field.
 */
package com.rennoza.steward.view;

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

import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.DataCallback;
import com.rennoza.steward.R;
import com.rennoza.steward.RegionCache;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.CodeSyncLauncher;
import com.garrevan.garrevan.helper.ImagePicker;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.EnumData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;

public class RegFinishActivity extends com.garrevan.garrevan.view.BaseActivity implements View.OnClickListener,
		TextWatcher
{
	/**
	 * Both are read from the launching intent in processLogic and are null when the extra is
	 * absent.
	 */
	protected String			mobilePhone, valCodeToken;
	protected Button			registerButton;
	protected EditText			pwdEdit, nameEdit;
	protected ImageView			hidePwdImage;
	
	/**
	 * A second tap target that toggles password visibility exactly like hidePwdImage.
	 */
	private View				pwdSwitchView;
	
	/**
	 * Created in processLogic, so the photo dialog, permission and activity-result paths all rely
	 * on processLogic having run first.
	 */
	private ImagePicker photoHelper;
	private ImageView headPhotoView;
	
	@Override
	protected void findViewById()
	{
		super.findViewById();
		nameEdit = (EditText)findViewById(R.id.set_name_edit);
		pwdEdit = (EditText)findViewById(R.id.set_pwd_edit);
		hidePwdImage = (ImageView)findViewById(R.id.hide_show_img);
		registerButton = (Button)findViewById(R.id.reg_finish_btn);
		pwdSwitchView = findViewById(R.id.pwd_switch);
		headPhotoView = (ImageView)findViewById(R.id.head_photo);
	}
	
	@Override
	protected void handleMsg(Message msg)
	{
		// Code 1019 is treated as a successful registration and 1020 as a failed one; any other
		// code is ignored.
		switch (msg.what)
		{
		case 1019:
			handleRegisterResult(msg, true);
			break;
		case 1020:
			handleRegisterResult(msg, false);
			break;
		}
	}
	
	@Override
	protected void initImmersionBar()
	{
		mImmersionBar = ImmersionBar.with(this);
		mImmersionBar.statusBarColor(R.color.bg_title).init();
	}
	
	@Override
	protected void loadViewLayout()
	{
		setContentView(R.layout.activity_reg_finish);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results are dropped, but super always receives every result. Requests 0 and 1
		// go on to the picker's 150 by 150 crop step, and request 2 decodes and stores the
		// resulting image.
		if (resultCode != RESULT_CANCELED)
		{
			switch (requestCode)
			{
			case 0:
				photoHelper.cropImage(data, 0, 150, 150);
				break;
			case 1:
				photoHelper.cropImage(data, 1, 150, 150);
				break;
			case 2:
				handlePickedImage(data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.pwd_switch:
		case R.id.hide_show_img:
		{
			// The tag records the current mode: "0" means the text is plain and the next tap masks
			// it, and "1" means the reverse. Any other tag value, including null, leaves the field
			// unchanged.
			String tag = (String)pwdEdit.getTag();
			if (!TextUtils.isEmpty(tag) && "0".equals(tag))
			{
				pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				pwdEdit.setTag("1");
				CommonUtils.moveCursorToEnd(pwdEdit);
				// mutate() keeps the tint from leaking into other users of the same drawable
				// resource.
				Drawable drawable = getResources().getDrawable(R.drawable.pwd_off).mutate();
				hidePwdImage.setImageDrawable(ViewUtils.tintDrawable(drawable,
						ColorStateList.valueOf(getResources().getColor(R.color.cc))));
			} else if (!TextUtils.isEmpty(tag) && "1".equals(tag))
			{
				pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				pwdEdit.setTag("0");
				CommonUtils.moveCursorToEnd(pwdEdit);
				Drawable drawable = getResources().getDrawable(R.drawable.pwd_on).mutate();
				hidePwdImage.setImageDrawable(ViewUtils.tintDrawable(drawable,
						ColorStateList.valueOf(getResources().getColor(R.color.theme_color_blue))));
			}

			break;
		}
		case R.id.reg_finish_btn:
			// Without a network nothing else runs, including the error-icon update below.
			if (!NetworkUtils.isNetworkAvailable(this))
			{
				CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
				break;
			}
			String pwd = pwdEdit.getText().toString();
			boolean aResult = CommonUtils.matchesPattern(pwd);
			if (aResult)
			{// 验证密码
				// The account name is the phone number with a random suffix appended; the name
				// field becomes the nickname. The waiting dialog shown here is closed in
				// handleRegisterResult.
				String an = CommonUtils.appendRandomSuffix(mobilePhone);
				String nn = nameEdit.getText().toString();
				showDialog(getResources().getString(R.string.tip_register_waiting));
				registerUser(an, pwd, nn, valCodeToken);
			} else
			{
				CommonUtils.showShortToastRes(R.string.app_password_rule_2);
			}
			// Hides the toggle icon while the password field carries an error and shows it
			// otherwise, whether or not a request was sent.
			if (null != pwdEdit.getError())
			{
				hidePwdImage.setVisibility(View.GONE);
			} else
			{
				hidePwdImage.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.head_photo:
			showPhotoSourceDialog(getString(R.string.head_photo));
			break;
		}
	}
	
	private void showPhotoSourceDialog(String title)
	{
		final CloudDialog dialog = DialogFactory.createDialog(this, 3);
		dialog.setItems(getResources().getStringArray(R.array.photo_from));
		dialog.setTitle(title);
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				dialog.dismiss();
				// Item 0 is the camera and item 1 the gallery. Each checks its permission first
				// and shows an explanatory dialog instead of opening when it is missing.
				switch(pos) {
					case 0:
						if (!PermissionUtil.hasPermission(RegFinishActivity.this, Manifest.permission.CAMERA)) {
							getSavedLanguage();
						} else {
							photoHelper.openCamera();
						}
						break;
					case 1:
						if (!PermissionUtil.hasPermission(AppContext.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							showWritePermissionDialog();
						} else {							
							photoHelper.openGallery();
						}
						break;
				}
			}});
		dialog.setCancelable(true);
		dialog.show();
	}
	
	@Override
	public void afterTextChanged(Editable text)
	{
	}
	
	@Override
	public void beforeTextChanged(CharSequence text, int arg1, int arg2, int arg3)
	{
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty result array can come from an interrupted request, so it is logged and nothing
		// is opened.
		if (grantResults == null || grantResults.length == 0) {
			LogUtils.logError(TAG, "onRequestPermissionsResult grantResults null or length 0");
			return;
		}
		switch (requestCode) {
			case 1:
				// Both of the first two results must be granted before the gallery opens;
				// otherwise only a toast is shown.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					photoHelper.openGallery();
					CodeSyncLauncher.startCodeSync(AppConfig.appCodeName, AppConfig.appChannel);
					LogUtils.deleteOldLogs();
				} else {
					CommonUtils.showShortToastRes(R.string.no_store_permission);
				}
				break;
			case 2: {
				// A camera grant alone is not enough, because the camera path also needs write
				// permission.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					LogUtils.logWarn(TAG, "camera permission not granted");
				} else if (!PermissionUtil.hasPermission(AppContext.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showWritePermissionDialog();
				} else {							
					photoHelper.openCamera();
				}
				// also passed on to the default handling
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// One watcher serves both fields, so focus decides which field was edited. The name is
		// filtered in mode 0 from its trimmed text, and the password in mode 1 from the raw text.
		// setText re-enters this method, but it only runs when filtering changed something.
		String an = CommonUtils.getTrimmedText(nameEdit);
		String pwd = CommonUtils.getTrimmedText(pwdEdit);
		if (nameEdit.hasFocus())
		{
			if (!TextUtils.isEmpty(an))
			{
				String newStr = CommonUtils.filterInput(an, 0);
				if (!an.equals(newStr))
				{
					nameEdit.setText(newStr);
					nameEdit.setSelection(newStr.length());
				}
			}
		} else if (pwdEdit.hasFocus())
		{
			if (!TextUtils.isEmpty(s.toString()))
			{
				String newStr = CommonUtils.filterInput(s.toString(), 1);
				if (!s.toString().equals(newStr))
				{
					pwdEdit.setText(newStr);
					pwdEdit.setSelection(newStr.length());
				}
			}
		}
		// Both trimmed values must be non-empty. For example, a password of three spaces trims to
		// empty and keeps the button disabled.
		if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(an))
		{
			registerButton.setEnabled(true);
		} else
		{
			registerButton.setEnabled(false);
		}
	}
	
	@Override
	protected void processLogic() throws Exception {
		ImmersionBar.setTitleBar(this, (findViewById(R.id.top)));
		titleView.setText(R.string.reg_finish);
		photoHelper = new ImagePicker(this);
		
		Intent i = getIntent();
		mobilePhone = i.getStringExtra("mobilePhone");
		valCodeToken = i.getStringExtra("valCodeToken");
		
		// Starts in mode "0", so the first toggle tap masks the password.
		pwdEdit.setTag("0");
		Drawable drawable = getResources().getDrawable(R.drawable.pwd_off).mutate();
		hidePwdImage.setImageDrawable(ViewUtils.tintDrawable(drawable,
				ColorStateList.valueOf(Color.parseColor("#cccccc"))));
		// Clears any avatar left in the shared field, so only an image picked on this screen is
		// held there.
		AppContext.avatarBase64 = null;
	}
	
	@Override
	protected void setListener()
	{
		hidePwdImage.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		// 设置事件监听
		pwdSwitchView.setOnClickListener(this);
		pwdEdit.addTextChangedListener(this);
		nameEdit.addTextChangedListener(this);
		headPhotoView.setOnClickListener(this);
	}
	
	protected void setHeadPhoto(Drawable drawable) {
		headPhotoView.setImageDrawable(drawable);
	}
	
	protected void handleRegisterResult(Message msg, boolean isSuccess)
	{
		if (isSuccess)
		{
			// 注册后的登录成功（1007）时，把注册时填写的身份信息交给云端
			BroadcastHandler saver = new BroadcastHandler() {
				@Override
				public void handleMessage(Message m) {
					if (m.what == 1007) {
						removeSelf(this);
						DataCallback.saveUserRegDetail(RegionCache.sUserRegDetailInfo);
					}
				}
			};
			// The handler stays registered after finish() until its first 1007 message, then
			// removes itself, so each handler saves the registration detail once.
			saver.addSelf(saver);
			closeDialog();
			finish();
		} else
		{
			closeDialog();
			// The error text is expected as a String in msg.obj; when it is null the dialog still
			// closes but no toast appears.
			String errorMsg = (String)msg.obj;
			if (errorMsg != null)
			{
				CommonUtils.showShortToast(errorMsg);
			}
		}
	}
	
	protected void showWritePermissionDialog() {
		try {
			// Creating or showing the dialog is wrapped so a failure is only logged. Outside taps
			// cannot dismiss it, and confirm requests storage permission, whose result returns to
			// onRequestPermissionsResult.
			final Dialog dialog = new Dialog(this, R.style.all_dialog);
			dialog.setContentView(R.layout.register_camera_write_permission_tip_dialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtil.requestStoragePermission(RegFinishActivity.this);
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
		} catch (Exception ex) {
			LogUtils.logWarn(TAG, "checkPermission new dialog error:" + ex.getMessage());
		}
	}
	
	protected void registerUser(String accountName, String pwd, String nn, String valCodeToken)
	{
		// The phone number is stored as the telephone separately from the suffixed username, and
		// the user is registered as the PHONE type along with the verification token.
		User user = new User();
		user.setUsername(accountName);
		user.setNickname(nn);
		user.setPassword(pwd);
		user.setTelephone(mobilePhone);
		AccountDeviceRequests.registerUser(user, EnumData.UserType.PHONE, valCodeToken);
	}
	
	private void handlePickedImage(Intent data) {
		try {
			File captureFile = photoHelper.getCameraFile();
			Bitmap photo = null;
			// A camera file held by the picker takes precedence over the intent's data URI.
			if (captureFile != null) { // take camera
				photo = BitmapFactory.decodeStream(getContentResolver()
						.openInputStream(Uri.fromFile(captureFile)));
			} else {
				Uri originalUri = data.getData();
				if (originalUri != null) { // pick from image
					photo = BitmapFactory.decodeStream(getContentResolver()
							.openInputStream(originalUri));
				}
			}
			if (photo != null) {
				Drawable drawable = new BitmapDrawable(getResources(), photo);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);
				byte[] photBytes = baos.toByteArray();
				// The JPEG is compressed at quality 60 and must be at most 102400 bytes. For
				// example, 120000 bytes is rejected and the previous avatar kept, while 80000
				// bytes is stored. The preview shows the decoded bitmap, not the compressed bytes.
				if (photBytes.length > 102400) {
					CommonUtils.showShortToastRes(R.string.avatar_max_size);
				} else {
					AppContext.avatarBase64 = Base64.encodeToString(photBytes, Base64.DEFAULT);
					setHeadPhoto(drawable);
				}
			} else {
				LogUtils.logWarn(TAG, "setPicToView bitmap null");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	protected void getSavedLanguage() {
		try {
			// Same flow as showWritePermissionDialog, but confirm requests the CAMERA permission,
			// and that grant is handled under request code 2.
			final Dialog dialog = new Dialog(this, R.style.all_dialog);
			dialog.setContentView(R.layout.camera_permission_tip2_dialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtil.requestPermission(RegFinishActivity.this, Manifest.permission.CAMERA);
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
		} catch (Exception ex) {
			LogUtils.logWarn(TAG, "checkPermission new dialog error:" + ex.getMessage());
		}
	}
}
