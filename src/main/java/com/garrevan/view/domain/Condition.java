package com.garrevan.view.domain;

import com.garrevan.view.action.BaseAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件语句：类型（if、elseIf、else）、条件表达式、条件成立时执行的动作及子条件
 */
public class Condition {

	/** 条件类型，没有条件标签的动作组按 if 处理 */
	private String type = "if";
	/** 条件表达式，为空时条件成立 */
	private String condition;
	/** 条件成立时执行的动作 */
	private List<BaseAction> actions;
	/** 子条件 */
	private List<Condition> conditions;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public List<BaseAction> getActions() {
		return actions;
	}

	public void setActions(List<BaseAction> actions) {
		this.actions = actions;
	}

	public void addAction(BaseAction action) {
		if (actions == null) {
			actions = new ArrayList<BaseAction>();
		}
		actions.add(action);
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}
}
