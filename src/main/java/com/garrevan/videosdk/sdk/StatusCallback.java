package com.garrevan.videosdk.sdk;

/**
 * @ClassName StatusCallback
 * 视频SDK的回调: 连接状态(0 播放中, 1/2/3 连接失败, 5 已关闭), 设备的音频帧(AAC)和视频帧(H.264)
 */
public interface StatusCallback {
    public void onStatus(int result);

    public void onAudioData(byte[] data, int size, int type, int index, int time, int flags);

    public void onVideoData(byte[] data, int size, int type, int index, int time, int flags);
}
