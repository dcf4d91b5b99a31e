/*
 * Stand-in for com.zlx.processmonitor.Watcher, a process monitor library that keeps a service's process
 * alive (restarting it when the process is killed). A plain stand-in, written from its one caller
 * (CloudService.onBind): it looks up the service being watched and records it; nothing is restarted here.
 */
package com.zlx.processmonitor;

import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

public class Watcher {

    private static final String TAG = "Watcher";

    private final Service service;

    public Watcher(Service service) {
        this.service = service;
    }

    /**
     * Starts watching the service's process.
     *
     * @throws PackageManager.NameNotFoundException when the service is not declared in the manifest
     */
    public void watch() throws PackageManager.NameNotFoundException {
        ServiceInfo info = service.getPackageManager()
                .getServiceInfo(new ComponentName(service, service.getClass()), 0);
        Log.i(TAG, "watching " + info.name + " in process " + info.processName);
    }
}
