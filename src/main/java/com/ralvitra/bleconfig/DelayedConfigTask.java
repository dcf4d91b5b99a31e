/*
 * Runnable that sends the result of its DeviceConfigManager's createData(7) through sendData, so
 * that step can be scheduled.
 */
package com.ralvitra.bleconfig;

class DelayedConfigTask implements Runnable {
    final DeviceConfigManager owner;
    DelayedConfigTask(DeviceConfigManager manager) {
       super();
       this.owner = manager;
    }

    public void run()
    {
       this.owner.sendData(this.owner.createData(7));
    }
}
