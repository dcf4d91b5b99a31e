package com.ralvitra.bleconfig;

import android.content.Context;

/**
 * 蓝牙配网SDK的对外入口：初始化、日志，其余转给BleConnectManager
 */
public class SteshBleManager {

    /**
     * 配网及蓝牙状态消息，经SteshBleEventListener.onConfig回调
     */
    public enum ConfigMessage {
        BLE_ON,
        BLE_OFF,
        BLE_NOT_SUPPORT,
        BLE_DISABLE,
        NO_PERMISSION,
        LOCATION_DISABLE,
        DEVICE_NOT_IN_CONFIG,
        DEVICE_MODEL_ERROR,
        CONFIG_FAIL,
        CONFIG_STATUS_CONNECT_SUCCESS,
        CONFIG_STATUS_TRANSPORT_SUCCESS,
        CONFIG_STATUS_CONNECT_WIFI_SUCCESS,
        CONFIG_STATUS_CONNECT_WIFI_FAIL,
        CONFIG_STATUS_CONNECT_NET_SUCCESS,
        CONFIG_STATUS_CONNECT_SERVER_SUCCESS,
        CONN_DEVICE_SUCCESS_OLD,
        DEVICE_CONNING_WIFI_OLD,
        DEVICE_CONNING_SERVER_OLD,
        DEVICE_CONN_SERVER_SUCCESS_OLD,
        CONFIG_SUCCESS_OLD
    }

    private static final SteshBleManager instance = new SteshBleManager();

    private SteshBleManager() {
    }

    public static SteshBleManager instance() {
        return instance;
    }

    public void init(Context context) {
        AppContext.context = context.getApplicationContext();
        BleConnectManager.instance();
    }

    public void setConnectListener(SteshBleEventListener listener) {
        BleConnectManager.instance().addConnectListener(listener);
    }

    /**
     * @param enabled 输出到logcat
     * @param fileEnabled 写入文件
     * @param retentionDays 日志保存天数
     */
    public void enableLog(boolean enabled, boolean fileEnabled, int retentionDays) {
        BleLogger.configure(enabled, fileEnabled, retentionDays);
    }

    public void setLogPath(Context context, String path) {
        BleLogger.init(context, path);
    }

    public void enableModelLog(boolean enabled, int retentionDays, String path) {
        ModelLogger.getInstance().configure(enabled, retentionDays, path);
    }

    public String getModelLogPath() {
        return ModelLogger.getInstance().getLogDir();
    }

    public void requestReceiveModelLog(boolean enable) {
        BleConnectManager.instance().requestReceiveModelLog(enable);
    }

    public boolean isSupportBle() {
        return BleConnectManager.instance().isSupportBle();
    }

    public boolean isBleEnable() {
        return BleConnectManager.instance().isBleEnable();
    }

    public boolean openBle() {
        return BleConnectManager.instance().openBle();
    }

    public void justFindDevice() {
        BleConnectManager.instance().justFoundDevice();
    }

    public void stopFindDevice() {
        BleConnectManager.instance().stopScanLeDevice();
    }

    public void startConfig(String thirdModel, String deviceModel, String oldModel, String scanName, String scanInfo) {
        BleConnectManager.instance().startConfig(thirdModel, deviceModel, oldModel, scanName, scanInfo);
    }

    public void startConfig(String thirdModel, String mac, String deviceModel, String oldModel, String scanName, String scanInfo) {
        BleConnectManager.instance().startConfig(thirdModel, mac, deviceModel, oldModel, scanName, scanInfo);
    }

    public void startConfigByWifiMac(String thirdModel, String wifiMac, String deviceModel, String oldModel, String scanName, String scanInfo) {
        BleConnectManager.instance().startConfigByWifiMac(thirdModel, wifiMac, deviceModel, oldModel, scanName, scanInfo);
    }

    public void stopConfig(String mac) {
        BleConnectManager.instance().stopConfig(mac);
    }

    public void stopConfigByModel(String deviceModel) {
        BleConnectManager.instance().stopConfigByModel(deviceModel);
    }

    public void sendDeviceModelInfo(DeviceModelInfo info) {
        BleConnectManager.instance().sendDeviceModelInfo(info);
    }

    public void deviceQuery(String mac) {
        BleConnectManager.instance().deviceQuery(mac);
    }

    public void connectDevice(String mac, String deviceKey, boolean autoReconnect) {
        BleConnectManager.instance().connectDeviceForControl(mac, deviceKey, autoReconnect);
    }

    public void connectDeviceByScan(String mac, String deviceKey, boolean autoReconnect) {
        BleConnectManager.instance().connectDeviceForControlByScan(mac, deviceKey, autoReconnect);
    }

    public boolean isDeviceConnected(String mac) {
        return BleConnectManager.instance().isDeviceConnected(mac);
    }

    public boolean isDeviceCanBleControl(String mac) {
        return BleConnectManager.instance().isDeviceCanBleControl(mac);
    }

    public void optDevice(String mac, String msg) {
        BleConnectManager.instance().optDevice(mac, msg);
    }

    public void disconnectDevice(String mac) {
        BleConnectManager.instance().disconnectDevice(mac);
    }

    public void disconnectDevice(String mac, String wifiMac, String lanPin) {
        BleConnectManager.instance().disconnectDevice(mac, wifiMac, lanPin);
    }

    public void disconnectAllDevice() {
        BleConnectManager.instance().disconnectAllDevice();
    }

    public void release() {
        BleConnectManager.instance().release();
    }
}
