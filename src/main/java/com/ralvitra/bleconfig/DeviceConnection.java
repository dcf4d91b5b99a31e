/*
 * Wraps one BLE GATT link and drives it through connect, service discovery, MTU request,
 * characteristic lookup and notification setup. Progress is reported to the BleConnectManager
 * singleton, and received bytes go to its DeviceConfigManager. The GATT callbacks chain in order:
 * a connected state starts discoverServices, discovery requests the MTU, onMtuChanged sets up the
 * characteristics, and enabling notifications marks the link connected. On a drop, autoReconnect
 * decides between a 3-second delayed reconnect and removal from the manager. Subclasses override
 * matching, reconnect and the device-event hooks.
 */
package com.ralvitra.bleconfig;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.garrevan.base.cache.ThreadPool;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DeviceConnection {
    private static final String TAG = "O0000OOo";
    /**
     * Read in handleDisconnected to choose between reconnecting and removal; disconnectActive
     * clears it.
     */
    protected boolean autoReconnect = true;
    private BluetoothGatt gatt;
    /**
     * Created in the constructor with this connection as owner; it supplies the service and
     * characteristic UUIDs and receives incoming data.
     */
    protected DeviceConfigManager connectionStrategy;
    private String deviceKey;
    protected String deviceModel;
    protected String mac;
    protected String wifiMac;
    protected String deviceOldModel;
    protected String deviceThirdModel;
    protected boolean paused = false;
    protected boolean scanRequested = false;
    protected String advertisedMac;
    protected String advertisedName;
    protected boolean modelLogEnabled = false;
    /**
     * 0 after disconnect, 1 once connectDevice2 starts a connect, 2 after notifications are
     * enabled; isConnected checks for 2.
     */
    private int connectState = 0;
    private boolean inConfig = false;
    /**
     * Reused by each delayed reconnect; it calls connectDevice2, so subclass overrides of that
     * method take effect.
     */
    private Runnable reconnectTask = new ConnectDeviceTask(this);
    protected int reconnectCount = 0;
    protected int maxReconnectCount = 0;

    /**
     * Starts at 20 until onMtuChanged stores the value the stack reports.
     */
    private int mtu = 20;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic logCharacteristic;
    /**
     * Zero-length array used only as a monitor, so disconnect's disconnect-close-null sequence on
     * gatt runs as one step.
     */
    private final byte[] gattLock = new byte[0];

    public DeviceConnection() {
        this.connectionStrategy = new DeviceConfigManager(this);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setDeviceThirdModel(String deviceThirdModel) {
        this.deviceThirdModel = deviceThirdModel;
    }

    public void setDeviceOldModel(String deviceOldModel) {
        this.deviceOldModel = deviceOldModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setInConfig(boolean inConfig) {
        this.inConfig = inConfig;
    }

    public String getMac() {
        return this.mac;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

    public int getMtu() {
        return mtu;
    }

    public BluetoothGattCharacteristic getLogCharacteristic() {
        return logCharacteristic;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public boolean isScanRequested() {
        return scanRequested;
    }

    /**
     * Unregisters from the manager first, then disconnects with autoReconnect cleared, so a later
     * handleDisconnected removes rather than reconnects.
     */
    public void disconnectAndRemove() {
        BleLogger.debug(TAG, "disConnectAndRemoveMyself");
        BleConnectManager.instance().removeDeviceConnection(this);
        disconnectActive();
    }

    protected void onConnectFailed()
    {
        disconnect();
    }

    /**
     * Pending send data is dropped and the disconnect reported before autoReconnect chooses
     * between reconnecting and removal.
     */
    public void handleDisconnected()
    {
        BleConnectManager.instance().removeDeviceSendData(this.mac);
        BleConnectManager.instance().sendDeviceConnected(this.mac, false);
        if (this.autoReconnect)
            reconnectDevice();
        else
            disconnectAndRemove();
    }

    public void onWriteFailed() {
    }

    public int getConnectState() {
        return this.connectState;
    }

    public boolean isConnected() {
        return this.connectState == 2;
    }

    /**
     * The GATT is touched only when the adapter is enabled and gatt is non-null, but the config
     * run is always stopped and scanRequested and connectState always reset.
     */
    public void disconnect() {
        BleLogger.debug(TAG, "disConnect");
        synchronized (gattLock) {
            if (BleConnectManager.instance().btAdapterEnable() && (this.gatt != null)) {
                // The order is disconnect, clear the cached services, close, then null the field,
                // so later calls skip this block.
                this.gatt.disconnect();
                BleLogger.debug(TAG, "disConnect refreshDeviceCache : " + refreshDeviceCache());
                this.gatt.close();
                this.gatt = null;
            }
        }

        if (this.connectionStrategy != null)
            this.connectionStrategy.stopConfig();

        this.scanRequested = false;
        this.connectState = 0;
    }

    /**
     * Clears autoReconnect before disconnecting, so the link stays down when handleDisconnected
     * runs.
     */
    public void disconnectActive()
    {
        BleLogger.debug(TAG, "disConnectActive");
        this.autoReconnect = false;
        disconnect();
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public boolean isInConfig() {
        return inConfig;
    }

    public void setModelLogEnabled(boolean modelLogEnabled) {
        this.modelLogEnabled = modelLogEnabled;
    }

    public void setScanRequested(boolean scanRequested) {
        this.scanRequested = scanRequested;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public void setMaxReconnectCount(int maxReconnectCount) {
        this.maxReconnectCount = maxReconnectCount;
    }

    /**
     * Does nothing while a connect is in flight (state 1); otherwise it tears the link down and
     * reruns connectDevice2 after 3 seconds on the shared executor.
     */
    protected void reconnectDevice()
    {
        if (this.connectState == 1) {
            BleLogger.debug(TAG, "reConnectDevice connectStatus STATUS_CONNECTING");
            return;
        }

        disconnect();
        ThreadPool.getExecutor().withDelay(3L, TimeUnit.SECONDS).execute(this.reconnectTask);
    }

    public int getConfigType() {
        return Constant.CONFIG_TYPE_WJL;
    }

    /**
     * On success it requests a 512-byte MTU on Lollipop and later, leaving characteristic setup to
     * onMtuChanged; older versions set up at once. A failure status goes to onConnectFailed, and a
     * null gatt does nothing.
     */
    public void onServicesDiscovered(int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleLogger.debug(TAG, "发现服务成功、设置mtu");
            if (this.gatt != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gatt.requestMtu(512);
                } else {
                    setupCharacteristics();
                }
            }
        } else {
            BleLogger.debug(TAG, "onServicesDiscovered error : " + status);
            onConnectFailed();
        }
    }

    /**
     * Looks up the service and its write, log and notify characteristics by UUIDs from the config
     * manager. A missing write or log characteristic is only logged; the link counts as connected
     * only if notifications on the notify characteristic can be enabled, and otherwise it fails.
     */
    private void setupCharacteristics() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UUID.fromString(this.connectionStrategy.getUuidA00A()));
            if (service != null) {
                this.writeCharacteristic = service.getCharacteristic(UUID.fromString(this.connectionStrategy.getUuidB002()));
                if (this.writeCharacteristic == null) {
                    BleLogger.debug(TAG, "未发现WriteCharacteristic");
                }

                this.logCharacteristic = service.getCharacteristic(UUID.fromString(this.connectionStrategy.getUuidB006()));
                if  (this.logCharacteristic == null) {
                    BleLogger.debug(TAG, "未发现模块日志接收特征值");
                }

                this.notifyCharacteristic = service.getCharacteristic(UUID.fromString(this.connectionStrategy.getUuidB003()));
                if  (this.notifyCharacteristic == null) {
                    BleLogger.debug(TAG, "未发现NotifyCharacteristic");
                }

                boolean enabled = enableNotification(true, this.notifyCharacteristic);
                BleLogger.debug(TAG, "enableNotification : " + enabled);
                if (enabled) {
                    setConnectState(2);
                    BleConnectManager.instance().sendDeviceConnected(this.mac, true);
                    BleConnectManager.instance().sendConfigStatus(this.mac, SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_SUCCESS);
                } else {
                    onConnectFailed();
                }
            } else {
                BleLogger.debug(TAG, "未发现服务");
                onConnectFailed();
            }
        }
    }

    /**
     * Values from the characteristic with the getUuidB006 UUID go to onReceiveModelLog; all others
     * go to onReceiveData as data for this mac.
     */
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        BleLogger.debug(TAG, "onCharacteristicChanged：" + characteristic.getUuid()
                + "," + BleUtils.bytesToHex(characteristic.getValue()));
        if (characteristic.getUuid().equals(UUID.fromString(this.connectionStrategy.getUuidB006()))) {
            this.connectionStrategy.onReceiveModelLog(characteristic.getValue());
        } else {
            this.connectionStrategy.onReceiveData(this.mac, characteristic.getValue());
        }
    }

    /**
     * The MTU is stored and setup runs whatever the status, so a failed request still continues
     * with the value reported.
     */
    public void onMtuChanged(int mtu, int status) {
        BleLogger.debug(TAG, "onMtuChanged：" + status + "," + mtu);
        this.mtu = mtu;
        setupCharacteristics();
    }

    /**
     * Only a non-success status acts, through onWriteFailed, which does nothing here and is
     * overridden by subclasses.
     */
    public void onCharacteristicWrite (BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        if (data != null) {
            BleLogger.debug(TAG, "onCharacteristicWrite : " + status + "," + BleUtils.bytesToHex(data));
        } else {
            BleLogger.debug(TAG, "onCharacteristicWrite : " + status);
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            onWriteFailed();
        }
    }

    protected void restartScan() {
    }

    public void queryDeviceModelInfo(String thirdModel, String companyId) {
        BleConnectManager.instance().getDeviceModelInfoByThirdModel(this.mac, thirdModel, companyId);
    }

    public boolean writeData2(byte[] data) {
        return BleConnectManager.instance().writeData(data, this);
    }

    /**
     * Android runs one GATT operation at a time, so notifications on the log characteristic are
     * enabled only after the notify characteristic's descriptor write completes.
     */
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        BleLogger.debug(TAG, "onDescriptorWrite : " + descriptor.getCharacteristic().getUuid() + "," + status);
        if (descriptor.getCharacteristic().getUuid().equals(UUID.fromString(this.connectionStrategy.getUuidB003()))) {
            BleLogger.debug(TAG, "enableNotification 日志接收特征值: " + enableNotification(true, this.logCharacteristic));
        }
    }

    /**
     * Takes the GATT handle from the manager and marks the state as connecting; progress then
     * arrives through onConnectionStateChange.
     */
    protected void connectDevice2() {
        BleLogger.debug(TAG, "connectDevice");
        this.gatt = BleConnectManager.instance().connectDevice(this.mac);
        this.connectState = 1;
    }

    /**
     * Reflection failures are caught and reported as false, so disconnect carries on either way.
     */
    private boolean refreshDeviceCache()
    {
        if (this.gatt != null) {
            try {
                // hidden BluetoothGatt.refresh() clears the cached services
                Method localMethod = this.gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    return ((Boolean) localMethod.invoke(this.gatt)).booleanValue();
                }
            } catch (Exception localException) {
                localException.printStackTrace();
                BleLogger.info(TAG, "refreshDeviceCache error : " + localException.getMessage());
            }
        }
        return false;
    }

    /**
     * Turns on local notification delivery, then writes ENABLE_NOTIFICATION_VALUE to the first
     * non-null descriptor when the characteristic has the notify property, and returns that
     * write's result. A null gatt or characteristic, a failed local setting, or no notify property
     * gives false.
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic chara) {
        if ((this.gatt == null) || (chara == null)) {
            return false;
        }
        boolean success = this.gatt.setCharacteristicNotification(chara, enable);
        if (!success) {
            return false;
        }
        for (BluetoothGattDescriptor clientConfig : chara.getDescriptors()) {
            if (clientConfig != null) {
                // 判断是否具备通知属性
                int properties = chara.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    continue;
                }
                boolean result = gatt.writeDescriptor(clientConfig);
                BleLogger.debug(TAG, "enableNotification ret : " + result);

                return result;
            }
        }

        return false;
    }

    public void notifyConnectionState(boolean connected) {
        BleConnectManager.instance().onConnectionStateChangeForControl(this.mac, connected);
    }

    /**
     * A non-success status counts as a disconnect whatever newState is; on success, connected
     * starts service discovery, disconnected goes to handleDisconnected, and other states are
     * ignored.
     */
    public void onConnectionStateChange(int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                BleLogger.debug(TAG, "设备连接上 开始扫描服务 : " + this.mac);
                if (gatt != null) {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                BleLogger.debug(TAG, "设备断开连接");
                handleDisconnected();
            }
        } else {
            BleLogger.debug(TAG, "onConnectionStateChange received: " + status);
            handleDisconnected();
        }
    }

    public void sendConfigStatus2(SteshBleManager.ConfigMessage message) {
        BleConnectManager.instance().sendConfigStatus(this.mac, message);
    }

    public void onDeviceModelInfo(DeviceModelInfo modelInfo) {
        if (this.connectionStrategy != null)
            this.connectionStrategy.sendModelInfo(modelInfo);
    }

    public void onDeviceMessage(DeviceConfig deviceConfig) {
        if (this.connectionStrategy != null)
            this.connectionStrategy.sendSearchRequest(deviceConfig);
    }

    /**
     * Stamps the response with this connection's mac before forwarding it to the manager.
     */
    public void onDeviceInfoReceived(DeviceSearchRspInfo searchRsp)
    {
        searchRsp.setMac(this.mac);
        BleConnectManager.instance().onReceiveDeviceInfo(searchRsp);
    }

    /**
     * The device-event hooks do nothing here; DeviceControlConnection overrides them.
     */
    public void onDeviceFault(String fault) {

    }

    public void onDeviceReport(String report) {

    }

    public void onDeviceReset() {

    }

    public void onDeviceStatus(String status, boolean online) {

    }

    /**
     * Forwards module log bytes only when modelLogEnabled is set; otherwise it returns false and
     * sends nothing.
     */
    public boolean sendModelLogData(byte[] data) {
        if (this.modelLogEnabled) {
            return BleConnectManager.instance().sendReceiveModelLogData(data, this);
        }

        return false;
    }

    /**
     * Base matching accepts every scan result and every model; subclasses narrow it.
     */
    public boolean matches(String advertisedName, String advertisedMac, String wifiMac) {
        return true;
    }

    public boolean matchesModel(String model, String oldModel) {
        return true;
    }

    /**
     * Stores the advertised name and MAC and passes them, with the model, to the config manager.
     */
    public void setScanInfo(String adName, String adMac, String model) {
        this.advertisedName = adName;
        this.advertisedMac = adMac;
        if (this.connectionStrategy != null) {
            this.connectionStrategy.setConfigInfo(adName, adMac, model);
        }
    }

    public void writeDataList(List<byte[]> list) {
        BleConnectManager.instance().writeData(list, this);
    }
}
