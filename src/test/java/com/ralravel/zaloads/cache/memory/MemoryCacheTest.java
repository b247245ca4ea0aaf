package com.ralravel.zaloads.cache.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-memory tier the config, report and ad caches share: entries with a lifespan vanish once
 * read after it, and the map drops the least recently used entry past its size.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryCacheTest {

    @Test
    @SuppressWarnings("unchecked")
    public void entriesWithALifespanExpireOnReadAndOthersStay() throws Exception {
        MemoryCache<String, String> cache = MemoryCache.getInstance(1000);
        cache.putWithExpiry("MemoryCacheTest.short", "a", 1);
        cache.putWithExpiry("MemoryCacheTest.forever", "b", 0);
        cache.put("MemoryCacheTest.plain", "c");

        Thread.sleep(20);

        assertNull(cache.get("MemoryCacheTest.short"));
        assertEquals("b", cache.get("MemoryCacheTest.forever"));
        assertEquals("c", cache.get("MemoryCacheTest.plain"));
    }

    @Test
    public void leastRecentlyUsedEntryGoesFirst() {
        LruMap<String, Integer> map = new LruMap<>(2);
        map.put("a", 1);
        map.put("b", 2);
        map.get("a");
        map.put("c", 3);

        assertTrue(map.containsKey("a"));
        assertFalse(map.containsKey("b"));
        assertTrue(map.containsKey("c"));
        assertEquals(2, map.size());
    }
}
