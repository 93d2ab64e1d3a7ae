/*
 * Resolves typefaces by name through a memory cache and a disk cache. load narrows the requested
 * names to those found in neither cache and passes them, with both caches, to the subclass's
 * loadFonts. Lookups try the memory cache, then read the disk cache's file into a Typeface. They
 * fall back to Typeface.DEFAULT when every name misses.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.File;
import java.util.Collection;

public abstract class AbstractFontProvider implements FontsProvider {
    private static final String TAG = AbstractFontProvider.class.getSimpleName();

    private FontsMemoryCache memoryCache;
    private FontsDiskCache diskCache;

    public AbstractFontProvider(FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
    }

    @Override
    public void load(Collection<String> fonts) {
        // Guava's filter returns a live view, so the predicate runs as loadFonts iterates and sees
        // the caches as they are at that moment; null names and "Default" are never passed on.
        Collection<String> notLoadedFonts = Collections2.filter(fonts, new Predicate<String>() {
            @Override
            public boolean apply(String typefaceName) {
                return typefaceName != null
                        && !memoryCache.contains(typefaceName)
                        && !diskCache.contains(typefaceName)
                        && !"Default".equals(typefaceName)
                        ;
            }
        });
        loadFonts(notLoadedFonts, memoryCache, diskCache);
    }

    protected abstract void loadFonts(Collection<String> fonts, FontsMemoryCache memoryCache, FontsDiskCache diskCache);

    private Typeface getTypefaceByName(String typefaceName) {
        // try mem cache first
        Typeface typeface = memoryCache.get(typefaceName);
        // fall back to disk cache
        if (typeface == null) {
            typeface = loadFromDiskCache(typefaceName);
        }
        return typeface;
    }

    private Typeface loadFromDiskCache(String typefaceName) {
        Typeface typeface = null;
        File typefaceFile = diskCache.get(typefaceName);
        // A missing file, or one that Typeface.createFromFile rejects, yields null, and the error
        // is only logged.
        if (typefaceFile != null && typefaceFile.exists()) {
            try {
                typeface = Typeface.createFromFile(typefaceFile);
            } catch (Exception ex) {
                Log.e(TAG, "Couldn't load typeface from disk cache: " + ex.getMessage());
            }
        }
        return typeface;
    }

    @Override
    public Typeface getTypeFaceOneOf(String... names) {
        Typeface typeface = null;
        for (String typefaceName : names) {
            if (typefaceName != null) {
                typeface = getTypefaceByName(typefaceName);
                if (typeface != null) {
                    break;
                }
            }
        }
        return typefaceOrDefault(typeface);
    }

    @Override
    public void clearMemoryCache() {
        memoryCache.clear();
    }


    private Typeface typefaceOrDefault(Typeface typeface) {
        return typeface == null ? Typeface.DEFAULT : typeface;
    }
}
