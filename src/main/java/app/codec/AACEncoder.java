package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.garrevan.videosdk.sdk.DataCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class AACEncoder {
	private static final String TAG = "AACEncoder";

	//编码资源要求
	private static final String MIME_TYPE = "audio/mp4a-latm";
	private static final int TIMEOUT_US = 12000;

	//编码队列
	private ArrayBlockingQueue<byte[]> inputQueue;
	private int queueCapacity = 100;

	//AAC Encoder
	private MediaCodec codec;
	private DataCallback listener;

	//是否正在编码
	private boolean running = false;
	private boolean stopRequested = false;

	//录制品质
	private int sampleRate;

	//声道数量
	private int channelCount;

	//声境配置
	private int channelMask;

	public AACEncoder(int sampleRate, int channelCount, int channelMask) {
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.channelMask = channelMask;
		 inputQueue = new ArrayBlockingQueue<byte[]>(queueCapacity);
		configureCodec();
	}

	/**
	 * 编码循环
	 * @throws InterruptedException
	 */
	private void encodeLoop() throws InterruptedException {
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
				int inputBufferIndex = codec.dequeueInputBuffer(-1);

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
					int datasize = (int) info.size + 7;
					ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
					outputBuffer.position(info.offset);
					outputBuffer.limit(info.offset + info.size);
					byte[] outData = new byte[datasize];
					addADTStoPacket(outData, datasize);
					outputBuffer.get(outData, 7, datasize - 7);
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
	 * 初始化编码器
	 */
	private void configureCodec() {
		MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
		//AAC-LC
		format.setInteger(MediaFormat.KEY_BIT_RATE, 64*1000);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100*1024);

		try {
			codec = MediaCodec.createEncoderByType(MIME_TYPE);
		} catch (IOException e) {
			e.printStackTrace();
		}
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	/**
	 * 请求停止编码
	 */
	public void requestStop() {
		Log.e("AACEncoder", "停止编码.");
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
		Log.e("AACEncoder", "开始编码");
		if (null == listener) {
			Log.e("AACEncoder", "未设置编码监听，启动编码失败，请调用setEncodeListener()设置");
			return;
		}
		codec.start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				running = true;
				try {
					encodeLoop();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 编码数据回调监听
	 */
	public void setListener(DataCallback listener) {
		this.listener = listener;
	}

	/**
	 * 添加ADTS头
	 * freqIdx对应的采样率
	 *  0: 96000
	 *	1: 88200
	 *	2: 64000
	 *	3: 48000
	 *	4: 44100
	 *	5: 32000
	 *	6: 24000
	 *	7: 22050
	 *	8: 16000
	 *	9: 12000
	 *	10: 11025
	 *	11: 8000
	 */
	private void addADTStoPacket(byte[] packet, int packetLen) {
		int profile = 2; // AAC LC
		int chanCfg = channelCount; //声道数
		int freqIdx = 11; //默认8000
		int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
		for (int i = 0; i < rates.length; i++) {
			if (rates[i] == sampleRate) {
				freqIdx = i;
				break;
			}
		}
		packet[0] = (byte)0xFF;
		packet[1] = (byte)0xF9;
		packet[2] = (byte)(((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
		packet[3] = (byte)(((chanCfg & 3) << 6) + (packetLen >> 11));
		packet[4] = (byte)((packetLen & 0x7FF) >> 3);
		packet[5] = (byte)(((packetLen & 7) << 5) + 0x1F);
		packet[6] = (byte)0xFC;
	}

	/**
	 * 放入一帧PCM加入编码
	 */
	public void pushFrame(byte[] input) {
		if (inputQueue.size() >= queueCapacity) {
			Log.e("AACEncoder", "丢失一帧...size=" + input.length);
			inputQueue.poll();
		}

		inputQueue.add(input);
	}
}
