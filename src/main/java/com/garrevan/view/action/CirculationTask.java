/*
 * Keeps one shared list of TaskAction objects and a single Timer that calls doAction on each of
 * them every 10 ms, on the timer's thread. Adding a task starts the timer if none is running;
 * removing the last task or calling clear cancels it. All list access locks on the list, so adds
 * and removals wait for a running pass to finish.
 */
package com.garrevan.view.action;

import com.garrevan.base.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 循环事件处理,每隔10ms调用任务中每个动作的doAction方法
 */
public class CirculationTask {
	private static final String TAG = CirculationTask.class.getSimpleName();
	
	private static CirculationTask circulationTask = new CirculationTask();
	private List<TaskAction> tasks = new ArrayList<TaskAction>();;
	private Timer timer = null;
	
	private CirculationTask(){}
	public static CirculationTask instance() {
		return circulationTask;
	}
	public void addTask(TaskAction task) {
		// 单例，需要同步
		synchronized(tasks) {
			tasks.add(task);
			if(timer == null) {
				perform();
			}	
		}
	}
	public void clear() {
		// 单例，需要同步
		synchronized(tasks) {
			tasks.clear();
		}
		// 退出时需要Timer销毁
		if(timer != null) {
			timer.cancel();
			timer = null;
			LogUtils.logWarn(TAG, "Task timer 销毁.");
		}
	}
	public boolean isTaskExists(String taskName) {
		synchronized(tasks) {
			for(TaskAction task : tasks) {
				if(task.getName().equals(taskName)) {
					return true;
				}
			}
		}
		return false;
	}
	public boolean perform() {
		if(timer != null) {
			LogUtils.logWarn(TAG, "循环任务正在执行中.");
			return false;
		}
		timer = new Timer();
		// 每10ms，执行所有TaskAction的doAction方法
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized(tasks) {
					for(TaskAction action : tasks) {
						action.doAction();
					}
				}
			}
		}, 0, 10);
		return true;
	}
	public void removeTask(TaskAction task) {
		synchronized(tasks) {
			Iterator<?> it = tasks.iterator();
			while(it.hasNext()) {
				TaskAction _task = (TaskAction) it.next();
				// Matches by identity and removes only the first occurrence, since addTask accepts
				// duplicates.
				if(_task == task) {
					it.remove();
					break;
				}
			}
			if(tasks.size() == 0) {
				if(timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		}
	}
}
