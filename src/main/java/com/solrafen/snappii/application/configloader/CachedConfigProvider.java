/*
 * Local config source backed by a ConfigCache: it is available whenever the cache is not empty,
 * gives the restored text only then and null otherwise, and reports the cache's version.
 */
package com.solrafen.snappii.application.configloader;

public class CachedConfigProvider extends ConfigProvider {

    private ConfigCache configCache;

    public CachedConfigProvider(ConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public ConfigVersion getVersion() {
        return configCache.getVersion();
    }

    @Override
    public String getConfig() {
        return isAvailable() ? configCache.restore() : null;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return !configCache.isEmpty();
    }
}
