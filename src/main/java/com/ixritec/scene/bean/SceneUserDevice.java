/*
 * Wraps a single list of Device objects, devs, which stays null until setDevs is called and is
 * returned by reference from getDevs.
 */
package com.ixritec.scene.bean;

import com.ixritec.ralvitra.bean.export.Device;

import java.util.List;

public class SceneUserDevice {

    private List<Device> devs;

    public List<Device> getDevs() {
        return devs;
    }

    public void setDevs(List<Device> devs) {
        this.devs = devs;
    }

    @Override
    public String toString() {
        return "SceneUserDevice{" +
                "devs=" + devs +
                '}';
    }
}
