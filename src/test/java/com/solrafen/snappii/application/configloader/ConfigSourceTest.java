/*
 * Checks how the config loader ranks its sources and how the preference-backed cache behaves,
 * using in-memory providers with fixed versions and a cache over a private preference file.
 */
package com.solrafen.snappii.application.configloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigSourceTest {

    /**
     * Always available; its config text embeds the version, so version 5 gives {"v":5}.
     */
    private static ConfigProvider fixed(final long version, final boolean remote) {
        return new ConfigProvider() {
            public ConfigVersion getVersion() { return ConfigVersion.fromAppVersion(version); }
            public String getConfig() { return "{\"v\":" + version + "}"; }
            public boolean isRemote() { return remote; }
            public boolean isAvailable() { return true; }
        };
    }

    private SettingsConfigCache cache() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("config", Context.MODE_PRIVATE);
        return new SettingsConfigCache(prefs);
    }

    @Test
    public void theNewestSourceWinsAndTheCacheKeepsItsVersion() {
        SettingsConfigCache cache = cache();
        cache.store("{\"cached\":true}", ConfigVersion.fromAppVersion(7), false);
        CachedConfigProvider cached = new CachedConfigProvider(cache);
        ConfigProvider remote = fixed(5, true);
        // Versions are local 3, cached 7 and remote 5, so the cached provider is newest and the
        // two non-remote providers count as local.
        ConfigLoader loader = new ConfigLoader(Arrays.asList(fixed(3, false), cached, remote));

        assertSame(cached, loader.getNewestSource());
        // load returns the text stored in the cache, not a generated one, and version 7 was kept,
        // since the cached provider won.
        assertEquals("{\"cached\":true}", loader.load(cached));
        assertSame(remote, loader.getRemoteProvider());
        assertEquals(2, loader.getLocalProviders().size());
    }

    @Test
    public void storingAnEmptyConfigClearsTheCache() {
        SettingsConfigCache cache = cache();
        cache.store("{}", ConfigVersion.fromAppVersion(2), true);
        // An empty config stored over a non-empty one leaves the cache with nothing: the provider
        // reports unavailable, returns null, and the availability check over it alone is false.
        cache.store("", ConfigVersion.fromAppVersion(3), false);

        CachedConfigProvider cached = new CachedConfigProvider(cache);
        assertFalse(cached.isAvailable());
        assertNull(cached.getConfig());
        assertFalse(ConfigLoader.checkConfigAvailability(Arrays.<ConfigProvider>asList(cached)));
    }
}
