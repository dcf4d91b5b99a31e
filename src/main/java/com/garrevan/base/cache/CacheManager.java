/*
 * Reads and writes one private SharedPreferences file named "cloudwindow" through static methods,
 * and restores the saved user and device settings into AppContext. The static prefs field is set
 * only by init or saveDeviceInfo, so one of them must run first. Until then every getter returns
 * its default, and removeKey and putAll log a warning and return false. remove, save and getString
 * just forward to removeKey, putAll and getString2.
 */
package com.garrevan.base.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.Logger;
import com.ixritec.ralvitra.util.export.Constant;

public class CacheManager {
	private static String TAG = "a";
	private static SharedPreferences prefs; 

	/**
	 * Restores the saved user into AppContext.currentUser, rebuilds the third-party user, and sets
	 * the user type, which defaults to 1 when no "userType" is stored.
	 */
	public static void init() {
		prefs = AppContext.context.getSharedPreferences("cloudwindow", Context.MODE_PRIVATE);
		String name = prefs.getString("username", null);
		String uid = prefs.getString("userId", null);

		// The stored userId is the lookup key when present. For example, uid null and username
		// "bob" loads by USER_NAME with key "bob".
		DBUtil.KeyType keyType = DBUtil.KeyType.UID;
		String cacheKey = uid;
		if (cacheKey == null) {
			// no user id stored yet, fall back to the login name
			keyType = DBUtil.KeyType.USER_NAME;
			cacheKey = name;
		}

		if (name != null) {
			AppContext.currentUser.setLoginName(name);
		}

		// Login state starts false on every init; saveDeviceInfo is what sets it to true.
		AppContext.loggedIn = false;

		DBUtil.getInstance().loadUser( AppContext.currentUser, keyType, cacheKey);

		String tpUsername = prefs.getString("third_username", null);
		String tpPassword = prefs.getString("third_password", null);

		// A third-party user exists only when both name and password are stored; otherwise any
		// earlier one is cleared to null.
		if (tpUsername != null && tpPassword != null) {
			AppContext.thirdPartyUser = new User(tpUsername, tpPassword);
		} else {
			AppContext.thirdPartyUser = null;
		}
		AppContext.currentUser.setType(Constant.USER_LOGIN_TYPE.valueOf(prefs.getInt("userType", 1)));
	}

	/**
	 * Fetches prefs again, so this works without init and also leaves prefs set for the other
	 * methods. The device id and pin come from prefs (null if never stored), while uuid and group
	 * name come from the caller.
	 */
	public static void saveDeviceInfo(String deviceUuid, String pairGroupName) {
		prefs = AppContext.context.getSharedPreferences("cloudwindow", Context.MODE_PRIVATE);

		String deviceId = prefs.getString("DEVICE_ID", null);
		String pincode = prefs.getString("DEVICE_PIN", null);
		
		AppContext.loggedIn = true;
		AppContext.deviceSettings.setDeviceId(deviceId);
		AppContext.deviceSettings.setPin(pincode);
		AppContext.deviceSettings.setDeviceUuid(deviceUuid);
		AppContext.deviceSettings.setPairGroupName(pairGroupName);
	}

	/**
	 * commit writes synchronously and its result is ignored. Once prefs is set this returns true
	 * even when the key did not exist.
	 */
	public static boolean removeKey(String key) {
		if (prefs == null) {
			Logger.logWarn(TAG, "CacheManager未初始化，无法删除key:" + key);
			return false;
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
		return true;
	}
	
	public static boolean remove(String key) {
		return removeKey(key);
	}

	/**
	 * 获取某个key的长整型值
	 * 
	 * @param key
	 */
	public static long getLong(String key) {
		// 0 is returned both before init and for a missing key, so a caller cannot tell those
		// cases from a stored 0.
		if (prefs == null) {
			return 0;
		}
		return prefs.getLong(key, 0);
	}

	/**
	 * 以一定的key-value对方式写入cache信息
	 * 
	 * @param keys
	 *            cache的key数组
	 * @param values
	 *            cache的value数组
	 * @return 是否成功写入
	 */
	public static boolean putAll(String[] keys, Object[] values) {
		// The warning joins every key with a trailing comma; for keys {"a","b"} it reads "a,b,".
		if (prefs == null) {
			StringBuilder sb = new StringBuilder();
			for (String key : keys) {
				sb.append(key).append(",");
			}
			Logger.logWarn(TAG, "CacheManager未初始化，无法添加key:" + sb.toString());
			return false;
		}
		// On a length mismatch nothing is written at all.
		if (keys.length != values.length) {
			return false;
		}

		SharedPreferences.Editor editor = prefs.edit();
		// Only String, Boolean, Integer, Long and Float are stored. A value of any other type, or
		// null, is skipped with no error, and the method still returns true.
		for (int i = 0; i < keys.length; i++) {
			if (values[i] instanceof String) {
				editor.putString(keys[i], (String) values[i]);
			} else if (values[i] instanceof Boolean) {
				editor.putBoolean(keys[i], (Boolean) values[i]);
			} else if (values[i] instanceof Integer) {
				editor.putInt(keys[i], (Integer) values[i]);
			} else if (values[i] instanceof Long) {
				editor.putLong(keys[i], (Long) values[i]);
			} else if (values[i] instanceof Float) {
				editor.putFloat(keys[i], (Float) values[i]);
			}
		}
		editor.commit();

		return true;
	}

	public static boolean save(String[] keys, Object[] values) {
		return putAll(keys, values);
	}

	/**
	 * 获取某个key的字符串值
	 * 
	 * @param key
	 * @param defVal
	 */
	public static String getString2(String key, String defVal) {
		if (prefs == null) {
			return defVal;
		}
		return prefs.getString(key, defVal);
	}

	public static String getString(String key, String defVal) {
		return getString2(key, defVal);
	}

	/**
	 * 获取某个key的布尔值
	 * 
	 * @param key
	 * @param defVal
	 */
	public static boolean getBoolean(String key, boolean defVal) {
		if (prefs == null) {
			return defVal;
		}
		return prefs.getBoolean(key, defVal);
	}

	/**
	 * 获取某个key的整型值
	 * 
	 * @param key
	 */
	public static int getInt(String key) {
		// A missing key, or a call made before init, gives 0.
		return getInt(key, 0);
	}

	public static int getInt(String key, int defVal) {
		if (prefs == null) {
			return defVal;
		}
		return prefs.getInt(key, defVal);
	}
}
