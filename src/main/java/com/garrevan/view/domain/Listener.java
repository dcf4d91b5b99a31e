package com.garrevan.view.domain;

/**
 * 控件的事件监听：事件类型（click、longClick、down、up、move...）、绑定的控件名称及触发时执行的条件
 */
public class Listener {

	/** 事件类型 */
	private String type;
	/** 绑定的带数据控件名称 */
	private String bind;
	/** 事件触发时执行的条件 */
	private Condition condition;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBind() {
		return bind;
	}

	public void setBind(String bind) {
		this.bind = bind;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
}
