package com.garrevan.garrevan.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 头像图片: 拍照(请求码0)或从相册选取(请求码1), 再裁剪为指定大小(请求码2); 结果由 Activity 的 onActivityResult 收到.
 * 拍照时照片及其裁剪结果在 getCameraFile(), 相册选取时为 null, 裁剪结果在返回的 Intent 的 data 中.
 */
public class ImagePicker {
	private final Activity activity;
	private File cameraFile;

	public ImagePicker(Activity activity) {
		this.activity = activity;
	}

	public void openCamera() {
		cameraFile = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(),
				"camera_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		activity.startActivityForResult(intent, 0);
	}

	public void openGallery() {
		cameraFile = null;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, 1);
	}

	/** 裁剪拍照(source 0)或选取(source 1)的图片 */
	public void cropImage(Intent data, int source, int width, int height) {
		Uri uri = source == 0 ? Uri.fromFile(cameraFile) : data.getData();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		if (cameraFile != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		activity.startActivityForResult(intent, 2);
	}

	public File getCameraFile() {
		return cameraFile;
	}
}
