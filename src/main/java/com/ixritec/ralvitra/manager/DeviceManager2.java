package com.ixritec.ralvitra.manager;

import android.text.TextUtils;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.service.RalvitraServiceClient;
import com.ixritec.ralvitra.util.AppConfig2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * sdk内的设备列表：由设备列表请求填充，供指令消息查找设备
 */
public class DeviceManager2 {

    private static volatile DeviceManager2 instance;

    private final ArrayList<Device> devices = new ArrayList<>();

    private DeviceManager2() {
    }

    public static DeviceManager2 getInstance() {
        if (instance == null) {
            synchronized (DeviceManager2.class) {
                if (instance == null) {
                    instance = new DeviceManager2();
                }
            }
        }
        return instance;
    }

    public void setDevices(List<Device> list) {
        synchronized (devices) {
            devices.clear();
            devices.addAll(list);
        }
    }

    /**
     * 把设备的局域网密码交给服务进程，用于建立局域网连接
     */
    public void refresh() {
        RalvitraServiceClient client = AppConfig2.serviceClient;
        if (client == null) {
            return;
        }
        synchronized (devices) {
            for (Device device : devices) {
                if (!TextUtils.isEmpty(device.getLanPin())) {
                    client.putDevicePassword(device.getDid(), device.getLanPin());
                }
            }
        }
    }

    public Device getDevice(String did) {
        if (did == null) {
            return null;
        }
        synchronized (devices) {
            for (Device device : devices) {
                if (did.equals(device.getDid())) {
                    return device;
                }
            }
        }
        return null;
    }

    public ArrayList<Device> getDeviceList() {
        synchronized (devices) {
            return new ArrayList<>(devices);
        }
    }

    public void removeDevice(String did) {
        synchronized (devices) {
            for (Iterator<Device> it = devices.iterator(); it.hasNext(); ) {
                if (it.next().getDid().equals(did)) {
                    it.remove();
                }
            }
        }
    }

    public void clear() {
        synchronized (devices) {
            devices.clear();
        }
    }
}
