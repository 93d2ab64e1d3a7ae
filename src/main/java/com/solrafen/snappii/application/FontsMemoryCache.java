/*
 * Typefaces held in memory by name; clear drops every entry.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;

public interface FontsMemoryCache {

    boolean contains(String typefaceName);

    Typeface get(String typefaceName);

    void put(String typefaceName, Typeface typeface);

    void clear();
}
