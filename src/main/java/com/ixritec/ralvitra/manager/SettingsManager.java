package com.ixritec.ralvitra.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 服务进程的设置(如文件日志开关与路径)，保存在服务进程的SharedPreferences中
 */
public class SettingsManager {

    private static final String FILE_NAME = "ralvitra_sp_settings";

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取设置
     *
     * @param key          键
     * @param defaultValue 没有设置时的值，其类型即设置的类型(Boolean或String)
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue) {
        if (preferences == null || !preferences.contains(key)) {
            return defaultValue;
        }
        return (T) preferences.getAll().get(key);
    }

    /**
     * 保存设置
     */
    public static void save(String[] keys, Object[] values) {
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < keys.length; i++) {
            if (values[i] instanceof Boolean) {
                editor.putBoolean(keys[i], (Boolean) values[i]);
            } else {
                editor.putString(keys[i], (String) values[i]);
            }
        }
        editor.apply();
    }
}
