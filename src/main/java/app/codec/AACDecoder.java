package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.garrevan.videosdk.sdk.DataCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class AACDecoder {
	private static final String TAG = "AACDecoder";

	private static final String MIME_TYPE = "audio/mp4a-latm";
	private static final int TIMEOUT_US = 12000;

	//解码队列
	private ArrayBlockingQueue<byte[]> inputQueue;
	private int queueCapacity = 100;

	//AAC Decoder
	private MediaCodec codec;
	private DataCallback listener;

	//是否正在解码
	private boolean running = false;
	private boolean stopRequested = false;

	//录制品质
	private int sampleRate;

	//声道数量
	private int channelCount;

	//声境配置
	private int channelMask;

	public AACDecoder(int sampleRate, int channelCount, int channelMask) {
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.channelMask = channelMask;
		 inputQueue = new ArrayBlockingQueue<byte[]>(queueCapacity);
		configureCodec();
	}

	/**
	 * 解码循环
	 * @throws InterruptedException
	 */
	private void decodeLoop() throws InterruptedException {
		while (running) {
			byte[] input = null;

			if (inputQueue.size() > 0) {
				input = inputQueue.poll();
			}

			if (null == input) {
				releaseCodec();
				Thread.sleep(2);
				continue;
			}

			try {
				ByteBuffer[] inputBuffers = codec.getInputBuffers();
				int inputBufferIndex = codec.dequeueInputBuffer(5000);

				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
					inputBuffer.clear();
					inputBuffer.put(input);

					codec.queueInputBuffer(inputBufferIndex, 0, input.length, System.nanoTime() / 1000, 0);
				}

				ByteBuffer[] outputBuffers= codec.getOutputBuffers();
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				int outputBufferIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);

				while(outputBufferIndex >= 0){
					//判断是否配置信息
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						Log.i("TAG","音频配置信息");
						codec.releaseOutputBuffer(outputBufferIndex, false);
						outputBufferIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
						continue;
					}

					ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
					byte[] outData = new byte[info.size];
					outputBuffer.get(outData);
					outputBuffer.clear();

					codec.releaseOutputBuffer(outputBufferIndex, false);
					outputBufferIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);

					listener.onData(outData);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			releaseCodec();
		}
	}

	/**
	 * 初始化解码器
	 */
	private void configureCodec() {
		MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
		//AAC-LC
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);

		//码率
		format.setInteger(MediaFormat.KEY_BIT_RATE, 64*1000);
		format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
		ByteBuffer audioConfig = ByteBuffer.wrap(new byte[]{0x15, (byte) 0x88});
		format.setByteBuffer("csd-0", audioConfig);

		try {
			codec = MediaCodec.createDecoderByType(MIME_TYPE);
		} catch (IOException e) {
			e.printStackTrace();
		}
		codec.configure(format, null, null, 0);
	}

	/**
	 * 请求停止解码
	 */
	public void requestStop() {
		Log.e("AACDecoder", "停止编码.");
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
		Log.e("AACDecoder", "开始编码");
		if (null == listener) {
			Log.e("AACDecoder", "未设置编码监听，启动编码失败，请调用setEncodeListener()设置");
			return;
		}
		codec.start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				running = true;
				try {
					decodeLoop();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 解码数据回调监听
	 */
	public void setListener(DataCallback listener) {
		this.listener = listener;
	}

	/**
	 * 放入一帧AAC数据加入解码
	 */
	public void pushFrame(byte[] input) {
		if (inputQueue.size() >= queueCapacity) {
			Log.e("AACDecoder", "丢失一帧...size=" + input.length);
			inputQueue.poll();
		}

		inputQueue.add(input);
	}
}
