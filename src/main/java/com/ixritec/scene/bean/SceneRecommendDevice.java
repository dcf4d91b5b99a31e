/*
 * Mutable holder for one recommended device described by four strings (gid, modelName,
 * modelFileId, buyAddress), set and read through plain accessors that store and return values
 * unchanged, with no validation.
 */
package com.ixritec.scene.bean;

public class SceneRecommendDevice {

    private String gid;
    private String modelName;
    private String modelFileId;
    private String buyAddress;

    public String getBuyAddress() {
        return buyAddress;
    }

    public String getGid() {
        return gid;
    }

    public String getModelFileId() {
        return modelFileId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setBuyAddress(String buyAddress) {
        this.buyAddress = buyAddress;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setModelFileId(String modelFileId) {
        this.modelFileId = modelFileId;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    @Override
    public String toString() {
        // A field that was never set prints as the text null inside the quotes, e.g. gid='null',
        // because string concatenation renders a null reference that way.
        return "SceneRecommendDevice{" +
                "gid='" + gid + '\'' +
                ", modelName='" + modelName + '\'' +
                ", modelFileId='" + modelFileId + '\'' +
                ", buyAddress='" + buyAddress + '\'' +
                '}';
    }
}
