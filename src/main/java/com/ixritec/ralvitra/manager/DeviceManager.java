package com.ixritec.ralvitra.manager;

import com.ixritec.ralvitra.bean.export.Device;

import java.util.List;

/**
 * 设备接口(RalvitraSDK.getDeviceManager())，设备列表由 {@link DeviceManager2} 保存
 */
public class DeviceManager {

    public List<Device> getDeviceList() {
        return DeviceManager2.getInstance().getDeviceList();
    }

    public void remove(String did) {
        DeviceManager2.getInstance().removeDevice(did);
    }

    public void clear() {
        DeviceManager2.getInstance().clear();
    }
}
