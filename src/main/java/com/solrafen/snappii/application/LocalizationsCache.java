package com.solrafen.snappii.application;

import java.util.Map;

/**
 * Last localizations received from the server, kept between runs.
 */
public interface LocalizationsCache {

    /**
     * True when nothing was stored yet; the server is then asked.
     */
    boolean isEmpty();

    Map<String, String> restore();

    void store(Map<String, String> localizations);
}
