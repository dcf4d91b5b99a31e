package com.ixritec.ralvitra.service;

public class PeriodicThread extends Thread {

	private final static String TAG = PeriodicThread.class.getSimpleName();

	protected volatile boolean running = true;
	protected int intervalMs = 500;

	public PeriodicThread() {
	}

	public void resumeRunning() {
		running = true;
	}

	public void stopRunning() {
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(intervalMs);
				onTick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onTick() throws InterruptedException {
	}

}
