package app.capture;

import app.codec.FrameConverter;
import app.codec.VideoEncoder;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import com.garrevan.videosdk.sdk.DataCallback;
import com.garrevan.videosdk.sdk.SDKUtil;

public class VideoCapture implements Camera.PreviewCallback {
	private static final String TAG = "VideoCapture";

	//视频捕捉
	private boolean capturing = false;

	//摄像头 Camera
	private Camera camera;

	//视频数据编码器
	private VideoEncoder encoder;

	//视频数据尺寸
	private int width = -1;
	private int height = -1;

	//是否发送视频数据，默认是不发送的
	private boolean sending = false;

	public VideoCapture(Camera camera, int width, int height, int frameRate, int bitRate) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		encoder = new VideoEncoder(height, width, frameRate, bitRate);
		encoder.setListener(new DataCallback() {

			@Override
			public void onData(byte[] data) {
				if ( sending ) {
					SDKUtil.getInstance().sendData( data, 0);
				}
			}
		});
	}

	public int start() {
		if (capturing) {
			Log.e(TAG, "正在捕获视频数据...");
			return -1;
		}

		capturing = true;

		if (null == camera ) {
			Log.e(TAG, "摄像头为初始化！");
			return -1;
		}

		encoder.start();

		try {
			Camera.Parameters parameters = camera.getParameters();

			parameters.setPreviewSize(width, height);
			parameters.setPreviewFormat(ImageFormat.NV21); //重要：预览数据格式
			camera.setParameters(parameters);
			camera.setPreviewCallback(this);

			Log.i(TAG, "启动摄像头，开始捕获视频:" + parameters.getPreviewFrameRate());

			camera.startPreview();

		} catch (Exception e) {
			Log.e(TAG, "启动摄像头失败：" + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * 启用视频发送通道
	 */
	public void enableSending(){
		this.sending = true;
	}

	public int stop() {
		Log.e(TAG, "停止捕获视频...");
		try {

			encoder.requestStop();

			if (null != camera) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "停止摄像头失败：" + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		byte[] nv21 = FrameConverter.convert(data, width, height);
		encoder.pushFrame(nv21);
	}

	public void restartPreview(){
		camera.stopPreview();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}


	static public void releaseCapture(VideoCapture vc) {
		vc.stop();
		//stop() 成功时已释放摄像头
		if (vc.camera != null) {
			vc.camera.release();
			vc.camera = null;
		}
	}


}
