/*
 * Carries a device list and a group list side by side, with getters only and no setters.
 */
package com.ixritec.ralvitra.bean.export;

import java.util.List;

public class DeviceAndGroup {
    private List<Device> devs;
    private List<Group> group;


    public List<Device> getDevs() {
        return devs;
    }

    public List<Group> getGroup() {
        return group;
    }
}
