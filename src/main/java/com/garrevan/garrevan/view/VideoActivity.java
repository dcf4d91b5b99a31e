/*
 * Shows a live camera stream from the currently selected device, with its audio. Tapping the view
 * or opening the screen sends a camera request; the CameraMessage that handleMsg receives under
 * code 2065 supplies the server settings, and the SDK is started with them. Video frames go to an
 * AVCDecoder that draws into the GL view's surface, and AAC audio goes through an AACDecoder into
 * an AudioTrack. SDK status codes are forwarded to mHandler, which updates dialogs and the retry
 * label, while timeoutChecker watches for gaps in the stream. The activity also rotates itself
 * from sensor readings and saves screenshots as JPEG files into a gallery folder.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec.AACDecoder;
import app.codec.AVCDecoder;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.videosdk.sdk.DataCallback;
import com.garrevan.videosdk.sdk.SDKUtil;
import com.garrevan.videosdk.sdk.SdkConfig;
import com.garrevan.videosdk.sdk.StatusCallback;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.widget.CameraGLSurfaceView;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.manager.message.device.CameraMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoActivity extends BaseActivity implements View.OnClickListener {
    private ImageView captureButton, galleryButton;
    private View backView;
    private CameraGLSurfaceView cameraView;
    private TextView videoTypeText;
    private OrientationEventListener listener;
    private View topView, stub1View, stub2View;
    private AVCDecoder decoder;
    /**
     * landscape mirrors the last configuration seen in onConfigurationChanged; waitingShown
     * ensures the "waiting" dialog is shown only once per stall.
     */
    private boolean landscape, waitingShown;
    private int sdkResult;
    private long lastFrameTime;
    private AudioTrack track;
    private AACDecoder aacDecoder;
    private Handler uiHandler = new Handler();
    /**
     * Cleared in onPause so that incoming video frames are dropped while the surface is paused.
     */
    private boolean active = true;

    /**
     * Runs on the main thread and receives SDK status codes as message.what, plus code 10, which
     * onVideoData sends itself when frames resume after a stall.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Status 0 means the stream connected, so the stall watchdog starts and the retry
                // label is hidden.
                case 0:
                    closeDialog();
                    uiHandler.post(timeoutChecker);
                    setConnectState(true);
                    break;
                case 5:
                    Log.i(TAG, "视频关闭");
                    uiHandler.removeCallbacks(timeoutChecker);
                    setConnectState(false);
                    break;
                // Statuses 1 to 3 are all treated as a connection failure, and
                // setConnectState(false) re-enables tapping the view to retry.
                case 1:
                case 2:
                case 3:
                    showErrorMsg(getString(R.string.tip_video_connect_fail));
                    closeDialog();
                    setConnectState(false);
                    break;
                case 10:
                    closeDialog();
                    waitingShown = false;
                    break;
            }
            return true;
        }
    });

    /**
     * Watchdog that repeats every 500 ms until its callbacks are removed on status 5 or in
     * onDestroy. If more than 120 ms pass without a frame, it shows the waiting dialog once; a
     * frame arriving later sends code 10, which closes the dialog and resets waitingShown.
     */
    private Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            //检测多久无视频流没下来
            if (System.currentTimeMillis() - lastFrameTime > 120) {
                if (!waitingShown) {
                    showDialog(getString(R.string.tip_video_waiting));
                    waitingShown = true;
                }
            }
            uiHandler.postDelayed(timeoutChecker, 500);
        }
    };

    /**
     * Disabling the view blocks further taps while a request is pending; the view is enabled again
     * only through setConnectState(false).
     */
    private void startVideo() {
        CameraMessage msg = new CameraMessage(AppContext.currentDeviceId, 0);
        RalvitraSDK.getMessageManager().sendMsg(msg);
        showDialog(getString(R.string.tip_video_connecting));
        cameraView.setEnabled(false);
        videoTypeText.setVisibility(View.GONE);
    }

    private void stopVideo() {
        SDKUtil.getInstance().stop();
    }

    @Override
    protected void processLogic() throws Exception {
        cameraView.setScreenshotListener(new CameraGLSurfaceView.ScreenshotListener() {
            @Override
            public void onScreenshot(Bitmap screenshot) {
                saveScreenshot(screenshot);
            }
        });
        cameraView.setSurfaceStateListener(new CameraGLSurfaceView.SurfaceStateListener() {
            @Override
            public void onSurfaceCreated() {
                //开始解码
                Log.i(TAG, "Create video decoder.");
                SurfaceTexture skt = cameraView.getSurfaceTexture();
                decoder = new AVCDecoder(VIDEO_WIDTH, VIDEO_HEIGHT, 25, new Surface(skt));
                decoder.start();
            }
        });
        // Keeps a 4:3 frame in portrait, for example a screen 1080 px wide gives a height of 1080
        // * 3 / 4 = 810 px, which matches the 640x480 decoder size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceViewManager.getScreenWidth() * 3 / 4);
        cameraView.setLayoutParams(layoutParams);
        startVideo();
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            // The reply to startVideo's request carries the server addresses and session; together
            // with the user's credentials they form the SDK configuration.
            case 2065:
                CameraMessage cameraMessage = (CameraMessage) msg.obj;
                if (cameraMessage != null) {
                    SdkConfig config = new SdkConfig();
                    config.setP2pServerIp(cameraMessage.getP2pSevIP());
                    config.setP2pPort(cameraMessage.getP2pPort());
                    config.setRelayServerIp(cameraMessage.getRelaySevIP());
                    config.setRelayPort(cameraMessage.getRelayPort());
                    config.setApiKey(UserSession.currentUser.getAPIkey());
                    config.setOpenId(UserSession.currentUser.getOpenId());
                    config.setSession(cameraMessage.getSession());
                    config.setDebug(false);
                    config.setTarget(cameraMessage.getTo());

                    Log.i(TAG, "camera server params:" + config.toString());

                    SDKUtil.getInstance().initSDK(config, new StatusCallback() {
                        @Override
                        public void onStatus(int result) {
                            Log.i("zlx", "result=" + result);
                            // Status results arrive from the SDK and are relayed to the main
                            // thread. mHandler is nulled in onDestroy, so the null check stops
                            // posting after the activity is gone.
                            sdkResult = result;
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(result);
                            }
                        }

                        @Override
                        public void onAudioData(byte[] data, int size, int type, int index, int time, int flags) {
                            // Playback is set up lazily on the first audio packet, and a non-null
                            // track marks it as done. The output is 8 kHz mono 16-bit PCM, using
                            // the smallest buffer AudioTrack allows. The AAC decoder writes each
                            // decoded PCM block straight into the track.
                            if (track == null) {
                                int bufferSize = AudioTrack.getMinBufferSize(8000,
                                        AudioFormat.CHANNEL_OUT_MONO,
                                        AUDIO_FORMAT);//如果得到的是-2则参数有问题，需要从新检查。-1是无法获取采样频率等数据。
                                track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                        AudioFormat.CHANNEL_OUT_MONO,
                                        AUDIO_FORMAT,
                                        bufferSize, AudioTrack.MODE_STREAM);
                                track.play();
                                aacDecoder = new AACDecoder(8000, 1, AUDIO_FORMAT);
                                aacDecoder.setListener(new DataCallback() {
                                    @Override
                                    public void onData(byte[] data) {
                                        track.write(data, 0, data.length);
                                    }
                                });
                                aacDecoder.start();
                            }
                            aacDecoder.pushFrame(data);
                        }

                        @Override
                        public void onVideoData(byte[] data, int size, int type, int index, int time, int flags) {
                            // Each frame refreshes the timestamp that timeoutChecker compares
                            // against.
                            lastFrameTime = System.currentTimeMillis();
                            if (waitingShown && mHandler != null) {
                                //已经有网络视频码流了
                                mHandler.sendEmptyMessage(10);
                            }
                            // The field is copied into a local first, because onPause may set
                            // decoder to null between the null check and the push.
                            AVCDecoder currentDecoder = decoder;
                            if (currentDecoder != null && active) {
                                currentDecoder.pushFrame(data);
                            }
                        }
                    });
                }
                break;
            case 2067:
                CommonUtils.showShortToastRes(R.string.do_save);
                break;
        }
    }

    @Override
    protected void findViewById() {
        cameraView = (CameraGLSurfaceView) findViewById(R.id.show_camera);
        backView = findViewById(R.id.back_img);
        galleryButton = (ImageView) findViewById(R.id.btn_gallery);
        captureButton = (ImageView) findViewById(R.id.btn_capture);
        stub1View = findViewById(R.id.stub_1);
        stub2View = findViewById(R.id.stub_2);
        topView = findViewById(R.id.top);
        videoTypeText = (TextView) findViewById(R.id.video_type);
    }

    @Override
    protected void setListener() {
        cameraView.setOnClickListener(this);
        backView.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        // The two ranges form a dead band. Readings of 0 to 30 or 330 and above count as portrait,
        // and 230 to 310 count as landscape; anything else, such as 320, 90 or the sensor's -1 for
        // unknown, leaves the orientation unchanged. toggleOrientation is called only when the
        // reading disagrees with the current landscape flag.
        listener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                //monitors orientation values to determine the target rotation value
                if ((orientation >= 0 && orientation <= 30)
                        || orientation >= 330) { //except 180
                    //竖屏
                    if (landscape) toggleOrientation();
                } else if (orientation >= 230 && orientation <= 310) {
                    //横屏
                    if (!landscape) toggleOrientation();
                }
            }
        };
        listener.enable();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.show_camera) {
            startVideo();
        } else if (id == R.id.btn_gallery) {
            // The folder is the one saveScreenshot creates, so the gallery opens only after at
            // least one screenshot has been saved.
            String folder = Constant.cloudBaseDir + File.separator + getString(R.string.title_camera);
            if (new File(folder).exists()) {
                Intent intent2 = new Intent(VideoActivity.this, ImageBrowserActivity.class);
                intent2.putExtra("folder", folder);
                startActivity(intent2);
            }
        } else if (id == R.id.btn_capture) {
            if (cameraView != null) {
                cameraView.takeScreenshot();
            }
        } else if (id == R.id.back_img) {
            onBackPressed();
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_video);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished first and the SDK session is stopped after it.
        super.onBackPressed();
        //已经返回了，需要关闭视频
        stopVideo();
    }

    private void setConnectState(boolean isOk) {
        // The label always shows the connect-fail text; isOk only controls whether it is visible
        // and whether a tap can restart the video.
        videoTypeText.setText(R.string.tip_video_connect_fail);
        cameraView.setEnabled(!isOk);
        videoTypeText.setVisibility(isOk ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape, the top bars are hidden and the width is derived from the usable height to
        // keep 4:3. For example, a height of 1920 minus a 60 px status bar gives 1860 * 4 / 3 =
        // 2480 px. Portrait restores the bars and the layout used in processLogic.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            stub1View.setVisibility(View.GONE);
            stub2View.setVisibility(View.GONE);
            topView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((DeviceViewManager.getScreenHeight() - DeviceViewManager.getStatusBarHeight()) * 4 / 3, RelativeLayout.LayoutParams.MATCH_PARENT);
            cameraView.setLayoutParams(layoutParams);
        } else {
            landscape = false;
            stub1View.setVisibility(View.VISIBLE);
            stub2View.setVisibility(View.VISIBLE);
            topView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceViewManager.getScreenWidth() * 3 / 4);
            cameraView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The requested orientation, not the landscape flag, decides the direction. Landscape switches
     * to the small button images and portrait restores the regular ones.
     */
    private void toggleOrientation() {
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            galleryButton.setImageResource(R.drawable.btn_video_gallery_small);
            captureButton.setImageResource(R.drawable.btn_video_capture_small);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            galleryButton.setImageResource(R.drawable.btn_video_gallery);
            captureButton.setImageResource(R.drawable.btn_video_capture);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing mHandler makes later SDK callbacks skip posting messages. The watchdog, sensor
        // listener and audio pipeline are stopped here, while the video decoder is already
        // released in onPause.
        mHandler = null;
        uiHandler.removeCallbacks(timeoutChecker);
        if (listener != null) {
            listener.disable();
        }
        if (aacDecoder != null) {
            aacDecoder.requestStop();
        }
        if (track != null) {
            track.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        if (cameraView != null) {
            cameraView.onPause();
        }
        // The decoder is tied to the paused surface, so it is stopped and dropped here;
        // onSurfaceCreated builds a new one.
        if (decoder != null) {
            decoder.requestStop();
            decoder = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        if (cameraView != null) {
            cameraView.onResume();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, named by the current time to the second. Two
     * captures within the same second open the same file name, and FileOutputStream truncates it.
     * Broadcast 2067, which handleMsg turns into a toast, is sent even if flushing fails, but not
     * if the file cannot be opened.
     */
    private void saveScreenshot(Bitmap bitmap) {
        String folder = Constant.cloudBaseDir + File.separator + getString(R.string.title_camera);
        if (TextUtils.isEmpty(folder)) return;
        FileOutputStream fos = null;
        try {
            String timeStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            String screenName = timeStr + ".jpg";
            File fileFolder = new File(folder);
            // mkdirs creates the folder on first use. That folder's existence is what enables the
            // gallery button.
            fileFolder.mkdirs();
            File screenshotFile = new File(fileFolder, screenName);
            fos = new FileOutputStream(screenshotFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            BroadcastHandler.sendMsg(2067);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static final int RETRY_LIMIT = 10;
    private static final int FRAME_LIMIT = 40;
    /**
     * These match the 4:3 layout ratios used for the camera view.
     */
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;
    private static final int VIDEO_FPS = 25;
    /**
     * Shared by the AudioTrack and the AAC decoder so that the decoded PCM matches what the track
     * expects.
     */
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
}
