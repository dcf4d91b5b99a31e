/*
 * Combines a firmware record and a module record, either of which may be absent. Version, type,
 * key and report-time queries prefer the firmware value and fall back to the module value. Both
 * nested classes are plain holders, and all merging rules live in the outer getters. Each getter
 * treats a missing record as absent rather than failing, except that the report time falls back to
 * the current clock.
 */
package com.garrevan.base.domain;

import android.text.TextUtils;

/**
 * 设备状态，包括固件信息和模块信息
 */
public class DeviceState {

    /**
     * 固件信息
     */
    private FirmwareInfo firmwareInfo;
    
    /**
     * 模块信息
     */
    private ModuleInfo moduleInfo;

    public void setFirmwareInfo(FirmwareInfo typeInfo) {
        this.firmwareInfo = typeInfo;
    }

    public FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public String getFirmwareVersion() {
        // Falls back to the module version only when the firmware version is null. An empty string
        // from firmware is returned as is, unlike in getModuleVersion.
        String version = firmwareInfo != null ? firmwareInfo.getVersion() : null;
        if (version == null) {
            version = moduleInfo != null ? moduleInfo.getVersion() : null;
        }
        return version;
    }

    public ModuleInfo getModuleInfo() {
        return moduleInfo;  
    }

    public String getModuleVersion() {
        String version = firmwareInfo != null ? firmwareInfo.getModuleVersion() : null;
        // TextUtils.isEmpty is true for both null and "", so an empty firmware module version also
        // triggers the fallback to moduleInfo.
        if (TextUtils.isEmpty(version)) {
            version = moduleInfo != null ? moduleInfo.getModuleVersion() : null;
        }
        return version;
    }

    public Long getReportTimeMillis() {
        // Starts from the current time so that a missing or unreadable report time still yields a
        // value.
        Long reportTimeMillis = System.currentTimeMillis();
        try {
            // A null firmwareInfo causes a NullPointerException, and a non-numeric report time
            // causes a NumberFormatException. The catch swallows both, and the current time is
            // returned. A report time of "1500" gives 1500.
            if (!TextUtils.isEmpty(firmwareInfo.getReportTime())) {
                reportTimeMillis = Long.parseLong(firmwareInfo.getReportTime());
            }
        } catch (Exception e) {
        }
        return reportTimeMillis;
    }

    public String getDeviceKey() {
        // When both records are present, two non-empty keys are joined with an underscore, so "A"
        // and "B" give "A_B". Otherwise the non-empty key is returned, or "" if neither key is
        // set.
        if (firmwareInfo != null && moduleInfo != null) {
            if (!TextUtils.isEmpty(firmwareInfo.getDeviceKey()) && !TextUtils.isEmpty(moduleInfo.getDeviceKey())) {
                return firmwareInfo.getDeviceKey() + "_" + moduleInfo.getDeviceKey();
            } else {
                if (!TextUtils.isEmpty(firmwareInfo.getDeviceKey())) {
                    return firmwareInfo.getDeviceKey();
                } else {
                    return !TextUtils.isEmpty(moduleInfo.getDeviceKey()) ? moduleInfo.getDeviceKey() : "";
                }
            }
        } else if (firmwareInfo != null) {
            // When only firmwareInfo is present, its key is returned unchecked, so the result can
            // be null or empty.
            return firmwareInfo.getDeviceKey();
        } else {
            // With no records at all the result is "".
            return moduleInfo != null ? moduleInfo.getDeviceKey() : "";
        }
    }

    public void setModuleInfo(ModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    public int getFirmwareType() {
        // -1 marks an unknown type. Because an int field defaults to 0, the module type is used
        // only when firmwareInfo is null or its type was set to -1. For example, firmware type 0
        // with module type 3 still gives 0.
        int type = firmwareInfo != null ? firmwareInfo.getType() : -1;
        if (type == -1 && moduleInfo != null) {
            type = moduleInfo.getType();
        }
        return type; 
    }
    /**
     * 固件信息
     */
    public static class FirmwareInfo {
    	/**
    	 * 版本
    	 */
        private String version;
        
        private String deviceKey;
        
        private String moduleVersion;
        
        /**
         * Kept as text, and getReportTimeMillis parses it as a decimal long.
         */
        private String reportTime;

        private int type;

        public void setVersion(String version) {
            this.version = version;
        }
        
        public void setModuleVersion(String moduleVersion){
        	this.moduleVersion = moduleVersion;
        }
        
        public String getModuleVersion(){
        	return moduleVersion;
        }

        public void setDeviceKey(String deviceKey){
        	this.deviceKey = deviceKey;
        }
        
        public String getDeviceKey(){
        	return deviceKey;
        }
        
        public int getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

        /**
         * @param reportTime  the reportTime to set
         */
        public void setReportTime(String reportTime) {
            this.reportTime = reportTime;
        }

        /**
         * @return the reportTime
         */
        public String getReportTime() {
            return reportTime;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
    
    /**
     * 模块信息
     */
    public static class ModuleInfo{
    	/**
    	 * 版本
    	 */
        private String version;
        
        private String deviceKey;
        
        private String moduleVersion;

        private int type;
        
        public void setModuleVersion(String moduleVersion){
        	this.moduleVersion = moduleVersion;
        }
        
        public void setDeviceKey(String deviceKey){
        	this.deviceKey = deviceKey;
        }
        
        public String getDeviceKey(){
        	return deviceKey;
        }
        
        public int getType() {
            return type;
        }
        
        public String getModuleVersion(){
        	return moduleVersion;
        }

        public String getVersion() {
            return version;
        }

        public void setType(int type) {
            this.type = type;
        }
        
        public void setVersion(String version){
        	this.version = version;
        }
    }
}
