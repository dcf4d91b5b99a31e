/*
 * Maps a third-party model string to a device model id and a model pin, all stored as plain
 * strings.
 */
package com.ixritec.ralvitra.bean.export;

/**
 * <p>设备三方型号和设备模型映射信息</p>
 */

public class DeviceModelMapInfo {
    // 设备模型ID
    private String gid;
    // 模型型号
    private String modelPin;
    // 第三方型号
    private String thirdModel;

    /**
     * The model accessors read and write the gid field; there is no separate model field.
     */
    public String getModel() {
        return gid;
    }

    public String getModelPin() {
        return modelPin;
    }

    public String getThirdModel() {
        return thirdModel;
    }

    public void setModel(String model) {
        this.gid = model;
    }

    public void setModelPin(String modelPin) {
        this.modelPin = modelPin;
    }

    public void setThirdModel(String thirdModel) {
        this.thirdModel = thirdModel;
    }
}
