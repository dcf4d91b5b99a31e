/*
 * Runs Bluetooth LE discovery, connection and write queuing for a set of per-device connection
 * objects held in one process-wide instance. Scan results from the M+ BluetoothLeScanner path and
 * from the older LeScanCallback path both go through onDeviceFound. It filters by name prefix,
 * reports a FoundDevice to the single listener and starts the connection for a waiting entry in
 * deviceConnectionList that matches. One shared BluetoothGattCallback routes each GATT event to
 * the entry whose Bluetooth MAC equals the event's device address. Outgoing packets from all
 * devices share one queue, mSendDataList, whose head is the write in flight; each write callback
 * advances it, and two monitors guard the connection list and the queue.
 */
package com.ralvitra.bleconfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class BleConnectManager {
    static final String TAG = "BleConnectManager";

    /**
     * Advertised names are accepted only when they start with one of these prefixes, compared
     * case-insensitively. The first entry is also the default third model when a config call
     * passes an empty one.
     */
    private static final String[] DEVICE_NAME_PRE_ARRAY = new String[]{"MTLINK"};

    /**
     * MACs already handled during the current scan. startScanLeDevice clears it, and onDeviceFound
     * adds a MAC before the prefix test, so non-matching devices are also skipped for the rest of
     * the scan.
     */
    private List<String> mFoundDeviceList = new ArrayList<>();
    // 发送数据的类型: 1 配网, 2 控制, 3 日志
    private List<ScanRecord> mSendDataList = new ArrayList<>();
    /**
     * Zero-length arrays used only as monitors; this one guards every read and change of
     * deviceConnectionList in this class.
     */
    private final byte[] CONNECTION_LIST_LOCK = new byte[0];
    /**
     * Set after a scan starts without an exception and cleared by stopScanLeDevice;
     * startScanLeDevice does not start a new scan while it is true.
     */
    private boolean isScanning;
    private int mReConnectCount = 0;
    /**
     * Guards mSendDataList. onCharacteristicWrite holds it across popping the finished record and
     * starting the next write.
     */
    final byte[] SEND_DADA_LOCK = new byte[0];
    /**
     * Lookups by MAC, Wi-Fi MAC or device key return the first match. For that reason the connect
     * and config methods call disconnectAndRemove on an existing entry for the same MAC or Wi-Fi
     * MAC before adding a new one.
     */
    private List<DeviceConnection> deviceConnectionList = new ArrayList<>();
    /**
     * Copied into each new config entry and pushed to existing entries by requestReceiveModelLog.
     */
    private boolean needRequestReceiveModelLog = false;
    private ScheduledExecutorService scanAutoStopExService;
    /**
     * Stops the scan, then walks the entries still waiting for a scan hit in STATE_DISCONNECTED.
     * If getRemoteDevice throws, for example for a string that is not a valid MAC, or returns
     * null, the entry's scan request is cleared; otherwise the entry is shut down actively.
     */
    private Runnable autoStopScanRun = new Runnable() {
        @Override
        public void run() {
            // Start time only feeds the duration log at the end.
            long startTime = SystemClock.elapsedRealtime();
            BleLogger.debug(TAG, "scanAutoStopExService stopScanLeDevice");
            stopScanLeDevice();
            BluetoothDevice device;
            // The lock is held across the whole loop, so no entry is added or removed while it
            // runs.
            synchronized (CONNECTION_LIST_LOCK) {
                for (DeviceConnection connection : deviceConnectionList) {
                    if (connection.isScanRequested() && connection.getConnectState() == BluetoothGatt.STATE_DISCONNECTED) {
                        // Reset for each entry so that a failed lookup is not hidden by the device
                        // found for the previous entry.
                        device = null;
                        try {
                            device = mBtAdapter.getRemoteDevice(connection.getMac());
                        } catch (Exception e) {
                            connection.setScanRequested(false);
                        }
                        if (device == null) {
                            connection.setScanRequested(false);
                        } else {//关闭异常连接
                            connection.disconnectActive();
                        }
                    }
                }
            }
            BleLogger.debug(TAG, "_____startConnectTask finish : " + (SystemClock.elapsedRealtime() - startTime));
        }
    };

    /**
     * Built once by buildScanSettings and reused for every scan.
     */
    private ScanSettings scanSettings;
    /**
     * Instance field initializers, including mBtAdapter, mReceiver and mGpsMonitor declared
     * further down, run before this body, so they are already set here. With no adapter, the
     * scanner, both callbacks and mLocationManager stay null, but the state receiver and the
     * location observer are still registered.
     */
    private BleConnectManager() {

        if (mBtAdapter == null) {
            BleLogger.debug(TAG, "mBtAdapter null");
        } else {
            // Only set when an adapter exists; on M and above isLocationServiceOpen reports
            // location off while it is null.
            mLocationManager = (LocationManager) AppContext.context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (!mBtAdapter.isEnabled()) {
                BleLogger.debug(TAG, "mBtAdapter ble disable");
            }
            // API 23+ uses BluetoothLeScanner with ScanCallback, and older releases use the
            // adapter's LeScanCallback. startScanLeDevice and stopScanLeDevice branch on the same
            // check, so the callback built here is the one they use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mLeScanner = mBtAdapter
                        .getBluetoothLeScanner();
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {

                        BluetoothDevice device = result.getDevice();
                        if (device == null) {
                            return;
                        }
                        String deviceMac = device.getAddress();
                        if (deviceMac == null) {
                            return;
                        }
                        // getScanRecord() can be null; the resulting exception is caught, bleData
                        // stays null and the result is skipped.
                        byte[] bleData = null;
                        try {
                            bleData = result.getScanRecord().getBytes();
                        } catch (Exception e) {
                            BleLogger.debug(TAG,"result.getScanRecord() error");
                        }
                        if (bleData == null) {
                            return;
                        }
                        // device.getName() is only a fallback; onDeviceFound prefers the name
                        // parsed from the advertisement when it carries an accepted prefix.
                        onDeviceFound(device.getName(), deviceMac, bleData);
                    }

                    // Applies the same per-result filtering as onScanResult to each result in the
                    // batch.
                    public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                        BleLogger.debug(TAG, "onBatchScanResults ");
                        for (android.bluetooth.le.ScanResult result : results) {
                            BluetoothDevice device = result.getDevice();
                            if (device == null) {
                                continue;
                            }
                            String deviceMac = device.getAddress();
                            if (deviceMac == null) {
                                continue;
                            }
                            byte[] bleData = null;
                            try {
                                bleData = result.getScanRecord().getBytes();
                            } catch (Exception e) {
                                BleLogger.debug(TAG,"result.getScanRecord() error");
                            }
                            if (bleData == null) {
                                continue;
                            }
                            onDeviceFound(device.getName(), deviceMac, bleData);
                        }
                    }

                    // Only logged; isScanning keeps whatever value startScanLeDevice set.
                    public void onScanFailed(int errorCode) {

                        BleLogger.debug(TAG, "onScanFailed : " + errorCode);
                    }

                };
            } else {
                mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // The name passed on is itself parsed from the advertisement. A device
                        // whose advertisement carries no name is therefore dropped in
                        // onDeviceFound even if device.getName() is set.
                        String name = BleUtils.parseDeviceName(scanRecord);
                        BleLogger.debug(BleConnectManager.TAG, "device_name："+device.getName() + " _deviceMAC_" + device.getAddress());
                        String deviceMac = device.getAddress();
                        onDeviceFound(name, deviceMac, scanRecord);
                    }
                };
            }
        }
        // Registered on the application context; release() unregisters both.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        AppContext.context.getApplicationContext().registerReceiver(mReceiver, filter);
        // notifyForDescendants is false, so only changes to this exact settings URI reach
        // mGpsMonitor.
        AppContext.context.getApplicationContext().getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false,
                mGpsMonitor);

    }

    /**
     * 配置wifi
     *
     * @param thirdModel
     * @param mac
     * @param deviceModel
     * @param oldModel
     * @param scanName
     * @param scanInfo
     */
    public void startConfig(String thirdModel, String mac, String deviceModel, String oldModel, String scanName, String scanInfo) {
        // An existing entry for the same MAC is torn down first, because getDeviceConnection
        // returns the first match and an older entry would shadow the new one.
        DeviceConnection controlConnection = getDeviceConnection(mac);
        if (controlConnection != null) {
            BleLogger.debug(TAG, "startConfig  controlConnection exist: " + mac);
            controlConnection.disconnectAndRemove();
        }
        DeviceConfigConnection configConnection = new DeviceConfigConnection();
        // A null or empty third model falls back to the first accepted name prefix.
        if (TextUtils.isEmpty(thirdModel)) {
            configConnection.setDeviceThirdModel(DEVICE_NAME_PRE_ARRAY[0]);
        } else {
            configConnection.setDeviceThirdModel(thirdModel);
        }
        configConnection.setMac(mac);
        // Marks the entry as waiting for a scan hit; onDeviceFound only connects entries that are
        // scan-requested and in STATE_DISCONNECTED.
        configConnection.setScanRequested(true);
        configConnection.setDeviceModel(deviceModel);
        configConnection.setDeviceOldModel(oldModel);
        configConnection.setScanInfo(scanName, scanInfo, deviceModel);
        configConnection.setModelLogEnabled(needRequestReceiveModelLog);
        addDeviceConnection(configConnection);
        // If a scan is already running this only clears mFoundDeviceList, so devices already seen
        // are reported again and can match the new entry.
        startScanLeDevice();
    }

    /**
     * 配置wifi，
     *
     * @param thirdModel
     * @param wifiMac
     * @param deviceModel
     * @param oldModel
     * @param scanName
     * @param scanInfo
     */
    public void startConfigByWifiMac(String thirdModel, String wifiMac, String deviceModel, String oldModel, String scanName, String scanInfo) {
        // Same flow as startConfig, but keyed by the Wi-Fi MAC; onDeviceFound passes the parsed
        // broadcast name to matches as the Wi-Fi MAC to compare.
        DeviceConnection controlConnection = getDeviceConnectionByWifiMac(wifiMac);
        if (controlConnection != null) {
            BleLogger.debug(TAG, "startConfigByWifiMac controlConnection exist: " + wifiMac);
            controlConnection.disconnectAndRemove();
        }
        DeviceConfigConnection configConnection = new DeviceConfigConnection();
        if (TextUtils.isEmpty(thirdModel)) {
            configConnection.setDeviceThirdModel(DEVICE_NAME_PRE_ARRAY[0]);
        } else {
            configConnection.setDeviceThirdModel(thirdModel);
        }
        // No Bluetooth MAC is set yet. onDeviceFound sets it from the scan result before
        // connecting, and from then on the GATT callbacks can find this entry by address.
        configConnection.setWifiMac(wifiMac);
        configConnection.setScanRequested(true);
        configConnection.setDeviceModel(deviceModel);
        configConnection.setDeviceOldModel(oldModel);
        configConnection.setScanInfo(scanName, scanInfo, deviceModel);
        configConnection.setModelLogEnabled(needRequestReceiveModelLog);
        addDeviceConnection(configConnection);
        startScanLeDevice();
    }

    /**
     * 停止配网
     *
     * @param mac
     * @param model
     */
    public void stopConfig(String mac, String model) {
        // Only the first entry with getConfigType() 1 that matches the MAC and model is torn down,
        // and the loop ends right after disconnectAndRemove.
        synchronized (CONNECTION_LIST_LOCK) {
            for (DeviceConnection connection : deviceConnectionList) {
                if (connection.getConfigType() == 1 && connection.matchesModel(mac, model)) {
                    connection.disconnectAndRemove();
                    break;
                }
            }
        }
    }

    /**
     * 停止配网，先按蓝牙mac查找，再按wifi mac查找
     *
     * @param mac
     */
    public void stopConfig(String mac) {
        // The Bluetooth MAC takes precedence; the Wi-Fi MAC lookup runs only when no entry has
        // that Bluetooth MAC.
        DeviceConnection connection = getDeviceConnection(mac);
        if (connection == null) {
            connection = getDeviceConnectionByWifiMac(mac);
        }
        if (connection != null) {
            connection.disconnectAndRemove();
        }
    }

    public void stopConfigByModel(String deviceModel) {
        // The lookup returns a new list built under the lock, so disconnectAndRemove can change
        // deviceConnectionList while this loop runs.
        List<DeviceConnection> connectionList = getDeviceConfigConnectionByModel(deviceModel);
        if (!connectionList.isEmpty()) {
            for (DeviceConnection connection : connectionList) {
                connection.disconnectAndRemove();
            }
        }
    }

    /**
     * No MAC or Wi-Fi MAC is set, and no existing entry is removed first. onDeviceFound fills in
     * both from whichever scanned device this entry matches.
     */
    public void startConfig(String thirdModel, String deviceModel, String oldModel, String scanName, String scanInfo) {
        DeviceConfigConnection configConnection = new DeviceConfigConnection();
        if (TextUtils.isEmpty(thirdModel)) {
            configConnection.setDeviceThirdModel(DEVICE_NAME_PRE_ARRAY[0]);
        } else {
            configConnection.setDeviceThirdModel(thirdModel);
        }
        configConnection.setScanRequested(true);
        configConnection.setDeviceModel(deviceModel);
        configConnection.setDeviceOldModel(oldModel);
        configConnection.setScanInfo(scanName, scanInfo, deviceModel);
        configConnection.setModelLogEnabled(needRequestReceiveModelLog);
        addDeviceConnection(configConnection);
        startScanLeDevice();
    }


    /**
     * Does nothing when no entry has exactly this Bluetooth MAC.
     */
    public void deviceQuery(String mac) {
        DeviceConnection connection = getDeviceConnection(mac);
        if (connection != null) {
            connection.onDeviceReset();
        }
    }

    /**
     * 连接设备
     *
     * @param mac
     */
    public void connectDeviceForControl(String mac, String deviceKey, boolean autoReconnect) {
        // An existing entry for the MAC is always torn down, even when it is connected; in that
        // case the log line is the only extra step.
        DeviceConnection controlConnection = getDeviceConnection(mac);
        if (controlConnection != null) {
            if (controlConnection.getConnectState() == BluetoothGatt.STATE_CONNECTED) {
                BleLogger.debug(TAG, "connectDeviceForControl has connected : " + mac);
            }
            controlConnection.disconnectAndRemove();
        }
        DeviceControlConnection connection = new DeviceControlConnection();
        connection.setScanRequested(true);
        connection.setMac(mac);
        connection.setAutoReconnect(autoReconnect);
        connection.setDeviceKey(deviceKey);
        connection.setMaxReconnectCount(2);
        addDeviceConnection(connection);
        // Connects at once through connectDevice2 without waiting for a scan, whereas
        // connectDeviceForControlByScan leaves the connect to onDeviceFound.
        connection.connectDevice2();
    }

    /**
     * 连接设备
     *
     * @param mac
     */
    public void connectDeviceForControlByScan(String mac, String deviceKey, boolean autoReconnect) {
        DeviceConnection connection = getDeviceConnection(mac);
        if (connection != null) {
            if (connection.getConnectState() == BluetoothGatt.STATE_CONNECTED) {
                BleLogger.debug(TAG, "connectDeviceForControlByScan has connected : " + mac);
            }
            connection.disconnectAndRemove();
        }
        connection = new DeviceControlConnection();
        connection.setScanRequested(true);
        connection.setAutoReconnect(autoReconnect);
        connection.setMac(mac);
        connection.setDeviceKey(deviceKey);
        connection.setMaxReconnectCount(2);
        addDeviceConnection(connection);
        // Stopping first clears isScanning, which startScanLeDevice needs before it will start a
        // new scan. startScanLeDevice then clears mFoundDeviceList, so the device can be found
        // again; the listener also gets onStopScanDevice here.
        stopScanLeDevice();
        startScanLeDevice();
    }

    /**
     * Built lazily and cached: low-latency scanning, plus on M+ every matching advertisement with
     * aggressive matching, which needs fewer sightings even at weak signal. A report delay of 0
     * asks for results one by one rather than in batches. The lint suppression covers builder
     * calls above the minimum API.
     */
    @SuppressLint("NewApi")
    private ScanSettings buildScanSettings() {
        if (scanSettings == null) {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            if (mBtAdapter.isOffloadedScanBatchingSupported()) {
                builder.setReportDelay(0L);
            }
            scanSettings = builder.build();
        }
        return scanSettings;
    }

    /**
     * Reached from both scan callbacks, possibly many times per device. The advertised name
     * replaces the passed name only when it starts with an accepted prefix. After that the MAC is
     * deduplicated and the prefix checked, a FoundDevice goes to the listener, and the first
     * waiting entry that matches is either rejected or connected.
     */
    final void onDeviceFound(String deviceName, String deviceMac, byte[] scanRecord) {
        String deviceName2 = BleUtils.parseDeviceName(scanRecord);
        if(deviceName2 != null){// 广播中的名称优先
            for (String name : DEVICE_NAME_PRE_ARRAY) {
                if (deviceName2.toUpperCase().startsWith(name.toUpperCase())) {
                    BleLogger.debug(TAG, "广播中的设备名称：" + deviceName2+ "," + deviceMac );
                    deviceName = deviceName2;
                    break;
                }
            }
        }
        // A null name here means neither the advertisement nor the caller gave a usable name.
        if (deviceName == null || deviceMac == null || scanRecord == null) {
            return;
        }
        boolean match = false;
        // Each MAC is handled once per scan; startScanLeDevice clears the list.
        if (mFoundDeviceList.contains(deviceMac)) {
            return;
        }
        // Added before the prefix test, so a non-matching device returns at the earlier check for
        // the rest of the scan.
        mFoundDeviceList.add(deviceMac);
        for (String name : DEVICE_NAME_PRE_ARRAY) {
            if (deviceName.toUpperCase().startsWith(name.toUpperCase())) {
                match = true;
                break;
            }
        }
        if (!match) {
            return;
        }
        // broadcastInfo.getName() is used as the Wi-Fi MAC. When it is empty, the FoundDevice gets
        // neither a Wi-Fi MAC nor a BLE-control flag.
        DeviceTag broadcastInfo = BleUtils.parseBroadcastInfo(scanRecord,deviceMac);
        FoundDevice foundDevice = new FoundDevice();
        foundDevice.setDeviceName(deviceName);
        if (!TextUtils.isEmpty(broadcastInfo.getName())) {
            foundDevice.setWifiMac(broadcastInfo.getName());
            foundDevice.setCanBleControl(broadcastInfo.isEnabled());
        }

        // Fields are split on '_', and field 1 becomes the lowercase model, so "MTLINK_AB12_xy_f3"
        // gives model "ab12". With three or more fields, a last field of Ux or Bx sets status 2 or
        // 3. If the status then reads 1, a three- or four-field name also sets third model "xy"
        // and, for four fields, firm code "f3". Otherwise only a five-field name sets them.
        String[] names = deviceName.split("_");
        if (names.length > 1) {
            foundDevice.setDeviceModel(names[1].toLowerCase());
            if (names.length >= 3) {
                if (names[names.length - 1].equalsIgnoreCase("Ux")) {
                    foundDevice.setDeviceStatus(2);
                } else if (names[names.length - 1].equalsIgnoreCase("Bx")) {
                    foundDevice.setDeviceStatus(3);
                }
                if (foundDevice.getDeviceStatus() == 1) {
                    if (names.length == 3) {//名称结构 类型_型号_模块配网模式
                        foundDevice.setDeviceThirdModel(names[2]);
                    } else if (names.length == 4) {//名称结构 类型_型号_模块配网模式_固件代码
                        foundDevice.setDeviceThirdModel(names[2]);
                        foundDevice.setThirdFirmCode(names[3]);
                    }
                } else {
                    if (names.length == 5) {//名称结构 类型_型号_模块配网模式_固件代码_固件版本
                        foundDevice.setDeviceThirdModel(names[2]);
                        foundDevice.setThirdFirmCode(names[3]);
                    }
                }
            }
        } else {
            // A name with no '_' gets a fixed fallback model string.
            foundDevice.setDeviceModel("yhsqgg");
        }

        foundDevice.setDeviceMac(deviceMac);
        // The listener sees every prefix-matching device, whether or not an entry is waiting for
        // it.
        if (mConnectListener != null) {
            mConnectListener.onFoundDevice(foundDevice);
        }

        // The first waiting entry that matches wins. The loop always breaks after handling it,
        // which also stops the for-each from continuing after deviceConnectionList.remove.
        synchronized (CONNECTION_LIST_LOCK) {
            for (DeviceConnection connection : deviceConnectionList) {
                if (connection.matches(deviceName, deviceMac, broadcastInfo.getName()) && connection.isScanRequested()
                        && connection.getConnectState() == BluetoothGatt.STATE_DISCONNECTED) {
                    // An entry with getConfigType() 1 needs device status 1. Otherwise the
                    // listener is told DEVICE_NOT_IN_CONFIG and the entry leaves the list without
                    // any disconnect call.
                    if (connection.getConfigType() == 1 && foundDevice.getDeviceStatus() != 1) {
                        BleLogger.debug(TAG, "设备未处于配网状态 ： " + foundDevice.getDeviceMac());
                        instance().sendConfigStatus(foundDevice.getDeviceMac(), SteshBleManager.ConfigMessage.DEVICE_NOT_IN_CONFIG);
                        deviceConnectionList.remove(connection);
                        break;
                    }else{
                        // Copies the Wi-Fi MAC and the Bluetooth MAC from the scan result, so
                        // later GATT callbacks, which look up by device address, find this entry.
                        // setInConfig takes the inverse of the broadcast's enabled flag.
                        connection.setWifiMac(foundDevice.getWifiMac());
                        connection.setInConfig(!broadcastInfo.isEnabled());
                        connection.setMac(deviceMac);
                        connection.connectDevice2();
                        break;
                    }
                }
            }

        }
    }

    /**
     * Single listener slot: addConnectListener replaces any previous listener, and every notifying
     * method skips the call while it is null.
     */
    SteshBleEventListener mConnectListener;

    public void addConnectListener(SteshBleEventListener listener) {
        this.mConnectListener = listener;
    }

    public void removeConnectListener() {
        mConnectListener = null;
    }

    /**
     * The JVM runs the holder's static initializer, and with it the constructor, exactly once,
     * even if several threads make the first call at the same time.
     */
    public static BleConnectManager instance() {
        return SingleDeviceManager.manager;
    }

    /**
     * Initialized before the constructor body runs; getDefaultAdapter returns null on hardware
     * without Bluetooth.
     */
    private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice mCurrentConnDevice;
    LocationManager mLocationManager;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    @RequiresApi(api = Build.VERSION_CODES.M)
    private ScanCallback mScanCallback;

    /**
     * Same as startScanLeDevice; found devices reach the listener through onFoundDevice.
     */
    public void justFoundDevice() {
        startScanLeDevice();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private BluetoothLeScanner mLeScanner;

    /**
     * Always clears mFoundDeviceList, even when a scan is already running or Bluetooth is off, so
     * devices seen earlier are reported again. A null filter list scans every device; name
     * filtering happens in onDeviceFound.
     */
    public void startScanLeDevice() {
        BleLogger.debug(TAG,"startScanLeDevice ");
        mFoundDeviceList.clear();
        if (mBtAdapter.isEnabled() && !isScanning) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // Looked up again here, because getBluetoothLeScanner returns null while
                    // Bluetooth is off, as it may have been when the constructor ran.
                    if (mLeScanner == null) {
                        mLeScanner = mBtAdapter.getBluetoothLeScanner();
                    }

                    if (mLeScanner != null) {
                        mLeScanner.startScan(null, buildScanSettings(), mScanCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BleLogger.debug(TAG,"startScanLeDevice e : " + e.getMessage());
                    // Returning here leaves isScanning false, so the next call tries again.
                    return;
                }
            } else {
                mBtAdapter.startLeScan(mLeScanCallback);
            }

            // Set on both paths once the start call returned without an exception.
            isScanning = true;
        }
    }

    /**
     * Returns the new BluetoothGatt, or null when the MAC is null, there is no adapter, or the
     * lookup or connect throws. With autoConnect false this is a direct connection attempt, and on
     * M+ TRANSPORT_LE forces the LE transport for dual-mode devices. Every GATT opened here
     * reports to the shared mGattCallback.
     */
    public BluetoothGatt connectDevice(String mac) {

        if (mac != null && mBtAdapter != null) {
            try {
                BluetoothDevice device = mBtAdapter.getRemoteDevice(mac);
                if (device == null) {
                    BleLogger.error(TAG, "connectDevice 蓝牙设备没有找到，不能连接");
                    return null;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return device.connectGatt(AppContext.context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                return device.connectGatt(AppContext.context, false, mGattCallback);
            } catch (Exception e) {
                BleLogger.error(TAG, "connectDevice eroor : " + e.getMessage());
                return null;
            }

        }

        return null;
    }

    /**
     * The duplicate check uses DeviceConnection.equals, so adding the same object twice does
     * nothing the second time.
     */
    private void addDeviceConnection(DeviceConnection connection) {
        synchronized (CONNECTION_LIST_LOCK) {
            if (!deviceConnectionList.contains(connection)) {
                deviceConnectionList.add(connection);
            }
        }
    }

    /**
     * isScanning is cleared and the listener gets onStopScanDevice even when Bluetooth is off and
     * no stop call is made.
     */
    public void stopScanLeDevice() {
        if (mBtAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mLeScanner != null) {
                    mLeScanner.stopScan(mScanCallback);
                    BleLogger.debug(TAG, "stopScanLeDevice");
                }
            } else {
                BleLogger.debug(TAG, "stopScanLeDevice old");
                mBtAdapter.stopLeScan(mLeScanCallback);
            }
        }
        isScanning = false;
        if (mConnectListener != null) {
            mConnectListener.onStopScanDevice();
        }
    }

    /**
     * Only the final STATE_ON and STATE_OFF are acted on; TURNING_ON, TURNING_OFF and a missing
     * extra (-1) fall through the switch.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            BleLogger.debug(TAG, "mReceiver action : " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        BleLogger.debug(TAG, "bleReceiver state : " + state);
                        onBleEnable();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        BleLogger.debug(TAG, "bleReceiver state : " + state);
                        onBleDisable();
                        break;
                }
            }
        }
    };

    /**
     * 蓝牙已关闭
     */
    final void onBleDisable() {
        // Auto-reconnect is switched off on every entry. onBleEnable does not restore it, so
        // entries stay without auto-reconnect after Bluetooth comes back.
        synchronized (CONNECTION_LIST_LOCK) {
            for (DeviceConnection connection : deviceConnectionList) {
                connection.setAutoReconnect(false);
            }
        }
        if (mConnectListener != null) {
            // The null MAC marks an adapter-wide event rather than one device.
            mConnectListener.onConfig(null, SteshBleManager.ConfigMessage.BLE_OFF);
        }
    }

    /**
     * 蓝牙已打开
     */
    final void onBleEnable() {
        if (mConnectListener != null) {
            mConnectListener.onConfig(null, SteshBleManager.ConfigMessage.BLE_ON);
        }
    }

    /**
     * Returns true when Bluetooth is already on; otherwise it returns enable()'s result, which
     * only says the request was accepted. The actual change arrives later as STATE_ON in
     * mReceiver.
     */
    public boolean openBle() {
        if (mBtAdapter == null) {
            BleLogger.debug(TAG, "不支持蓝牙");
            return false;
        }
        if (mBtAdapter.isEnabled()) {
            BleLogger.debug(TAG, "已经打开蓝牙了");
            return true;
        } else {
            boolean enable = mBtAdapter.enable();
            BleLogger.error(TAG, "已经打开蓝牙了" + enable);
            return enable;
        }
    }

    public boolean btAdapterEnable() {
        return mBtAdapter != null && mBtAdapter.isEnabled();
    }

    /**
     * 检查配网条件，不满足时通知监听者
     *
     * @return
     */
    public boolean canConfig() {
        // Checks run in a fixed order and only the first failing one is reported, with a null MAC;
        // instance() is this same object.
        SteshBleManager.ConfigMessage message;
        if (!instance().selfBlePermissionGranted()) {
            message = SteshBleManager.ConfigMessage.NO_PERMISSION;
        } else if (!instance().isLocationServiceOpen()) {
            message = SteshBleManager.ConfigMessage.LOCATION_DISABLE;
        } else if (!instance().isSupportBle()) {
            message = SteshBleManager.ConfigMessage.BLE_NOT_SUPPORT;
        } else if (!instance().isBleEnable()) {
            message = SteshBleManager.ConfigMessage.BLE_DISABLE;
        } else {
            message = null;
        }
        if (message != null) {
            if (mConnectListener != null) {
                mConnectListener.onConfig(null, message);
            }
            return false;
        }
        return true;
    }

    /**
     * Drops queued records whose type (getRssi) is 1, which writeData sets for entries with
     * getConfigType() 1.
     */
    public void removeAllConfigConnSendData(){
        synchronized (SEND_DADA_LOCK) {
            List<ScanRecord> list = new ArrayList<>();
            for (ScanRecord record : mSendDataList) {
                if (record.getRssi() == 1) {
                    list.add(record);
                }
            }

            if (!list.isEmpty()) {
                mSendDataList.removeAll(list);
            }
        }
    }

    /**
     * 移除某个设备的发送列队数据
     * @param mac
     */
    public void removeDeviceSendData(String mac){
        // Compares the MAC case-insensitively, unlike getDeviceConnection; a null mac removes
        // nothing.
        synchronized (SEND_DADA_LOCK) {
            List<ScanRecord> list = new ArrayList<>();
            for (ScanRecord record: mSendDataList){
                if(mac != null && mac.equalsIgnoreCase(record.getMac()))
                {
                    list.add(record);
                }
            }

            if(!list.isEmpty()){
                mSendDataList.removeAll(list);
            }
        }
    }

    /**
     * A callback for GPS settings change
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {

        // Reacts to changes of the allowed-location-providers setting on M and above only. An
        // empty or unreadable value is treated as location off.
        @Override
        public void onChange(boolean selfChange) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String enabledValue = null;
                try {
                    enabledValue = Settings.Secure.getString(AppContext.context.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                } catch (Exception e) {
                    enabledValue = null;
                }

                BleLogger.debug(TAG, "mGpsMonitor__enabledValue: " + enabledValue);

                // The listener is notified on every change, before any entry is touched.
                if (mConnectListener != null) {
                    mConnectListener.onLocationService();
                }
                synchronized (CONNECTION_LIST_LOCK) {
                    // Location on: one scan start serves all waiting entries, hence the break at
                    // the first scan-requested entry that is not connected.
                    if (!TextUtils.isEmpty(enabledValue)) {
                        // 定位服务打开时，恢复等待中的扫描
                        for (DeviceConnection connection : deviceConnectionList) {
                            if (connection.isScanRequested()&&connection.getConnectState()!=BluetoothGatt.STATE_CONNECTED) {
                                startScanLeDevice();
                                break;
                            }
                        }
                    } else {
                        // 关闭定位服务，标记已连接的设备需要重新扫描
                        for (DeviceConnection connection : deviceConnectionList) {
                            // Location off: connected entries are marked scan-requested, so a
                            // later scan can match them again once they are in STATE_DISCONNECTED.
                            if (connection!=null&&connection.isConnected()) {
                                connection.setScanRequested(true);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Keeping the instance in a nested class delays construction, and with it the receiver and
     * observer registration, until instance() first runs.
     */
    private static class SingleDeviceManager {
        private static BleConnectManager manager = new BleConnectManager();
    }

    /**
     * Below M this is always true. On M+ it is false when mLocationManager was never set, which
     * happens with no adapter, or when both the GPS and network providers are off; one enabled
     * provider is enough.
     */
    public boolean isLocationServiceOpen() {
        boolean isOpen = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mLocationManager == null) {
                isOpen = false;
            } else {
                boolean gps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!gps && !network) {
                    isOpen = false;
                }
            }
        }
        return isOpen;
    }

    /**
     * 判断是否支持BLE功能
     *
     * @return
     */
    public boolean isSupportBle() {
        // Only checks that a default adapter exists.
        return mBtAdapter != null;
    }

    /**
     * 判断BLE功能是否开启
     *
     * @return
     */
    public boolean isBleEnable() {
        return mBtAdapter != null ? mBtAdapter.isEnabled() : false;
    }

    /**
     * 判断是否有必须的权限
     *
     * @return
     */
    public boolean selfBlePermissionGranted() {

        // targetSdkVersion stays 0 when the package lookup fails, which selects the
        // PermissionChecker branch.
        boolean hasPermission = false;
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = AppContext.context.getApplicationContext().getPackageManager().getPackageInfo(
                    AppContext.context.getApplicationContext().getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Both coarse and fine location must be granted. Below M, permissions are granted at
        // install time, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                hasPermission = (PackageManager.PERMISSION_GRANTED == AppContext.context.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                        && (PackageManager.PERMISSION_GRANTED == AppContext.context.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
            } else {
                // For apps targeting below M, PermissionChecker also reflects an app-op revocation
                // that checkSelfPermission alone would not show.
                hasPermission = (PermissionChecker.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(AppContext.context.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION))
                        && (PermissionChecker.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(AppContext.context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION));
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * msg.getName() is used as the Bluetooth MAC for the lookup; a message for an unknown MAC is
     * ignored.
     */
    public void sendDeviceSearchInfo(DeviceConfig msg) {
        if (msg == null) {
            return;
        }
        DeviceConnection connection = getDeviceConnection(msg.getName());
        if (connection != null) {
            connection.onDeviceMessage(msg);
        }
    }

    /**
     * Forwarded only to an entry with exactly this Bluetooth MAC.
     */
    public void sendDeviceModelInfo(DeviceModelInfo msg) {
        if (msg == null) {
            return;
        }
        DeviceConnection connection = getDeviceConnection(msg.getMac());
        if (connection != null) {
            connection.onDeviceModelInfo(msg);
        }
    }

    /**
     * 通知设备连接状态变化
     *
     * @param mac
     */
    public void sendDeviceConnected(String mac, boolean connected) {
        if (mConnectListener != null) {
            mConnectListener.onConnectionStateChange(mac, connected);
        }
    }

    /**
     * 发送配网状态信息
     *
     * @param message
     */
    public void sendConfigStatus(String mac, SteshBleManager.ConfigMessage message) {
        if (mConnectListener != null) {
            mConnectListener.onConfig(mac, message);
        }
    }


    /**
     * Shared by every BluetoothGatt opened through connectDevice. Each event is routed by
     * gatt.getDevice().getAddress(), so an entry must have its Bluetooth MAC set before its GATT
     * reports anything.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleLogger.debug(TAG, TAG + " onCharacteristicRead status :" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // connection is null if the entry has left the list meanwhile; arrangeSendDataOnWrite
            // then purges that device's queued records.
            DeviceConnection connection = getDeviceConnection(gatt.getDevice().getAddress());
            BleLogger.debug(TAG, "onCharacteristicWrite gatt : " + gatt + "," + characteristic.getValue() + "," + status + "," + characteristic.getUuid());
            // Popping the finished record and starting the next write happen under one lock, so
            // writeData cannot start a second write between them.
            synchronized (SEND_DADA_LOCK) {
                arrangeSendDataOnWrite(connection, gatt.getDevice(), status);
                sendNextData();
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleLogger.debug(TAG, TAG + " onCharacteristicChanged characteristic :" + characteristic + " , gatt : " + gatt);
            DeviceConnection connection = getDeviceConnection(gatt.getDevice().getAddress());
            if (connection != null) {
                connection.onCharacteristicChanged(characteristic);
            }
        }

        // An event for a device with no entry closes the GATT, so the client is released instead
        // of staying open.
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BleLogger.debug(TAG, TAG + "onConnectionStateChange :" + status + "," + newState + "," + gatt);
            DeviceConnection connection = getDeviceConnection(gatt.getDevice().getAddress());
            if (connection != null) {
                connection.onConnectionStateChange(status, newState);
            } else {
                BleLogger.debug(TAG, TAG + " connection is null to close gatt");
                gatt.close();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleLogger.debug(TAG, TAG + " onDescriptorRead descriptor:" + descriptor + " , status : " + status);
        }

        // Descriptor-write results go to the entry that owns the device; without an entry they are
        // only logged.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            DeviceConnection connection = getDeviceConnection(gatt.getDevice().getAddress());
            BleLogger.debug(TAG, TAG + " connection : " + connection + ",onDescriptorWrite descriptor:");
            if (connection != null) {
                connection.onDescriptorWrite(descriptor, status);
            }
        }

        // The negotiated MTU is passed to the owning entry; events for unknown devices are
        // dropped.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            DeviceConnection connection = getDeviceConnection(gatt.getDevice().getAddress());
            if (connection != null) {
                connection.onMtuChanged(mtu, status);
            }
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BleLogger.debug(TAG, "onReadRemoteRssi rssi : " + rssi + "," + gatt + "," + status);
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            BleLogger.debug(TAG, TAG + " onServicesDiscovered status ; " + status + "," + gatt);

            DeviceConnection connection = getDeviceConnection(gatt.getDevice().getAddress());
            if (connection != null) {

                if (status == BluetoothGatt.GATT_SUCCESS)
                    connection.onServicesDiscovered(status);
                else
                    connection.onServicesDiscovered(status);
            } else {
                BleLogger.debug(TAG, TAG + " connection is null to close gatt");
                gatt.close();
            }
        }

    };

    /**
     * Called with SEND_DADA_LOCK held. With no entry, every record for that device is removed and
     * nothing else changes. Otherwise the head record, the write that just completed, is popped.
     * On a failed status for an entry with getConfigType() 1, its remaining records of any type
     * but 2 are dropped and onWriteFailed runs. Example: queue [A1, A2, B1], A's write fails: A1
     * is popped, A2 dropped, B1 kept.
     */
    final void arrangeSendDataOnWrite(DeviceConnection connection, final BluetoothDevice device, int status) {

        if (connection==null) {
            List<ScanRecord> result = new ArrayList<>();
            for (ScanRecord data : mSendDataList) {
                if (data.getMac().equals(device.getAddress())) {
                    result.add(data);
                }
            }
            mSendDataList.removeAll(result);
            return;
        }else{
            if (!mSendDataList.isEmpty()) {
                mSendDataList.remove(0);
            }
            if (status != BluetoothGatt.GATT_SUCCESS && connection.getConfigType() == 1) {
                List<ScanRecord> result = getAllConfigSendData(device.getAddress());
                mSendDataList.removeAll(result);
                connection.onWriteFailed();
            }
        }
    }

    /**
     * Records for this MAC of any type other than 2, matched with case-sensitive equals.
     */
    private List<ScanRecord> getAllConfigSendData(String mac) {
        List<ScanRecord> result = new ArrayList<>();
        for (ScanRecord data : mSendDataList) {
            if (data.getMac().equals(mac) && data.getRssi() != 2) {
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Returns the first entry whose Bluetooth MAC equals mac exactly, case-sensitive. Returns null
     * when there is none, which includes a null mac.
     */
    final DeviceConnection getDeviceConnection(String mac) {
        synchronized (CONNECTION_LIST_LOCK) {
            DeviceConnection result = null;
            for(DeviceConnection connection:deviceConnectionList){
                if(connection.getMac()!=null&&connection.getMac().equals(mac)){
                    result =  connection;
                    break;
                }
            }
            return result;
        }
    }


    /**
     * Only forwards to the listener; nothing is stored.
     */
    void getDeviceModelInfoByThirdModel(String mac,String deviceModel,String thirdModel){
        if (mConnectListener != null) {
            BleLogger.debug(TAG,"getDeviceModelInfoByThirdModel------ : " + deviceModel + "," + thirdModel);
            mConnectListener.onReceiveThirdModel(mac,deviceModel,thirdModel);
        }
    }
    /**
     * Returns a new list built under the lock, so callers can act on its entries while the real
     * list changes.
     */
    private List<DeviceConnection> getDeviceConfigConnectionByModel(String model){
        synchronized (CONNECTION_LIST_LOCK) {
            List<DeviceConnection> result = new ArrayList<>();
            for(DeviceConnection connection:deviceConnectionList){
                if(connection.getConfigType()==1 && connection.getDeviceModel() != null && connection.getDeviceModel().equals(model)){
                    result.add(connection);
                }
            }
            return result;
        }
    }
    /**
     * Same lookup as getDeviceConnection, limited to entries with getConfigType() 1.
     */
    public DeviceConnection getDeviceConfigConnection(String mac) {
        synchronized (CONNECTION_LIST_LOCK) {
            DeviceConnection result = null;
            for (DeviceConnection connection : deviceConnectionList) {
                if (connection.getMac() != null && connection.getMac().equals(mac) && connection.getConfigType() == 1) {
                    result = connection;
                    break;
                }
            }
            return result;
        }
    }

     /**
      * Same lookup as getDeviceConnection, limited to entries with getConfigType() 2.
      */
     public DeviceConnection getDeviceControlConnection(String mac) {
        synchronized (CONNECTION_LIST_LOCK) {
            DeviceConnection result = null;
            for (DeviceConnection connection : deviceConnectionList) {
                if (connection.getMac() != null && connection.getMac().equals(mac) && connection.getConfigType() == 2) {
                    result = connection;
                    break;
                }
            }
            return result;
        }
    }
     /**
      * Returns the first entry whose Wi-Fi MAC equals wifiMac exactly; entries without a Wi-Fi MAC
      * are skipped.
      */
     private DeviceConnection getDeviceConnectionByWifiMac(String wifiMac) {
        synchronized (CONNECTION_LIST_LOCK) {
            DeviceConnection result = null;
            for (DeviceConnection connection : deviceConnectionList) {
                if (connection.getWifiMac() != null && connection.getWifiMac().equals(wifiMac)) {
                    result = connection;
                    break;
                }
            }
            return result;
        }
    }

     /**
      * Matches on getDeviceKey, the value the control-connect methods store from their deviceKey
      * argument.
      */
     private DeviceConnection getDeviceConnectionByLanPin(String lanPin) {
        synchronized (CONNECTION_LIST_LOCK) {
            DeviceConnection result = null;
            for (DeviceConnection connection : deviceConnectionList) {
                if (connection.getDeviceKey() != null && connection.getDeviceKey().equals(lanPin)) {
                    result = connection;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * 移除设备的连接对象
     *
     * @param connection
     */
     public void removeDeviceConnection(DeviceConnection connection) {
        if (connection == null) {
            return;
        }
        // Queued writes are purged before the entry leaves the list. The two steps take different
        // locks, so they do not form one atomic change.
        removeDeviceSendData(connection.getMac());//移除关于这个设备的数据
        synchronized (CONNECTION_LIST_LOCK) {
            BleLogger.debug(TAG, "removeDeviceConnection : " + connection + "," + deviceConnectionList.remove(connection));
        }
    }

    /**
     * Called with SEND_DADA_LOCK held from onCharacteristicWrite. Walks the queue from the head
     * until one write is accepted; that record stays at the head until its own write callback pops
     * it. A failed record of an entry whose getConfigType() is not 1 is dropped and the walk moves
     * on. A failure on an entry with type 1 drops all its non-type-2 records, calls onWriteFailed
     * and stops.
     */
    final void sendNextData() {
        BleLogger.debug(TAG, "sendNextData : " + mSendDataList.size());
        if (!mSendDataList.isEmpty()) {
            DeviceConnection connection = null;
            boolean sendResult = false;
            List<ScanRecord> sendFailedList = new ArrayList<>();
            for (int i = 0; i < mSendDataList.size(); i++) {
                ScanRecord data = mSendDataList.get(i);
                connection = getDeviceConnection(data.getMac());
                // A record whose device has no connected entry with a GATT counts as a failed
                // send.
                if (connection != null && connection.isConnected() && connection.getGatt() != null) {
                    // Type 3 records go to the log characteristic, all others to the write
                    // characteristic; a missing characteristic counts as a failed send.
                    if (data.getRssi() == 3) {
                        if(connection.getLogCharacteristic()!=null){
                            connection.getLogCharacteristic().setValue(
                                    data.getData());
                            sendResult = connection.getGatt().writeCharacteristic(
                                    connection.getLogCharacteristic());
                            BleLogger.debug(TAG,"sendNextData DATA_RECEIVE_LOG write data : " + data.toString()+","+sendResult);
                        }
                    } else {
                        if (connection.getWriteCharacteristic() != null) {
                            connection.getWriteCharacteristic().setValue(
                                    data.getData());
                            sendResult = connection.getGatt().writeCharacteristic(
                                    connection.getWriteCharacteristic());
                            BleLogger.debug(TAG,"sendNextData write data : " + data.toString()+","+sendResult);
                        }
                    }

                }
                // sendResult only becomes true once, and that iteration breaks, so it is false for
                // every record handled before it.
                if(!sendResult){//发送失败的添加到删除列表中
                    if (connection != null && connection.getConfigType() == 1) {
                        sendFailedList.addAll(getAllConfigSendData(connection.getMac()));
                    } else {
                        sendFailedList.add(data);
                    }
                }
                if (sendResult) {
                    break;
                } else {
                    if (connection != null && connection.getConfigType() == 1) {
                        connection.onWriteFailed();
                        break;
                    }

                }
            }
            // Failures are removed after the loop rather than inside it, so the index walk over
            // mSendDataList stays in step.
            mSendDataList.removeAll(sendFailedList);
        }
    }

    /**
     * 判断设备是否已连接
     * @param mac
     * @return
     */
    public boolean isDeviceConnected(String mac){
        DeviceConnection connection = getDeviceConnection(mac);
        if(connection!=null){
            return connection.isConnected();
        }
        return false;
    }
    /**
     * 判断设备是否配置，直接控制：true 既不在在配置：false
     *
     * @param mac
     * @return
     */
    public boolean isDeviceCanBleControl(String mac) {
        // False both for an unknown MAC and for an entry still in config mode.
        DeviceConnection connection = getDeviceConnection(mac);
        if (connection != null) {
            return !connection.isInConfig();
        } else {
            return false;
        }
    }

    /**
     * Lookup by exact Wi-Fi MAC; nothing happens when no entry has it.
     */
    public void disconnectDeviceByWifiMac(String wifiMac) {
        DeviceConnection connection = getDeviceConnectionByWifiMac(wifiMac);
        if (connection != null) {
            connection.disconnectAndRemove();
        }
    }

    public void disconnectDeviceByLanPin(String lanPin) {
        DeviceConnection connection = getDeviceConnectionByLanPin(lanPin);
        if (connection != null) {
            connection.disconnectAndRemove();
        }

    }

    /**
     * Auto-reconnect is turned off first, so the flag is already false when the entry's own
     * handler gets the synthetic STATE_DISCONNECTED with status 0. No GATT call is made in this
     * method.
     */
    public void disconnectDevice(String mac) {
        DeviceConnection connection = getDeviceConnection(mac);
        if (connection != null) {
            connection.setAutoReconnect(false);
            connection.onConnectionStateChange(0, BluetoothGatt.STATE_DISCONNECTED);
        }

    }

    /**
     * 断开某个设备的连接
     * @param mac
     * @param wifiMac
     * @param lanPin
     */
    public void disconnectDevice(String mac,String wifiMac,String lanPin) {
        // Falls back from Bluetooth MAC to Wi-Fi MAC to device key; the first lookup that finds an
        // entry decides.
        DeviceConnection connection = getDeviceConnection(mac);
        if(connection == null){
            connection = getDeviceConnectionByWifiMac(wifiMac);
        }
        if(connection == null){
            connection = getDeviceConnectionByLanPin(lanPin);
        }

        if (connection != null) {
            connection.setAutoReconnect(false);
            connection.onConnectionStateChange(0, BluetoothGatt.STATE_DISCONNECTED);
        }

    }

    /**
     * The listener hears a disconnect for every entry before it is shut down, then the list is
     * emptied under the same lock.
     */
    public void disconnectAllDevice() {
        synchronized (CONNECTION_LIST_LOCK) {
            for (DeviceConnection connection : deviceConnectionList) {
                sendDeviceConnected(connection.getMac(), false);
                connection.disconnectActive();
            }
            deviceConnectionList.clear();
        }
    }

    /**
     * 设备的局域网通讯.
     * @param mac
     * @param msg
     */
    public void optDevice(String mac, String msg) {
        // The message goes to the entry's onDeviceReport; an unknown MAC is ignored.
        DeviceConnection connection = getDeviceConnection(mac);
        if (connection != null) {
            connection.onDeviceReport(msg);
        }

    }

    void onReceiveDeviceInfo(DeviceSearchRspInfo info) {

        if (mConnectListener != null) {
            mConnectListener.onReceiveDeviceInfo(info);
        }
    }

    /**
     * isLocal selects onQuery, otherwise onPost.
     */
    public void onReceiveDeviceStatus(String params, String mac, boolean isLocal) {
        if (mConnectListener != null) {
            if (isLocal) {
                mConnectListener.onQuery(params, mac);
            } else {
                mConnectListener.onPost(params, mac);
            }
        }
    }

    public void onReceiveDeviceFault(String params, String mac) {
        if (mConnectListener != null) {
            mConnectListener.onFault(params, mac);
        }
    }

    void onConnectionStateChangeForControl(String mac, boolean connected) {
        if (mConnectListener != null) {
            mConnectListener.onConnectionStateChangeForControl(mac,connected);
        }
    }

    /**
     * Rejects the batch unless the entry has a GATT with a device and a write characteristic;
     * doSendData uses that characteristic without checking it again.
     */
    void writeData(List<byte[]> dataList, DeviceConnection connection) {
        if (connection == null || connection.getGatt() == null || connection.getGatt().getDevice() == null || connection.getWriteCharacteristic() == null) {
            BleLogger.error(TAG, "writeData dataList error ");
            return;
        }
        doSendData(dataList, connection);
    }

    /**
     * Adds one queue record per packet, with the MAC set and setRssi never called. The first
     * packet is written only when the queue was empty before, which is exactly when its size
     * afterwards equals the batch size. Example: 3 packets into an empty queue give size 3, so the
     * head is written; with 1 record already queued the size is 4 and the batch waits for write
     * callbacks.
     */
    private void doSendData(List<byte[]> dataList, DeviceConnection connection) {
        if (dataList == null) {
            return;
        }
        synchronized (SEND_DADA_LOCK) {
            for (byte[] data : dataList) {
                ScanRecord scanRecord = new ScanRecord();
                scanRecord.setMac(connection.getMac());
                scanRecord.setData(data);
                mSendDataList.add(scanRecord);
            }
            if(!mSendDataList.isEmpty()&&(dataList.size()== mSendDataList.size())){
                //第一个包可以写入数据。
                ScanRecord record = mSendDataList.get(0);
                connection.getWriteCharacteristic().setValue(record.getData());
                boolean sendResult = connection.getGatt().writeCharacteristic(
                        connection.getWriteCharacteristic());
                BleLogger.debug(TAG, "doSendData sendResult: " + sendResult);
                // A refused first write clears the queue; since the queue was empty before, it
                // held only this batch.
                if (!sendResult) {
                    mSendDataList.clear();
                    connection.onWriteFailed();
                }

            }
        }
    }

    /**
     * Sets the record type from getConfigType(): 1 and 2 carry over, and any other value leaves
     * setRssi uncalled. The record MAC comes from the GATT's device address, whereas
     * sendReceiveModelLogData uses getMac().
     */
    public boolean writeData(byte[] data, DeviceConnection connection) {
        if (connection == null || connection.getGatt() == null || connection.getGatt().getDevice() == null || connection.getWriteCharacteristic() == null) {
            BleLogger.error(TAG, "writeData error ");
            return false;
        }
        ScanRecord scanRecord = new ScanRecord();
        String mac = connection.getGatt().getDevice().getAddress();
        scanRecord.setMac(mac);
        if (connection.getConfigType() == 1) {
            scanRecord.setRssi(1);
        } else if (connection.getConfigType() == 2) {
            scanRecord.setRssi(2);
        }
        scanRecord.setData(data);
        return writeData(scanRecord, connection.getGatt(), connection.getWriteCharacteristic());
    }
    /**
     * Type 3 records go through the log characteristic, both here and when sendNextData resends
     * from the queue.
     */
    public boolean sendReceiveModelLogData(byte[] data, DeviceConnection connection){
        if(connection == null || connection.getGatt() == null ||connection.getLogCharacteristic() == null){
            BleLogger.error(TAG, "sendReceiveModelLogData error ");
            return false;
        }
        ScanRecord scanRecord = new ScanRecord();
        String mac = connection.getMac();
        scanRecord.setMac(mac);
        scanRecord.setRssi(3);
        scanRecord.setData(data);
        return writeData(scanRecord, connection.getGatt(), connection.getLogCharacteristic());
    }

    /**
     * Returns true when the write started or the record was queued behind others; it returns false
     * only when an immediate write was refused. Only a record that brings the queue size to 1 is
     * written now; later ones wait for onCharacteristicWrite to call sendNextData. On refusal the
     * queue, which holds only this record, is cleared and the entry's onWriteFailed runs.
     */
    private boolean writeData(ScanRecord record, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (SEND_DADA_LOCK) {
            mSendDataList.add(record);
            if (mSendDataList.size() == 1) {
                characteristic.setValue(record.getData());
                boolean sendResult = gatt.writeCharacteristic(characteristic);
                BleLogger.debug(TAG, "writeData writeCharacteristic: " + record.toString() + "," + sendResult);
                if (!sendResult) {
                    mSendDataList.clear();
                    DeviceConnection connection = getDeviceConnection(record.getMac());
                    if (connection != null) {
                        connection.onWriteFailed();
                    }
                }
                return sendResult;
            }else{
                BleLogger.debug(TAG, "放入代发列表中 : " + record.toString());
                return true;
            }
        }
    }

    /**
     * Stored for config entries created later and applied to every existing entry.
     */
    public void requestReceiveModelLog(boolean enable) {
        needRequestReceiveModelLog = enable;
        synchronized (CONNECTION_LIST_LOCK) {
            for (DeviceConnection connection : deviceConnectionList) {
                connection.setModelLogEnabled(enable);
            }
        }
    }

    /**
     * Unregisters what the constructor registered, then shuts down and drops every entry.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
     * registered, so this must run at most once.
     */
    public void release() {
        AppContext.context.getApplicationContext().unregisterReceiver(mReceiver);
        AppContext.context.getApplicationContext().getContentResolver().unregisterContentObserver(mGpsMonitor);
        synchronized (CONNECTION_LIST_LOCK) {
            for (DeviceConnection connection : deviceConnectionList) {
                connection.disconnectActive();
            }
            deviceConnectionList.clear();
        }
    }
}
