/*
 * Stand-in for the QR scanner library cn.bertsir.zbar: the frame drawn over the camera preview. Plain: it
 * keeps its preview, corner colour and frame size.
 */
package cn.bertsir.zbar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.bertsir.zbar.CameraPreview;

public class ViewfinderView extends View {

    private CameraPreview cameraPreview;
    private int cornerColor;
    private int frameWidth;
    private int frameHeight;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraPreview(CameraPreview cameraPreview) {
        this.cameraPreview = cameraPreview;
    }

    public void setCornerColor(int color) {
        this.cornerColor = color;
    }

    /** Sets the size of the scanned area. */
    public void a(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
    }
}
