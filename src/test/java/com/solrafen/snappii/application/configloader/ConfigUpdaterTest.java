/*
 * Runs the updater against a fake app loader whose sources are a provider over the active cache
 * and a remote provider that reads this test's fields. Each check() sets the remote version and
 * text, then builds a new updater and runs its check, so state carries from one check to the next
 * only through the two preference-backed caches.
 */
package com.solrafen.snappii.application.configloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.application.FontsProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.SnappiiAppModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The update check: only a remote config newer than every local one is downloaded;
 * it waits in the pending cache until update() applies it, unless it is forced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigUpdaterTest {

    /**
     * Separate preference files for applied and waiting configs; the loader hands out these same
     * objects.
     */
    private final ConfigCache active = cache("active");
    private final ConfigCache pending = cache("pending");
    /**
     * Null makes the remote provider report no version at all.
     */
    private Long remoteVersion;
    private String remoteConfig;

    private static ConfigCache cache(String name) {
        return new SettingsConfigCache(RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    private ConfigUpdater check(Long version, String config) {
        remoteVersion = version;
        remoteConfig = config;
        ConfigUpdater updater = new ConfigUpdater(new Loader());
        updater.checkForUpdateAnDownload();
        return updater;
    }

    @Test
    public void onlyANewerRemoteConfigIsDownloadedAndAForcedOneIsAppliedAtOnce() {
        active.store("{\"v\":2}", ConfigVersion.fromAppVersion(2), false);

        // The same version as the active cache, 2, is not newer, and an unknown version is not
        // treated as newer either.
        assertFalse(check(2L, "{\"v\":\"same\"}").hasUpdate());
        assertFalse(check(null, "{\"v\":\"unknown\"}").hasUpdate());

        // Version 3 with forceUpdate 0 waits as an update: active still holds v2 until update()
        // copies it over and empties the pending cache.
        ConfigUpdater updater = check(3L, "{\"forceUpdate\":0,\"v\":3}");
        assertTrue(updater.hasUpdate());
        assertFalse(updater.needForceUpdate());
        assertEquals("{\"v\":2}", active.restore());
        updater.update();
        assertEquals("{\"forceUpdate\":0,\"v\":3}", active.restore());
        assertTrue(pending.isEmpty());

        // With forceUpdate 1 the config goes straight to the active cache, so nothing is left to
        // apply and the active version is already 4.
        updater = check(4L, "{\"forceUpdate\":1,\"v\":4}");
        assertFalse(updater.hasUpdate());
        assertEquals("{\"forceUpdate\":1,\"v\":4}", active.restore());
        assertTrue(active.needForceUpdate());
        assertFalse(ConfigVersion.fromAppVersion(4).isNewer(active.getVersion()));

        // A forced config drops a normal update still waiting, so update() cannot bring that back.
        check(5L, "{\"forceUpdate\":0,\"v\":5}");
        assertFalse(check(6L, "{\"forceUpdate\":1,\"v\":6}").hasUpdate());
        assertEquals("{\"forceUpdate\":1,\"v\":6}", active.restore());
    }

    /** An app loader whose sources are the active cache and a server with the test's config. */
    private class Loader extends AppLoader {
        Loader() {
            super(RuntimeEnvironment.getApplication(), null, null);
        }

        @Override
        public List<ConfigProvider> getAvailableConfigSources() {
            ConfigProvider server = new ConfigProvider() {
                public ConfigVersion getVersion() {
                    // Read at call time, so each check() sees the values it has just set.
                    return remoteVersion == null ? null : ConfigVersion.fromAppVersion(remoteVersion);
                }
                public String getConfig() { return remoteConfig; }
                public boolean isRemote() { return true; }
                public boolean isAvailable() { return true; }
            };
            // The cache provider comes first, then the server; the server is the only provider
            // whose isRemote is true.
            return Arrays.asList(new CachedConfigProvider(active), server);
        }

        @Override
        public ConfigCache getConfigCache() { return active; }

        @Override
        public ConfigCache getPendingConfigUpdateCache() { return pending; }

        /**
         * The factory hooks return null and loadConfig does nothing, so only the sources and the
         * two caches given here feed the test.
         */
        @Override
        protected SnappiiAppModule createAppModule() { return null; }

        @Override
        protected LocalizationProvider createLocalizationsProvider() { return null; }

        @Override
        protected CrashReportDataMaker createCrashReportDataMaker() { return null; }

        @Override
        protected FontsProvider createFontsProvider() { return null; }

        @Override
        protected void loadConfig() { }
    }
}
