/*
 * Runs a counter on a java.util.Timer. Each tick adds step to the value evaluated from var and
 * runs condition; when the counter equals end, the timer stops and endCondition runs. A partial
 * wake lock is held while the timer runs and is released when it stops or is cleared. The current
 * counter is the action's value.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.os.PowerManager;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ExpressionEvaluator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 循环动作
 * 
 */
public class TimerAction extends BaseAction {
	private static final String TAG = TimerAction.class.getSimpleName();
	
	/** 1次循环的间隔(s), 一个数字（默认1秒）*/
	private String interval = "1";

	/** 开始值, 单变量名, 数字或表达式*/
	private String var = null;
	
	/**  循环增量, 数字*/
	private String step = null;
	
	/** 终止值, 数字*/
	private String end = null;
	
	/** var的数字值*/
	private long intVar = 1;
	
	/**
	 * Parsed from step and end only when they are numeric; otherwise the defaults 1 and 0, or
	 * earlier values, stay.
	 */
	private int intStep = 1;

	private long intEnd = 0;
	/** 每次循环时执行*/
	private Condition condition = null;
	/** 到达终止值时执行*/
	private Condition endCondition = null;

	private Timer timer = null;

	/**
	 * 是否终止
	 */
	private boolean stop = false;
	
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * 请求锁
	 */
	private void acquireWakeLock() {
		if (wakeLock == null && context != null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
				PowerManager.ON_AFTER_RELEASE, "PostLocationService");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}
	
	/**
	 * 锁释放
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setEndCondition(Condition endCondition) {
		this.endCondition = endCondition;
	}

	@Override
	public String getValue() {
		return String.valueOf(intVar);
	}
	
	/**
	 * 是否在运行中
	 */
	public boolean isRunning() {
		return timer != null;
	}

	/**
	 * var is evaluated with zero decimals, rounding down; a null or non-numeric result makes
	 * perform return false.
	 */
	private boolean initValue(XmlContainer container) {
		LogUtils.info(TAG,"Init timer value.");
		String varValue = ExpressionEvaluator.evaluateExpression(container, var, 0, "down");
		if (varValue == null || !CommonUtils.isNumber(varValue)) {
			LogUtils.error(TAG, "timer 参数 var=" + var + "格式错误");
			return false;
		}		
		this.intVar = Long.parseLong(varValue);
		
		if (this.step != null && CommonUtils.isNumber(this.step))
			this.intStep = Integer.parseInt(this.step);
		if (this.end != null && CommonUtils.isNumber(this.end))
			this.intEnd = Long.parseLong(this.end);
		return true;
	}
	
	private Context context;
	
	@Override
	public boolean perform(final XmlContainer container, Context ctx, Object... param) {
		if (var == null) {
			return false;
		}
		
		// A second perform while running only resets the counter values, and the existing timer
		// keeps ticking with them.
		if (timer != null) {
			LogUtils.error(TAG, "Timer 正在执行中.");
			if (!initValue(container)) {
				return false;
			}
		} else {
			if (!initValue(container)) {
				return false;
			}
		}
		
		context = ctx;
		// Must parse as whole seconds; the first tick runs at once, and later ones every interval
		// seconds on the Timer's own thread.
		int seconds = Integer.parseInt(this.interval);
		final Timer timerEx = timer;
		if (timerEx == null) {
			timer = new Timer();
			stop = false;
			acquireWakeLock();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Set by clear; a tick that sees it releases the lock and returns.
					if (stop) { //任务已被停止
						releaseWakeLock();
						return;
					}
					// Reached when the counter already equals end at a tick, as when var starts
					// equal to end; condition runs once and the timer stops without endCondition.
					if (intVar == intEnd) {
						releaseWakeLock();
						DeviceViewHelper.executeCondition(container, condition);
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
					} else {
						// Example: var 0, step 1, end 3 and interval 1 give 1, 2 and 3 at 0 s, 1 s
						// and 2 s, running condition each time and endCondition after the third. A
						// counter stepping past end without equalling it, such as 0 by 2 toward 3,
						// keeps running until clear.
						intVar += intStep;					
						DeviceViewHelper.executeCondition(container, condition);
						if (intVar == intEnd) {
							releaseWakeLock();
							DeviceViewHelper.executeCondition(container, endCondition);
							if (timer != null) {
								timer.cancel();
							}
							timer = null;
							LogUtils.error(TAG,"Timer因为时间到而销毁.");
						}
					}
				}
			}, 0, seconds * 1000);
		}
		return true;
	}
	
	@Override
	public void clear() {
		if (timer != null) {
			releaseWakeLock();
			timer.cancel();
			timer = null;
			stop = true;
			LogUtils.error(TAG, "Timer " + name + "销毁.");
		}
	}
}
