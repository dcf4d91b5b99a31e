/*
 * Builds a batch of attribute values for one device, each added as an object with aid, value and
 * ts to a JSON array; setDeviceAttr returns this, so calls can be chained.
 */
package com.ixritec.ralvitra.bean.export;

import com.ixritec.ralvitra.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceAttrPostParam {
    private String deviceId;
    private String gid;
    // 设备属性集合
    private JSONArray data = new JSONArray();

    public JSONArray getData() {
        return data;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGid() {
        return gid;
    }

    public DeviceAttrPostParam setDeviceAttr(int aid, String value, Long timestamp) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("aid", aid);
            obj.put("value", value);

            // A null timestamp is replaced with the current time in milliseconds at the moment of
            // the call.
            if (timestamp == null) {
                obj.put("ts", System.currentTimeMillis());
            } else {
                obj.put("ts", timestamp.longValue());
            }
            // The object is added to data only after all of its puts succeed, so a failure is
            // logged and adds nothing.
            data.put(obj);
        } catch (Exception e) {
            Logger.error("DeviceAttrPostParam", "setDeviceAttr error:" + e.getMessage());
        }
        return this;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
