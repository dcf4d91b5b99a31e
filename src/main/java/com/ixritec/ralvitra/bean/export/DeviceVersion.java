/*
 * Combines a device-side version record and a module-side version record into single answers. Each
 * combined getter prefers the device record and falls back to the module record when the device
 * one is missing or lacks the value, while getVersion joins both versions when both are set.
 * Either record may be null, and only DevVer carries a timestamp.
 */
package com.ixritec.ralvitra.bean.export;

import android.text.TextUtils;

/**
 * <p>设备升级版本信息</p>
 */
public class DeviceVersion {
    private DevVer device;
    private ModVer module;

    public static class DevVer {
        private int cancel;
        private String info;
        private String newVer;
        private String ts;
        private String ver;

        public int getCancel() {
            return cancel;
        }

        public String getInfo() {
            return info;
        }

        public String getNewVer() {
            return newVer;
        }

        public String getTs() {
            return ts;
        }

        public String getVer() {
            return ver;
        }

        public void setCancel(int cancel) {
            this.cancel = cancel;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setNewVer(String newVer) {
            this.newVer = newVer;
        }

        public void setTs(String ts) {
            this.ts = ts;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }
    }

    public static class ModVer {
        private int cancel;
        private String info;
        private String newVer;
        private String ver;

        public int getCancel() {
            return cancel;
        }

        public String getInfo() {
            return info;
        }

        public String getNewVer() {
            return newVer;
        }

        public String getVer() {
            return ver;
        }

        public void setCancel(int cancel) {
            this.cancel = cancel;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setNewVer(String newVer) {
            this.newVer = newVer;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }
    }

    public int getCancel() {
        // -1 means no answer: a missing device, or a device cancel of -1, lets the module decide,
        // and with both records missing the result stays -1.
        int ret = -1;
        if (null != device) {
            ret = device.getCancel();
        }
        if (ret == -1 && null != module) {
            ret = module.getCancel();
        }
        return ret;
    }

    public DevVer getDevice() {
        return device;
    }

    public String getInfo() {
        String ret = null;
        if (null != device) ret = device.getInfo();
        // Falls back only on null, so an empty device info string is returned as it is;
        // getNewVersion, by contrast, also falls back on an empty string.
        if (null == ret && null != module) ret = module.getInfo();
        return ret;
    }

    public ModVer getModule() {
        return module;
    }

    public String getNewVersion() {
        String ret = null;
        if (null != device) ret = device.getNewVer();
        // An empty or null device newVer falls back to the module; when both records are missing
        // the result is null.
        if (TextUtils.isEmpty(ret) && null != module) ret = module.getNewVer();
        return ret;
    }

    public Long getTime() {
        // Starts from the current time in milliseconds and keeps it when ts is empty or null, when
        // ts does not parse as a long, or when device is null, since the resulting exception is
        // swallowed.
        Long ret = System.currentTimeMillis();
        try {
            if (!TextUtils.isEmpty(device.getTs())) {
                ret = Long.parseLong(device.getTs());
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * <p>获取版本信息</p>
     *
     * @return 版本信息
     */
    public String getVersion() {
        // With both records present, versions "1.2" and "3.4" give "1.2_3.4", a single non-empty
        // version is returned alone, and two empty ones give "".
        if (null != device && null != module) {
            if (!TextUtils.isEmpty(device.getVer()) && !TextUtils.isEmpty(module.getVer())) {
                return device.getVer() + "_" + module.getVer();
            }
            if (!TextUtils.isEmpty(device.getVer())) return device.getVer();
            if (!TextUtils.isEmpty(module.getVer())) return module.getVer();
            return "";
        }
        // With only one record present, its ver is returned unchecked, so the result may be null
        // or empty.
        if (null != device) return device.getVer();
        if (null != module) return module.getVer();
        return "";
    }

    public void setDevice(DevVer device) {
        this.device = device;
    }

    public void setModule(ModVer module) {
        this.module = module;
    }

}
