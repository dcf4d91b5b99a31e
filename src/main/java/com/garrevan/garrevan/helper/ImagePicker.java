package com.garrevan.garrevan.helper;

import android.app.Activity;

/**
 * 选取图片（相册、拍照）的帮助类
 */
public class ImagePicker {

    private final Activity activity;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }
}
