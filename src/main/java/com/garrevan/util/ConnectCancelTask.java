/*
 * Runnable that logs the manager's stored route SSID and then asks its wifi helper to connect to
 * it, passing null as the second argument.
 */
package com.garrevan.util;

class ConnectCancelTask implements Runnable {
    final SmartConfigManager session;

    ConnectCancelTask(SmartConfigManager manager) {
        this.session = manager;
    }

    @Override
    public void run() {
        FileLogger.info(SmartConfigManager.TAG, "cancel connect ssid: " + session.routeSsid);
        session.wifiUtil.connectWifi(session.routeSsid, null);
    }

}
