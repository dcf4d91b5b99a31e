/*
 * Holds one step of a guide: its index, notice and intro text, a picture name, a time value, pause
 * and device flags, and a map of string options.
 */
package com.ixritec.ralvitra.bean;

import java.util.HashMap;
import java.util.Map;

public class GuideStep {

	/**
	 * Numbering starts at 1 unless setIndex changes it.
	 */
	private int index = 1;
	private boolean needDevice;
	private boolean pause;
	private String notice;
	private String intro;
	private int time;
	private String pic;
	private Map<String, String> options;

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

	public String getPic() {
		return pic;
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

	public String getIntro() {
		return intro;
	}

	/**
	 * Returns null until setOptions or putOption supplies a map.
	 */
	public Map<String, String> getOptions() {
		return options;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Creates a HashMap on first use, so options can be added without setOptions; after setOptions
	 * the given map itself receives entries, and a repeated key replaces its earlier value.
	 */
	public void putOption(String key, String string) {
		if(this.options == null){
			this.options = new HashMap<String, String>();
		}
		this.options.put(key, string);
	}
	public void setIndex(int index) {
		this.index = index;
	}
}
