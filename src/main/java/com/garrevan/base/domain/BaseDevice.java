/*
 * Holds one device's identity, connection flags, card text and a JSON status document whose "as"
 * object carries numeric string keys that mirror several fields. setOnline and setLanOnline write
 * their flags into "as" as they change. setStatus replaces the whole document and refills those
 * keys from the fields, the current user's unread-message count, the upgrade cache, the locale and
 * the Bluetooth adapter state. So online, lanOnline and connected should be set before setStatus
 * for the document to agree with them. applyPostCommand merges pushed "post" updates into the same
 * document, and asset-folder lookups decide isVirtual and isBuiltIn.
 */
package com.garrevan.base.domain;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.garrevan.base.R;
import com.garrevan.base.cache.UpgradeInfoCache;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备实体类
 */
public class BaseDevice {
    /**
     * Log tag used by the warnings in getCardRemainDays and getPermission.
     */
    protected static final String TAG = "c";
    /**
     * 设备id.
     */
    protected String deviceId;
    /**
     * 设备mac地址.
     */
    private String mac;
    /**
     * 设备名.
     */
    protected String name;
    /**
     * 设备modelid
     */
    protected String modelId;
    /**
     * 设备固件.
     */
    protected String firmware;
    /**
     * 品牌.
     */
    protected String product;
    /**
     * 型号.
     */
    protected String model;
    /**
     * 资源版本号.
     */
    protected String resVer;
    /**
     * 设备是否在线.
     */
    protected boolean online;
    /**
     * 设备授权pin.
     */
    protected String pin;
    /**
     * 局域网控制pin.
     */
    protected String lanPin;
    /**
     * 设备是否可通过局域网控制.
     */
    protected boolean lanOnline;
    /**
     * 首页上是否点击了一次这个设备.
     *
     * @see #isFirstShow()
     */
    protected boolean firstShow = true;
    protected String msgId;
    /**
     * 设备状态.<br/>
     */
    protected JSONObject status;
    /**
     * 用户可设置的排序.
     */
    protected int order;
    protected String bindTime;
    /**
     * 设备是否是默认设备.<br>
     */
    protected boolean defaultDevice = false;
    /**
     * 设备pid.
     */
    protected String pid = "0";
    /**
     * 查询设备详细情况失败.
     */
    protected boolean queryFailed = true;
    /**
     * Only set through setHost and read by isHost; nothing in the class derives it.
     */
    protected boolean host = false;
    /**
     * 分享的设备
     */
    protected boolean shared = false;
    /**
     * 上报三件套
     */
    private String reportKey, reportDvid, reportToken;
    /**
     * 情景模式设备与常规模式设备
     */
    protected boolean sceneMode = false;
    /**
     * 设备是否被注销.<br>
     *
     * @see #isCancelled()
     */
    private boolean cancelled;
    /**
     * 设备是否需要重新查询状态.
     */
    protected boolean needReQuery;
    /**
     * 标记此设备是否被该帐号隐藏了.
     */
    private boolean hidden;
    /**
     * 授权状态标志.
     */
    private int authLevel;
    private boolean ignored = false;
    /**
     * 设备连接状态.
     */
    protected boolean connected;
    /**
     * Stored and returned as given; no unit or range is enforced here.
     */
    private long timestamp;
    /**
     * ota更新状态数组.<br/>
     * 第二个值是状态.
     */
    protected JSONArray otaStatus;
    /**
     * 卡剩余时间描述
     */
    private String cardRemain;
    private String alias;
    /**
     * Boxed so that null means "not yet computed"; isVirtual stores its asset lookup here once and
     * reuses it.
     */
    private Boolean virtual;

    /**
     * IoT的设备对象.
     */
    public BaseDevice() {
        try {
            // Seeds an "as" object with seven numeric keys all set to "0", so putAsSetting,
            // setReportIds, applyPostCommand and getStatusJson find "as" before setStatus ever
            // supplies a real document.
            status = new JSONObject("{\"as\":{\"1001\":\"0\",\"1000\":\"0\",\"1002\":\"0\",\"1003\":\"0\",\"1007\":\"0\",\"3006\":\"0\",\"1009\":\"0\"}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备是否连接.
     *
     * @return 连接 true;
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * 判断当前用户是否是此设备的系统管理员.
     *
     * @return 是 true
     */
    public boolean isAdmin() {
        // Level 1 is the admin value documented on setAuthLevel; isBleDevice tests the same value,
        // so both return the same answer for a given device.
        return authLevel == 1;
    }

    /**
     * 设备是否被隐藏值是对当前帐号作隐藏.
     *
     * @return 隐藏 true
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * 卡设备是否过期.
     *
     * @return true 过期 false 没过期
     */
    public boolean isCardExpired() {
        /**
         * 当天过期也判断 0天都要判断为过期
         */
        return getCardRemainDays() <= 0;
    }

    /**
     * 是否是默认设备.
     *
     * @return 默认 true
     */
    public boolean isDefaultDevice() {
        return defaultDevice;
    }

    /**
     * 首页上是否点击了一次这个设备
     **/
    public boolean isFirstShow() {
        return firstShow;
    }

    /**
     * 标识设备的PID为1.
     *
     * @return 是 true
     */
    public boolean isPidOne() {
        // pid starts as "0"; after setPid(null) this and isPidUnknown would throw
        // NullPointerException.
        return pid.equals("1");
    }

    /**
     * 设备是否被忽略.
     *
     * @return 是 true
     */
    public boolean isIgnored() {
        return ignored;
    }

    /**
     * 此设备是否是网关设备.
     *
     * @return 是 true
     */
    public boolean isHost() {
        return host;
    }

    /**
     * 设备是否通过局域网可控制.
     *
     * @return 可以 true
     */
    public boolean isLanOnline() {
        return lanOnline;
    }

    /**
     * 是否被注销.
     *
     * @return 是 true
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * 设备是否需要重新查询状态.
     *
     * @return 是 true
     */
    public boolean isNeedReQuery() {
        return needReQuery;
    }

    /**
     * 此设备是否是分享设备.
     *
     * @return 是 true
     */
    public boolean isShared() {
        return shared;
    }

    /**
     * 设备原生状态是否在线.
     *
     * @return 在线 true
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * 标识设备是否查询成功.
     *
     * @return 成功 false
     */
    public boolean isQueryFailed() {
        return queryFailed;
    }

    /**
     * 设备pid既不是0也不是1.
     *
     * @return 是 true
     */
    public boolean isPidUnknown() {
        // For example "0" and "1" give false, while "2" or "" give true.
        return !pid.equals("0") && !pid.equals("1");
    }

    /**
     * 是否有可用的ota更新.
     *
     * @return 有升级 true
     */
    public boolean isOtaAvailable() {
        // Index 1 of otaStatus holds the state; a null or empty array means no update.
        if (otaStatus != null && otaStatus.length() != 0) {
            // optInt yields 0 when index 1 is missing or not numeric, so a one-element array
            // reports no update; states 0, 7 and 8 count as no update, and any other state, such
            // as 3, counts as available.
            if (otaStatus.optInt(1) != 0 && otaStatus.optInt(1) != 7 && otaStatus.optInt(1) != 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是情景模式设备.
     *
     * @return 是 true
     */
    public boolean isSceneMode() {
        return sceneMode;
    }

    public void setOtaStatus(JSONArray otaStatus) {
        this.otaStatus = otaStatus;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setDefaultDevice(boolean defaultDevice) {
        this.defaultDevice = defaultDevice;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setId(String id) {
        this.deviceId = id;
    }

    public void setLanPin(String lanPin) {
        this.lanPin = lanPin;
    }

    /**
     * Concatenates the LAN pin with itself, so "1234" gives "12341234" and a null pin gives
     * "nullnull".
     */
    public String getDoubledLanPin() {
        return lanPin + lanPin;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getLanPin() {
        return lanPin;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnline(boolean online) {
        // Key 1002 mirrors the cloud flag; key 1003 is "1" only when LAN control is up and the
        // device is offline, e.g. lanOnline true and online false gives 1003 "1".
        putAsSetting(String.valueOf(1002), online ? "1" : "0");
        if (isLanOnline()) {
            putAsSetting(String.valueOf(1003), online ? "0" : "1");
        } else {
            putAsSetting(String.valueOf(1003), "0");
        }
        this.online = online;
    }

    public String getModel() {
        return model;
    }

    public String getModelId() {
        return modelId;
    }

    public void setResVer(String resVer) {
        this.resVer = resVer;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public JSONArray getOtaStatus() {
        return otaStatus;
    }

    public String getPid() {
        return pid;
    }

    public String getPin() {
        return pin;
    }

    public String getProduct() {
        return product;
    }

    public String getResVer() {
        return resVer;
    }

    public String getCardRemain() {
        return cardRemain;
    }

    public JSONObject getStatusJson() {
        // Rewrites keys 1005, 1004 and 1006 from the stored report values first, undoing any
        // overwrite by applyPostCommand; the live document is returned, so callers' changes affect
        // this device.
        setReportIds(reportDvid, reportKey, reportToken);
        return status;
    }

    public String getFirmwareFileName() {
        // For example firmware "F", product "P", model "M" and resVer "2" give "F_P_M_2.zip"; null
        // parts appear as "null".
        return firmware + "_" + product + "_" + model + "_" + resVer + ".zip";
    }

    public boolean isFidsSupported() {
        // Supported only when "fids" is a non-empty array whose first element is not "-1".
        if (status.has("fids")) {
            JSONArray fids = status.optJSONArray("fids");
            if (fids != null && fids.length() != 0 && !fids.opt(0).toString().equals("-1")) {
                // For modelId "uudrvt", exactly ["0"] is unsupported, while ["0","5"] still
                // returns true.
                if ("uudrvt".equals(modelId) && fids.length() == 1 && "0".equals(fids.opt(0).toString())) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public String getBindTime() {
        return bindTime;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public int getCardRemainDays() {
        if (!TextUtils.isEmpty(cardRemain)) {

            // Only the text before the first "/" is examined.
            String remain = cardRemain.split("/")[0];
            // Text starting with the localized qian string returns -1, so isCardExpired reports
            // expired.
            if (remain.startsWith(AppContext.context.getString(R.string.qian))) {
                return -1;
            }
            if (remain.contains(AppContext.context.getString(R.string.day))) {
                // The digits before the localized day string are parsed, so text of the form "15"
                // followed by that string gives 15.
                int num = remain.indexOf(AppContext.context.getString(R.string.day));
                String days = remain.substring(0, num);
                try {
                    return Integer.parseInt(days);
                } catch (Exception e) {
                    LogUtils.logWarn(TAG, "getCardRemainDay err : " + e.getMessage());
                    // An unparseable number, a missing day string or an empty cardRemain all give
                    // Integer.MAX_VALUE, which isCardExpired treats as not expired.
                    return Integer.MAX_VALUE;
                }
            } else {
                return Integer.MAX_VALUE;
            }
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public void setFirstShow(boolean firstShow) {
        this.firstShow = firstShow;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getModelKey() {
        // Also the asset directory name that isBuiltIn looks for; getFirmwareFileName is this key
        // plus "_" + resVer + ".zip".
        return firmware + "_" + product + "_" + model;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getId() {
        return deviceId;
    }

    public String getDeviceId() {
        return getId();
    }

    /**
     * 是否是虚拟(体验)设备：资源内置在assets下以设备id命名的目录里.
     *
     * @return 是 true
     */
    public boolean isVirtual() {
        if (virtual == null) {
            // Computed on the first call only; a later setId does not change the cached answer.
            virtual = deviceId != null && hasAssetDir(deviceId);
        }
        return virtual;
    }

    /**
     * 是否是内置H5设备：页面内置在assets下以getModelKey()命名的目录里.
     *
     * @return 是 true
     */
    public boolean isBuiltIn() {
        // Not cached, so each call queries the asset manager again.
        return hasAssetDir(getModelKey());
    }

    /**
     * 是否是蓝牙设备：云端设备列表的isBluetooth(存为authLevel，数据库CANBLECON).
     *
     * @return 是 true
     */
    public boolean isBleDevice() {
        // Reads the same authLevel value that isAdmin reads.
        return authLevel == 1;
    }

    /**
     * 是否是wifi设备：云端没有标为蓝牙可控的设备.
     *
     * @return 是 true
     */
    public boolean isWifiDevice() {
        return !isBleDevice();
    }

    private static boolean hasAssetDir(String dir) {
        try {
            String[] files = AppContext.context.getAssets().list(dir);
            // An empty or null listing counts as no directory, as does an IOException.
            return files != null && files.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public void setLanOnline(boolean lanOnline) {
        // Key 1001 mirrors lanOnline, and key 1003 is forced to "0" while the device is online;
        // with online false, lanOnline true gives 1003 "1".
        putAsSetting(String.valueOf(1001), lanOnline ? "1" : "0");
        if (isOnline()) {
            putAsSetting(String.valueOf(1003), "0");
        } else {
            putAsSetting(String.valueOf(1003), lanOnline ? "1" : "0");
        }
        this.lanOnline = lanOnline;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * 设备是否需要重新查询状态.
     *
     * @param needReQuery 是 true
     */
    public void setNeedReQuery(boolean needReQuery) {
        this.needReQuery = needReQuery;
    }

    /**
     * 获取格式化后的mac地址,去掉"MT-"和":".
     *
     * @return 格式化的mac地址
     */
    public String getFormattedMac() {
        // For example "MT-AA:BB:CC" gives "AABBCC"; a null mac gives "" rather than null.
        return null != mac ? mac.replace("MT-", "").replace(":", "") : "";
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setQueryFailed(boolean queryFailed) {
        this.queryFailed = queryFailed;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setCardRemain(String cardRemain) {
        this.cardRemain = cardRemain;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void applyPostCommand(JSONObject object) throws JSONException {
        // Commands whose "cmd" is not "post" are ignored without error.
        if ("post".equals(object.optString("cmd"))) {
            if (object.has("as")) {
                JSONObject asJSonObject = object.getJSONObject("as");
                // Throws JSONException to the caller if the current status has no "as" object.
                JSONObject jsonSetting = status.getJSONObject("as");
                for (Iterator<String> iterator = asJSonObject.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    // Values are copied as strings, overwriting matching keys and leaving other
                    // keys in place.
                    jsonSetting.put(key, asJSonObject.getString(key));
                }
            }
            if (object.has("asc")) {
                JSONObject ascJSonObject = object.getJSONObject("asc");
                JSONObject jsonAsc = status.optJSONObject("asc");
                if (jsonAsc == null) {
                    // With no "asc" yet, the pushed object itself is stored, so later merges
                    // modify that same instance.
                    status.put("asc", ascJSonObject);
                } else {
                    for (Iterator<String> iterator2 = ascJSonObject.keys(); iterator2.hasNext(); ) {
                        String key = iterator2.next();
                        // Same overwrite-by-key merge as for "as", again copying values as
                        // strings.
                        jsonAsc.put(key, ascJSonObject.getString(key));
                    }
                }
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public void setHost(boolean isHost) {
        this.host = isHost;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSceneMode(boolean sceneMode) {
        this.sceneMode = sceneMode;
    }

    /**
     * 设置设备是否取消了.<br>
     *
     * @param cancelled 是 true
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getMac() {
        return mac;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getAuthLevel() {
        return authLevel;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * 设备是否被隐藏值是对当前帐号作隐藏.
     *
     * @param isHidden 隐藏 true
     */
    public void setHidden(boolean isHidden) {
        this.hidden = isHidden;
    }

    /**
     * 设置状态的as值.
     *
     * @param key   数字型key值
     * @param value 值
     */
    public void putAsSetting(String key, String value) {
        // No-op when status is null, when "as" is absent, or when CommonUtils.isDigitsOnly rejects
        // the key.
        if (status != null) {
            try {
                // getJSONObject throws rather than returning null, so a missing "as" ends in the
                // catch and nothing is written.
                final JSONObject jsonObject = status.getJSONObject("as");
                if (jsonObject != null) {
                    if (CommonUtils.isDigitsOnly(key)) {
                        jsonObject.put(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置上报用的dvid、key和token.
     *
     * @param dvid  dvid
     * @param key   key
     * @param token token
     */
    public void setReportIds(String dvid, String key, String token) {
        // The stored values are reapplied on every getStatusJson and setStatus call.
        this.reportDvid = dvid;
        this.reportKey = key;
        this.reportToken = token;
        try {
            // status must be non-null here; a missing "as" is printed and swallowed after the
            // fields are already stored.
            JSONObject jsonSetting = status.getJSONObject("as");
            if (jsonSetting != null) {
                // A null dvid or key becomes "", and a null token becomes "0".
                jsonSetting.put(String.valueOf(1005), (this.reportDvid == null ? "" : this.reportDvid));
                jsonSetting.put(String.valueOf(1004), (this.reportKey == null ? "" : this.reportKey));
                jsonSetting.put(String.valueOf(1006), (this.reportToken == null ? "0" : this.reportToken));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备是否连接.
     *
     * @param connected 连接 true
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * 设置设备授权等级.
     *
     * @param authLevel 0是普通用户，1是管理员
     */
    public void setAuthLevel(int authLevel) {
        this.authLevel = authLevel;
    }

    /**
     * 设置查询状态返回的数据，及状态字串.
     *
     * @param status 状态字串
     * @throws JSONException 异常
     */
    public void setStatus(JSONObject status) throws JSONException {
        // The given object becomes the status and is modified in place; queryFailed is cleared
        // before "as" is read, so a document without "as" throws yet leaves both changes applied.
        this.status = status;
        this.queryFailed = false;
        //查询状态返回的数据，补充一些信息，比如局域网在线等
        JSONObject asJson = status.getJSONObject("as");
        asJson.put(String.valueOf(1001), isLanOnline() ? "1" : "0");
        User user = AppContext.currentUser;
        String uid = user != null ? user.getUid() : null;
        // Counts unread "typeDevice" messages for this device, passing a null uid when no user is
        // signed in.
        int msgCnt = DBUtil.getInstance().countUnreadMsgs(deviceId, "typeDevice", uid);
        asJson.put(String.valueOf(1000), String.valueOf(msgCnt));
        // Key 1002 is "1" if reachable by cloud, LAN or direct connection; key 1003 is "1" only
        // for LAN-only, e.g. online false with lanOnline true gives both "1".
        asJson.put(String.valueOf(1002), (isOnline() || isLanOnline() || isConnected()) ? "1" : "0");
        asJson.put(String.valueOf(1003), (!isOnline() && isLanOnline()) ? "1" : "0");
        DeviceState deviceState = UpgradeInfoCache.getInstance().getUpgradeInfo(deviceId);
        boolean hasModuleVersion = deviceState != null && !TextUtils.isEmpty(deviceState.getModuleVersion());
        // Key 1009 is "1" when the upgrade cache holds a non-empty module version for this
        // deviceId.
        asJson.put(String.valueOf(1009), hasModuleVersion ? "1" : "0");
        asJson.put(String.valueOf(1010), AppContext.getLocale().toString());
        // BluetoothManager needs API 18; on older systems key 1011 is always "0", and elsewhere it
        // is "1" only if an adapter exists and is enabled.
        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothManager bluetoothManager = (BluetoothManager) AppContext.context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                asJson.put(String.valueOf(1011), "1");
            } else {
                asJson.put(String.valueOf(1011), "0");
            }
        } else {
            asJson.put(String.valueOf(1011), "0");
        }
        LogUtils.logError("report", "Init i guess dvid");
        // Report keys use the values from setReportIds with the same null defaults as there.
        asJson.put(String.valueOf(1005), this.reportDvid == null ? "" : this.reportDvid);
        asJson.put(String.valueOf(1004), this.reportKey == null ? "" : this.reportKey);
        asJson.put(String.valueOf(1006), this.reportToken == null ? "0" : this.reportToken);
    }

    public int getPermission(String permId) {
        // The result stays -1 on every path, including a null status or no "asc".
        int level = -1;
        if (status == null)
            return level;
        JSONObject asc = status.optJSONObject("asc");
        if (asc != null) {
            try {
                // 只检查权限是否已设置，返回值始终为-1
                asc.getInt(permId);
            } catch (JSONException e) {
                // Logged when the permission key is absent from "asc" or not an integer.
                LogUtils.logWarn(TAG, "dvid " + permId + " 未设置权限");
            }
        }
        return level;
    }

    @Override
    public String toString() {
        // status and otaStatus print as their JSON text; pin and lanPin are included as is.
        return "BaseDevice{" +
                "id='" + deviceId + '\'' +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", modelId='" + modelId + '\'' +
                ", firm='" + firmware + '\'' +
                ", product='" + product + '\'' +
                ", model='" + model + '\'' +
                ", resVer='" + resVer + '\'' +
                ", online=" + online +
                ", pin='" + pin + '\'' +
                ", lanPin='" + lanPin + '\'' +
                ", lanOnline=" + lanOnline +
                ", isFirstShow=" + firstShow +
                ", msgId='" + msgId + '\'' +
                ", status=" + status +
                ", order=" + order +
                ", bindTime='" + bindTime + '\'' +
                ", isDefault=" + defaultDevice +
                ", pid='" + pid + '\'' +
                ", otaStatus=" + otaStatus +
                ", queryFailed=" + queryFailed +
                ", needReQuery=" + needReQuery +
                ", isCard4gIsCancelled=" + isHidden() +
                ", host=" + host +
                '}';
    }

}
