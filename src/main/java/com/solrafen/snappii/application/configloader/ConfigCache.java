/*
 * Storage for one config text with its version and force-update flag, which can be restored or
 * cleared.
 */
package com.solrafen.snappii.application.configloader;

public interface ConfigCache {
    boolean isEmpty();
    boolean needForceUpdate();
    void store(String config, ConfigVersion version, boolean forceUpdate);
    String restore();
    void clear();
    ConfigVersion getVersion();
}
