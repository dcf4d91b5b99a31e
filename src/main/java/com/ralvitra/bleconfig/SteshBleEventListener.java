/*
 * Callback interface for BLE events: scanning, connection changes, per-device messages carrying
 * ciphertext strings, config messages, device info and third-model reports. Only onLocationService
 * has an empty default, so implementers must supply every other method.
 */
package com.ralvitra.bleconfig;

public interface SteshBleEventListener {

    void onFoundDevice(FoundDevice foundDevice);

    void onStopScanDevice();

    void onConnectionStateChange(String mac, boolean connected);

    void onQuery(String mac, String cipherText);

    void onPost(String mac, String ciphertext);

    void onConfig(String mac, SteshBleManager.ConfigMessage configMessage);

    void onAlarm(String mac, String ciphertext);

    void onFault(String mac, String ciphertext);

    void onConnectionStateChangeForControl(String mac, boolean connected);

    void onReceiveDeviceInfo(DeviceSearchRspInfo deviceInfo);

    void onReceiveThirdModel(String mac, String productId, String thirdModel);

    default void onLocationService() {
    }
}
