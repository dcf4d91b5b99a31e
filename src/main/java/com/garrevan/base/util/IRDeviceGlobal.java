/*
 * Holds process-wide static state for infrared code libraries: a map from device id to rid, and a
 * list of parsed library JSON objects. `loadSavedRids` preloads both from `CacheManager` keys of
 * the form `ir_rcid_<deviceId>` and from the `IRLibrary` cache folder. `getIRLib` finds a device's
 * rid from the map, then the cache, then the device's status JSON. It returns the library with
 * that rid from memory, or reads it from disk once and keeps it. The remaining fields are flags
 * and values shared through these statics.
 */
package com.garrevan.base.util;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IRDeviceGlobal {
    public static String currentRid;
    public static String currentName;
    public static final String KEY_RID = "rid";
    public static final String KEY_AS = "as";
    public static final String KEY_RC_COMMAND = "rc_command";
    public static final String KEY_VERSION_SHORT = "v";
    public static final String KEY_ZIP = "zip";
    public static final String KEY_VERSION = "version";
    public static final String VALUE_ONE = "1";
    public static final String VALUE_ONE_ALT = "1";

    /**
     * Filled by both methods; an entry can hold an empty rid when it came from status JSON without
     * the rid field.
     */
    public static Map<String, String> deviceRidMap = new HashMap<String, String>();//条码
    /**
     * Searched linearly by each entry's "rid" field; both loaders check for an existing rid before
     * adding, to avoid duplicates.
     */
    public static List<JSONObject> loadedLibraries = new ArrayList<JSONObject>();
    public static boolean loaded = false;
    public static boolean updating = false;
    public static boolean initialized = false;
    public static String pendingRid = null;
    public static String currentSelfId = null;
    // 正在配码
    public static boolean isMatching = false;
    // 红外码库不可用、缺失
    public static boolean libraryDisabled = false;
    public static boolean libraryMissing = false;
    public static String libraryRequestParam = null;

    /**
     * For each device with a cached rid, reads `<rid>.json` only if no loaded library already has
     * that rid. The mapping is recorded even when the file is absent or unparsable. A null list is
     * ignored.
     */
    public static void loadSavedRids(List<BaseDevice> devices) {
        if (devices == null) {
            return;
        }
        boolean allowLoad = true;
        for (BaseDevice d : devices) {
            // Reset for each device, so one device's match does not block loading for the next.
            allowLoad = true;
            String savedRid = CacheManager.getString("ir_rcid_" + d.getId(), null);
            if (savedRid != null) {
                for (JSONObject item : IRDeviceGlobal.loadedLibraries) {
                    String rid = item.optString("rid", "");
                    if (rid.equals(savedRid)) {
                        allowLoad = false;
                        break;
                    }
                }
                if (allowLoad) {
                    String fileName = savedRid + ".json";
                    if (ImageStorageUtils.isCachedFileExists("IRLibrary",
                            fileName)) {
                        // The variable now holds the file's text, not its name.
                        fileName = ImageStorageUtils.readCachedText("IRLibrary", fileName);
                        JSONObject jItem = null;
                        try {
                            jItem = new JSONObject(fileName);
                        } catch (JSONException e) {
                            LogUtils.logWarn("loadDeviceIRLibrary", e.getMessage());
                        }
                        if (jItem != null) {
                            IRDeviceGlobal.loadedLibraries.add(jItem);
                        }
                    }
                }
                IRDeviceGlobal.deviceRidMap.put(d.getId(), savedRid);
            }
        }
    }

    /**
     * Returns null for a null device, for a device with no rid, or when no library matches its
     * rid.
     */
    public static JSONObject getIRLib(BaseDevice device) {
        JSONObject ret = null;
        if (device == null) {
            return ret;
        }
        String savedRid = null;
        // The cache is consulted only when the map lacks the device, so an existing map entry
        // takes precedence.
        if (!IRDeviceGlobal.deviceRidMap.containsKey(device.getId())) {
            savedRid = CacheManager.getString("ir_rcid_" + device.getId(), null);
            if (savedRid != null) {//保存缓存起来的ir rid
                IRDeviceGlobal.deviceRidMap.put(device.getId(), savedRid);//保存条码
            }
        }
        savedRid = IRDeviceGlobal.deviceRidMap.get(device.getId());
        LogUtils.logError("IRDeviceGlobal", "getIRLib sDeviceRidMap savedRid:" + savedRid);
        if (savedRid == null) {
            //判断动态属性中是否有条码
            JSONObject getStatusJson = device.getStatusJson();
            if (getStatusJson != null) {
                JSONObject as = getStatusJson.optJSONObject(IRDeviceGlobal.KEY_AS);
                if (null != as) {
                    // Defaults to "", so an `as` object without that field maps the device to an
                    // empty rid, which is also cached; the later lookup then seeks a library whose
                    // rid is "" and a file named `.json`.
                    savedRid = as.optString(Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(), "");
                    CacheManager.putAll(new String[]{"ir_rcid_" + device.getId()}, new String[]{savedRid});//保存下载条码
                    IRDeviceGlobal.deviceRidMap.put(device.getId(), savedRid);//保存条码
                }
            }
        }

        LogUtils.logError("IRDeviceGlobal", "getIRLib getStatus savedRid:" + savedRid);
        if (savedRid != null) {
            JSONObject jItem = null;
            for (JSONObject irLibrary : IRDeviceGlobal.loadedLibraries) {
                String rid = irLibrary.optString("rid", "");
                if (rid.equals(savedRid)) {
                    ret = irLibrary;
                    break;
                }
            }
            String fileName = savedRid + ".json";
            // Disk is read only when memory has no match; the parsed library is added to the list,
            // so later calls for that rid are served from memory.
            if (ret == null && ImageStorageUtils.isCachedFileExists("IRLibrary",
                    fileName)) {
                LogUtils.logError("IRDeviceGlobal", "load ir lib");
                fileName = ImageStorageUtils.readCachedText("IRLibrary", fileName);

                try {
                    jItem = new JSONObject(fileName);
                    ret = jItem;
                    IRDeviceGlobal.loadedLibraries.add(jItem);
                } catch (JSONException e) {
                    LogUtils.logWarn("IRDeviceGlobal", "getIRLib error:" + e.getMessage());
                }
            }
        } else {
            LogUtils.logWarn("IRDeviceGlobal", "getIRLib savedRid null");
        }
        return ret;
    }

    /**
     * Pairs each constant with a short key string returned by `getKey`.
     */
    public enum IR_YAOKAN_KEY_VERSION_1 {
        ON("on"),
        OFF("off"),
        AH("ah"),
        AR("ar"),
        AA("aa"),
        AD("ad"),
        AW("aw");

        private String mValue;

        IR_YAOKAN_KEY_VERSION_1(String value) {
            mValue = value;
        }

        public String getKey() {
            return mValue;
        }
    }
}
