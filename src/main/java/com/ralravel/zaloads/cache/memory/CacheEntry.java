/*
 * Holds a cached value with its expiry time in epoch milliseconds; MemoryCache treats an expiresAt
 * of 0 as never expiring.
 */
package com.ralravel.zaloads.cache.memory;

public class CacheEntry<V> {    

    private V value = null;
    private long expiresAt = 0;

    public CacheEntry(V value, long expiresAt) {        
        this.value = value;
        this.expiresAt = expiresAt;
    }
 
    public V getValue() {
        return value;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
