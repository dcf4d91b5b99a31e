/*
 * Holds one device's identity, pairing, connectivity and hierarchy data as a mutable bean, plus a
 * JSON status object that the constructor seeds with an "as" map whose entries are all the string
 * "0". Guess values passed to setGuess are kept in three fields and written into that "as" map.
 * getStatus writes them again on every call, so a status object swapped in through setStatus picks
 * them up on its next read if it has an "as" map. Hierarchy checks read the pid string: "1" gives
 * a gateway, the default "0" gives neither a gateway nor a sub device, and any other value gives a
 * sub device. Fault and online checks derive booleans from status and from int fields.
 */
package com.ixritec.ralvitra.bean.export;

import com.ixritec.ralvitra.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    /**
     * Log tag used by getDvidAuth when an entry under the "asc" status object cannot be read as an
     * int.
     */
    protected static final String TAG = "Device";

    // 绑定时间
    protected String bindTime;

    // 设备id
    protected String did;

    // 排序
    protected int order;

    /**
     * Only reported through isHost and toString, and written only by setHost.
     */
    protected boolean host = false;

    // 是否旧机型
    protected boolean isOld = false;

    // 是否是虚拟设备
    protected boolean isVirtual = false;

    // 是否是局域网在线
    protected boolean lanOnline;

    // 型号id
    protected String modelId;

    // 厂家
    protected String firm;
    // 产品
    protected String product;
    // 型号
    protected String model;

    // 资源版本号
    protected String resVer;

    // 是否在线
    protected int online;

    // 局域网密码
    protected String lanPin;

    /**
     * Kept apart from lanPin and read only through getPin; toString prints both.
     */
    protected String pin;

    // 是否默认设备
    protected boolean isDefault = false;

    // 是否首次显示
    protected boolean isFirstShow = true;

    // 是否查询失败
    protected boolean queryFailed = true;
    // 是否需要重新查询
    protected boolean needReQuery;

    // 设备自定义的名称
    protected String name;

    protected String msgId;
    /**
     * Non-null after construction unless the seed JSON fails to parse or setStatus is given null;
     * getDvidAuth checks for null, while hasFault and setGuess expect it to be non-null.
     */
    protected JSONObject status;
    /**
     * Child device list from setDevs; the reference is stored as given, not copied.
     */
    private List<Device> devs;

    private String sid;

    // 父设备的Id
    protected String pid = "0";

    /**
     * Stored as given by setOtaStatus and printed by toString; no method here reads its entries.
     */
    protected JSONArray otaStatus;
    /**
     * Separate from isGateway, which looks only at pid; this int is reached only through
     * getGateway and setGateway.
     */
    private int gateway;
    private String showTime;

    /**
     * An int, not a boolean: isCanBleControl is true only for exactly 1, so the default 0 or any
     * other value means false.
     */
    private int isBluetooth = 0;
    /**
     * Starts as an empty string rather than null, so getMac returns "" until setMac is called.
     */
    private String mac = "";
    private boolean isH5 = false;

    /**
     * Changed only through setNameChanged; setName does not touch it.
     */
    private boolean nameChanged; // 是否修改了名称
    // 猜测结果
    private String guessKey;
    private String guessProduct;
    private String guessResult;

    /**
     * <p>设备的发现时间</p>
     */
    private long findTime;

    /**
     * Seeds status with an "as" object so that setGuess and getStatus find an "as" map on a new
     * instance; a parse failure is only printed and leaves status null.
     */
    public Device() {
        try {
            status = new JSONObject("{\"as\":{\"1001\":\"0\",\"1000\":\"0\",\"1002\":\"0\",\"1003\":\"0\",\"1007\":\"0\",\"3006\":\"0\",\"1009\":\"0\"}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBindTime() {
        return bindTime;
    }

    public List<Device> getDevs() {
        return devs;
    }

    public String getDid() {
        return did;
    }

    /**
     * <p>获取权限</p>
     *
     * @param dvid DVID
     */
    public int getDvidAuth(String dvid) {
        // A null status yields -1 before any lookup.
        if (status == null) return -1;
        JSONObject asc = status.optJSONObject("asc");
        if (asc != null) {
            try {
                // Reads the entry as an int; a missing key or a value that cannot be turned into
                // an int throws JSONException, which is logged with the dvid instead of being
                // passed on.
                asc.getInt(dvid);
            } catch (JSONException e) {
                Logger.error(TAG, "dvid " + dvid + " 未设置权限");
            }
        }
        return -1;
    }

    public long getFindTime() {
        return findTime;
    }

    public String getFirm() {
        return firm;
    }

    public String getFolderName() {
        // Joins the three strings with underscores: firm "f", product "p" and model "m" give
        // "f_p_m", and getZipFileName builds on the same prefix.
        return firm + "_" + product + "_" + model;
    }

    public String getFullLanPin() {
        // Repeats lanPin once, so "1234" becomes "12341234".
        return lanPin + lanPin;
    }

    public int getGateway() {
        return gateway;
    }

    public int getIsBluetooth() {
        return isBluetooth;
    }

    public String getLanPin() {
        return lanPin;
    }

    public String getMac() {
        return mac;
    }

    public String getModel() {
        return model;
    }

    public String getModelId() {
        return modelId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getName() {
        return name;
    }

    public int getOnline() {
        return online;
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

    public String getShowTime() {
        return showTime;
    }

    public String getSid() {
        return sid;
    }

    public JSONObject getStatus() {
        // Writes the stored guess fields into status again before returning, so the "as" map shows
        // the latest setGuess values even if status was replaced through setStatus after that
        // call.
        setGuess(guessKey, guessProduct, guessResult);
        return status;
    }

    public String getZipFileName() {
        // Same prefix as getFolderName, followed by resVer and ".zip": "f", "p", "m" and "2" give
        // "f_p_m_2.zip".
        return firm + "_" + product + "_" + model + "_" + resVer + ".zip";
    }

    public boolean hasFault() {
        // A fault needs a "fids" array whose first element is not -1: [] and [-1] give false and
        // [3] gives true. Only the first element is checked, so [-1, 3] also gives false, and a
        // "fids" value that is not an array gives false.
        if (status.has("fids")) {
            JSONArray err = status.optJSONArray("fids");
            if (err != null && err.length() != 0 && !err.opt(0).toString().equals("-1")) {
                return true;
            }
        }
        return false;
    }

    public boolean isCanBleControl() {
        return isBluetooth == 1;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isFirstShow() {
        return isFirstShow;
    }

    /**
     * <p>网关</p>
     *
     * @return 网关
     */
    public boolean isGateway() {
        // Reads pid, not the gateway field, so the default "0" gives false.
        return pid.equals("1");
    }

    public boolean isH5() {
        return isH5;
    }

    public boolean isHost() {
        return host;
    }

    public boolean isLanOnline() {
        return lanOnline;
    }

    public boolean isNameChanged() {
        return nameChanged;
    }

    public boolean isNeedReQuery() {
        return needReQuery;
    }

    public boolean isOld() {
        return isOld;
    }

    public boolean isOnline() {
        // Only the exact value 1 counts as online; 0 and every other int give false.
        return online == 1;
    }

    public boolean isQueryFailed() {
        return queryFailed;
    }

    /**
     * The default pid "0" therefore gives false, while any parent id other than "0" or "1" gives
     * true.
     */
    public boolean isSubDevice() {
        // 不是网关设备和主设备
        return !pid.equals("0") && !pid.equals("1");
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setDevs(List<Device> devs) {
        this.devs = devs;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setFindTime(long findTime) {
        this.findTime = findTime;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public void setFirstShow(boolean firstShow) {
        isFirstShow = firstShow;
    }

    public void setGateway(int gateway) {
        this.gateway = gateway;
    }

    /**
     * <p>设置 猜测的Key</p>
     *
     * @param key 猜测key
     */
    public void setGuess(String key, String product, String guess) {
        // Keeps the raw arguments so that getStatus can write them again later; nulls stay null in
        // these fields and are replaced only in the JSON.
        guessKey = key;
        guessProduct = product;
        guessResult = guess;
        try {
            // When status has no "as" object the JSON is left alone, although the fields above
            // have already been updated.
            JSONObject as = status.optJSONObject("as");
            if (as != null) {
                // A null key or product becomes an empty string and a null guess becomes "0", so
                // these entries are written as strings and never as null.
                as.put(String.valueOf(1005), null == key ? "" : key);
                as.put(String.valueOf(1004), null == product ? "" : product);
                as.put(String.valueOf(1006), null == guess ? "0" : guess);
            }
        } catch (JSONException e) {
            // Failures are printed, not rethrown; the guess fields were stored before the try.
            e.printStackTrace();
        }
    }

    public void setH5(boolean h5) {
        isH5 = h5;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public void setIsBluetooth(int isBluetooth) {
        this.isBluetooth = isBluetooth;
    }

    public void setIsOld(boolean isOld) {
        this.isOld = isOld;
    }

    public void setIsVirtual(boolean bool) {
        isVirtual = bool;
    }

    public void setLanOnline(boolean lanOnline) {
        this.lanOnline = lanOnline;
    }

    public void setLanPin(String lanPin) {
        this.lanPin = lanPin;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameChanged(boolean nameChanged) {
        this.nameChanged = nameChanged;
    }

    public void setNeedReQuery(boolean needReQuery) {
        this.needReQuery = needReQuery;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setOtaStatus(JSONArray otaStatus) {
        this.otaStatus = otaStatus;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setQueryFailed(boolean queryFailed) {
        this.queryFailed = queryFailed;
    }

    public void setResVer(String resVer) {
        this.resVer = resVer;
    }

    public void setShowTime(String showTime) {
        this.showTime = showTime;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setStatus(JSONObject status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Labels the output "BaseDevice" and prints some of the fields, with status as JSON text;
        // mac, sid, devs, gateway and the guess fields are left out.
        return "BaseDevice{" +
                "did='" + did + '\'' +
                ", name='" + name + '\'' +
                ", modelId='" + modelId + '\'' +
                ", firm='" + firm + '\'' +
                ", product='" + product + '\'' +
                ", model='" + model + '\'' +
                ", resVer='" + resVer + '\'' +
                ", online=" + online +
                ", pin='" + pin + '\'' +
                ", lanPin='" + lanPin + '\'' +
                ", lanOnline=" + lanOnline +
                ", isFirstShow=" + isFirstShow +
                ", msgId='" + msgId + '\'' +
                ", status=" + status +
                ", order=" + order +
                ", bindTime='" + bindTime + '\'' +
                ", isDefault=" + isDefault +
                ", pid='" + pid + '\'' +
                ", otaStatus=" + otaStatus +
                ", queryFailed=" + queryFailed +
                ", needReQuery=" + needReQuery +
                ", host=" + host +
                '}';
    }
}
