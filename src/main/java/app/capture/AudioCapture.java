package app.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

import app.codec.AACEncoder;

import com.garrevan.videosdk.sdk.DataCallback;
import com.garrevan.videosdk.sdk.SDKUtil;

public class AudioCapture {
	private static final String TAG = "AudioCapture";

	//录制品质，默认8000
	private int sampleRate = 8000;

	//声道数量，默认1个单声道
	private int channelCount = 1;

	//声境配置
	private int channelConfig = AudioFormat.ENCODING_PCM_16BIT;

	//是否正在录制音频
	private boolean recording = true;

	//AAC 编码器
	private AACEncoder encoder;

	public AudioCapture(int sampleRate, int channelConfig, int channelCount) {
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.channelConfig = channelConfig;
	}

	private void recordLoop() {
		//计算最小缓冲区
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, channelConfig);

		//创建AudioRecord
		final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRate, AudioFormat.CHANNEL_IN_MONO, channelConfig, minBufferSize);

		byte[] buffer = new byte[minBufferSize];

		audioRecord.startRecording();

		//循环读取音频数据
		while (recording) {
			int res = audioRecord.read(buffer, 0, buffer.length);
			if(res == AudioRecord.ERROR_INVALID_OPERATION){
				Log.e(TAG, "Error ERROR_INVALID_OPERATION");
			}else if(res == AudioRecord.ERROR_BAD_VALUE){
				Log.e(TAG, "Error ERROR_BAD_VALUE");
			}else if(res > 0){
				if (null != encoder) {
					encoder.pushFrame(Arrays.copyOf(buffer, res));
				}
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		audioRecord.stop();
		audioRecord.release();
	}

	public void stop() {
		recording = false;
		if (null != encoder) {
			encoder.requestStop();
			encoder = null;
		}
	}

	public void start() {
		if (null == encoder) {
			//构造编码器
			encoder = new AACEncoder(sampleRate, channelCount, channelConfig);
			encoder.setListener(new DataCallback() {
				@Override
				public void onData(byte[] data) {
					SDKUtil.getInstance().sendData(data, 1);
				}
			});

			//启动编码
			encoder.start();

			//启动录制
			recording = true;
			new Thread() {
				@Override
				public void run() {
					recordLoop();
				}
			}.start();
		}
	}
}
