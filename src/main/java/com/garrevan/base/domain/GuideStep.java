/*
 * Describes one step of a guide: its position, texts, a picture, a time value, flags for whether a
 * device connection or a pause is needed, and a map of string options. Options can be replaced
 * wholesale with setOpts or added one at a time with putOpt.
 */
package com.garrevan.base.domain;

import java.util.HashMap;
import java.util.Map;

public class GuideStep {

    /**
     * Defaults to 1 until setIndex is called.
     */
    private int index = 1;
    private boolean needDevice, pause;//needDevice是否需要联机，pause是否需要暂停
    private String notice, intro, pic;
    private int time;
    private Map<String, String> opts;//选项参数

    public void setNeedDevice(boolean needDevice) {
        this.needDevice = needDevice;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getNotice() {
        return notice;
    }

    public String getIntro() {
        return intro;
    }

    public int getTime() {
        return time;
    }

    public boolean isNeedDevice() {
        return needDevice;
    }

    public boolean isPause() {
        return pause;
    }

    public void setIntro(String intro) {
        this.intro = intro;

    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    /**
     * Returns the pic field set by setPic.
     */
    public String getIndexPic() {
        return pic;
    }

    public Map<String, String> getOpts() {
        return opts;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setOpts(Map<String, String> opts) {
        this.opts = opts;
    }

    public int getIndex() {
        return index;
    }

    public void putOpt(String key, String value) {
        // The map is created on first use, so getOpts returns null until an option is put or a map
        // is set. After setOpts, later puts go into the map the caller passed in.
        if (opts == null) {
            opts = new HashMap<String, String>();
        }
        opts.put(key, value);
    }

    public void setIndex(int i) {
        this.index = i;
    }
}
