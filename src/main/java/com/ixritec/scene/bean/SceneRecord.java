/*
 * Models a scene record as an outer SceneRecord (id, rid, status, sceneName, createTime) holding a
 * list of SceneRecordDetail rows, each row repeating rid, sceneName, createTime and status
 * alongside its device fields. Both classes are mutable holders whose accessors store and return
 * values without checks or copies. SceneRecordDetail is a non-static inner class, so each detail
 * object is tied to an enclosing SceneRecord. The record's toString prints every detail through
 * the list's own toString.
 */
package com.ixritec.scene.bean;

import java.util.List;

public class SceneRecord {

    private int id;
    private String rid;
    private int status;
    private String sceneName;
    /**
     * createTime is kept as a raw String, and nothing here parses or checks its format.
     */
    private String createTime;
    /**
     * Null until setDetails is called; getDetails returns this same list reference, so edits made
     * through it change the record.
     */
    private List<SceneRecordDetail> details;

    public String getCreateTime() {
        return createTime;
    }

    public List<SceneRecordDetail> getDetails() {
        return details;
    }

    public int getId() {
        return id;
    }

    public String getRid() {
        return rid;
    }

    public String getSceneName() {
        return sceneName;
    }

    public int getStatus() {
        return status;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDetails(List<SceneRecordDetail> details) {
        this.details = details;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // With no details set this prints details=null; with a list it embeds the toString text of
        // each SceneRecordDetail.
        return "SceneRecord{" +
                "id=" + id +
                ", rid='" + rid + '\'' +
                ", status=" + status +
                ", sceneName='" + sceneName + '\'' +
                ", createTime='" + createTime + '\'' +
                ", details=" + details +
                '}';
    }

    /**
     * As a non-static inner class it can only be constructed with an enclosing instance, e.g.
     * record.new SceneRecordDetail(), so code that builds details must first have a SceneRecord.
     */
    public class SceneRecordDetail {

        private String deviceId;
        private String deviceName;
        private String enumValue;
        /**
         * dvid, deviceTypeId, status and type are ints that default to 0 when never set, so 0
         * cannot be told apart from a missing value.
         */
        private int dvid;
        private int deviceTypeId;
        private String deviceValueName;
        private String createTime;
        private int status;
        /**
         * rid and sceneName repeat the outer record's fields but are stored separately, so setting
         * one side does not update the other.
         */
        private String rid;
        private String sceneName;
        private int type;
        private String value;

        public String getCreateTime() {
            return createTime;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public int getDeviceTypeId() {
            return deviceTypeId;
        }

        public String getDeviceValueName() {
            return deviceValueName;
        }

        public int getDvid() {
            return dvid;
        }

        public String getEnumValue() {
            return enumValue;
        }

        public String getRid() {
            return rid;
        }

        public String getSceneName() {
            return sceneName;
        }

        public int getStatus() {
            return status;
        }

        public int getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setDeviceTypeId(int deviceTypeId) {
            this.deviceTypeId = deviceTypeId;
        }

        public void setDeviceValueName(String deviceValueName) {
            this.deviceValueName = deviceValueName;
        }

        public void setDvid(int dvid) {
            this.dvid = dvid;
        }

        public void setEnumValue(String enumValue) {
            this.enumValue = enumValue;
        }

        public void setRid(String rid) {
            this.rid = rid;
        }

        public void setSceneName(String sceneName) {
            this.sceneName = sceneName;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Prints the fields in a different order from their declarations, with enumValue after
            // deviceValueName, and null strings appear as 'null'.
            return "SceneRecordDetail{" +
                    "deviceId='" + deviceId + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", dvid=" + dvid +
                    ", deviceTypeId=" + deviceTypeId +
                    ", deviceValueName='" + deviceValueName + '\'' +
                    ", enumValue='" + enumValue + '\'' +
                    ", createTime='" + createTime + '\'' +
                    ", status=" + status +
                    ", rid='" + rid + '\'' +
                    ", sceneName='" + sceneName + '\'' +
                    ", type=" + type +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
