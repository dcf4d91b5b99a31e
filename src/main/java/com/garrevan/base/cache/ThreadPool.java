/*
 * Keeps a single static h, built once in the static initialiser with the label "cache" and an
 * ExecutorCallback, and returns it from getExecutor. Of the callback methods only onError does
 * anything: it logs the failing task's name.
 */
package com.garrevan.base.cache;

import a.c.a.d;
import a.c.a.h;

import com.garrevan.base.util.Logger;

public class ThreadPool {
	private static final h executor;
	
	static {
		executor = h.b_2.b().a("cache").a(new ExecutorCallback()).a();
	}
	
	public static h getExecutor() {
		return executor;
	}
	
	private static class ExecutorCallback implements d {

		@Override
		public void onError(String taskName, Throwable throwable) {
			Logger.logWarn("ThreadManager", "thread error:" + taskName);
		}

		@Override
		public void onCompleted(String taskName) {
			
		}

		@Override
		public void onStart(String taskName) {
			
		}
		
	}
}
