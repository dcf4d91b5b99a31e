/*
 * Static helpers for the device list and IR settings. They test whether the signed-in user is a
 * host of a device, look devices up in DeviceManager2, and load icons and logos through
 * ProductCatalog, ConfigManager and ImageStorageUtils. moveItem reorders a list and saves each
 * changed sort order through DBUtil for the current user. applyIrConfig writes IR values into the
 * static fields of IRDeviceGlobal and sends status queries when they change.
 */
package com.garrevan.garrevan.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.ConfigManager;
import com.garrevan.view.domain.Config;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHelper {
    /**
     * Returns true when some entry's uid equals the signed-in user's openId and its host is 1; a
     * null or empty list gives false. UserSession.user must be set.
     */
    public static boolean containsHostUser(List<User> deviceUserList) {
        if (deviceUserList != null) {
            for (User deviceUser : deviceUserList) {
                if (UserSession.user.getOpenId().equals(deviceUser.getUid()) && deviceUser.getHost() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDeviceAvailable(String deviceId) {
        return DeviceManager2.getInstance().hasDeviceNamed(deviceId);
    }

    public static Drawable loadIcon(String key, boolean onOff) {
        return ProductCatalog.getInstance().getIconDrawable(key, onOff);
    }

    // Moves the item at curIndex by preIndex positions, shifting the items in between
    // and persisting the changed sort orders; returns the new orders keyed by device id.
    public static JSONObject moveItem(int preIndex, int curIndex, List<BaseDevice> dataList) {
        // A zero shift means no move, and the result is null rather than an empty object.
        if (preIndex == 0) {
            return null;
        }
        // newIndex must lie inside the list, e.g. curIndex 5 with preIndex 2 gives 3, and with
        // preIndex -2 gives 7.
        int newIndex = curIndex - preIndex;
        JSONObject json = new JSONObject();
        // The moving item is taken before the loops overwrite its slot.
        BaseDevice curItem = dataList.get(curIndex);
        synchronized (dataList) {
            // The item taking the place of the moving one gives up its order value first.
            BaseDevice newItem = dataList.get(newIndex);
            int newOrder = newItem.getOrder();
            curItem.setOrder(newOrder);
            DBUtil.getInstance().updateSort(curItem.getId(), newOrder, UserSession.user.getOpenId());
            try {
                // Moving up: each item between shifts one slot down and its order drops by 1, e.g.
                // curIndex 5 and newIndex 3 move item 4 to 5 and item 3 to 4.
                if (preIndex > 0) {
                    for (int i = curIndex; i > newIndex; --i) {
                        BaseDevice temp = dataList.get(i - 1);
                        int xorder = temp.getOrder() - 1;
                        temp.setOrder(xorder);
                        json.put(temp.getId(), xorder);
                        DBUtil.getInstance().updateSort(temp.getId(), xorder, UserSession.user.getOpenId());
                        dataList.set(i, temp);
                    }
                } else {
                    // Moving down: each item between shifts one slot up and its order rises by 1.
                    for (int i = curIndex; i < newIndex; i++) {
                        BaseDevice temp = dataList.get(i + 1);
                        int xorder = temp.getOrder() + 1;
                        temp.setOrder(xorder);
                        json.put(temp.getId(), xorder);
                        DBUtil.getInstance().updateSort(temp.getId(), xorder, UserSession.user.getOpenId());
                        dataList.set(i, temp);
                    }

                }
                // The moved item's entry goes into the result, and the item is placed at newIndex.
                json.put(curItem.getId(), newOrder);
                dataList.set(newIndex, curItem);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Returns null when ConfigManager has no config for the device's model; device itself must not
     * be null.
     */
    public static Bitmap loadLogo(BaseDevice device) {
        Config devConfig = ConfigManager.getConfig(device.getModel());
        if (devConfig != null) {
            return ImageStorageUtils.loadProductBitmap(device, devConfig.getLogo());
        }
        return null;
    }

    public static Bitmap loadBitmap(String model, boolean pull) {
        return ProductCatalog.getInstance().getIconBitmap(model, pull);
    }

    /**
     * Entries with an empty key or value are skipped. Only the CURRENT_THIRD_ID and
     * CURRENT_SELF_ID keys act; any other key is ignored.
     */
    public static void applyIrConfig(final BaseDevice device, final JSONObject kvMap) {
        if (device == null || kvMap == null) {
            return;
        }
        final String mmid = device.getId();
        Iterator<String> it = kvMap.keys();
        while (it.hasNext()) {
            //get the key
            String key = it.next();
            String value = kvMap.optString(key);
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            if (Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid().equals(key)) {
                //not ir library
                if (Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue().equals(value)) {
                    // The NONE value drops the device's saved library id and its cache entry
                    // "ir_rcid_" + id.
                    if (IRDeviceGlobal.deviceRidMap.containsKey(mmid)) {
                        IRDeviceGlobal.deviceRidMap.remove(mmid);
                        CacheManager.remove("ir_rcid_" + mmid);
                    }
                    continue;
                } else {
                    // While the library is disabled or marked missing, third-party ids are
                    // ignored.
                    if (IRDeviceGlobal.libraryDisabled || IRDeviceGlobal.libraryMissing) {
                        continue;
                    }
                    boolean isExist = ImageStorageUtils.isCachedFileExists("IRLibrary", value + ".json");
                    if (!isExist) {
                        // The missing flag stays set, so later ids are also skipped by the check
                        // above.
                        IRDeviceGlobal.libraryMissing = true;
                        continue;
                    }
                    String key2 = IRDeviceGlobal.deviceRidMap.get(mmid);
                    LogUtils.logInfo("handleIRlib", "savedRid" + key2);
                    // Only a new or changed id is stored and followed by a status query; a repeat
                    // of the saved id does nothing.
                    if ((key2 == null) || (value.equals(key2) == false)) {
                        LogUtils.logInfo("handleIRlib", "reset savedRid");
                        CacheManager.save(new String[]{}, new String[]{});
                        // save
                        IRDeviceGlobal.deviceRidMap.put(mmid, value);
                        RalvitraSDK.getMessageManager()
                                .queryDeviceStatus(mmid);
                    }
                }
            } else if (Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid().equals(key)) {
                // currentSelfId is one static field for all devices; a query is sent only when a
                // previous value exists and differs, and the first value is just stored.
                if (IRDeviceGlobal.currentSelfId != null && !value.equals(IRDeviceGlobal.currentSelfId)){
                    RalvitraSDK.getMessageManager().queryDeviceStatus(mmid);
                }
                IRDeviceGlobal.currentSelfId = value;
            }
        }
    }

    public static boolean isValidPrefix(String modelId) {
        // A null modelId gives false.
        return modelId != null && (modelId.startsWith("") || modelId.startsWith(""));
    }

}
