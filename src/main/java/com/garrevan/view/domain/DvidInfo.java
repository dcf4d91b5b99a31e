/*
 * Holds one related device's id, current value, update level and target, together with its owning
 * container and condition. Fields can be set by name through reflection. updateValue stores a new
 * value and calls refresh, which hands the container and condition to DeviceViewHelper by one of
 * two routes chosen by the level.
 */
package com.garrevan.view.domain;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.helper.DeviceViewHelper;

import java.lang.reflect.Field;

public class DvidInfo {
	private static final String TAG = DvidInfo.class.getSimpleName();
	/**
	 * 设备编号
	 */
	private String id;
	/**
	 * 设备当前的值
	 */
	private String value;
	/**
	 * 设备数据更新的等级
	 */
	private String level = "0";
	/**
	 * level更新之后要更新的目标
	 */
	private String target;
	
	/**
	 * 对应的容器
	 */
	private XmlContainer container;
	
	/**
	 * 相关设备的条件
	 */
	private Condition condition = null;
	
	public DvidInfo() {}
	
	public DvidInfo(String dvid, String value) {
		this.id = dvid;
		this.value = value;
	}

	public String getDvid() {
		return id;
	}
	
	public String getLevel() {
		return level;
	}
	
	public String getTarget() {
		return target;
	}
	
	public String getValue() {
		return value;
	}
	
	public XmlContainer getXmlContainer() {
		return container;
	}
	
	/**
	 * 更新相关设备的值
	 * @return 始终为true
	 */
	public boolean refresh() {
	    // Levels "levelNotify", "5" and "6" evaluate the condition against this entry. Every other
	    // level, including the default "0", executes the condition directly.
	    if ("levelNotify".equals(level) ||  "5".equals(level) ||  "6".equals(level)) {
	    	DeviceViewHelper.evaluateDvidCondition(container, this, condition);
	    } else {
	    	DeviceViewHelper.executeCondition(container, condition);
	    }
		return true;
	}
	
	/**
	 * Only String fields accept a value, and names must match the fields: the device id is set
	 * through "id", not "dvid".
	 */
	public void setAttribute(String name, String value) {
		try {
			Field field = getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(this, value);
		} catch (Exception e) {
			LogUtils.logWarn(TAG, name + " 没有找到对应的字段信息。");
		}
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
	
	public void setLevel(String level) {
		this.level = level;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public void setXmlContainer(XmlContainer container) {
		this.container = container;
	}

	/**
	 * 更新相关设备的值
	 * @param newValue
	 */
	public void updateValue(String newValue) {
		this.value = newValue;
		this.refresh();
	}

}
