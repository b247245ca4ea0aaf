/*
 * Keeps values in an LruMap bounded by maxSize and wraps each one in a CacheEntry with an expiry
 * time. Expired entries are not swept; get removes one only when it is looked up after its time
 * has passed, and then returns null.
 */
package com.ralravel.zaloads.cache.memory;

import com.ralravel.zaloads.util.Logger;

public class MemoryCache<K,V> {
	private static final String TAG = "c";

	private static MemoryCache instance;
	private static LruMap store;

	public MemoryCache(int maxSize) {
		store = new LruMap(maxSize);
	}

	@SuppressWarnings("unchecked")
	public static MemoryCache getInstance(int maxSize) {
		if (instance == null) {
			instance = new MemoryCache(maxSize);
		}

		return instance;
	}

	public final V get(K key) {
		V value = null;
		try {

			CacheEntry entry = (CacheEntry)store.get(key);

			if (entry != null) {				

				long expiresAt = entry.getExpiresAt();
				// 0 means no expiry. For example, an entry stored at t=1000 with lifespan 500 has
				// expiresAt 1500, so a get at t=1501 removes it and returns null.
				boolean bExpired = (expiresAt != 0) && (expiresAt < System.currentTimeMillis());
				if (bExpired) {
					store.remove(key);					
				} else {
					value = (V)entry.getValue();
				}

			}
		} catch (Exception e) {
			Logger.error(TAG, "get", e);
		}
		return value;
	}
	
	public final void clear(){
		try {
			store.clear();					
		} catch (Exception e) {
			Logger.error(TAG, "put", e);
		}
	}
	
	public final void put(K key, V value) {
		try {

			CacheEntry<V> entry = new CacheEntry<V>(value, 0);
			store.put(key, entry);
		} catch (Exception e) {
			Logger.error(TAG, "put", e);
		}
	}

	public final void putWithExpiry(K key, V value, long lifespan) {
		try {
			long expiresAt = 0;
			// A lifespan of 0 keeps expiresAt at 0, so the entry behaves like one stored with put.
			if (lifespan != 0) {
				expiresAt = System.currentTimeMillis() + lifespan;
			}
			CacheEntry<V> entry = new CacheEntry<V>(value, expiresAt);
			store.put(key, entry);
		} catch (Exception e) {
			Logger.error(TAG, "put", e);
		}
	}
}
