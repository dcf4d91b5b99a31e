/*
 * Wraps the SteshBleManager singleton in one lazily built process-wide instance, mostly forwarding
 * scan, config, connect, control and log calls unchanged. The private constructor initializes the
 * library, caches the LocationManager and installs a single event listener that fans most library
 * callbacks out to registered BleListener objects while holding the shared lock. Query, post and
 * fault callbacks first resolve the device code through DeviceManager2, drop unknown devices, and
 * wrap the payload in a JSON envelope that also goes to the app-wide message listener or a
 * broadcast. Config and control-connection callbacks update device online state on the UI thread
 * only when AppContext.context is an Activity.
 */
package com.garrevan.garrevan.ble;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import com.ralvitra.bleconfig.DeviceModelInfo;
import com.ralvitra.bleconfig.DeviceSearchRspInfo;
import com.ralvitra.bleconfig.FoundDevice;
import com.ralvitra.bleconfig.SteshBleEventListener;
import com.ralvitra.bleconfig.SteshBleManager;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.garrevan.garrevan.adapter.DeviceStatusHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.helper.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BleManager {

    private static final String TAG = "a";

    /**
     * Guarded by lock: add, remove and each dispatch loop synchronize on it. Duplicates are kept,
     * so a listener added twice is called twice.
     */
    private List<BleListener> listeners = new ArrayList<>();
    private SteshBleEventListener eventListener;
    private final byte[] lock = new byte[0];
    private boolean started = false;
    private LocationManager locationManager;

    /**
     * The holder class is initialized on the first call, which runs the constructor once.
     * AppContext.context must already be set by then because the constructor reads it.
     */
    public static BleManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static BleManager instance = new BleManager();
    }

    /**
     * Calls the library's init again; the constructor has already done so once when the instance
     * was built.
     */
    public void init2() {
        SteshBleManager.instance().init(AppContext.context);
    }

    /**
     * 是否开启了蓝牙功能
     *
     * @return
     */
    public boolean isBleEnabled() {
        return SteshBleManager.instance().isBleEnable();
    }

    /**
     * Below API 23 location is reported as on without checking. Otherwise the result is true if
     * either the GPS or the network provider is enabled, e.g. GPS off and network on gives true. A
     * missing LocationManager gives false.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (locationManager == null) {
            return false;
        }

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpsEnabled || networkEnabled) {
            return true;
        }
        return false;
    }

    public boolean isSupportBle2() {
        return SteshBleManager.instance().isSupportBle();
    }

    public void startFindDevice() {
        SteshBleManager.instance().justFindDevice();
    }

    /**
     * 开启蓝牙功能
     *
     * @return
     */
    public boolean openBle2() {
        return SteshBleManager.instance().openBle();
    }

    public void release2() {
        SteshBleManager.instance().release();
    }

    /**
     * targetSdkVersion is read from the package info; if that lookup fails, target stays 0 and the
     * PermissionChecker branch is used. On API 23+, an app targeting 23+ asks the context
     * directly, while a lower target goes through androidx PermissionChecker, which also consults
     * app-op state. Below API 23 the permission is treated as granted.
     */
    public boolean hasLocationPermission() {
        int target = 0;
        try {
            ApplicationInfo applicationInfo = AppContext.context.getApplicationContext().getPackageManager().getPackageInfo(AppContext.context.getApplicationContext().getPackageName(), 0).applicationInfo;
            target = applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean hasLocationPermission = false;

        if (Build.VERSION.SDK_INT >= 23) {
            if (target >= 23) {
                hasLocationPermission = AppContext.context.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else {
                hasLocationPermission = PermissionChecker.checkSelfPermission(AppContext.context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        } else {
            // 小于23的系统
            hasLocationPermission = true;
        }
        return hasLocationPermission;
    }

    public void stopFindDevice2() {
        SteshBleManager.instance().stopFindDevice();
    }

    /**
     * Runs once from the holder. started is false here, so the library is always initialized
     * before the listener is installed.
     */
    private BleManager() {
        if (!started) {
            SteshBleManager.instance().init(AppContext.context);
        }
        locationManager = (LocationManager) AppContext.context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        eventListener = new SteshBleEventListener() {

            // Listeners are notified on the callback's own thread, possibly before the UI runnable
            // that marks all devices offline on BLE_OFF has run. If the context is not an
            // Activity, that offline update is skipped entirely.
            @Override
            public void onConfig(String from, final SteshBleManager.ConfigMessage message) {
                if (AppContext.context instanceof Activity) {
                    ((Activity) AppContext.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (message == SteshBleManager.ConfigMessage.BLE_OFF) {
                                DeviceStatusHelper.setAllDevicesOffline();
                            }
                        }
                    });
                }

                synchronized (lock) {
                    for (BleListener listener : listeners) {
                        listener.onConfig(from, message);
                    }
                }
            }

            @Override
            public void onFoundDevice(FoundDevice device) {
                synchronized (lock) {
                    for (BleListener listener : listeners) {
                        listener.onFoundDevice(device);
                    }
                }
            }

            @Override
            public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceInfo) {
                synchronized (lock) {
                    for (BleListener listener : listeners) {
                        listener.onReceiveDeviceInfo(deviceInfo);
                    }
                }
            }

            @Override
            public void onReceiveThirdModel(String from, String modelId, String featureId) {
                synchronized (lock) {
                    for (BleListener listener : listeners) {
                        listener.onReceiveThirdModel(from, modelId, featureId);
                    }
                }
            }

            // An alias unknown to DeviceManager2 ends here, and no listener hears of it. The
            // payload must parse as a JSON object; otherwise the exception is logged and nobody is
            // notified. Example: alias A1 for device id 42 with json {"p":1} yields an envelope
            // with cmd "resp", code "0", from set to 42 and as holding {"p":1}. The app listener
            // is keyed by device id, BleListeners by the original alias.
            @Override
            public void onQuery(final String deviceAlias, final String json) {
                LogUtils.logWarn(TAG, "onQuery : " + deviceAlias + "," + json);

                final BaseDevice device = DeviceManager2.getInstance().findDeviceByCode(deviceAlias);
                if (device == null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "resp");
                    jsonObject.put("code", "0");
                    jsonObject.put("from", device.getId());
                    jsonObject.put("as", new JSONObject(json));

                    if (CloudWindowApp.messageListener != null) {
                        CloudWindowApp.messageListener.onQuery(device.getId(), jsonObject.toString());
                    }
                    synchronized (lock) {
                        for (BleListener listener : listeners) {
                            listener.onQuery(deviceAlias, jsonObject.toString());
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logWarn(TAG, "onPost error : " + e.getMessage());
                }
            }

            // Same flow as onQuery but with cmd "post", handed to messageListener.onPost and each
            // listener's onPost. An unknown alias or a parse failure stops delivery in the same
            // way.
            @Override
            public void onPost(final String deviceAlias, final String json) {
                LogUtils.logWarn(TAG, "onPost : " + deviceAlias + "," + json);

                final BaseDevice device = DeviceManager2.getInstance().findDeviceByCode(deviceAlias);
                if (device == null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "post");
                    jsonObject.put("code", "0");
                    jsonObject.put("from", device.getId());
                    jsonObject.put("as", new JSONObject(json));

                    if (CloudWindowApp.messageListener != null) {
                        CloudWindowApp.messageListener.onPost(device.getId(), jsonObject.toString());
                    }
                    synchronized (lock) {
                        for (BleListener listener : listeners) {
                            listener.onPost(deviceAlias, jsonObject.toString());
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logWarn(TAG, "onPost error : " + e.getMessage());
                }
            }

            // Unlike query and post, the envelope has no code field, adds ts in epoch milliseconds
            // and stores the fault json unparsed as a plain string under fids.
            @Override
            public void onFault(final String deviceCode, final String json) {

                BaseDevice device = DeviceManager2.getInstance().findDeviceByCode(deviceCode);

                if (device == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "fault");
                    jsonObject.put("from", device.getId());
                    jsonObject.put("ts", System.currentTimeMillis());
                    jsonObject.put("fids", json);

                    // The broadcast names its receiver class explicitly and requires the
                    // com.garrevan.SEND_MSG permission of receivers. If UserSession.currentUser is
                    // null, the resulting exception is caught below and listeners are skipped.
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(AppContext.context.getPackageName(),
                            "com.garrevan.garrevan.receiver.RalvitraMsgReceiver"));
                    intent.setAction("com.ralvitra.sdk.msgFault");
                    intent.putExtra("msgDetailInfo", jsonObject.toString());
                    intent.putExtra("userId", UserSession.currentUser.getOpenId());
                    intent.putExtra("isOfflineMsg", false);
                    AppContext.context.sendBroadcast(intent, "com.garrevan.SEND_MSG");

                    synchronized (lock) {
                        for (BleListener listener : listeners) {
                            listener.onFault(deviceCode, jsonObject.toString());
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logWarn(TAG, "onBlePost error : " + e.getMessage());
                }
            }

            // Alarms, like plain connection changes below, are forwarded to listeners as is, with
            // no device lookup.
            @Override
            public void onAlarm(String deviceCode, String alarm) {
                synchronized (lock) {
                    for (BleListener listener : listeners) {
                        listener.onAlarm(deviceCode, alarm);
                    }
                }
            }

            @Override
            public void onConnectionStateChange(String alias, boolean connected) {
                synchronized (lock) {
                    for (BleListener listener : listeners) {
                        listener.onConnectionStateChange(alias, connected);
                    }
                }

            }

            // Not forwarded to BleListeners. The lookup and state change happen inside the UI
            // runnable, and only when the context is an Activity. A connect also queries the
            // device, whose answer comes back through onQuery.
            @Override
            public void onConnectionStateChangeForControl(final String deviceAlias, final boolean connected) {
                LogUtils.logInfo(TAG, "onConnectionStateChangeForControl : " + deviceAlias);
                if (AppContext.context instanceof Activity) {
                    ((Activity) AppContext.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseDevice device = DeviceManager2.getInstance().findDeviceByCode(deviceAlias);
                            if (device != null) {
                                if (connected) {
                                    DeviceStatusHelper.setDeviceOnline(device);
                                    getInstance().deviceQuery2(device.getAlias());
                                } else {
                                    DeviceStatusHelper.setDeviceOffline(device);
                                }
                            } else {
                                LogUtils.logInfo(TAG, "onConnectionStateChangeForControl device null : " + deviceAlias);
                            }
                        }
                    });
                }

            }

            @Override
            public void onStopScanDevice() {
                synchronized (lock) {
                    for (BleListener listener : listeners) {
                        listener.onStopScanDevice();
                    }
                }
            }
        };
        // Installed last, once the dispatcher above is fully built.
        SteshBleManager.instance().setConnectListener(eventListener);
    }

    /**
     * Despite taking an alias, this goes through stopConfigByMac, which passes the alias to the
     * library's stopConfig.
     */
    public void stopConfig2(String alias) {
        stopConfigByMac(alias);
    }

    /**
     * Like startConfig2 and startConfigWithKeys, this stops any running scan before the library
     * starts configuring.
     */
    public void startConfigByWifiMac2(String deviceAlias, String deviceModelId,
                                      String sn, String featureId, String wifiMac, String wifiName) {
        stopFindDevice2();
        SteshBleManager.instance().startConfigByWifiMac(deviceAlias, deviceModelId, sn, featureId, wifiMac, wifiName);
    }

    public void disconnectDevice2(String deviceAlias) {
        SteshBleManager.instance().disconnectDevice(deviceAlias);
    }

    public boolean isDeviceConnected2(String deviceAlias) {
        return SteshBleManager.instance().isDeviceConnected(deviceAlias);
    }

    public void stopConfigByMac(String deviceAlias) {
        SteshBleManager.instance().stopConfig(deviceAlias);
    }

    public void stopConfigByModel2(String deviceModel) {
        SteshBleManager.instance().stopConfigByModel(deviceModel);
    }

    /**
     * 开始配网
     *
     * @param deviceAlias
     * @param deviceModelId
     * @param sn
     * @param featureId
     */
    public void startConfig2(String deviceAlias, String deviceModelId, String sn, String featureId, String wifiName) {
        stopFindDevice2();
        SteshBleManager.instance().startConfig(deviceAlias, deviceModelId, sn, featureId, wifiName);
    }

    /**
     * 记录model log
     *
     * @param enable
     * @param maxNum
     * @param savePath
     */
    public void enableModelLog2(boolean enable, int maxNum, String savePath) {
        SteshBleManager.instance().enableModelLog(enable, maxNum, savePath);
    }

    /**
     * Uses the six-argument startConfig overload, passing mac and l2Key where startConfig2 passes
     * featureId.
     */
    public void startConfigWithKeys(String deviceAlias, String deviceModelId, String sn, String mac, String l2Key, String wifiName) {
        stopFindDevice2();
        SteshBleManager.instance().startConfig(deviceAlias, deviceModelId, sn, mac, l2Key, wifiName);
    }

    public String getModelLogPath2() {
        return SteshBleManager.instance().getModelLogPath();
    }

    /**
     * Inverts the library's isDeviceCanBleControl, so true means BLE control is not available for
     * that alias.
     */
    public boolean isDeviceNotControllable(String deviceAlias) {
        return !SteshBleManager.instance().isDeviceCanBleControl(deviceAlias);
    }

    public void deviceQuery2(String deviceAlias) {
        SteshBleManager.instance().deviceQuery(deviceAlias);
    }

    /**
     * 添加listener
     *
     * @param listener
     */
    public void addListener(BleListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**
     * 删除listener
     *
     * @param listener
     */
    public void removeListener(BleListener listener) {
        // ArrayList.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * Scanning is stopped before all connections are dropped.
     */
    public void disconnectAll() {
        stopFindDevice2();
        SteshBleManager.instance().disconnectAllDevice();
    }

    public void sendDeviceModelInfo2(DeviceModelInfo modelInfo) {
        SteshBleManager.instance().sendDeviceModelInfo(modelInfo);
    }

    // 配置
    public void configureLog(boolean enable, int maxNum, String savePath) {
        // The same enable flag is passed for both of enableLog's boolean arguments, with maxNum as
        // its count. The path is set separately, with the app context.
        SteshBleManager.instance().enableLog(enable, enable, maxNum);
        SteshBleManager.instance().setLogPath(AppContext.context, savePath);
    }

    public void connectDeviceByScan2(String deviceAlias, String lanPin, boolean needCheckAlias) {
        SteshBleManager.instance().connectDeviceByScan(deviceAlias, lanPin, needCheckAlias);
    }

    /**
     * A null device is ignored. Otherwise its alias, formatted MAC and LAN pin identify the
     * connection to close.
     */
    public void disconnect(BaseDevice device) {
        if (device != null) {
            SteshBleManager.instance().disconnectDevice(device.getAlias(), device.getFormattedMac(), device.getLanPin());
        }
    }

    /**
     * Plain connect, as opposed to connectDeviceByScan2, which calls the library's scan-based
     * connect with the same arguments.
     */
    public void connectDevice3(String deviceAlias, String lanPin, boolean isAutoCheckAlias) {

        SteshBleManager.instance().connectDevice(deviceAlias, lanPin, isAutoCheckAlias);

    }

    /**
     * 是否记录model log
     *
     * @param enable
     */
    public void requestReceiveModelLog2(boolean enable) {
        SteshBleManager.instance().requestReceiveModelLog(enable);
    }

    public void optDevice2(String deviceAlias, String data) {
        SteshBleManager.instance().optDevice(deviceAlias, data);
    }

    /**
     * Ble消息监听
     */
    public static class BleListener implements SteshBleEventListener {

        @Override
        public void onConfig(String from, SteshBleManager.ConfigMessage message) {

        }

        @Override
        public void onFoundDevice(FoundDevice device) {

        }

        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceInfo) {

        }

        @Override
        public void onReceiveThirdModel(String from, String modelId, String featureId) {

        }

        @Override
        public void onQuery(String deviceCode, String json) {

        }

        @Override
        public void onPost(String deviceCode, String json) {

        }

        @Override
        public void onFault(String deviceCode, String json) {

        }

        @Override
        public void onAlarm(String deviceCode, String json) {

        }

        @Override
        public void onConnectionStateChange(String alias, boolean connected) {

        }

        /**
         * The dispatcher in BleManager's constructor handles this event itself and never calls it
         * on registered BleListeners.
         */
        @Override
        public void onConnectionStateChangeForControl(String deviceAlias, boolean connected) {

        }

        @Override
        public void onStopScanDevice() {

        }
    }
}
