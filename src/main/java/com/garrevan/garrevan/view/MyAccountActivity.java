/*
 * Activity screen that shows the signed-in user's nickname, gender, phone or email and avatar, and
 * offers ways to edit each one, log out or log off. The user comes from UserSession.currentUser or
 * from a User carried in a message, and showUser redraws every row on start, on resume and on
 * refresh messages. Edits are sent through AccountDeviceRequests. Replies come back as Message
 * codes that handleMsg routes to the result handlers. The flags genderChanged, avatarUploading and
 * registerPending record which edit is waiting, so a success reply either just clears its flag or
 * fetches user info again through getSavedLanguage.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.AccountManager;
import com.garrevan.garrevan.helper.ImagePicker;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.export.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyAccountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Gender codes are kept in the User as decimal strings such as "1", and showUser and
	 * showGenderDialog read them back with Integer.parseInt.
	 */
	public static final int GENDER_MALE = 0;
	public static final int GENDER_FEMALE = 1;
	public static final int GENDER_SECRET = 2;
	/**
	 * File name sent with every Base64 avatar upload in onActivityResult.
	 */
	private static final String AVATAR_FILE_NAME = "faceImage.png";
	private RelativeLayout avatarLayout;
	private RelativeLayout nickLayout;
	private RelativeLayout genderLayout;
	private RelativeLayout phoneLayout;
	private RelativeLayout pwdLayout;
	private TextView nickText;
	private TextView genderText;
	private TextView phoneText;
	private Button logoutButton;
	private Button logoffButton;
	/**
	 * Set by the gender dialog just before modUser2. The first successful 1005 reply clears it
	 * without a refresh, because the label was already updated.
	 */
	private boolean genderChanged = false;
	private CloudDialog dialog;
	private View headPhotoView;
	private ImagePicker imagePicker;
	private Resources resources;
	private User user;
	/**
	 * Set after modAvatar2 is sent, so that a later success in onSexUpdateResult fetches user info
	 * again.
	 */
	private boolean avatarUploading = false;
	/**
	 * Set when the phone/register page is opened, so that a later success reply fetches the user
	 * info that page may have changed.
	 */
	private boolean registerPending = false;
	/**
	 * Compressed JPEG of the last upload. showUser writes it to the cache at most once, when no
	 * cached copy exists, and then clears it.
	 */
	private byte[] avatarBytes = null;
	/**
	 * Last gender parsed by showUser. The gender dialog changes user's sex but not this field, so
	 * onSexUpdateResult can restore the previous value.
	 */
	private int gender = GENDER_SECRET;

	/**
	 * Success closes the dialog and clears only the first set flag, checked in the order gender,
	 * avatar, register. Only the avatar and register cases refetch. Failure shows the server text,
	 * or a default toast if there is none, and then undoes the dialog's change. Example: showUser
	 * parsed 0 and the dialog then set "1", so failure writes "0" back and shows the male label.
	 */
	protected void onSexUpdateResult(Message msg, boolean successful) {
		if (successful) {
			closeDialog();
			if (genderChanged)
				genderChanged = false;
			else if (avatarUploading) {
				avatarUploading = false;
				getSavedLanguage();
			} else if (registerPending) {
				registerPending = false;
				getSavedLanguage();
			}
		} else {
			closeDialog();
			if (msg.obj != null) {
				String content = (String) msg.obj;
				if (content != null)
					CommonUtils.showShortToast(content);
			} else
				CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
			// This local hides the field and stays GENDER_SECRET when there is no user.
			int gender = GENDER_SECRET;
			if (user != null) {
				gender = this.gender;
				user.setSex("" + gender);
			}
			String tempGender;
			if (gender == GENDER_MALE)
				tempGender = resources.getString(R.string.my_male);
			else if (gender == GENDER_FEMALE)
				tempGender = resources.getString(R.string.my_female);
			else
				tempGender = resources.getString(R.string.secret);
			if (genderText != null) {
				genderText.setText(tempGender);
			}
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		avatarLayout = (RelativeLayout) findViewById(R.id.account_icon_layout);
		nickLayout = (RelativeLayout) findViewById(R.id.account_nick_layout);
		genderLayout = (RelativeLayout) findViewById(R.id.account_gender_layout);
		phoneLayout = (RelativeLayout) findViewById(R.id.account_phone_layout);
		pwdLayout = (RelativeLayout) findViewById(R.id.account_pwd_layout);
		nickText = (TextView) findViewById(R.id.account_nick_txt);
		genderText = (TextView) findViewById(R.id.account_gender_txt);
		phoneText = (TextView) findViewById(R.id.account_phone_txt);
		logoutButton = (Button) findViewById(R.id.logout_btn);
		logoffButton = (Button) findViewById(R.id.logoff_btn);
		headPhotoView = findViewById(R.id.head_photo);
	}

	/**
	 * Codes 1048 and 9023 both count as a successful save. Codes 9025 and 9026 are refresh success
	 * and failure. Any other code goes to onUnhandledMessage, which does nothing here.
	 */
	@Override
	protected void handleMsg(final Message msg) {
		switch (msg.what) {
		case 1001:
		case 1021:
			onRefreshUser(msg);
			break;
		case 1031:
			onAvatarUploaded(msg);
			break;
		case 1048:
		case 9023:
			onSaveResult(msg, true);
			break;
		case 9025:
			onRefreshResult(msg, true);
			break;
		case 9026:
			onRefreshResult(msg, false);
			break;
		case 1003:
			onUserResult(msg, true);
			break;
		case 1004:
			onUserResult(msg, false);
			break;
		case 1005:
			onSexUpdateResult(msg, true);
			break;
		case 1006:
			onSexUpdateResult(msg, false);
			break;
		case 1050:// 注销成功
			onLogoffResult(msg, true);
			break;
		case 1051:// 注销失败
			onLogoffResult(msg, false);
			break;
		default:
			onUnhandledMessage(msg);
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_my_account);
	}

	/**
	 * A cancelled result skips all handling but still reaches super. Codes 0 and 1 pass the data
	 * to imagePicker.cropImage with a 150×150 size. Code 2 reads the final image from the picker's
	 * camera file if it has one, otherwise from the returned Uri.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 0:
				imagePicker.cropImage(data, 0, 150, 150);
				break;
			case 1:
				imagePicker.cropImage(data, 1, 150, 150);
				break;
			case 2:
				try {
					Bitmap bitmap = null;
					File file = imagePicker.getCameraFile();
					if (file != null) {
						bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(file)));
					} else {
						Uri uri = data.getData();
						if (uri != null) {
							bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
						}
					}
					if (bitmap != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Quality 50 JPEG. The byte count is checked before Base64 encoding, so
						// for example 102400 bytes are accepted and 102401 are refused.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
						avatarBytes = bos.toByteArray();

						// avatar upload limit: 100 KB
						if (avatarBytes.length <= 102400) {
							String avatarStr = Base64.encodeToString(avatarBytes, Base64.DEFAULT);
							if (NetworkUtils.isNetworkAvailable(this)) {
								showDialog(getString(R.string.avatar_uploading));
								AccountDeviceRequests.modAvatar2(AVATAR_FILE_NAME, avatarStr);
								avatarUploading = true;
							} else {
								CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
							}
						} else {
							CommonUtils.showShortToastRes(R.string.avatar_max_size);
							// This return also skips super.onActivityResult below.
							return;
						}
					} else {
						LogUtils.logWarn(TAG, "onActivityResult " + "RESULT_REQUEST_CODE bitmap null");
					}
				} catch (Exception e) {
					// A stream or decode failure is only printed, and nothing is uploaded.
					e.printStackTrace();
				}

				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.account_icon_layout) {
			showPhotoSourceDialog(getString(R.string.head_photo));
		} else if (id == R.id.account_nick_layout) {
			startActivity(AppPages.createIntent("app_nick"));
		} else if (id == R.id.account_gender_layout) {
			showGenderDialog();
		} else if (id == R.id.account_phone_layout) {
			Intent intent = AppPages.createIntent("app_register");
			// For a phone-login user who has no telephone and is not of NORMAL type, the page
			// opens with oper_type 4 and no skip button. Every other case uses oper_type 3.
			if (AppContext.phoneLogin && TextUtils.isEmpty(user.getTelephone())
					&& user.getType() != Constant.USER_LOGIN_TYPE.NORMAL) {
				intent.putExtra("oper_type", 4);
				intent.putExtra("showSkipBt", false);
			} else {
				intent.putExtra("oper_type", 3);
			}
			startActivity(intent);
			registerPending = true;
		} else if (id == R.id.account_pwd_layout) {
			startActivity(AppPages.createIntent("app_modify_pwd"));
		} else if (id == R.id.logout_btn) {
			// showUser runs as soon as the dialog appears, not after the user confirms.
			showLogoutDialog();
			showUser(null);
		} else if (id == R.id.logoff_btn) {
			if (NetworkUtils.isNetworkAvailable(this)) {
				showLogoffDialog();
			} else {
				CommonUtils.showToastRes(this, R.string.tip_network_unavailable);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked and the request code is ignored. An empty result
		// counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			imagePicker.openCamera();
		} else {
			CommonUtils.showShortToast(CommonUtils.getString3(R.string.tip_camera_permission_not_allowed));
		}
	}

	@Override
	protected void onResume() {
		// Redraws on return so that changes made on the nick, register or password pages show up.
		super.onResume();
		showUser(null);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.my_account);
		// imagePicker and resources are created here. onActivityResult, the permission callback
		// and both dialog result paths use them.
		imagePicker = new ImagePicker(this);
		resources = getResources();
		showUser(null);
	}

	@Override
	protected void setListener() {
		avatarLayout.setOnClickListener(this);
		nickLayout.setOnClickListener(this);
		genderLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		pwdLayout.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		logoffButton.setOnClickListener(this);
	}

	/**
	 * handleMsg only calls this with true. A failure shows msg.obj as text when it is present.
	 */
	protected void onSaveResult(Message msg, boolean successful) {
		if (successful) {
			closeDialog();
			getSavedLanguage();
		} else {
			String content = (String) msg.obj;
			if (content != null)
				CommonUtils.showShortToast(content);
		}
	}

	protected void onUserResult(Message msg, boolean successful) {
		if (successful) {
			User user = (User) msg.obj;
			showUser(user);
		} else {
			String content = (String) msg.obj;
			if (content != null)
				CommonUtils.showShortToast(content);
		}
	}

	protected void onLogoffResult(Message msg, boolean successful) {
		if (successful) {
			CommonUtils.showShortToastRes(R.string.me_logoff_toast);
			// A successful logoff then logs the user out locally, the same as the logout dialog
			// does.
			AccountManager.logout(null);
		} else {
			showErrorMsg(msg.obj);
		}
	}

	protected void onRefreshResult(Message msg, boolean successful) {
		if (successful) {
			closeDialog();
			getSavedLanguage();
		} else {
			closeDialog();
			if (msg.obj != null) {
				String content = (String) msg.obj;
				if (content != null)
					CommonUtils.showShortToast(content);
			} else {
				CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
			}
		}
	}

	protected void onUnhandledMessage(Message msg) {
	}

	protected void onAvatarUploaded(Message msg) {
		// msg.obj is the cached avatar file name. showUser sends 1031 with the base name it wrote.
		setAvatar(ImageStorageUtils.loadImageDrawable("Avatar", (String) msg.obj));
	}

	protected void onRefreshUser(Message msg) {
		showUser(null);
	}

	/**
	 * The dialog is dismissed before acting. Item 0 opens the camera, or the permission tip first
	 * if CAMERA is not yet granted. Item 1 opens the gallery.
	 */
	private void showPhotoSourceDialog(String title) {
		final CloudDialog dialog = DialogFactory.createDialog(this, 3);
		dialog.setItems(getResources().getStringArray(R.array.photo_from));
		dialog.setTitle(title);
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				switch (position) {
				case 0:
					if (!PermissionUtil.checkPermission((Context) MyAccountActivity.this, Manifest.permission.CAMERA)) {
						showCameraPermissionTip();
					} else {
						imagePicker.openCamera();
					}
					break;
				case 1:
					imagePicker.openGallery();
					break;
				default:
					break;
				}
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	private void showLogoffDialog() {
		// Stored in the dialog field so that onDestroy can dismiss it. Confirming sends logoff2,
		// and the reply arrives as 1050 or 1051.
		dialog = DialogFactory.createDialog(this, 1);
		dialog.setTitle(getResources().getString(R.string.me_logoff_notify));
		dialog.setContent(getResources().getString(R.string.me_logoff_content));
		dialog.setConfirmButton(null, new CloudDialog.ClickCallback() {

			@Override
			public void onAction() {
				AccountDeviceRequests.logoff2();
			}
		});
		dialog.show();
	}

	private void showLogoutDialog() {
		// Confirming calls AccountManager.logout without any server request from this screen.
		dialog = DialogFactory.createDialog(this, 1);
		dialog.setTitle(getResources().getString(R.string.me_logout));
		dialog.setContent(getResources().getString(R.string.me_logout_content));
		dialog.setConfirmButton(null, new CloudDialog.ClickCallback() {

			@Override
			public void onAction() {
				AccountManager.logout(null);
			}
		});
		dialog.show();
	}

	public void getSavedLanguage() {
		// User info is requested only while the SDK message server is connected. Otherwise nothing
		// is sent and the screen is not refreshed.
		Boolean isConnected = RalvitraSDK.getMessageManager().isServerConnected();
		if (isConnected) {
			AccountDeviceRequests.getUserInfo2();
		}
	}

	protected void showCameraPermissionTip() {
		try {
			// Confirm asks for CAMERA, and the answer arrives in onRequestPermissionsResult.
			// Cancel only closes the tip. A failure while building the dialog is logged.
			final Dialog dialog = new Dialog(this, R.style.all_dialog);
			dialog.setContentView(R.layout.camera_permission_tip2_dialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtil.requestPermission(MyAccountActivity.this, Manifest.permission.CAMERA);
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
			LogUtils.logWarn(TAG, "checkPermission new dialog error:" + e.getMessage());
		}
	}

	/**
	 * A null argument means the session's current user is used. The row rules are as follows. The
	 * phone row shows the telephone when phone login is on and it is present, otherwise the email,
	 * otherwise "not bound" with the password row hidden for non-NORMAL users, otherwise blank.
	 * For the avatar, the cached file is used if it exists, then fresh upload bytes, then a
	 * download request.
	 */
	private void showUser(com.ixritec.ralvitra.bean.export.User u) {
		if (u == null)
			user = UserSession.currentUser;
		else
			user = u;
		if (!TextUtils.isEmpty(user.getNickname())) {
			nickText.setText(user.getNickname());
		} else {
			nickText.setText("");
		}
		if (user != null && !TextUtils.isEmpty(user.getSex())) {
			// A non-numeric sex string throws here. Numbers other than 0 to 2 leave the label as
			// it was.
			gender = Integer.parseInt(user.getSex());
			if (gender == GENDER_MALE)
				genderText.setText(getResources().getString(R.string.my_male));
			else if (GENDER_FEMALE == gender)
				genderText.setText(getResources().getString(R.string.my_female));
			else if (GENDER_SECRET == gender)
				genderText.setText(getResources().getString(R.string.my_secret));
		} else {
			genderText.setText(getResources().getString(R.string.my_secret));
		}
		if (AppContext.phoneLogin && user.getTelephone() != null) {
			phoneText.setText(user.getTelephone());
		} else if (user.getEmail() != null) {
			phoneText.setText(user.getEmail());
		} else if (user.getType() != Constant.USER_LOGIN_TYPE.NORMAL) {
			phoneText.setText(R.string.phone_not_bound);
			pwdLayout.setVisibility(View.INVISIBLE);
		} else {
			phoneText.setText("");
		}

		if (!TextUtils.isEmpty(user.getAvatar())) {
			// Keeps the text after the last '/'. Example: "a/b/123.png" gives "123.png", and the
			// lookup below uses that name.
			String avatarFile = user.getAvatar().substring(user.getAvatar().lastIndexOf("/") + 1);
			if (ImageStorageUtils.isCachedFileExists("Avatar", avatarFile)) {
				setAvatar(ImageStorageUtils.loadImageDrawable("Avatar", avatarFile));
			} else if (avatarBytes != null) {
				int indexOf = avatarFile.indexOf(".");
				// The name must contain a '.'. For "123.png" the bytes are written to a file named
				// "123".
				String fileName = avatarFile.substring(0, indexOf);
				File file = new File(com.garrevan.base.define.Constant.cloudBaseDirAlt + File.separator + fileName);
				FileOutputStream os = null;
				try {
					os = new FileOutputStream(file);
					os.write(avatarBytes);
					BroadcastHandler.sendMsg(1031, fileName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (os != null)
							os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Cleared in finally, so the bytes are written at most once even when writing
					// fails.
					avatarBytes = null;
				}
			} else {
				AccountDeviceRequests.getAvatar2(user.getAvatar());
			}
		} else {
			setAvatar(getDrawable(R.drawable.me_ic_login));
		}
	}

	private void showGenderDialog() {
		// Stored in the dialog field so that onDestroy can dismiss it. The check marks start from
		// user's current sex, or from secret when none is set.
		dialog = new SexDialog(this);
		dialog.setTitle(getResources().getString(R.string.my_gender));
		final SexDialog sexDialog = (SexDialog) dialog;
		int gender = GENDER_SECRET;
		if (user != null && !TextUtils.isEmpty(user.getSex())) {
			gender = Integer.parseInt(user.getSex());
		}
		updateGenderChecks(sexDialog, gender);
		sexDialog.setOnSexSelectedListener(new SexDialog.OnSexSelectedListener() {
			@Override
			public void onSexSelected() {
				// Picking a row applies the change at once: it moves the check marks, updates the
				// user and the label, sets genderChanged, sends modUser2 and closes the dialog.
				// Without network the dialog stays open and a toast is shown.
				if (NetworkUtils.isNetworkAvailable(MyAccountActivity.this)) {
					int sex = sexDialog.getSelectedSex();
					updateGenderChecks(sexDialog, sex);
					if (user != null) {
						user.setSex("" + sex);
					}
					String tempGender;
					if (sex == GENDER_MALE)
						tempGender = resources.getString(R.string.my_male);
					else if (sex == GENDER_FEMALE)
						tempGender = resources.getString(R.string.my_female);
					else
						tempGender = resources.getString(R.string.secret);
					genderText.setText(tempGender);
					genderChanged = true;
					AccountDeviceRequests.modUser2(user);
					sexDialog.dismiss();
				} else {
					CommonUtils.showToastRes(MyAccountActivity.this, R.string.tip_network_unavailable);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Shows exactly one check image for codes 0 to 2. Any other value leaves the images as they
	 * are. hideKeyboard returns the female image.
	 */
	private void updateGenderChecks(SexDialog sexDialog, int gender) {
		switch (gender) {
		case GENDER_MALE:
			sexDialog.getMaleImage().setVisibility(View.VISIBLE);
			sexDialog.hideKeyboard().setVisibility(View.GONE);
			sexDialog.getSecretImage().setVisibility(View.GONE);
			break;
		case GENDER_FEMALE:
			sexDialog.getMaleImage().setVisibility(View.GONE);
			sexDialog.hideKeyboard().setVisibility(View.VISIBLE);
			sexDialog.getSecretImage().setVisibility(View.GONE);
			break;
		case GENDER_SECRET:
			sexDialog.getMaleImage().setVisibility(View.GONE);
			sexDialog.hideKeyboard().setVisibility(View.GONE);
			sexDialog.getSecretImage().setVisibility(View.VISIBLE);
			break;
		}
	}

	protected void setAvatar(Drawable avatar) {
		// A null drawable is ignored, so the current avatar stays in place.
		if (avatar != null) {
			CommonUtils.setBackgroundCompat(headPhotoView, avatar);
		}
	}

	/**
	 * CloudDialog built on the sex_dialog layout with its timer turned off. Each row click records
	 * the matching code and notifies the listener. The dialog never closes itself, so the listener
	 * must dismiss it.
	 */
	public static class SexDialog extends CloudDialog implements View.OnClickListener {
		private ImageView maleImage;
		private ImageView femaleImage;
		private ImageView secretImage;
		private RelativeLayout maleLayout;
		private RelativeLayout femaleLayout;
		private RelativeLayout secretLayout;
		/**
		 * Stays -1 until one of the three rows is clicked.
		 */
		private int selectedSex = -1;
		private OnSexSelectedListener listener;

		public SexDialog(Context context) {
			super(context);
			timerEnabled = false;
			dialog.setContentView(R.layout.sex_dialog);
			dialog.setCanceledOnTouchOutside(true);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
			maleImage = (ImageView) dialog.findViewById(R.id.sex_male_img);
			femaleImage = (ImageView) dialog.findViewById(R.id.sex_female_img);
			secretImage = (ImageView) dialog.findViewById(R.id.sex_secret_img);
			maleLayout = (RelativeLayout) dialog.findViewById(R.id.sex_male_layout);
			femaleLayout = (RelativeLayout) dialog.findViewById(R.id.sex_female_layout);
			secretLayout = (RelativeLayout) dialog.findViewById(R.id.sex_secret_layout);
			maleLayout.setOnClickListener(this);
			femaleLayout.setOnClickListener(this);
			secretLayout.setOnClickListener(this);
		}

		public void setOnSexSelectedListener(OnSexSelectedListener listener) {
			this.listener = listener;
		}

		public ImageView hideKeyboard() {
			return femaleImage;
		}

		public ImageView getMaleImage() {
			return maleImage;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.sex_male_layout) {
				selectedSex = GENDER_MALE;
			} else if (v.getId() == R.id.sex_female_layout) {
				selectedSex = GENDER_FEMALE;
			} else if (v.getId() == R.id.sex_secret_layout) {
				selectedSex = GENDER_SECRET;
			}
			if (listener != null)
				listener.onSexSelected();
		}

		public ImageView getSecretImage() {
			return secretImage;
		}

		public int getSelectedSex() {
			return selectedSex;
		}

		public interface OnSexSelectedListener {
			void onSexSelected();
		}
	}

}
