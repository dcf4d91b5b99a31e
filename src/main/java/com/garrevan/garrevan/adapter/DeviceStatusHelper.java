/*
 * Keeps in-memory device objects in step with connectivity events and JSON status messages from
 * the messaging SDK. Online and offline changes flip the remote or LAN flag on a device found
 * through DeviceManager2, send a broadcast, and refresh the view and account listeners. In
 * setDeviceOnlineState and setDeviceOfflineState the broadcast fires only when a flag actually
 * changes. Pushed updates merge their as values into the device's stored status JSON. Query
 * results first apply any gateway devs list and then go through applyDeviceStatus, which handles
 * acts, OTA state, faults and IR config. For shared devices, normalizeDeviceJson rewrites the
 * payload before anything else reads it.
 */
package com.garrevan.garrevan.adapter;

import android.text.TextUtils;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.helper.AccountManager;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.FaultHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析json数据
 */
public class DeviceStatusHelper {
    private static final String LOG_TAG = "";

    /**
     * Clears only the connected flag of every known device. setDeviceOffline notifies just for
     * devices that are already offline both remotely and on the LAN.
     */
    public static void setAllDevicesOffline() {
        for (BaseDevice device : DeviceManager2.getInstance().getDevices()) {
            setDeviceOffline(device);
        }
    }

    /**
     * Runs each device through the remote offline path and then the LAN offline path. Views
     * refresh, and offline broadcasts fire for any flag that was still set. Online flags are not
     * restored here.
     */
    public static void refreshAllDevices() {
        for (BaseDevice device : DeviceManager2.getInstance().getDevices()) {
            setDeviceOfflineState(device, true);
            setDeviceOfflineState(device, false);
        }
    }

    /**
     * Only the remote flag is cleared and LAN state stays. The account notification with a null id
     * is sent once after the loop, not once per device.
     */
    public static void setAllCloudOffline() {
        for (BaseDevice device : DeviceManager2.getInstance().getDevices()) {
            setDeviceOfflineState(device, true);
        }
        AccountManager.notifyDeviceStateChanged((String) null);
    }


    /**
     * 设置设备离线
     */
    public static void setDeviceOfflineState(BaseDevice device, boolean isRemoteNet) {
        // Devices whose id passes DeviceHelper.isValidPrefix are left as they are and get no view
        // refresh.
        if (device != null && DeviceHelper.isValidPrefix(device.getId())) {
            return;
        }
        if (device != null) {
            if (isRemoteNet) {
                // The remote and LAN flags are handled separately, so dropping one leaves the
                // other untouched. The 2006 broadcast goes out only when the flag was set, so
                // repeated calls stay quiet.
                if (device.isOnline()) {
                    device.setOnline(false);

                    BroadcastHandler.sendMsg(2006, device.getId());

                    LogUtils.logError(LOG_TAG, "Device [" + device);
                    JSONArray otaStatusAry = device.getOtaStatus();
                    if (otaStatusAry != null) {
                        try {
                            LogUtils.logError(LOG_TAG, "set Device otaStatus status TYPE_NOT_IN_UPGRADE");
                            // Overwrites index 1 of the stored OTA status array with 0 in place. A
                            // JSONException is only printed.
                            otaStatusAry.put(1, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (device.isLanOnline()) {
                    device.setLanOnline(false);

                    BroadcastHandler.sendMsg(2006, device.getId());

                    DeviceViewHelper.updateLanState(device.getId(), false);

                    LogUtils.logError(LOG_TAG, "Device [" + device + "] 在局域网下线");
                }
            }

            // The view manager's offline handling runs only once neither remote nor LAN
            // connectivity remains. It runs again on every call made while the device is in that
            // state.
            if (!device.isOnline() && !device.isLanOnline()) {
                DeviceViewManager.handleDeviceOffline(device);
            }

            DeviceViewHelper.refreshDeviceView(device);
        }
    }

    /**
     * Only the connected flag is cleared here. The broadcast, view refresh and account
     * notification happen only when the device is also offline both remotely and on the LAN.
     */
    public static void setDeviceOffline(BaseDevice device) {
        if (device != null) {
            device.setConnected(false);

            if (!device.isOnline() && !device.isLanOnline()) {
                BroadcastHandler.sendMsg(2006, device.getId());
                DeviceViewHelper.refreshDeviceView(device);
                AccountManager.notifyDeviceStateChanged(device.getId());
            }
        }
    }

    /**
     * Sets the connected flag and always notifies, without checking whether the flag was already
     * set.
     */
    public static void setDeviceOnline(BaseDevice device) {
        if (device != null) {
            device.setConnected(true);

            BroadcastHandler.sendMsg(2005, device.getId());
            DeviceViewHelper.refreshDeviceView(device);
            AccountManager.notifyDeviceStateChanged(device.getId());
        }
    }

    /**
     * Shared by query results and gateway sub-device entries. sysIdStr captures the payload before
     * acts is removed, so the 2082 broadcast carries the original text. The 2061 broadcast at the
     * end carries the edited object.
     */
    private static void applyDeviceStatus(BaseDevice device, JSONObject dataObj) throws JSONException {
        boolean isLocal = dataObj.optInt("", 0) == 1;
        String sysIdStr = dataObj.toString();
        device.setStatus(dataObj);

        //acts need to be processed at first !
        if (dataObj.has("acts")) {
            // acts is handled before the status is applied. It is then removed so that applyStatus
            // and the final broadcast do not see it.
            DeviceViewHelper.handleActs(device, dataObj.getJSONObject("acts"));
            dataObj.remove("acts");    //remove acts from status
        }

        // Makes sure key 3006 exists in as, defaulting it to "0" when the payload leaves it out.
        // An existing value is kept.
        JSONObject deviceObj = dataObj.getJSONObject("as");
        if (deviceObj != null) {
            if (!deviceObj.has(String.valueOf(3006))) {
                deviceObj.put(String.valueOf(3006), "0");
            }
        }

        DeviceViewManager.applyStatus(device, dataObj);

        DeviceViewManager.applyFullStatus(device, dataObj);

        if (dataObj.has("otaStatus")) {
            JSONArray otaStatus = dataObj.getJSONArray("otaStatus");
            if (otaStatus != null) {
                device.setOtaStatus(otaStatus);
            }
        }

        // A fault list goes to FaultHelper together with the local flag, and a non-null result
        // counts as a change that triggers the 9035 and 2082 broadcasts. Without fids, the heat
        // state is updated and attribute 1007 is reset to "0".
        if (dataObj.has("fids")) {
            JSONArray fidsArray = dataObj.optJSONArray("fids");
            boolean hasFaultChanged = false;
            hasFaultChanged = (FaultHelper.updateFaults(device, isLocal, fidsArray, false) != null);
            if (hasFaultChanged) {
                BroadcastHandler.sendMsg(9035, device.getId());
                BroadcastHandler.sendMsg(2082, sysIdStr);
                LogUtils.logError(LOG_TAG, "故障已从QueryDeviceMessage发送");
            }
        } else {
            DeviceViewHelper.updateHeatState(device, "", "");
            //清除故障
            device.putAsSetting(String.valueOf(1007), "0");
        }

        // IR config is read from the as object only for devices that ViewUtils marks as special.
        if (ViewUtils.isSpecialDevice(device)) {
            DeviceHelper.applyIrConfig(device, deviceObj);
        }
        BroadcastHandler.sendMsg(2061, dataObj.toString());
    }

    /**
     * Does nothing for an unknown id. On an offline-to-online change of the chosen channel, it
     * sends 2005 and queries status unless AppConfig.networkCheckFlag is set and this is not a
     * keep-alive. It also clears the connected flag and drops BLE unless
     * AppContext.keepBleConnection is set. View refresh and account notification run on every
     * call.
     */
    public static void setDeviceOnlineState(String deviceId, boolean isRemoteNet, boolean isKeepAlive) {
        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
        if (device != null) {
            if (isRemoteNet) {
                if (!device.isOnline()) {
                    device.setOnline(true);

                    BroadcastHandler.sendMsg(2005, deviceId);
                    // 2120 is sent only for a remote change that is not a keep-alive.
                    if(!isKeepAlive){
                    	BroadcastHandler.sendMsg(2120, deviceId);
                    }
                    if (!AppConfig.networkCheckFlag || isKeepAlive) {
                        RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                    }
                    device.setConnected(false);
                    if (!AppContext.keepBleConnection)
                        BleManager.getInstance().disconnect(device);

                    LogUtils.logError(LOG_TAG, "Device [" + deviceId + "");
                }
            } else {
                LogUtils.logWarn(LOG_TAG, "setDeviceOnline isLanOnline:" + device.isLanOnline());
                if (!device.isLanOnline()) {
                    // The shared flag comes from the LAN status code: exactly 2 marks the device
                    // shared, and any other value clears it. normalizeDeviceJson later reads this
                    // flag.
                    device.setShared(RalvitraSDK.getMessageManager().isDeviceLanOnline(device.getId()) == 2);
                    device.setLanOnline(true);

                    BroadcastHandler.sendMsg(2005, deviceId);
                    if (!AppConfig.networkCheckFlag || isKeepAlive) {
                        RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                    }
                    DeviceViewHelper.updateLanState(deviceId, true);
                    device.setConnected(false);
                    if (!AppContext.keepBleConnection)
                        BleManager.getInstance().disconnect(device);

                    LogUtils.logError(LOG_TAG, "Device [" + deviceId + "] 在局域网上线");
                }
            }
            DeviceViewHelper.refreshDeviceView(device);
            AccountManager.notifyDeviceStateChanged(device.getId());
        }
    }

    /**
     * 解析设备状态改变信息
     */
    public static void handleDeviceStatusUpdate(String pushDevId, String dataStr) throws JSONException {
        // Pushed updates for unknown ids are dropped.
        BaseDevice device = DeviceManager2.getInstance().findDevice(pushDevId);
        if (device == null) {
            return;
        }
        JSONObject dataObj = new JSONObject(dataStr);
        // Normalization runs before merging, so a shared device's values array has already been
        // rewritten into an object when the merge below reads it.
        normalizeDeviceJson(device, dataObj);

        // Each pushed as value is copied into the stored as object by key, overwriting old values
        // and keeping keys the push leaves out. Values are read with getString, so numbers are
        // stored as text.
        if (dataObj.has("as")) {
            JSONObject valueObj = dataObj.getJSONObject("as");
            JSONObject deviceValue = device.getStatusJson().getJSONObject("as");
            for (Iterator<String> keys = valueObj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                deviceValue.put(key, valueObj.getString(key));
            }
        }

        if (dataObj.has("")) {
            JSONObject valueObj = dataObj.getJSONObject("");
            // If the stored status lacks this object, the pushed one is stored whole. Otherwise it
            // is merged key by key in the same way as as.
            JSONObject deviceValue = device.getStatusJson().optJSONObject("");
            if (deviceValue == null) {
                device.getStatusJson().put("", valueObj);
            } else {
                for (Iterator<String> keys = valueObj.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    deviceValue.put(key, valueObj.getString(key));
                }
            }
        }
        boolean isLocal = dataObj.optInt("", 0) == 1;
        // The stored status is already merged before this check, so an ignored message still
        // changes stored values. Only the broadcast and the view updates are skipped.
        if (device.isLanOnline() && isLocal) {
            LogUtils.logError(LOG_TAG, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
            return;
        }
        BroadcastHandler.sendMsg(2061, dataStr);

        DeviceViewManager.applyStatus(device, dataObj);
        DeviceViewManager.applyStatusChange(device, dataObj);
    }

    /**
     * Adds a from tag when it is missing, unless device.isPidUnknown(), and then applies any devs
     * list. If as is missing, the device is marked query-failed and 2009 is sent. Otherwise the
     * full status is applied and 2004 is sent.
     */
    public static void handleQueryResult(String queryDevId, String dataStr) throws JSONException {
        BaseDevice device = DeviceManager2.getInstance().findDevice(queryDevId);
        if (device == null) {
            return;
        }
        JSONObject dataObj = new JSONObject(dataStr);
        if (!device.isPidUnknown() && !dataObj.has("from")) {
            dataObj.put("from", queryDevId);
        }
        normalizeDeviceJson(device, dataObj);

        applyDeviceList(dataObj);
        DeviceViewHelper.notifyUiUpdate();

        if (!dataObj.has("as")) {
            LogUtils.logWarn(LOG_TAG, "无效的查询结果返回.");
            device.setQueryFailed(true);

            BroadcastHandler.sendMsg(2009);
            return;
        }
        applyDeviceStatus(device, dataObj);
        BroadcastHandler.sendMsg(2004, queryDevId);
    }


    /**
     * 解析网关设备状态信息
     */
    private static void applyDeviceList(JSONObject dataObj) throws JSONException {
        // Each devs entry needs all three keys to be processed, and entries for unknown devices
        // are skipped.
        if (!dataObj.has("devs")) {
            return;
        }

        JSONArray devAry = dataObj.getJSONArray("devs");

        for (int i = 0; i < devAry.length(); i++) {
            JSONObject devObj = (JSONObject) devAry.get(i);

            if (devObj.has("") &&
                    devObj.has("online") &&
                    devObj.has("")) {
                BaseDevice device = DeviceManager2.getInstance().findDevice(devObj.getString(""));
                if (device != null) {
                    // Any non-zero online value counts as online. An online sub-device follows its
                    // gateway, found by the device's pid: it goes remote-online or LAN-online only
                    // if the gateway is, and nothing changes if the gateway is unknown. Offline
                    // clears LAN first, then remote.
                    boolean isOnline = devObj.getInt("online") != 0;
                    if (isOnline) {
                        BaseDevice gatewayDev = DeviceManager2.getInstance().findDevice(device.getPid());
                        if (gatewayDev != null) {
                            if (gatewayDev.isOnline()) {
                                setDeviceOnlineState(device.getId(), true, false);
                            }
                            if (gatewayDev.isLanOnline()) {
                                setDeviceOnlineState(device.getId(), false, false);
                            }
                        }
                    } else {
                        DeviceStatusHelper.setDeviceOfflineState(device, false);
                        DeviceStatusHelper.setDeviceOfflineState(device, true);
                    }
                    // Status is applied whether the entry is online or offline.
                    applyDeviceStatus(device, devObj);
                }
            }
        }
    }

    /**
     * Writes one attribute into the stored status, and only when attId is all digits. A missing
     * nested object makes getJSONObject throw, and that exception is only printed.
     */
    public static void updateDeviceAttribute(BaseDevice device, String attId, String value) {
        if (device == null) {
            return;
        }

        JSONObject statusObj = device.getStatusJson();
        if (statusObj != null) {
            try {
                JSONObject deviceVal = statusObj.getJSONObject("");
                if (deviceVal != null) {
                    if (CommonUtils.isDigitsOnly(attId)) {
                        deviceVal.put(attId, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites only a non-local payload of a shared device that carries a values array. For
     * example, values [{dvid:"1",value:"on"}] becomes the object {"1":"on"} and values is removed.
     */
    private static void normalizeDeviceJson(BaseDevice device, JSONObject dataObj) throws JSONException {
        boolean isLocal = dataObj.optInt("", 0) == 1;

        if (!device.isShared() || isLocal || !dataObj.has("values")) {
            return;
        }

        JSONObject deviceObj = new JSONObject();
        JSONArray deviceAry = dataObj.getJSONArray("values");
        for (int i = 0; i < deviceAry.length(); i++) {
            JSONObject valObj = (JSONObject) deviceAry.get(i);
            deviceObj.put(valObj.getString("dvid"), valObj.getString("value"));
        }
        dataObj.remove("values");

        dataObj.put("", deviceObj);

        if (dataObj.has("acts")) {
            // Renames actsid to did and leftTime to left. A missing source key becomes an empty
            // string through optString.
            JSONObject actsObj = dataObj.getJSONObject("acts");
            actsObj.put("did", actsObj.optString("actsid"));
            actsObj.put("left", actsObj.optString("leftTime"));

            actsObj.remove("actsid");
            actsObj.remove("leftTime");
        }


        //处理fids
        String fidsStr = dataObj.optString("fids");
        // fids arrives as comma-separated text that is rejoined, wrapped in brackets and parsed,
        // so "3,7" becomes [3,7]. A missing or empty fids is left as it is.
        if (!TextUtils.isEmpty(fidsStr)) {
            String[] fidsValStrs = fidsStr.split(",");
            StringBuilder fidsSb = new StringBuilder();
            fidsSb.append("[");
            for (int i = 0; i < fidsValStrs.length; i++) {
                fidsSb.append(fidsValStrs[i]);
                if (i < fidsValStrs.length - 1) {
                    fidsSb.append(",");
                }
            }
            fidsSb.append("]");

            JSONArray fidsJson = new JSONArray(fidsSb.toString());
            dataObj.put("fids", fidsJson);
        }
    }
}
