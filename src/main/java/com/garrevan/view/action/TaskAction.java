/*
 * Counts ticks delivered by CirculationTask and runs a condition once every interval ticks,
 * exposing the number of runs as its value; clear unregisters it and runs the end condition.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.helper.DeviceViewHelper;

/**
 * 任务类动作
 */
public class TaskAction extends BaseAction {

	/**
	 * 执行一次条件所需的调用次数
	 */
	private String interval = "100";
	
	/**
	 * 调用次数
	 */
	private int count = 0;

	/**
	 * 条件被执行的次数
	 */
	private int doCount = 0;
	
	private Condition condition = null;
	
	private Condition endCondition = null;
	
	private XmlContainer container = null;

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
	/**
	 * 获得任务执行的次数
	 * 
	 * @return String
	 */
	@Override
	public String getValue() {
		return String.valueOf(doCount);
	}
	
	/**
	 * 调用次数+1
	 */
	public void doAction() {
		// Example with interval "100": perform sets count to 100, so the first tick reaches 101
		// and fires at once, and later ticks fire on every 100th call.
		count++;
		if (count >= Integer.parseInt(interval)) {
			count = 0;
			doCount++;			
			DeviceViewHelper.executeCondition(container, this.condition);
		}
	}

	public String getInterval() {
		return interval;
	}
	
	/**
	 * 重置doAction调用次数，后续doAction会从0计数。
	 */
	public void resetCount() {
		count = 0;
	}

	@Override
	public void clear() {
		// With count at -1, a tick arriving before the next perform needs interval + 1 calls to
		// fire.
		count = -1;
		doCount = 0;
		CirculationTask.instance().removeTask(this);
		DeviceViewHelper.executeCondition(container, endCondition);
	}

	public XmlContainer getXmlContainer() {
		return container;
	}
	
	public void setEndCondition(Condition endCondition) {
		this.endCondition = endCondition;
	}

	@Override
	public boolean perform(XmlContainer container, Context ctx, Object... param) {
		this.container = container;
		
		// Registration is keyed by name; a repeat perform while registered only refreshes the
		// container.
		if (!CirculationTask.instance().isTaskExists(name)) {
			count = Integer.parseInt(interval);			
			CirculationTask.instance().addTask(this);			
		}		
		return true;
	}
	
}
