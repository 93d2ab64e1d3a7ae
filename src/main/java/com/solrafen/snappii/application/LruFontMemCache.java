/*
 * Backs the font memory cache with Android's LruCache, and each method passes straight through to
 * it.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;
import android.util.LruCache;

/**
 * Holds the most recently used typefaces; the least recently used one is dropped when full.
 */
public class LruFontMemCache implements FontsMemoryCache {

    /**
     * Counts entries, not bytes, since LruCache gives each entry a size of one by default.
     */
    private static final int MAX_FONTS = 16;

    private final LruCache<String, Typeface> cache = new LruCache<String, Typeface>(MAX_FONTS);

    @Override
    public boolean contains(String typefaceName) {
        // Goes through get, so checking a name also marks it as recently used.
        return cache.get(typefaceName) != null;
    }

    @Override
    public Typeface get(String typefaceName) {
        return cache.get(typefaceName);
    }

    @Override
    public void put(String typefaceName, Typeface typeface) {
        cache.put(typefaceName, typeface);
    }

    @Override
    public void clear() {
        cache.evictAll();
    }
}
