package com.garrevan.garrevan.adapter;

import android.app.Activity;
import android.content.Intent;

import com.garrevan.base.util.LogUtils;

/**
 * 分享设备: 标题、说明文字(含下载/购买链接)、链接、图标; 通过系统的分享面板发出.
 */
public class ShareManager {
	private static final String TAG = "ShareManager";

	private Activity activity;
	private Intent shareIntent;
	private String title;
	private String description;
	private String url;
	private int imageRes;

	public ShareManager(Activity activity) {
		this.activity = activity;
	}

	public void initShare() {
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
	}

	public void setShareTitle(String title) {
		this.title = title;
	}

	public void setShareDescription(String description) {
		this.description = description;
	}

	public void setShareUrl(String url) {
		this.url = url;
	}

	public void setShareImage(int imageRes) {
		this.imageRes = imageRes;
	}

	public void openShare() {
		if (activity == null || shareIntent == null) {
			return;
		}
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// 说明文字里已带链接
		shareIntent.putExtra(Intent.EXTRA_TEXT, description != null ? description : url);
		LogUtils.logInfo(TAG, "share " + title + " " + url + " image=" + imageRes);
		activity.startActivity(Intent.createChooser(shareIntent, title));
	}

	public void closeWebview() {
		shareIntent = null;
		activity = null;
	}
}
