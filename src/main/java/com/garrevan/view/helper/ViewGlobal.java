/*
 * Holds view-wide state in one lazily created shared instance: the current view, a CloudDialog
 * task, a Dialog, a JSONArray, and two maps of string values keyed first by xml name, then by
 * variable name. The save flag on putValue, getValue and removeVarActions picks cache when true
 * and tempCache when false. Weather JSON is kept in memory and mirrored through CacheManager,
 * which also holds the weather and air-quality request times.
 */
package com.garrevan.view.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.VarAction;
import com.garrevan.view.api.ViewAdapterApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewGlobal {

    public static ViewAdapterApi host;
    public static Context context;

    private static ViewGlobal instance;

    private View view;
    private CloudDialog task = null;
    private Dialog dialog = null;
    private JSONArray jsonArray;
    private JSONObject weatherJson;
    private Map<String, Map<String, String>> cache = new HashMap<String, Map<String, String>>();
    private Map<String, Map<String, String>> tempCache = new HashMap<String, Map<String, String>>();

    private ViewGlobal() {
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static ViewGlobal getInstance() {
        if (instance == null) {
            instance = new ViewGlobal();
        }
        return instance;
    }

    /**
     * For putValue("city", "X", "main", true), an inner map for "main" is created in cache if
     * absent, then "city" maps to "X". A repeated name overwrites the earlier value.
     */
    public void putValue(String name, String value, String xmlName, boolean save) {
        Map<String, Map<String, String>> tempCache;
        if (save) {
            tempCache = cache;
        } else {
            tempCache = this.tempCache;
        }

        Map<String, String> map;
        if (tempCache.get(xmlName) == null) {
            map = new HashMap<String, String>();
        } else {
            map = tempCache.get(xmlName);
        }
        map.put(name, value);
        tempCache.put(xmlName, map);
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public View getView() {
        return view;
    }

    public CloudDialog getTask() {
        return task;
    }

    /**
     * Returns null both when xmlName has no inner map and when that map lacks name.
     */
    public String getValue(String name, String xmlName, boolean save) {
        Map<String, Map<String, String>> tempCache;
        if (save) {
            tempCache = cache;
        } else {
            tempCache = this.tempCache;
        }
        Map<String, String> map = tempCache.get(xmlName);
        if (map != null) {
            return map.get(name);
        }
        return null;
    }

    public JSONObject getWeather() {
        //如果内存中没有天气，从缓存中读取
        if (weatherJson == null) {
            // A missing key or unparseable text leaves weatherJson null, so the next call reads
            // the cache again.
            String str = CacheManager.getString("weather", null);
            if (str != null) {
                try {
                    weatherJson = new JSONObject(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return weatherJson;
    }

    public long getWeatherReqTime() {
        try {
            // setWeatherReqTime and setWeather store this key as a string; the default "0" gives 0
            // when absent. If parsing fails, the same key is read through getLong instead.
            return Long.valueOf(CacheManager.getString("weather_req_time", "0"));
        } catch (Exception e) {
            return CacheManager.getLong("weather_req_time");
        }
    }

    public long getAirQualityReqTime() {
        return CacheManager.getLong("air_quality_req_time");
    }

    public void setWeatherReqTime(long weatherReqTime) {
        CacheManager.putAll(new String[]{"weather_req_time"}, new String[]{String.valueOf(weatherReqTime)});
    }

    /**
     * Does nothing when actions is null. Otherwise it removes the name of each VarAction from the
     * inner map, stopping at the first VarAction if that map is missing.
     */
    public void removeVarActions(List<BaseAction> actions, String name, boolean save) {
        Map<String, Map<String, String>> tempCache;
        if (save) {
            tempCache = cache;
        } else {
            tempCache = this.tempCache;
        }
        if (actions != null) {
            Map<String, String> map = tempCache.get(name);
            for (BaseAction action : actions) {
                if (action instanceof VarAction) {
                    if (map != null) {
                        map.remove(action.getName());
                    } else {
                        break;
                    }
                }
            }

            // Drops the whole inner map for name once the loop has run.
            if (tempCache.get(name) != null) {
                tempCache.remove(name);
            }
        }
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setTask(CloudDialog task) {
        this.task = task;
    }

    /**
     * Clears the field after dismissing, so a second call returns at once.
     */
    public void cancelTask() {
        if (this.task == null) {
            return;
        }
        this.task.dismiss();
        this.task = null;
    }

    public void dismissDialog() {
        if (this.dialog == null) {
            return;
        }
        // Uses cancel on the Dialog, whereas cancelTask dismisses the CloudDialog.
        this.dialog.cancel();
        this.dialog = null;
    }

    public Dialog getPopup() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public void setWeather(JSONObject json, long time) {
        // A null json leaves both the in-memory weather and the cached values unchanged.
        if (json == null) {
            LogUtils.logWarn("ViewGlobal", "天气信息为null，不能缓存");
            return;
        }
        weatherJson = json;
        // The weather text and its request time are written in a single putAll call.
        CacheManager.putAll(new String[]{"weather", "weather_req_time"
        }, new String[]{
                json.toString(), String.valueOf(time)
        });
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public void setAirQualityReqTime(long time) {
        // Stores the time as a Long, unlike the weather time, and getAirQualityReqTime reads it
        // back with getLong.
        CacheManager.putAll(new String[]{"air_quality_req_time"}, new Long[]{time});
    }
}
