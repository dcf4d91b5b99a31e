package app.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * h264 视频解码
 */
public class AVCDecoder {
	final static private String TAG = "AVCDecoder";

	//解码要求
	final static private String MIME_TYPE = "video/avc";

	//是否正在解码
	private boolean running = false;

	//强制停止解码
	private boolean stopRequested = false;

	//解码输入队列
	private ArrayBlockingQueue<byte[]> inputQueue;

	//解码输入队列容量
	private int queueCapacity = 100;

	//MEDIACODEC
	private MediaCodec codec;

	//视频宽
	private int width;

	//视频高
	private int height;

	//帧率
	private int frameRate;

	private int frameCount = 0;

	public AVCDecoder(int width, int height, int frameRate, Surface surface){
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		inputQueue = new ArrayBlockingQueue<byte[]>(queueCapacity);
		configureCodec(surface);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void configureCodec(Surface surface) {
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		try {
			codec = MediaCodec.createDecoderByType(MIME_TYPE);
		} catch (IOException e) {
			e.printStackTrace();
		}

		codec.configure(format, surface, null, 0);
	}

	/**
	 * 解码一帧
	 * @param frame
	 * @return 是否已送入解码器
	 */
	private boolean decodeFrame(byte[] frame) throws InterruptedException {
		if (frame == null || stopRequested) {
			return false;
		}

		ByteBuffer[] inputBuffers = codec.getInputBuffers();
		int inputBufferIndex = codec.dequeueInputBuffer(100);
		while (inputBufferIndex < 0 && !stopRequested) {
			//输入缓冲暂不可用时，先释放已解码的输出再重试
			MediaCodec.BufferInfo pendingInfo = new MediaCodec.BufferInfo();
			int pendingIndex = codec.dequeueOutputBuffer(pendingInfo, 0);
			while (pendingIndex >= 0) {
				codec.releaseOutputBuffer(pendingIndex, true);
				pendingIndex = codec.dequeueOutputBuffer(pendingInfo, 0);
			}
			inputBufferIndex = codec.dequeueInputBuffer(100);
		}
		Log.e(TAG, "onFrame index:" + inputBufferIndex);
		if (inputBufferIndex >= 0) {

			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];//android 21以上使用codec.getInputBuffer(inputBufferIndex);
			inputBuffer.clear();
			inputBuffer.put(frame);
			//PTS
			long timestamp = computePresentationTimeUs(frameCount);

			//将输入信息入队
			codec.queueInputBuffer(inputBufferIndex, 0, frame.length, timestamp, 0);
			frameCount++;

			int outputBufferIndex;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			//拿到所有输出队列信息的buffer

			outputBufferIndex = codec.dequeueOutputBuffer(info, 100);

			while (outputBufferIndex >= 0) {
				//设置为true会渲染到Surface画面上面
				codec.releaseOutputBuffer(outputBufferIndex, true);
				outputBufferIndex = codec.dequeueOutputBuffer(info, 0);
			}
			return true;
		}
		return false;
	}

	/**
	 * 请求停止解码
	 */
	public void requestStop() {
		Log.e("AVCDecoder", "停止解码.");
		this.stopRequested = true;
		if (inputQueue.size() == 0) {
			inputQueue.add(new byte[1]);
		}
	}

	public void start() {
		Log.e("AVCDecoder", "开始解码");
		codec.start();
		Thread run = new Thread(new Runnable() {
			@Override
			public void run() {
				running = true;
				while (running) {
					if (stopRequested) {
						running = false;
						stopRequested = false;
						try {
							//清空缓存
							inputQueue.clear();
							codec.stop();
							codec.release();
							codec = null;
							Log.e(TAG, "解码器已停止");
						} catch (Exception e) {
							Log.e(TAG, "停止解码出错！");
							e.printStackTrace();
						}
					} else {
						try {
							byte[] data =  inputQueue.take();
							decodeFrame(data);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, "VideoDecoder");

		run.start();
	}

	/**
	 * 根据帧序号计算PTS
	 * @param frameIndex
	 * @return
	 */
	private long computePresentationTimeUs(long frameIndex) {
		return frameIndex * 1000000 / frameRate;
	}

	/**
	 * 放入一帧数据
	 * @param input
	 */
	public void pushFrame(byte[] input) {
		if (inputQueue.size() >= queueCapacity) {
			Log.e(TAG, "解码时丢失一帧...size=" + input.length);
			inputQueue.poll();
		}

		inputQueue.add(input);
	}

}
