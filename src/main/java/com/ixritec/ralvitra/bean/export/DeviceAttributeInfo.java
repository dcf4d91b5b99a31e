/*
 * Holds one device's descriptive record: company, product and model ids, its name, coordinates,
 * module and device versions, creation and last login times, and a list of DeviceAid attribute
 * definitions. Every value is kept as given, with no parsing or checks, and each field has one
 * getter and one setter.
 */
package com.ixritec.ralvitra.bean.export;

import java.util.List;

public class DeviceAttributeInfo {
    private String companyId;
    private String productId;
    private String modelId;
    private String deviceName;

    /**
     * Coordinates are kept as strings, so no numeric range is enforced and any text is accepted.
     */
    private String longitude;
    private String latitude;

    private String moduleVersion;
    private String deviceVersion;
    /**
     * The times are strings as well; nothing here parses or orders them.
     */
    private String createTime;
    private String lastLoginTime;
    /**
     * Each entry describes one attribute with its type, bounds and enable flag.
     */
    private List<DeviceAid> attrs;

    public List<DeviceAid> getAttrs() {
        return attrs;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getAttrs.
     */
    public void setAttrs(List<DeviceAid> aids) { this.attrs = aids; }

    public void setCompanyId(String companyId) { this.companyId = companyId; }

    public void setCreateTime(String createTime) { this.createTime = createTime; }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public void setDeviceVersion(String deviceVersion) { this.deviceVersion = deviceVersion; }

    public void setLastLoginTime(String lastLoginTime) { this.lastLoginTime = lastLoginTime; }

    public void setLatitude(String latitude) { this.latitude = latitude; }

    public void setLongitude(String longitude) { this.longitude = longitude; }

    public void setModelId(String modelId) { this.modelId = modelId; }

    public void setModuleVersion(String moduleVersion) { this.moduleVersion = moduleVersion; }

    public void setProductId(String productId) { this.productId = productId; }
}
