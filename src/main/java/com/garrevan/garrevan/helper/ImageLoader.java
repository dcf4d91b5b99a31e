package com.garrevan.garrevan.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.baseapp.R;
import com.ixritec.ralvitra.util.Server;

public class ImageLoader {

    public static void load(String url, final ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String name = url.substring(url.lastIndexOf("/") + 1);
        final String fileName = CommonUtils.stripImageSuffix(name);

        if (ImageStorageUtils.isCachedFileExists("information", fileName)) {
            Bitmap bitmap = ImageStorageUtils.loadImageBitmap("information", fileName);
            if (bitmap != null) {
                imageView.setImageDrawable(ImageStorageUtils.toDrawable(bitmap));
            } else {
                ImageStorageUtils.deleteCachedFile("information", fileName);
            }
        } else {
            AccountDeviceRequests.downloadFile2(url, "information", new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            imageView.setImageResource(R.drawable.me_ic_login);
                            break;
                        case 1:
                            Bitmap bitmap = ImageStorageUtils.loadImageBitmap("information", (String) msg.obj);
                            if (bitmap != null) {
                                imageView.setImageDrawable(ImageStorageUtils.toDrawable(bitmap));
                            }
                            break;
                    }
                    return false;
                }
            }));
        }
    }

    public static void loadImage(final View target, String url, final int restId) {
        if (url == null) {
            if (target instanceof ImageView) {
                ((ImageView) target).setImageResource(restId);
            } else {
                target.setBackgroundResource(restId);
            }
            return;
        }
        if (!url.contains("http://") && !url.contains("https://")) {
            url = Server.baseUrl + "/file/download/" + url;
        }
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        fileName = CommonUtils.stripImageSuffix(fileName);

        if (ImageStorageUtils.isCachedFileExists("information", fileName)) {
            Bitmap bitmap = ImageStorageUtils.loadImageBitmap("information", fileName);
            if (target instanceof ImageView) {
                ((ImageView) target).setImageBitmap(bitmap);
            } else {
                target.setBackground(ImageStorageUtils.toDrawable(bitmap));
            }
        } else {
            AccountDeviceRequests.loadImage(url, "information", new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            if (target instanceof ImageView) {
                                ((ImageView) target).setImageResource(restId);
                            } else {
                                target.setBackgroundResource(restId);
                            }
                            break;
                        case 1:
                            Bitmap bitmap = ImageStorageUtils.loadImageBitmap("information", (String) msg.obj);
                            if (target instanceof ImageView) {
                                ((ImageView) target).setImageBitmap(bitmap);
                            } else {
                                Drawable drawable = ImageStorageUtils.toDrawable(bitmap);
                                target.setBackground(drawable);
                            }
                            break;
                    }
                    return true;
                }
            }));
        }
    }
}
