package com.garrevan.garrevan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 摄像头画面: 视窗的Surface建立时备好一个SurfaceTexture(解码器输出到它), GL线程把它接到外部纹理上逐帧绘制;
 * takeScreenshot() 读出当前画面交给 ScreenshotListener.
 */
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    public interface ScreenshotListener {
        void onScreenshot(Bitmap screenshot);
    }

    public interface SurfaceStateListener {
        void onSurfaceCreated();
    }

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    private static final float[] QUAD = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUAD);
    private final float[] texMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private boolean attached;
    private int program;
    private int viewWidth, viewHeight;
    private volatile boolean screenshotRequested;
    private ScreenshotListener screenshotListener;
    private SurfaceStateListener surfaceStateListener;

    public CameraGLSurfaceView(Context context) {
        this(context, null);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setScreenshotListener(ScreenshotListener listener) {
        this.screenshotListener = listener;
    }

    public void setSurfaceStateListener(SurfaceStateListener listener) {
        this.surfaceStateListener = listener;
    }

    /** 解码器输出用的画面, 视窗的Surface建立后才有 */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void takeScreenshot() {
        screenshotRequested = true;
        requestRender();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // before the GL thread starts drawing: its onSurfaceCreated attaches it
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(false);
            surfaceTexture.setOnFrameAvailableListener(this);
        }
        super.surfaceCreated(holder);
        if (surfaceStateListener != null) {
            surfaceStateListener.onSurfaceCreated();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if (attached) {
            surfaceTexture.detachFromGLContext();
        }
        surfaceTexture.attachToGLContext(textures[0]);
        attached = true;
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (screenshotRequested && screenshotListener != null) {
            screenshotRequested = false;
            ByteBuffer pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap read = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            read.copyPixelsFromBuffer(pixels);
            // GL的行从下往上
            Matrix flip = new Matrix();
            flip.preScale(1f, -1f);
            final Bitmap screenshot = Bitmap.createBitmap(read, 0, 0, viewWidth, viewHeight, flip, false);
            post(new Runnable() {
                @Override
                public void run() {
                    screenshotListener.onScreenshot(screenshot);
                }
            });
        }
    }
}
