/*
 * Scanned text arrives from two paths: camera results through scanCallback, and album pictures
 * through onActivityResult and recognizeImage. Both reach onScanResult, which plays the beep and
 * passes the text to handleScanCode. handleScanCode classifies the text and then sends a bind
 * request through AccountDeviceRequests, opens another page, or shows the scan-fail dialog. Server
 * replies come back as Messages to handleMsg, which routes them by their what code to handlers
 * that close the progress dialog and then finish, show an error, or call getSavedLanguage to set
 * the preview up again. isDirectBind, isShareDevice and deviceId are set when a request is sent
 * and decide how handleAddResult treats the reply.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import cn.bertsir.zbar.CameraPreview;
import cn.bertsir.zbar.Qr.ScanResult;
import cn.bertsir.zbar.Qr.Symbol;
import cn.bertsir.zbar.view.ViewfinderView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.GidByMacInfo;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.helper.ImagePicker;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;

import org.json.JSONObject;

/**
 * Scans a device code with the camera or from an album picture and binds the device.
 */
public class ScanCodeActivity extends BaseActivity implements View.OnClickListener {

	protected static String TAG = ScanCodeActivity.class.getSimpleName();
	protected View bottomTip;
	private CameraPreview cameraPreview;
	private ViewfinderView viewfinderView;
	private SoundPool soundPool;
	private int soundId;
	private View albumButton;
	protected View skipButton;
	/**
	 * Set to true only in the isValidCode32 branch of handleScanCode and never reset; a later
	 * successful add then shows the share toast.
	 */
	private boolean isShareDevice = false;
	private View cameraContainer;
	private String deviceModel;
	/**
	 * Read from the launch intent with default 1; the value 2 sends the skip button to
	 * app_ap_bind_device and any other value to app_bind_step, and it is forwarded to the add
	 * guide.
	 */
	private int deviceConfigType;
	private ImagePicker scanHelper;
	/**
	 * Device id of the last bind sent from handleScanCode; handleAddResult looks it up in
	 * DeviceManager2 after a failed add.
	 */
	private String deviceId;
	/**
	 * When true, handleAddResult only finishes on success or toasts and calls getSavedLanguage on
	 * failure, skipping the share toast and the device lookup.
	 */
	private boolean isDirectBind = false;
	/**
	 * Handed to the helper's e() after each successful album decode.
	 */
	private String cropFilePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ File.separator
			+ "cropQr.jpg";
	/**
	 * Read from the launch intent with default 4 and only forwarded to the add guide page.
	 */
	private int operType;
	private Uri imageUri;

	/**
	 * Created during construction on the main thread, so posted work runs on the main looper after
	 * the current callback returns.
	 */
	private Handler handler = new Handler();

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_scan_code);
	}

	/**
	 * Second step of an IMEI-style scan: the reply to getGidByMac carries a GidByMacInfo whose gid
	 * is looked up in ProductCatalog. With both a product and an IMEI it sends bindDeviceByImei2
	 * with the product's model id and leaves the progress dialog open for the add reply; otherwise
	 * it closes the dialog and shows the scan-fail dialog.
	 */
	protected void handleBindInfo(Message msg) {
		if (msg.obj instanceof GidByMacInfo) {
			GidByMacInfo info = (GidByMacInfo) msg.obj;
			Category product = ProductCatalog.getInstance().getCategoryByCode(info.getGid());
			if (product == null || info.getImei() == null) {
				closeDialog();
				showScanFailDialog();
				return;
			}
			AccountDeviceRequests.bindDeviceByImei2(info.getImei(), product.getModelId());
		} else {
			closeDialog();
			showScanFailDialog();
		}
	}

	/**
	 * Binds the views, registers this activity as the album click listener, and links viewfinder
	 * and preview both ways: the viewfinder receives the preview, and the preview reports result
	 * points to the viewfinder.
	 */
	@Override
	protected void findViewById() {
		super.findViewById();
		skipButton = findViewById(R.id.btn_skip);
		bottomTip = findViewById(R.id.bottom_tip);
		cameraPreview = findViewById(R.id.cp);
		albumButton = findViewById(R.id.tv_album);
		albumButton.setOnClickListener(this);
		cameraContainer = findViewById(R.id.camera_container);
		viewfinderView = findViewById(R.id.viewfinder_view);

		viewfinderView.setCameraPreview(cameraPreview);
		viewfinderView.setCornerColor(ContextCompat.getColor(this, R.color.scanColor));

		//设置扫描区域全屏
		cameraContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			// The listener is never removed, so this runs before every draw and passes the full
			// screen width and the container's current height to the viewfinder's a() each time;
			// returning true lets the draw go ahead.
			@Override
			public boolean onPreDraw() {
				int height = cameraContainer.getHeight();

				DisplayMetrics dm = new DisplayMetrics();
				ScanCodeActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

				viewfinderView.a(dm.widthPixels, height);
				return true;
			}
		});

		cameraPreview.setResultPointCallback(viewfinderView);
	}

	/**
	 * Handles reply 3032. A JSONObject payload yields an error code, default -1; code 10076 shows
	 * the illegal-code text and any other code is looked up in ErrorCodes. If the reply's did
	 * names a device DeviceManager2 already holds, the page finishes; otherwise getSavedLanguage
	 * sets the preview up again. A non-JSON payload is cast to String and toasted when non-null.
	 */
	protected void handleErrorResponse(Message msg) {
		closeDialog();
		Object obj = msg.obj;
		String szErr = null;
		int errCode = -1;
		if (obj instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) obj;
			if (jsonObject != null) {
				errCode = jsonObject.optInt("code", -1);
				if (errCode == 10076) {
					szErr = getString(R.string.illegal_code);
				} else {
					szErr = ErrorCodes.getInstance().getMessageByCode(errCode);
				}
				showErrorMsg(szErr);
				if (DeviceManager2.getInstance().findDevice(jsonObject.optString("did")) != null) {
					finish();
				} else {
					getSavedLanguage();
				}
			}
		} else {
			szErr = (String) obj;
			if (szErr != null) {
				CommonUtils.showShortToast(szErr);
			}

			getSavedLanguage();
		}
	}

	/**
	 * Codes not listed here fall through to handleExtraMsg.
	 */
	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {

			case 3014:
				handleAddResult(msg, true);
				break;

			case 3015:
				handleAddResult(msg, false);
				break;

			case 3018:
				handleServerUnavailable(msg);
				break;

			case 3022:
				handleFinish(msg);
				break;

			case 3032:
				handleErrorResponse(msg);
				break;

			case 10038:
				handleConnectFailure(msg);
				break;

			case 9052:
				handleBindInfo(msg);
				break;

			case 9053:
				handleInvalidCode(msg);
				// also passed on to the common handler
				handleExtraMsg(msg);
				break;

			default:
				handleExtraMsg(msg);
				break;
		}
	}

	/**
	 * Shows the camera-permission prompt first without waiting for its outcome, then reads the
	 * launch extras and sets the scan options. The Symbol options are static fields, so they stay
	 * set for the whole process; looperWaitTime is 10 * 1000 = 10000 ms. SoundPool.load works
	 * asynchronously, so a play before loading ends gives no sound.
	 */
	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.txt_scan);

		checkCameraPermission();

		operType = getIntent().getIntExtra("oper_type", 4);
		deviceConfigType = getIntent().getIntExtra("deviceConfigType", 1);
		deviceModel = getIntent().getStringExtra("deviceModel");

		/** 初始化扫描参数和提示音 **/

		Symbol.scanType = 3;
		Symbol.is_only_scan_center = false;
		Symbol.is_auto_zoom = true;
		Symbol.doubleEngine = true;
		Symbol.looperScan = false;
		Symbol.looperWaitTime = 10 * 1000;
		Symbol.screenWidth = cn.bertsir.zbar.utils.d.b().b(this);
		Symbol.screenHeight = cn.bertsir.zbar.utils.d.b().a(this);
		// On API 21 and above the pool is built with one stream and music-stream attributes; older
		// versions use the constructor with the same one-stream, music-stream settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(1);
			AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
			attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
			builder.setAudioAttributes(attributesBuilder.build());
			soundPool = builder.build();
		} else {
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		}
		soundId = soundPool.load(RootActivity.context, R.raw.beep, 1);

		scanHelper = new ImagePicker(this);
	}

	@Override
	protected void setListener() {
		skipButton.setOnClickListener(this);
	}

	/**
	 * 3022 is also the code handleAddResult broadcasts when a failed add targets a device already
	 * held.
	 */
	protected void handleFinish(Message msg) {
		finish();
	}

	/**
	 * Reply 10038 must carry a JSONObject, since the payload is cast without a check. The dialog
	 * text is the ErrorCodes message for the reply's code string, which is null when absent, and
	 * confirming calls getSavedLanguage.
	 */
	protected void handleConnectFailure(Message msg) {
		closeDialog();
		infoDialog = DialogFactory.create(this, 2);

		infoDialog.setTitle(getResources().getString(R.string.tip_connect_device_not_success));

		final JSONObject responsePayload = (JSONObject) msg.obj;
		final String errorCode = responsePayload.optString("code", null);

		String szErr = ErrorCodes.getInstance().getMessage(errorCode);
		infoDialog.setContent(szErr);
		infoDialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
			@Override
			public void onAction() {
				getSavedLanguage();
			}
		});
		infoDialog.show();
	}

	protected void handleServerUnavailable(Message msg) {
		closeDialog();
		/** 服务器不可达 **/
		CommonUtils.showShortToastRes(R.string.tip_server_unconnect);

		getSavedLanguage();
	}

	protected void handleInvalidCode(Message msg) {
		closeDialog();
		showScanFailDialog();
	}

	/**
	 * On failure msg.obj is read as a String error text. Outside direct bind, a success toasts for
	 * shared devices and finishes, while a failure toasts the text and then broadcasts 3022 if
	 * deviceId names a known device, else calls getSavedLanguage.
	 */
	protected void handleAddResult(Message msg, boolean success) {

		if (isDirectBind) {
			if (success) {
				closeDialog();
				finish();
			} else {
				closeDialog();

				String szErr = (String) msg.obj;
				if (szErr != null) {
					CommonUtils.showShortToast(szErr);
				}
				getSavedLanguage();
			}
			return;
		}

		if (success) {
			closeDialog();

			if (isShareDevice) {
				CommonUtils.showShortToastRes(R.string.share_device_success);
			}

			finish();
		} else {
			closeDialog();

			String szErr = (String) msg.obj;
			if (szErr != null) {
				CommonUtils.showShortToast(szErr);
			}
			if (DeviceManager2.getInstance().findDevice(deviceId) != null) {
				BroadcastHandler.sendMsg(3022);
			} else {
				getSavedLanguage();
			}
		}
	}

	/**
	 * Only explains before asking: the system request is made when the user confirms, and cancel
	 * just dismisses. Dialog creation errors are logged rather than thrown, so processLogic
	 * carries on.
	 */
	protected void checkCameraPermission() {
		if (!PermissionUtil.hasPermission(RootActivity.context, Manifest.permission.CAMERA)) {
			/** 未获得权限，需要请求权限 **/
			try {
				final Dialog dialog = new Dialog(this, R.style.all_dialog);
				dialog.setContentView(R.layout.camera_permission_tip_dialog);
				dialog.setCanceledOnTouchOutside(false);
				dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PermissionUtil.requestPermission(ScanCodeActivity.this, Manifest.permission.CAMERA);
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
	}

	/**
	 * Dismisses any showing dialog first, so only one scan-fail dialog is up at a time. With the
	 * cancel button hidden, the dismiss listener calls getSavedLanguage however the dialog closes.
	 */
	private void showScanFailDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = DialogFactory.create(this, 1);

		dialog.setTitle(R.string.scan_fail);
		dialog.setContent(getString(R.string.illegal_code));
		dialog.hideCancelButton();
		dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				getSavedLanguage();
			}
		});

		dialog.show();
	}

	/**
	 * Skip starts binding without a scan: deviceCode is sent as noScan, together with the model
	 * from the launch intent.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_skip) {
			Intent intent;
			if (deviceConfigType == 2) {
				intent = AppPages.createIntent("app_ap_bind_device");
			} else {
				intent = AppPages.createIntent("app_bind_step");
			}
			intent.putExtra("bindDevice", "bind");
			intent.putExtra("deviceCode", "noScan");
			intent.putExtra("deviceModel", deviceModel);
			startActivity(intent);
		} else if (id == R.id.tv_album) {
			openAlbum();
		}
	}

	/**
	 * Both branches open an image-pick chooser with request code 1, which onActivityResult
	 * matches; the helper's a() decides only whether the intent targets the media store's external
	 * images URI.
	 */
	private void openAlbum() {
		if (cn.bertsir.zbar.utils.d.b().a()) {
			Intent innerIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(Intent.createChooser(innerIntent, getString(R.string.sel_regnize_pic)), 1);
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, getString(R.string.sel_regnize_pic)), 1);
		}
	}

	/**
	 * soundPool is released without a null check, so processLogic must have created it before
	 * destroy.
	 */
	@Override
	protected void onDestroy() {
		if (cameraPreview != null) {
			cameraPreview.setFlash(false);
			cameraPreview.d();
		}
		soundPool.release();
		super.onDestroy();
	}

	/**
	 * Pairs with onResume: d() is called here and c() after the posted setup there.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (cameraPreview != null) {
			cameraPreview.d();
		}

	}

	/**
	 * The setup is posted rather than run inline, so it runs after onResume returns and installs
	 * scanCallback again on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraPreview != null) {
					cameraPreview.setScanCallback(scanCallback);
					cameraPreview.c();
				}
			}
		});

	}

	/**
	 * Empty text gives the scan-fail dialog, and no network gives a toast and getSavedLanguage,
	 * both before any parsing. After that the first matching rule wins.
	 */
	protected void handleScanCode(String szValue) {
		if (TextUtils.isEmpty(szValue)) {
			showScanFailDialog();
			return;
		}

		if (!NetworkUtils.isNetworkAvailable(this)) {
			CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			getSavedLanguage();
			return;
		}

		String strEffective = DeviceConfig.stripQuery(szValue);

		// mac holds the whole text when isValidChinaMobile accepts it, otherwise what extractImei
		// finds, otherwise what extractImeiField finds.
		String mac = null;
		if (DeviceConfig.isValidChinaMobile(strEffective)) {
			mac = strEffective;
		} else {
			mac = DeviceConfig.extractImei(strEffective);
			if (mac == null) {
				mac = DeviceConfig.extractImeiField(strEffective);
			}
		}
		// The gid lookup reply, 9052, is completed by handleBindInfo.
		if (mac != null) {
			isDirectBind = true;
			AccountDeviceRequests.getGidByMac(mac);
			showDialog(getString(R.string.process_code));
		} else if (DeviceConfig.isValidLongKey(strEffective)) {
			// Indexes 1 and 2 must exist after the split: part 0 goes to bindDevice2 second, part
			// 1 is the device id and part 2 is the encryption key. seqStr is whole seconds, so a
			// clock of 5000500 ms gives "5000", whose bytes are encrypted with part 2 and sent
			// with the same string.
			String[] qrData = strEffective.split("-");
			deviceId = qrData[1];
			String seqStr = String.valueOf(System.currentTimeMillis() / 1000);
			String encKey = CommonUtils.encryptToBase64(seqStr.getBytes(), qrData[2]);
			isDirectBind = false;
			AccountDeviceRequests.bindDevice2(qrData[1], qrData[0], encKey, seqStr, null);
			showDialog(getString(R.string.process_code));
		} else if (DeviceConfig.isValidChinaMobile(strEffective)) {
			isDirectBind = true;
			AccountDeviceRequests.bindDeviceByImei2(strEffective, null);
			showDialog(getString(R.string.process_code));
		} else if (DeviceConfig.isValidCode32(strEffective)) {
			// The share toast depends on this flag being set before the request is sent.
			isShareDevice = true;
			showDialog(getString(R.string.process_code));
			isDirectBind = false;
			AccountDeviceRequests.bindShareDevice2(strEffective);
		} else if (DeviceConfig.hasDeviceCategory(strEffective)) {
			Intent intent = AppPages.createIntent("app_add_guide");
			intent.putExtra("deviceModel", strEffective);
			intent.putExtra("deviceCode", strEffective);
			intent.putExtra("oper_type", operType);
			intent.putExtra("deviceConfigType", deviceConfigType);
			startActivity(intent);
			finish();
		} else if (DeviceConfig.isValidCodeLength(strEffective)) {
			LogUtils.logError(TAG, "AddDeviceHelper.isDongleCode");
			deviceId = strEffective;
			AccountDeviceRequests.bindDevice2(strEffective, "", deviceModel, (String) null, (String) null);
			showDialog(getString(R.string.process_code));
		} else {
			showScanFailDialog();// 提示扫描的二维码是非法的

		}
	}

	/**
	 * 在后台线程中识别相册图片里的码
	 *
	 * @param imgURI 图片地址
	 */
	private void recognizeImage(final String imgURI) {
		// Decoding runs on a new thread and calls the helper's c(), then d() only if c() gave
		// nothing, then b() only if both gave nothing, so the first non-empty result wins.
		showDialog(getString(R.string.tip_wait));
		Thread decodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty path toasts the failure and returns before any decoding.
					if (TextUtils.isEmpty(imgURI)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CommonUtils.showShortToastRes(R.string.regnize_fail);
							}
						});
						return;
					}
					final String result = cn.bertsir.zbar.utils.d.b().c(imgURI);
					final String result2 = TextUtils.isEmpty(result) ? cn.bertsir.zbar.utils.d.b().d(imgURI) : null;
					final String result3 = TextUtils.isEmpty(result) && TextUtils.isEmpty(result2)
							? cn.bertsir.zbar.utils.d.b().b(imgURI) : null;

					// Results are handled on the UI thread because onScanResult touches views and
					// the SoundPool and sends requests.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ScanResult scanResult = new ScanResult();
							if (!TextUtils.isEmpty(result)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeDialog();
									}
								});
								scanResult.setContent(result);
								// The first two decoders tag results type 1 and the third type 2;
								// handleScanCode reads only the content.
								scanResult.setType(1);
								cn.bertsir.zbar.utils.d.b().e(cropFilePath);
								onScanResult(scanResult);
							} else {

								if (!TextUtils.isEmpty(result2)) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeDialog();
										}
									});
									scanResult.setContent(result2);
									scanResult.setType(1);
									cn.bertsir.zbar.utils.d.b().e(cropFilePath);
									onScanResult(scanResult);
								} else {
									try {

										if (!TextUtils.isEmpty(result3)) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													closeDialog();
												}
											});
											scanResult.setContent(result3);
											scanResult.setType(2);
											cn.bertsir.zbar.utils.d.b().e(cropFilePath);
											onScanResult(scanResult);

										} else {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													CommonUtils.showShortToastRes(R.string.regnize_fail);
													closeDialog();
												}
											});
										}
									} catch (Exception e) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												CommonUtils.showShortToastRes(R.string.regnize_fail);
												closeDialog();
											}
										});
										e.printStackTrace();
									}
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.logInfo(TAG, "recognise err : " + e.getMessage());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonUtils.showShortToastRes(R.string.regnize_fail);
							closeDialog();
						}
					});
				}
			}
		});
		decodeThread.start();
	}

	/**
	 * SRC_ATOP keeps each drawable's alpha and replaces its colour, so thumb and track take the
	 * tint but keep their shapes.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public void setSeekBarTint(SeekBar seekBar, int color) {
		seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Request code 1 is the album pick from openAlbum; the helper turns the picked Uri into a path
	 * string for recognizeImage. A cancelled pick skips decoding but still reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** 从相册返回的数据 **/
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					String imgpath = cn.bertsir.zbar.utils.b_2.a(this, data.getData());
					recognizeImage(imgpath);
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Common end point for camera and album results. The play arguments are volume 1 on left and
	 * right, priority 1, loop 0 for a single play and rate 1 for normal speed; the flash is turned
	 * off before the text is parsed.
	 */
	private void onScanResult(ScanResult result) {
		cn.bertsir.zbar.utils.d.b().c(getApplicationContext());

		soundPool.play(soundId, 1, 1, 1, 0, 1);
		if (cameraPreview != null) {
			cameraPreview.setFlash(false);
		}

		handleScanCode(result.getContent());
	}

	/**
	 * Calls d() on the preview, installs scanCallback and calls c(), the same setup onResume uses;
	 * the handlers call it after failures and dialog dismissals.
	 */
	protected void getSavedLanguage() {
		if (cameraPreview != null) {
			cameraPreview.d();
			cameraPreview.setScanCallback(scanCallback);
			cameraPreview.c();
		}
	}

	/**
	 * One instance shared by onResume and getSavedLanguage; each camera result goes straight to
	 * onScanResult.
	 */
	private cn.bertsir.zbar.f scanCallback = new cn.bertsir.zbar.f() {
		@Override
		public void a(ScanResult scanResult) {
			onScanResult(scanResult);
		}
	};

}
