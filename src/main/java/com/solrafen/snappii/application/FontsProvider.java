package com.solrafen.snappii.application;

import android.graphics.Typeface;

import java.util.Collection;

public interface FontsProvider {

    /**
     * Makes the named fonts available; called on the loading thread, so it may block.
     */
    void load(Collection<String> fonts);

    /**
     * @return the first of the names that is available, or the default typeface
     */
    Typeface getTypeFaceOneOf(String... names);

    /**
     * Drops the typefaces held in memory; later lookups must load them again.
     */
    void clearMemoryCache();
}
