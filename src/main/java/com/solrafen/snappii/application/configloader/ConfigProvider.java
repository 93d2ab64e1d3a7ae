/*
 * Common shape of a config source: its version, its config text, whether it is remote, and whether
 * it can serve a config now.
 */
package com.solrafen.snappii.application.configloader;

public abstract class ConfigProvider {

    public abstract ConfigVersion getVersion();

    public abstract String getConfig();

    public abstract boolean isRemote();

    public abstract boolean isAvailable();
}
