package com.ixritec.scene.bean;

/**
 * 场景条件可选的天气
 */
public class Weather {

    private String info;

    public String getInfo() {
        return info;
    }
}
