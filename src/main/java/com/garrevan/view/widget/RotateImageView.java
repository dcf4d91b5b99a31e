/*
 * Puts a rotating custom image view behind a BaseView: setImg loads a drawable right away, and
 * show() applies the rounded size, reloads the stored image, and sets speed, clickability and
 * scale type from its string fields.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.ImageView.ScaleType;

import com.garrevan.base.util.CommonUtils;

/**
 * 转动图片视图.
 * 
 * 
 */
public class RotateImageView extends BaseView {

    /** 旋转速度 */
    private String speed = "10";

    /** 是否可点击 */
    private String clickable = "true";

    /** 图像适应策略.xy 拉伸 */
    private String fit;

    /**
     * 构造器
     * 
     * @param c 上下文环境
     */
    public RotateImageView(Context c) {
        super(c);
        view = new com.garrevan.view.custom.RotateImageView(c);
    }

    @Override
    public void setImg(String imgPath, boolean isUpdate) {
        super.setImg(imgPath, isUpdate);
        if (imgPath != null) {
            ((com.garrevan.view.custom.RotateImageView) view).setImageDrawable(loadImg(imgPath));
        }
    }

    @Override
    public void show() {
        super.show();
        com.garrevan.view.custom.RotateImageView imageView = (com.garrevan.view.custom.RotateImageView) view;

        imageView.setSize(CommonUtils.roundToInt(w), CommonUtils.roundToInt(height));

        if (img != null) {
            imageView.setImageDrawable(loadImg(img));
        }

        // speed defaults to "10" and is read with Integer.parseInt, so a non-integer value throws
        // NumberFormatException.
        imageView.setRotateSpeed(Integer.parseInt(speed));
        if (clickable != null) {
            // Any value other than "true" makes the view not clickable; only null leaves the
            // current setting alone.
            if (clickable.equals("true")) {
                imageView.setClickable(true);
            } else {
                imageView.setClickable(false);
            }
        }
        if (fit != null && fit.equals("xy")) {
            imageView.setScaleType(ScaleType.FIT_XY);
        }

    }
}
