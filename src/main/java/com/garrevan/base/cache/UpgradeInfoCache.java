/*
 * Caches upgrade information per device uuid as DeviceState objects in a static HashMap, so every
 * instance shares it. Entries come either from a JSON object or from a DeviceVersion bean, with
 * the same fields mapped for both. Each store replaces any earlier entry for that uuid. An empty
 * or null uuid is never stored, removed or found.
 */
package com.garrevan.base.cache;

import android.text.TextUtils;

import com.garrevan.base.domain.DeviceState;
import com.garrevan.base.domain.DeviceState.FirmwareInfo;
import com.garrevan.base.domain.DeviceState.ModuleInfo;
import com.garrevan.base.util.Logger;
import com.ixritec.ralvitra.bean.export.DeviceVersion;
import com.ixritec.ralvitra.bean.export.DeviceVersion.DevVer;
import com.ixritec.ralvitra.bean.export.DeviceVersion.ModVer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpgradeInfoCache {

	private static final String TAG = "e";

	private static UpgradeInfoCache instance = null;

	private static Map<String, DeviceState> cache = new HashMap<String, DeviceState>();

	private UpgradeInfoCache() {
	}

	/**
	 * Lazy creation with no locking.
	 */
	public static UpgradeInfoCache getInstance() {
		if (instance == null) {
			instance = new UpgradeInfoCache();
		}
		return instance;
	}

	public void remove(String deviceUuid) {
		if (!TextUtils.isEmpty(deviceUuid) && cache.containsKey(deviceUuid)) {
			cache.remove(deviceUuid);
		}
	}

	/**
	 * Maps "cancel" to type (default -1), "info" to deviceKey, "newVer" to moduleVersion and "ver"
	 * to version, plus "ts" to reportTime for the device part only. optString gives "" for missing
	 * strings. If neither "device" nor "module" is present, an empty DeviceState is still stored.
	 */
	public void cacheFromJson(String deviceUuid, JSONObject upinfo) {
		if (upinfo == null) {
			Logger.logWarn(TAG, "升级信息为空");
			return;
		}

		JSONObject devinfo = upinfo.optJSONObject("device");
		JSONObject modinfo = upinfo.optJSONObject("module");
		DeviceState infoState = new DeviceState();
		if (devinfo != null) {
			FirmwareInfo devUpInfo = new FirmwareInfo();
			devUpInfo.setType(devinfo.optInt("cancel", -1));
			devUpInfo.setDeviceKey(devinfo.optString("info"));
			devUpInfo.setModuleVersion(devinfo.optString("newVer"));
			devUpInfo.setVersion(devinfo.optString("ver"));
			devUpInfo.setReportTime(devinfo.optString("ts"));
			infoState.setFirmwareInfo(devUpInfo);
		}

		if (modinfo != null) {
			ModuleInfo modUpInfo = new ModuleInfo();
			modUpInfo.setType(modinfo.optInt("cancel", -1));
			modUpInfo.setDeviceKey(modinfo.optString("info"));
			modUpInfo.setModuleVersion(modinfo.optString("newVer"));
			modUpInfo.setVersion(modinfo.optString("ver"));
			infoState.setModuleInfo(modUpInfo);
		}

		// With an empty uuid the parsed state is built and then dropped.
		if (!TextUtils.isEmpty(deviceUuid)) {
			if (cache.containsKey(deviceUuid)) {
				cache.remove(deviceUuid);
			}
			cache.put(deviceUuid, infoState);
		}
	}  
	
	/**
	 * Same field mapping as cacheFromJson, using the bean's getters. A null version returns
	 * without logging and keeps any existing entry.
	 */
	public void cacheFromVersion(String deviceUuid, DeviceVersion version) { 
	    if (version == null) { 
            return;
        } 
        
        DevVer dver = version.getDevice();
	    ModVer mver = version.getModule();
	    DeviceState infoState = new DeviceState();
	    if (dver != null) {
	        FirmwareInfo devUpInfo = new FirmwareInfo();
	        devUpInfo.setType(dver.getCancel());
	        devUpInfo.setDeviceKey(dver.getInfo());
	        devUpInfo.setModuleVersion(dver.getNewVer());
	        devUpInfo.setVersion(dver.getVer());
	        devUpInfo.setReportTime(dver.getTs()); 
	        infoState.setFirmwareInfo(devUpInfo);
	    }

	    if (mver != null) {
	        ModuleInfo modUpInfo = new ModuleInfo();
	        modUpInfo.setType(mver.getCancel());
	        modUpInfo.setDeviceKey(mver.getInfo());
	        modUpInfo.setModuleVersion(mver.getNewVer());
	        modUpInfo.setVersion(mver.getVer()); 
	        infoState.setModuleInfo(modUpInfo);
	    }

	    if (!TextUtils.isEmpty(deviceUuid)) {
	        if (cache.containsKey(deviceUuid)) {
	            cache.remove(deviceUuid);
	        }
	        cache.put(deviceUuid, infoState);
	    } 
	} 

	/**
	 * Returns null when the uuid is empty or has no cached entry.
	 */
	public DeviceState getUpgradeInfo(String deviceUuid) {
		DeviceState state = null;
		if (!TextUtils.isEmpty(deviceUuid) && cache.containsKey(deviceUuid)) {
			state = cache.get(deviceUuid);
		}
		return state;
	}
}
