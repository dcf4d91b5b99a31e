/*
 * Runnable that calls connectDevice2 on its connection, so a reconnect can be scheduled on an
 * executor.
 */
package com.ralvitra.bleconfig;

class ConnectDeviceTask implements Runnable {
    final DeviceConnection connection;
    ConnectDeviceTask(DeviceConnection conn) {
       super();
       this.connection = conn;
    }

    public void run()
    {
       this.connection.connectDevice2();
    }
}
