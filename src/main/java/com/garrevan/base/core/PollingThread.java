package com.garrevan.base.core;

public class PollingThread extends Thread {
    private static final String TAG = PollingThread.class.getSimpleName();
    /**
     * Volatile so that pause and resumePolling calls from other threads are seen by the loop in
     * run.
     */
    protected volatile boolean running = true;
    protected int intervalMillis = 500;

    public void resumePolling() {
        this.running = true;
    }

    public void pause() {
        this.running = false;
    }

    @Override
    public void run() {
        // The loop never exits. Pausing only skips poll and still sleeps each interval.
        while (true) {
            try {
                Thread.sleep(intervalMillis);
                if (running) {
                    poll();
                }
            } catch (Exception e) {
                // Interrupts and exceptions from poll are printed, and polling continues.
                e.printStackTrace();
            }
        }
    }

    // 每个间隔调用一次，由子类重写
    protected void poll() throws InterruptedException {
    }
}
