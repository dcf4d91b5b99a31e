package com.garrevan.base.prefs;

import com.garrevan.base.cache.CacheManager;

/**
 * CacheManager under the name some callers use: the same static methods, no state of its own.
 */
public class PrefsHelper extends CacheManager {
}
