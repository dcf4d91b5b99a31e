/*
 * Callback interface that hands a raw byte array to its implementer.
 */
package com.garrevan.videosdk.sdk;

/**
 * @ClassName DataCallback
 */
public interface DataCallback {
    public void onData(byte[] data);
}
