package com.ixritec.ralvitra.util;

/**
 * sdk的可选项
 */
public final class SdkConfig {

    // 为true时消息广播给 应用包名.receiver.RalvitraMsgReceiver，否则给 com.garrevan.garrevan.receiver.RalvitraMsgReceiver
    public static boolean useAppPackageReceiver = false;

    private SdkConfig() {
    }
}
