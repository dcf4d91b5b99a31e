/*
 * Carries one matched result: a code id, description, firm, mode, model and wind speed, all as
 * strings with plain getters and setters.
 */
package com.ixritec.ralvitra.bean.export;

public class MatchedResultDeviceInfo {

    // 代码ID
    private String codeId;
    // 描述
    private String desc;
    // 厂家
    private String firm;
    // 模式
    private String mode;
    // 型号
    private String model;
    // 风速
    private String windSpeed;


    public String getCodeId() {
        return codeId;
    }

    /**
     * The description accessors read and write the desc field.
     */
    public String getDescription() {
        return desc;
    }

    public String getFirm() {
        return firm;
    }

    public String getMode() {
        return mode;
    }

    public String getModel() {
        return model;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public void setDescription(String description) {
        this.desc = description;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }
}
