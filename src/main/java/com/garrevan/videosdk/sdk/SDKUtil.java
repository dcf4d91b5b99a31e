/*
 * Loads the VideoSDK native library when the class is first initialized, and exposes native init,
 * send and stop calls through one lazily created shared instance.
 */
package com.garrevan.videosdk.sdk;

import android.util.Log;

public class SDKUtil {
    static {
        try {
            System.loadLibrary("VideoSDK");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Log.e("VideoSdk", "Native code library error.");
        }
    }
    private static SDKUtil instance = null;
    public native int sendData(byte[] data,int len);
    public native void initSDK(SdkConfig sdkConfig, StatusCallback callback);
    public native void stop();
    public static SDKUtil getInstance(){
        if (instance == null) {
            instance = new SDKUtil();
        }
        return instance;
    }
}
