package com.garrevan.garrevan.service;

import com.garrevan.base.domain.BaseDevice;

/**
 * 本地设备(体验设备)：不经云端运行，保存在 DeviceManager2 的本地设备列表里，findDevice 可以找到它们
 */
public class LocalDeviceManager {

    private static final LocalDeviceManager instance = new LocalDeviceManager();

    private LocalDeviceManager() {
    }

    public static LocalDeviceManager getInstance() {
        return instance;
    }

    /** 加入本地设备，已有同ID的设备则保留原来的 */
    public void updateDevice(BaseDevice device) {
        if (DeviceManager2.getInstance().findLocalDevice(device.getId()) == null) {
            DeviceManager2.getInstance().addLocalDevice(device);
        }
    }

    /** 清空本地设备及其界面 */
    public void clearLocalDevices() {
        DeviceManager2.getInstance().clearLocalDevices();
    }
}
