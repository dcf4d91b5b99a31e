/*
 * Keeps one in-memory list of devices for the current user, plus a separate list of locally added
 * devices, and calls registered listeners when the main list changes. loadLocalDevices rebuilds
 * the list from the database and fills in catalog data. It keeps only devices whose type resources
 * are registered or can be prepared. updateDevices and updateDevice merge SDK device records into
 * the list, write the changes to the database and set each device's online state. Most methods
 * that read or change the main list lock on it, but localDevices and listeners are used without a
 * lock.
 */
package com.garrevan.garrevan.service;

import android.content.ContentValues;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.helper.DeviceResourceLoader;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.garrevan.adapter.DeviceStatusHelper;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Category;
import com.ixritec.ralvitra.bean.export.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager2
{
    private static final String LOG_TAG = "a";

    /**
     * Holder idiom: the JVM initialises this nested class, and so creates the single instance, the
     * first time getInstance reads the field.
     */
    private static class SingletonHolder {
        private static DeviceManager2 instance = new DeviceManager2();
    }

    /**
     * Called in registration order by notifyListeners. Nothing in this class removes entries.
     */
    private List<ChangeListener> listeners = new ArrayList<>();

    /**
     * Main device list, and also the monitor that the synchronized blocks lock on. setDevices
     * replaces it with the caller's list.
     */
    private List<BaseDevice> devices = new ArrayList<>();

    /**
     * Kept apart from the main list. findDevice searches it only when the main list has no match.
     */
    private List<BaseDevice> localDevices = new ArrayList<>();

    private DeviceManager2() {
    }

    /**
     * Copies only the fields listed here into a new object. Other state, such as the online flag
     * and status, starts with BaseDevice's own defaults.
     */
    private BaseDevice copyDevice(BaseDevice d) {
        BaseDevice rst = new BaseDevice();
        rst.setId(d.getId());
        rst.setName(d.getName());
        rst.setFirmware(d.getFirmware());
        rst.setProduct(d.getProduct());
        rst.setModel(d.getModel());
        rst.setModelId(d.getModelId());
        rst.setFirstShow(d.isFirstShow());
        rst.setDefaultDevice(d.isDefaultDevice());
        rst.setPid(d.getPid());
        rst.setResVer(d.getResVer());
        rst.setOrder(d.getOrder());
        rst.setLanPin(d.getLanPin());
        rst.setMac(d.getMac());
        rst.setAuthLevel(d.getAuthLevel());
        return rst;
    }

    public static DeviceManager2 getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * No duplicate check, so the same id can appear twice. findLocalDevice then returns the first
     * one.
     */
    public void addLocalDevice(BaseDevice device){
        localDevices.add(device);
    }

    /**
     * Each device's view containers are cleared before the list is emptied, so no containers are
     * left for devices the list no longer holds.
     */
    public void clearLocalDevices(){
        for (BaseDevice device: localDevices){
            DeviceViewManager.clearContainers(device);

        }
        localDevices.clear();
    }



    public boolean isEmpty() {
        synchronized (devices) {
            if (devices.size() == 0)
                return true;
            return false;
        }
    }

    /**
     * Exact, case-sensitive id match. Returns null when nothing matches.
     */
    public BaseDevice findLocalDevice(String deviceId){
        for (BaseDevice device : localDevices) {
            if (device.getId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Needs UserSession.currentUser to be set, because groups and then devices are loaded by its
     * uid. Listeners see the list emptied, then one notification per database row as the list is
     * rebuilt.
     */
    public void loadLocalDevices() {
        LogUtils.logError(LOG_TAG, "初始化本地设备列表");

        DBUtil.getInstance().loadGroups(UserSession.currentUser.getUid());

        // This local list shadows the localDevices field. It holds database rows, not locally
        // added devices.
        List<BaseDevice> localDevices = DBUtil.getInstance().getDevices(UserSession.currentUser.getUid());
        synchronized (devices) {
            devices.clear();
            notifyListeners();

            Category category;

            for (BaseDevice d : localDevices) {
                // Works on a copy, so the catalog overrides below do not change the object the
                // database returned.
                BaseDevice device = copyDevice(d);
                // Devices whose id passes the prefix check are marked online and given a made-up
                // status message. It has the same "as"/"from"/"cmd" shape as a posted status.
                if (DeviceHelper.isValidPrefix(device.getId())) {
                    device.setOnline(true);
                    // 含有在线标识
                    JSONObject deviceInfo = new JSONObject();
                    JSONObject deviceStatus = new JSONObject();
                    try {
                        //在线状态
                        deviceStatus.put("101", 0);
                        //网络信号值
                        deviceStatus.put("102", -1);
                        deviceInfo.put("as", deviceStatus);
                        deviceInfo.put("from", device.getId());
                        deviceInfo.put("cmd", "post");
                        device.setStatus(deviceInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                //根据缓存的设备表更新设备列表
                category = ProductCatalog.getInstance().getCategoryByCode(device.getModelId());
                if (category != null) {
                    device.setFirmware(category.getFirm());
                    device.setProduct(category.getProduct());
                    device.setModel(category.getModel());
                }
                // A device whose type is neither registered nor preparable is left out of the
                // in-memory list. Its database row is not touched.
                if (DeviceTypeManager.getInstance().getDeviceType(device.getModelId()) != null) {
                    // 已下载
                    devices.add(device);
                } else if (DeviceResourceLoader.prepareDeviceRes(device.getFirmwareFileName()
                        , device.getModelKey(), device.getModelId())) {
                    devices.add(device);
                    // Registers the newly prepared type as Normal. Later rows with the same
                    // modelId then take the first branch instead of preparing resources again.
                    DeviceType dt = new DeviceType(device.getModelId()
                            , device.getResVer(), device.getModelKey()
                            , DeviceType.Status.Normal, false);
                    dt.setFolder(device.getModelKey());
                    DeviceTypeManager.getInstance().addDeviceType(dt);
                }
                // Runs for every row, including rows that were left out. Listeners can therefore
                // be called with no visible change.
                notifyListeners();
            }
        }

        //加载本地缓存 普通用户本地数据
        IRDeviceGlobal.loadSavedRids(devices);
    }

    /**
     * Listeners run one after another on the caller's thread, inside whatever lock the caller
     * holds.
     */
    public void notifyListeners() {
        for(ChangeListener listener : listeners)
            listener.onDevicesChanged();
    }

    /**
     * Sorts by order, highest first: orders 1, 5, 3 become 5, 3, 1. Arrays.sort on objects is
     * stable, so devices with equal order keep their relative position. The snapshot array is
     * taken before the lock.
     */
    public void sortDevices() {
        BaseDevice[] orderDevices = new BaseDevice[devices.size()];
        devices.toArray(orderDevices);

        Arrays.sort(orderDevices, new Comparator<BaseDevice>() {
            @Override
            public int compare(BaseDevice lhs, BaseDevice rhs) {
                if (lhs.getOrder() > rhs.getOrder())
                    return -1;

                if (lhs.getOrder() < rhs.getOrder())
                    return 1;

                return 0;
            }
        });

        // Listeners are notified twice, once with the list empty and once with it refilled in
        // sorted order.
        synchronized (devices) {
            devices.clear();
            notifyListeners();
            Collections.addAll(devices, orderDevices);
            notifyListeners();
        }
    }

    /**
     * No copy is made. The caller's list becomes the manager's list, so later changes to either
     * show in both.
     */
    public void setDevices(ArrayList<BaseDevice> devices) {
        synchronized (this.devices) {
            this.devices = devices;
        }
    }

    /**
     * True as soon as any device id passes the prefix check.
     */
    public boolean hasActiveDevice() {
        synchronized (devices) {
            for (BaseDevice device : devices) {
                if (DeviceHelper.isValidPrefix(device.getId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Removes the first device whose id matches exactly. If that device reports isPidOne, it also
     * removes every device that reports isPidUnknown and whose pid equals the removed id.
     */
    public void removeDevice(String id) {
        if (id == null)
            return;

        synchronized (devices) {
            boolean bPidOne = false;
            for (BaseDevice device : devices) {
                String deviceId = device.getId();
                if (deviceId.equals(id)) {
                    if (device.isPidOne())
                        bPidOne = true;
                    // The loop must break right after removing. Going on with the for-each after
                    // changing the list would throw ConcurrentModificationException.
                    devices.remove(device);
                    break;
                }
            }

            if (bPidOne) {
                // Matches are collected first and removed together with removeAll, for the same
                // iteration reason.
                List<BaseDevice> toBeRemove = new ArrayList<>();
                for (BaseDevice device : devices) {
                    if (device.isPidUnknown() && device.getPid().equals(id))
                        toBeRemove.add(device);
                }

                devices.removeAll(toBeRemove);
            }
        }
    }

    /**
     * Wraps around. With three devices, position 2 gives index 0. A device not in the list gives
     * indexOf -1, which is below size-1 in a non-empty list, so the first device is returned.
     */
    public BaseDevice getNextDevice(BaseDevice device) {
        synchronized (devices) {
            int pos = devices.indexOf(device);
            if (pos < devices.size() - 1)
                return devices.get(pos + 1);
            else
                return devices.get(0);
        }
    }

    /**
     * The main list is searched case-insensitively and first. localDevices is searched
     * case-sensitively, only when the main list has no match.
     */
    public BaseDevice findDevice(String id) {
        if (id == null)
            return null;

        BaseDevice device = null;
        synchronized (devices) {
            for (BaseDevice find : devices) {
                if (find.getId().equalsIgnoreCase(id)) {
                    device = find;
                    break;
                }
            }
        }

        if (device == null) {
            for (BaseDevice find : localDevices) {
                if (find.getId().equals(id)) {
                    device = find;
                    break;
                }
            }
        }

        return device;
    }


    /**
     * Removes "MT-" from the stored MAC before a case-insensitive comparison. The argument is
     * compared as given.
     */
    public BaseDevice findDeviceByMac(String mac){
        if (mac == null)
            return null;

        synchronized (devices) {
            for (BaseDevice find : devices) {
                String findMac = find.getMac();
                if (findMac != null && findMac.replace("MT-","").equalsIgnoreCase(mac))
                    return find;
            }
        }
        return null;
    }

    /**
     * Iterates the copy from getDevices. A null alias always yields null.
     */
    public BaseDevice findDeviceByCode(String alias){
        for (BaseDevice device: getDevices()){
            if ( (alias != null) && (alias.equals(device.getAlias())) )
                return device;
        }
        return null;
    }

    /**
     * Reuses or creates an entry for each incoming device and collects the results in incoming
     * order. Known types are then downloaded in one batch. Devices missing from the input are
     * hidden in the database, and the list is replaced by the collected entries.
     */
    public void updateDevices(List<Device> devList) {
        List<BaseDevice> newDevices = new ArrayList<>();
        List<DeviceType> devTypeList = new ArrayList<>();
        BaseDevice baseDevice;
        for (Device device: devList) {
            // The lock is taken once per incoming device, so other threads can change the list
            // between devices.
            synchronized (devices) {
                // findDevice also searches localDevices, so a local entry can be reused here and
                // end up in the main list.
                baseDevice = findDevice(device.getDid());
                if (baseDevice == null) {
                    baseDevice = new BaseDevice();
                    ListViewHelper.copyDeviceInfo(device, baseDevice);
                    DBUtil.getInstance().saveDevice(baseDevice, UserSession.currentUser.getUid());
                    devices.add(baseDevice);
                    // The status query is sent only when networkCheckFlag is off and the device is
                    // online either remotely or on the LAN.
                    if (!AppConfig.networkCheckFlag &&
                            (device.isOnline() || device.isLanOnline())) {
                        RalvitraSDK.getMessageManager().queryDeviceStatus(device.getDid());
                    }
                } else {
                    ContentValues values = new ContentValues();
                    // NEW is set to "0" on every update of a device already known.
                    values.put("NEW", "0");
                    // CANBLECON is written only when the stored authLevel differs from the
                    // incoming bluetooth value. authLevel is then set to that value below.
                    if (baseDevice.getAuthLevel() != device.getIsBluetooth()){
                        values.put("CANBLECON",device.getIsBluetooth());
                    }
                    // A null stored name or resVer counts as a match. Only when name, resVer and
                    // order all match is nothing beyond NEW (and CANBLECON) written.
                    if ((baseDevice.getName() == null || baseDevice.getName().equals(device.getName())) &&
                            (baseDevice.getResVer() == null || baseDevice.getResVer().equals(device.getResVer())) &&
                            baseDevice.getOrder() == device.getOrder()) {
                        DBUtil.getInstance().updateDevice(baseDevice.getId(), values, UserSession.currentUser.getUid());
                    } else {
                        values.put("NAME", device.getName());
                        values.put("VERSION", device.getResVer());
                        values.put("ORDERNO", device.getOrder());
                        DBUtil.getInstance().updateDevice(baseDevice.getId(), values, UserSession.currentUser.getUid());
                        // The device is marked cancelled only when a stored non-null name changes.
                        if (baseDevice.getName() != null && !baseDevice.getName().equals(device.getName()))
                            baseDevice.setCancelled(true);
                    }
                    baseDevice.setName(device.getName());
                    baseDevice.setLanPin(device.getLanPin());
                    baseDevice.setResVer(device.getResVer());
                    baseDevice.setPid(device.getPid());
                    baseDevice.setOrder(device.getOrder());
                    baseDevice.setFirstShow(false);
                    baseDevice.setShared(device.isOld());
                    baseDevice.setLanOnline(device.isLanOnline());

                    baseDevice.setCardRemain(device.getShowTime());
                    baseDevice.setAuthLevel(device.getIsBluetooth());

                    if (device.isOnline()) {
                        DeviceStatusHelper.setDeviceOnlineState(device.getDid(), true, false);
                    } else {
                        DeviceStatusHelper.setDeviceOfflineState(baseDevice, true);
                    }
                }
                // Types that are already known are collected for one batch download after the
                // loop, instead of one download per device.
                if (DeviceTypeManager.getInstance().hasDeviceType(baseDevice)) {
                    devTypeList.add(DeviceTypeManager.getInstance().getDeviceType(baseDevice.getModelId()));
                }
                newDevices.add(baseDevice);
            }
        }

        if (!devTypeList.isEmpty()) {
            DeviceResourceLoader.downloadDevicesZip(devTypeList);
        }

        // 遍历安装设备列表，判断在现有设备列表中的剔除掉
        synchronized (devices) {
            // Devices missing from the incoming list are hidden in the database, not deleted.
            // Example: current A, B and incoming B, C hides A, and the list becomes B, C.
            for (BaseDevice device : devices) {
                boolean bBelong = false;
                for (Device machDevice : devList) {
                    if (machDevice.getDid().equals(device.getId())) {
                        bBelong = true;
                        break;
                    }
                }

                if (!bBelong) {
                    DBUtil.getInstance().hideDevice(device.getId(), UserSession.currentUser.getUid());
                }
            }

            devices.clear();
            devices.addAll(newDevices); // 设备列表比对完成后，执行列表覆盖
        }

        // A one-shot refresh. After every device's state is set from its LAN flag, the flag is
        // cleared and the device types are refreshed.
        if (AppContext.refreshPending) {
            for (BaseDevice device : newDevices) {
                if (!device.isLanOnline()) {
                    DeviceStatusHelper.setDeviceOfflineState(device, false);
                } else {
                    DeviceStatusHelper.setDeviceOnlineState(device.getId(), false, false);
                }
            }

            AppContext.refreshPending = false;
            DeviceTypeManager.getInstance().refreshDeviceTypes();
        }
    }

    /**
     * Wraps backward. A device at index 0, or one not found (-1), gives the last device.
     */
    public BaseDevice getPreviousDevice(BaseDevice device)
    {
        synchronized (devices) {
            int pos = devices.indexOf(device);
            if (pos > 0)
                return devices.get(pos - 1);
            else
                return devices.get(devices.size() - 1);
        }
    }

    /**
     * Returns a shallow copy made by ArrayList.clone. Callers can iterate it freely, but the
     * BaseDevice objects are shared.
     */
    public ArrayList<BaseDevice> getDevices() {
        synchronized (devices) {
            return (ArrayList<BaseDevice>) ((ArrayList<BaseDevice>) devices).clone();
        }
    }

    /**
     * Exact, case-sensitive name match. Devices keep their list order.
     */
    public ArrayList<BaseDevice> getDevicesNamed(String name) {
        ArrayList<BaseDevice> devList = new ArrayList<>();
        synchronized (devices) {
            for (BaseDevice device : devices) {
                if (device.getName().equals(name))
                    devList.add(device);
            }
        }

        return devList;
    }

    /**
     * A null name always yields false. The comparison is null-safe on the device side.
     */
    public boolean hasDeviceNamed(String name) {
        if (name == null)
            return false;

        for (BaseDevice device : devices) {
            if (name.equals(device.getName()))
                return true;
        }

        return false;
    }

    /**
     * Single-device form of the per-device work in updateDevices. Differences: the status query is
     * sent only for remote online devices, a null name or resVer matches only null, a non-null MAC
     * is stored, all fields are copied over, and the type is downloaded right away.
     */
    public void updateDevice(Device device) {
        synchronized (devices) {

            BaseDevice findDevice = findDevice(device.getDid());
            if (findDevice == null) {
                findDevice = new BaseDevice();
                ListViewHelper.copyDeviceInfo(device, findDevice);
                DBUtil.getInstance().saveDevice(findDevice, UserSession.currentUser.getUid());
                devices.add(findDevice);
                if (!AppConfig.networkCheckFlag && device.isOnline()) {
                    RalvitraSDK.getMessageManager().queryDeviceStatus(device.getDid());
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("NEW", "0");

                if ((findDevice.getName() == null ? device.getName() == null : findDevice.getName().equals(device.getName())) &&
                        (findDevice.getResVer() == null ? device.getResVer() == null : findDevice.getResVer().equals(device.getResVer())) &&
                        findDevice.getOrder() == device.getOrder()) {
                    DBUtil.getInstance().updateDevice(findDevice.getId(), values, UserSession.currentUser.getUid());
                } else {
                    values.put("NAME", device.getName());
                    values.put("VERSION", device.getResVer());
                    values.put("ORDERNO", device.getOrder());
                    if (device.getMac() != null) {
                        values.put("MAC", device.getMac());
                    }
                    DBUtil.getInstance().updateDevice(findDevice.getId(), values, UserSession.currentUser.getUid());
                    if (findDevice.getName() != null && !findDevice.getName().equals(device.getName()))
                        findDevice.setCancelled(true);
                }
                ListViewHelper.copyDeviceInfo(device, findDevice);

                if (device.isOnline()) {
                    DeviceStatusHelper.setDeviceOnlineState(device.getDid(), true, false);
                } else {
                    DeviceStatusHelper.setDeviceOfflineState(findDevice, true);
                }
            }

            if (DeviceTypeManager.getInstance().hasDeviceType(findDevice))
                DeviceResourceLoader.downloadDeviceZip(DeviceTypeManager.getInstance().getDeviceType(findDevice.getModelId()));
        }
    }

    /**
     * A null listener is ignored. The same listener can be added more than once and is then called
     * once per registration.
     */
    public void addListener(ChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners are notified once per device while containers are cleared, then once more after
     * the list is emptied. All device types are removed as well.
     */
    public void clearDevices() {
        synchronized (devices) {
            for (BaseDevice device: devices){
                DeviceViewManager.clearContainers(device);
                notifyListeners();
            }
            devices.clear();
            notifyListeners();
            DeviceTypeManager.getInstance().removeAllDeviceTypes();
        }
    }

    /**
     * The callback carries no data. Implementations read the current state again, for example
     * through getDevices.
     */
    public interface ChangeListener {
        void onDevicesChanged();
    }
}
