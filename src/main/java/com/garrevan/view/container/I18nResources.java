/*
 * Looks up localized strings for devices in .properties tables held in one static cache shared by
 * all callers. Virtual devices are keyed by device id, and their table is loaded from app assets
 * on first lookup. Other devices are keyed by model id and are answered only after registerLocale
 * has read their table from image storage. Both loaders try the current locale's file first and
 * then a zh_CN file. clearCache empties the map, so virtual devices reload on their next lookup
 * while others return null until registered again.
 */
package com.garrevan.view.container;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class I18nResources {
    private static final String logTag = "c";
	private static Map<String, Properties> propertiesCache = new HashMap<String, Properties>();

    /**
     * A virtual device's failed asset load is not cached, so each later call tries the load again.
     * Non-virtual devices only read the cache and never load anything here.
     */
    public static String getLocalizedString(BaseDevice device, String label) {
        Properties properties;
        if (device.isVirtual()) {
            properties = propertiesCache.get(device.getId());
            if (properties == null) {
                properties = loadAssetProperties(device.getId());
                if (properties != null) {
                    propertiesCache.put(device.getId(), properties);
                }
            }
        } else {
            if (device == null)
                return null;
            if (propertiesCache == null)
                return null;
            if (label == null)
                return null;
            properties = propertiesCache.get(device.getModelId());
        }
        if (properties == null)
            return null;
        // The key is the label without its first character, so a label "#title" looks up "title";
        // the label needs at least one character.
        String value = properties.getProperty(label.substring(1));
        if (value == null)
            return null;
        // The value is returned re-decoded, or null if no charset is found.
        try {
            // Properties are read as ISO-8859-1; re-decode the bytes as UTF-8
            return new String(value.getBytes("ISO-8859-1"), "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    /**
     * Builds the path as "<id>/resources/<locale>.properties", for example
     * "abc/resources/en_US.properties" for id "abc" and locale en_US. Opening a missing asset
     * throws an IOException, so the zh_CN fallback normally runs in the catch block. If the
     * fallback also fails, the result is an empty Properties, not null, and that empty table gets
     * cached.
     */
    private static Properties loadAssetProperties(String deviceModelId) {
        Properties properties = new Properties();
        InputStream in = null;
        try {
            try {
                String path = deviceModelId + "/resources/" + AppContext.getLocale().toString() + ".properties";
                in = AppContext.context.getAssets().open(path);
                if (in == null) {
                    LogUtils.logWarn(logTag, "Device i18n[" + AppContext.getLocale().toString() + "] load fail. Try load zh_CN");
                    String fallbackPath = deviceModelId + "/resources/" + "zh_CN" + ".properties";
                    in = AppContext.context.getAssets().open(fallbackPath);
                }
                if (in == null)
                    return null;
                properties.load(in);
            } catch (Exception e) {
                // The locale file could not be opened: fall back to zh_CN
                if (in == null) {
                    LogUtils.logWarn(logTag, "Device i18n[" + AppContext.getLocale().toString() + "] load fail. Try load zh_CN");
                    String path = deviceModelId + "/resources/" + "zh_CN" + ".properties";
                    try {
                        in = AppContext.context.getAssets().open(path);
                        if (in == null)
                            return null;
                        properties.load(in);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } finally {
            // Closes whichever stream was opened last, on success and on failure alike.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    /**
     * On failure this returns false and leaves any earlier table for the model untouched. On
     * success the new table replaces the old one.
     */
    public static boolean registerLocale(String modelId, String path) {
        if (propertiesCache == null) {
            propertiesCache = new HashMap<String, Properties>();
        }
        Properties properties = loadFileProperties(path);
        if (properties == null)
            return false;
        if (propertiesCache.containsKey(modelId)) {
            propertiesCache.remove(modelId);
        }
        propertiesCache.put(modelId, properties);
        return true;
    }

    /**
     * Unlike the asset loader, a missing file shows up here as a null stream rather than an
     * exception. If both the locale file and the zh_CN file are missing, the result is null.
     */
    private static Properties loadFileProperties(String path) {
        Properties properties = new Properties();
        InputStream in = null;
        try {
            try {
                in = ImageStorageUtils.openImageStream(path + File.separator + "resources", AppContext.getLocale().toString() + ".properties");
                if (in == null) {
                    LogUtils.logWarn(logTag, "Device i18n[" + AppContext.getLocale().toString() + "] load fail. Try load zh_CN");
                    in = ImageStorageUtils.openImageStream(path + File.separator + "resources",  "zh_CN" + ".properties");
                }
                if (in == null)
                    return null;
                properties.load(in);
            } catch (Exception e) {
                // Retry loading the locale file once
                try {
                    in = ImageStorageUtils.openImageStream(path + File.separator + "resources", AppContext.getLocale().toString() + ".properties");
                    properties.load(in);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    /**
     * Cached asset tables and registered tables are both dropped.
     */
    public static void clearCache() {
        propertiesCache.clear();
    }
}
