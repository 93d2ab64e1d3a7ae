/*
 * Moves config updates through two caches taken from the app loader: a pending cache for a
 * downloaded update and the live cache the app reads. checkForUpdateAnDownload fetches the remote
 * config only when its version is newer than every available local source. A force-update config
 * goes straight into the live cache and drops any pending one; any other config waits in the
 * pending cache. update() later copies the pending config into the live cache and then clears the
 * pending cache.
 */
package com.solrafen.snappii.application.configloader;

import android.util.Log;

import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.config.Config;

import java.util.Collection;
import java.util.List;

public class ConfigUpdater {

    private static final String TAG = ConfigUpdater.class.getSimpleName();
    private final ConfigCache pendingConfigUpdateCache;
    private final ConfigCache configCache;
    private final AppLoader appLoader;

    /**
     * Both caches are read once here and held in final fields, so this updater keeps working on
     * the caches the loader returned at construction.
     */
    public ConfigUpdater(AppLoader appLoader) {
        this.appLoader = appLoader;
        pendingConfigUpdateCache = appLoader.getPendingConfigUpdateCache();
        configCache = appLoader.getConfigCache();
    }

    public boolean hasUpdate() {
        return !pendingConfigUpdateCache.isEmpty();
    }

    public boolean needForceUpdate() {
        return pendingConfigUpdateCache.needForceUpdate();
    }

    public void update() {
        // Text, version and force flag are copied before the clear on the next line; clearing
        // first would lose the update.
        configCache.store(pendingConfigUpdateCache.restore(), pendingConfigUpdateCache.getVersion(), pendingConfigUpdateCache.needForceUpdate());
        pendingConfigUpdateCache.clear();
    }

    public void checkForUpdateAnDownload() {
        List<ConfigProvider> availableConfigSources = appLoader.getAvailableConfigSources();
        ConfigLoader configLoader = new ConfigLoader(availableConfigSources);
        ConfigProvider remoteProvider = configLoader.getRemoteProvider();
        // Stops with a warning when there is no remote provider or when its version cannot be
        // read.
        if (remoteProvider == null) {
            Log.w(TAG, "Can not load config update: no remote config providers");
        } else {
            ConfigVersion remoteVersion = remoteProvider.getVersion();
            if (remoteVersion != null) {
                boolean isRemoteNewer = true;
                Collection<ConfigProvider> localProviders = configLoader.getLocalProviders();
                ConfigVersion maxLocalVersion = null;
                for (ConfigProvider localProvider : localProviders) {
                    // Only local sources that can serve a config now take part in the comparison.
                    if (!localProvider.isRemote() && localProvider.isAvailable()) {
                        ConfigVersion version = localProvider.getVersion();
                        // The largest local version is tracked only for the log line.
                        if(maxLocalVersion == null || (version != null && version.isNewer(maxLocalVersion))) {
                            maxLocalVersion = version;
                        }
                        // For example, with remote 12, an available local source at 10 is skipped;
                        // one at 12 is not older, so the download is cancelled. A local source
                        // with a null version never blocks the download, and with no available
                        // locals the remote config is loaded.
                        if (version == null || remoteVersion.isNewer(localProvider.getVersion())) {
                            //local provider has older version
                            continue;
                        } else {
                            isRemoteNewer = false;
                            break;
                        }
                    }
                }

                Log.i(TAG, "Local version = " + maxLocalVersion + ", Remote version = " + remoteVersion);
                //load from remote
                if (isRemoteNewer) {
                    String config = configLoader.load(remoteProvider);
                    // A null config leaves both caches untouched.
                    if(config == null) {
                        Log.e(TAG, remoteProvider.getClass().getSimpleName() + " loaded a null config");
                        return;
                    }
                    boolean newForceUpdate = Config.parseForceUpdate(config);
                    if(newForceUpdate) {
                        // A forced update goes live at once, and clearing the pending cache stops
                        // an older pending config from later overwriting it through update().
                        configCache.store(config, remoteVersion, true);
                        pendingConfigUpdateCache.clear();
                    } else {
                        // A normal update replaces any pending one and leaves the live cache as it
                        // is until update() runs.
                        pendingConfigUpdateCache.store(config, remoteVersion, false);
                    }
                }
            } else {
                Log.w(TAG, "Can not load remote config version. Stop config updating");
            }
        }
    }

}
