/*
 * Stores one template bundle as JSON in two layers under the same key: a named in-memory cache and
 * the preferences-backed cache this class extends. Saving writes both layers. Loading tries memory
 * first, falls back to the stored string, and refills memory when that string parses.
 */
package com.ralravel.zaloads.cache.config;

import android.content.Context;

import com.ralravel.zaloads.cache.memory.CacheManager;
import com.ralravel.zaloads.cache.memory.MemoryCache;
import com.ralravel.zaloads.cache.ExpiringPrefsCache;
import com.ralravel.zaloads.entity.TemplateBundle;
import com.ralravel.zaloads.util.Logger;

import org.json.JSONObject;

public class ConfigCache extends ExpiringPrefsCache {
    private static final String KEY = "a";

    private static ConfigCache instance;

    private ConfigCache(Context context) {
        init(context, getClass());
    }

    public static ConfigCache getInstance(Context context) {
        if (instance == null)
            instance = new ConfigCache(context);

        return instance;
    }


    public boolean saveConfig(TemplateBundle config) {
        boolean success;

        // If getCache returned null, the first call throws, the preferences write is skipped and
        // false is returned. Otherwise the result reflects only the preferences write.
        try {
            // Use memory cache
            getCache().putWithExpiry(KEY, config.toJson(), 0L);

            // Use Prefs cache
            success = putWithExpiry(KEY, config.toJson().toString(), 0L);
        } catch (Exception e) {
            Logger.logError(KEY, "setConfigCache", e);
            success = false;
        }
        return success;
    }

    public TemplateBundle loadConfig() {
        TemplateBundle config = null;

        try {
            MemoryCache<String, JSONObject> memoryCache = getCache();
            config = TemplateBundle.fromJson(memoryCache.get(KEY));

            // On a memory miss, parse the stored string and copy the parsed JSON back into memory,
            // so the next load skips parsing.
            if (config == null) {
                String cache = getCached(KEY);
                if (cache != null) {
                    JSONObject data = new JSONObject(cache);
                    config = TemplateBundle.fromJson(data);

                    if (config != null) {
                        memoryCache.putWithExpiry(KEY, data, 0L);
                    }
                }
            }

        } catch (Exception e) {
            Logger.logException(KEY, e);
        }

        return config;
    }

    /**
     * Fetches the memory cache named by KEY, with size 1024, from CacheManager and returns null if
     * that lookup throws. Callers then fail inside their own try blocks.
     */
    public MemoryCache<String, JSONObject> getCache() {
        MemoryCache<String, JSONObject> cache = null;

        try {
            cache = CacheManager.getInstance().getCache(KEY, 1024);
        } catch (Exception ignored) {
        }

        return cache;
    }
}
