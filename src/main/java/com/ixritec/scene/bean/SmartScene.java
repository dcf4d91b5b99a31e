/*
 * Mutable holder for one scene: scalar settings (enable, status, conditionType, type, id, name,
 * info, rid, fileId) plus two pairs of lists. SmartSceneCondition entries go in sceneFroms and
 * sceneFromVOS, and SmartSceneAction entries go in sceneTos and sceneToVOS. Every accessor stores
 * or returns its value as is, with no checks or copies.
 */
package com.ixritec.scene.bean;

import java.util.List;

public class SmartScene {

    /**
     * The int fields enable, status, conditionType, id and type all default to 0 when never set.
     */
    private int enable;
    private int status;
    private String name;
    private int conditionType;
    private String info;
    private String rid;
    /**
     * sceneFroms and sceneFromVOS are independent fields of the same type; setting one leaves the
     * other untouched, so callers must read whichever one was filled.
     */
    private List<SmartSceneCondition> sceneFroms;
    /**
     * Likewise, sceneTos and sceneToVOS are separate action lists, each null until its own setter
     * runs.
     */
    private List<SmartSceneAction> sceneTos;
    private int id;
    private String fileId;
    private int type;
    private List<SmartSceneCondition> sceneFromVOS;
    private List<SmartSceneAction> sceneToVOS;

    public int getConditionType() {
        return conditionType;
    }

    public int getEnable() {
        return enable;
    }

    public String getFileId() {
        return fileId;
    }

    public int getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public String getRid() {
        return rid;
    }

    public List<SmartSceneCondition> getSceneFromVOS() {
        return sceneFromVOS;
    }

    public List<SmartSceneCondition> getSceneFroms() {
        return sceneFroms;
    }

    public List<SmartSceneAction> getSceneToVOS() {
        return sceneToVOS;
    }

    public List<SmartSceneAction> getSceneTos() {
        return sceneTos;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public void setConditionType(int conditionType) {
        this.conditionType = conditionType;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setSceneFromVOS(List<SmartSceneCondition> sceneFromVOS) {
        this.sceneFromVOS = sceneFromVOS;
    }

    public void setSceneFroms(List<SmartSceneCondition> sceneFroms) {
        this.sceneFroms = sceneFroms;
    }

    public void setSceneToVOS(List<SmartSceneAction> sceneToVOS) {
        this.sceneToVOS = sceneToVOS;
    }

    public void setSceneTos(List<SmartSceneAction> sceneTos) {
        this.sceneTos = sceneTos;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Nested lists print through their elements' toString, so a scene with one condition and
        // one action expands into full SmartSceneCondition and SmartSceneAction text; unset lists
        // print as null.
        return "SmartScene{" +
                "enable=" + enable +
                ", status=" + status +
                ", name='" + name + '\'' +
                ", conditionType=" + conditionType +
                ", info='" + info + '\'' +
                ", rid='" + rid + '\'' +
                ", sceneFroms=" + sceneFroms +
                ", sceneTos=" + sceneTos +
                ", id=" + id +
                ", fileId='" + fileId + '\'' +
                ", type=" + type +
                ", sceneFromVOS=" + sceneFromVOS +
                ", sceneToVOS=" + sceneToVOS +
                '}';
    }
}
