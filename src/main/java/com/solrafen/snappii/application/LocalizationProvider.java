package com.solrafen.snappii.application;

/**
 * Localized UI strings by id. load is called once by the app loader before any get.
 */
public interface LocalizationProvider {

    /**
     * Called once, before any get; the shown providers log failures rather than throwing them.
     */
    void load();

    /**
     * @return the localized string, or defaultValue when the id is unknown
     */
    String get(String id, String defaultValue);
}
