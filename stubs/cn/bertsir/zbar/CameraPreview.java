/*
 * Stand-in for the QR scanner library cn.bertsir.zbar: the camera preview that scans codes. Plain: it holds
 * the callback, the flash and whether it scans; no camera frames reach it here, so codes come from pictures
 * (cn.bertsir.zbar.utils.d).
 */
package cn.bertsir.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.bertsir.zbar.view.ViewfinderView;

public class CameraPreview extends FrameLayout {

    private f scanCallback;
    private ViewfinderView resultPointCallback;
    private boolean flash;
    private boolean scanning;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanCallback(f callback) {
        this.scanCallback = callback;
    }

    public void setResultPointCallback(ViewfinderView callback) {
        this.resultPointCallback = callback;
    }

    public void setFlash(boolean on) {
        this.flash = on;
    }

    /** Starts scanning. */
    public void c() {
        scanning = true;
    }

    /** Stops scanning. */
    public void d() {
        scanning = false;
    }
}
