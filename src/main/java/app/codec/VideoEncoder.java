package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.garrevan.videosdk.sdk.DataCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * h264 视频编码: 摄像头的YUV420SP帧编码为H.264(每个输出为一段NAL单元, 关键帧前带SPS/PPS), 交给监听
 */
public class VideoEncoder {
	private static final String TAG = "VideoEncoder";

	private static final String MIME_TYPE = "video/avc";
	private static final int TIMEOUT_US = 12000;

	//编码队列
	private ArrayBlockingQueue<byte[]> inputQueue;
	private int queueCapacity = 100;

	private MediaCodec codec;
	private DataCallback listener;

	//是否正在编码
	private boolean running = false;
	private boolean stopRequested = false;

	private int width;
	private int height;
	private int frameRate;
	private int bitRate;
	private long frameCount = 0;

	//SPS/PPS, 随每个关键帧发送
	private byte[] config;

	public VideoEncoder(int width, int height, int frameRate, int bitRate) {
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.bitRate = bitRate;
		inputQueue = new ArrayBlockingQueue<byte[]>(queueCapacity);
		configureCodec();
	}

	private void configureCodec() {
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		try {
			codec = MediaCodec.createEncoderByType(MIME_TYPE);
		} catch (IOException e) {
			e.printStackTrace();
		}
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	private void encodeLoop() throws InterruptedException {
		while (running) {
			byte[] input = inputQueue.poll();
			if (null == input) {
				releaseCodec();
				Thread.sleep(2);
				continue;
			}
			try {
				ByteBuffer[] inputBuffers = codec.getInputBuffers();
				int inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_US);
				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
					inputBuffer.clear();
					inputBuffer.put(input);
					codec.queueInputBuffer(inputBufferIndex, 0, input.length, frameCount++ * 1000000 / frameRate, 0);
				}

				ByteBuffer[] outputBuffers = codec.getOutputBuffers();
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				int outputBufferIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				while (outputBufferIndex >= 0) {
					ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
					outputBuffer.position(info.offset);
					outputBuffer.limit(info.offset + info.size);
					byte[] outData = new byte[info.size];
					outputBuffer.get(outData);
					int flags = info.flags;
					codec.releaseOutputBuffer(outputBufferIndex, false);
					outputBufferIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);

					if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						config = outData;
						continue;
					}
					if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && config != null) {
						byte[] keyFrame = new byte[config.length + outData.length];
						System.arraycopy(config, 0, keyFrame, 0, config.length);
						System.arraycopy(outData, 0, keyFrame, config.length, outData.length);
						outData = keyFrame;
					}
					listener.onData(outData);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			releaseCodec();
		}
	}

	/**
	 * 请求停止编码
	 */
	public void requestStop() {
		Log.e(TAG, "停止编码.");
		this.stopRequested = true;
	}

	void releaseCodec() {
		if (stopRequested) {
			running = false;
			stopRequested = false;
			try {
				this.inputQueue.clear();
				codec.stop();
				codec.release();
				codec = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void start() {
		Log.e(TAG, "开始编码");
		if (null == listener) {
			Log.e(TAG, "未设置编码监听，启动编码失败，请调用setListener()设置");
			return;
		}
		codec.start();
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					encodeLoop();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}, TAG).start();
	}

	/**
	 * 编码数据回调监听
	 */
	public void setListener(DataCallback listener) {
		this.listener = listener;
	}

	/**
	 * 放入一帧YUV420SP数据加入编码
	 */
	public void pushFrame(byte[] input) {
		if (inputQueue.size() >= queueCapacity) {
			Log.e(TAG, "丢失一帧...size=" + input.length);
			inputQueue.poll();
		}
		inputQueue.add(input);
	}
}
