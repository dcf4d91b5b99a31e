/*
 * Draws the view's drawable centred at the size given to setSize and rotated about the view
 * centre, stepping the angle 2 degrees on every draw. setRotateSpeed starts a Timer whose
 * background thread calls postInvalidate every speed milliseconds, so each tick yields one redraw
 * and one step. Detaching from the window cancels that Timer.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.garrevan.base.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 旋转图片控件
 *
 */
public class RotateImageView extends ImageView {

    /**
     * Both stay 0 until setSize is called, which collapses the drawable's bounds to a single point
     * at the centre.
     */
    private int         imageWidth, imageHeight;
    /**
     * The angle persists between draws and advances only inside onDraw.
     */
    private float       degree = 0;
    private Timer       timer;

    public RotateImageView(Context context) {
        super(context);
    }

    @Override
    // 调用时间：从窗口移除的时候调用
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once cancelled, no further redraws are posted, so the view stops turning until
        // setRotateSpeed is called again.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    @Override
    // 调用时间：绘制时调用
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            LogUtils.logWarn("RotateImage", "没有取到要旋转的图片，请检查xml配置");
            return;
        }

        // 视图的中心位置
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();
        // Integer halves: a view 101 px wide gives cx 50, and an imageWidth of 40 gives bounds
        // from 30 to 70.
        int cx = width / 2;
        int cy = height / 2;

        // 绘制图片时(包括宽高大小、宽高比)
        drawable.setBounds(cx - imageWidth / 2, cy - imageHeight / 2, cx + imageWidth / 2, cy + imageHeight / 2);

        // 旋转画板
        canvas.save();
        // Rotating about the centre makes the image spin in place.
        canvas.rotate(degree, cx, cy);
        // 画板上绘制图片
        drawable.draw(canvas);
        canvas.restore();

        // 设置下次画板旋转的角度
        if (degree < 360) {
            // From 358 this reaches 360 and the next draw resets it to 0, so a full turn takes 181
            // draws, about 3.6 s at a speed of 20 ms.
            degree += 2;
        } else {
            degree = 0;
        }
    }

    /**
     * 设置旋转的速度
     *
     * @param speed 值越大，速度越慢，单位 ms
     */
    public void setRotateSpeed(int speed) {
        if (timer != null) {
            timer.cancel();
        }
        // 已取消的Timer不能再调度任务，每次都新建
        timer = new Timer();
        // The first tick runs at once, then one every speed ms. Timer rejects a period of 0 or
        // less with IllegalArgumentException.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 刷新视图，线程里刷新视图才这样写
                postInvalidate();
            }
        }, 0, speed);
    }

    /**
     * 设置旋转图片大小
     *
     * @param width  旋转图片宽度
     * @param height 旋转图片高度
     */
    public void setSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

}
