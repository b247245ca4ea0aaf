/*
 * A lazily created singleton that maps string keys to MemoryCache objects. It creates a cache on
 * the first request for a key and returns the stored one afterwards.
 */
package com.ralravel.zaloads.cache.memory;

import com.ralravel.zaloads.util.Logger;

import java.util.HashMap;

public class CacheManager {
    private static final String TAG = "a";

    private static CacheManager instance;        	
    private static HashMap<String, MemoryCache> caches;

    private CacheManager() {    	
        caches = new HashMap<String, MemoryCache>();        
    }

    public static CacheManager getInstance() {
        if (instance == null){
            instance = new CacheManager();
        }
        return instance;
    }

    public MemoryCache getCache(String key, int maxSize) {
    	MemoryCache cache = null;
        try {
            // Rebuilds the map if the static field is null, so a lookup never fails on a missing
            // map.
            if (caches == null) {
                caches = new HashMap<String, MemoryCache>();
            }

            // maxSize only matters when the key is new; later calls with the same key return the
            // existing cache unchanged. The result is null if an exception is caught.
            cache = caches.get(key);
            if (cache == null) {
                cache = MemoryCache.getInstance(maxSize);
                caches.put(key, cache);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getCache", e);
        }
        return cache;
    }
}
