/*
 * Loads an app's configuration from one of three sources (bundled assets, a local cache, or the
 * server) and builds the fonts, localization, crash-report and module objects around it.
 * loadConfig() asks ConfigLoader which providers are local. If any local provider reports an
 * available config, only those are tried; otherwise the local ones are dropped and the rest are
 * tried. The private loadConfig(list) parses and installs the newest source's config and caches
 * it. On failure it recurses on the remaining sources. A config taken from a non-remote source
 * sets needCheckForUpdate, and onLoaded() then asks for a remote update.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.Lists;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AndroidFontsDiskCache;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.application.FontsDiskCache;
import com.solrafen.snappii.application.FontsMemoryCache;
import com.solrafen.snappii.application.FontsProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.LruFontMemCache;
import com.solrafen.snappii.application.NetworkFontProvider;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.AssetsConfigProvider;
import com.solrafen.snappii.application.configloader.AssetsLocalizationsProvider;
import com.solrafen.snappii.application.configloader.CachedConfigProvider;
import com.solrafen.snappii.application.configloader.ConfigLoader;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LiveAppLoader extends AppLoader {
    private static final String TAG = LiveAppLoader.class.getSimpleName();
    /**
     * Set only when the installed config came from a non-remote source, and read once in onLoaded.
     */
    private boolean needCheckForUpdate = false;

    public LiveAppLoader(Context applicationContext, AppLoadRequest appLoadRequest, NewSnappiiRequestor requestor) {
        super(applicationContext, appLoadRequest, requestor);
    }

    @Override
    public List<ConfigProvider> getAvailableConfigSources() {
        // The order is assets, cache, then server. A new mutable list is built on every call,
        // which matters because loadConfig removes entries from it.
        return Lists.newArrayList(createAssetsConfigSource(), createCachedConfigSource(),
                createServerConfigSource());
    }

    @Override
    protected void loadConfig() throws Exception {
        Log.i(TAG, "Loading app: " + getAppLoadRequest());

        List<ConfigProvider> availableProviders = getAvailableConfigSources();
        new ConfigLoader(availableProviders);
        List<ConfigProvider> localProviders = ConfigLoader.getLocalProviders(availableProviders);

        // Prefer a local config (assets or cache) when one is available
        if (!localProviders.isEmpty() && ConfigLoader.checkConfigAvailability(localProviders)) {
            loadConfig(localProviders);
        } else {
            // This mutates the list built above, so only non-local providers, here the server one,
            // remain to be tried.
            availableProviders.removeAll(localProviders);
            loadConfig(availableProviders);
        }
    }

    @Override
    protected LiveAppModule createAppModule() {
        return new LiveAppModule(getApplicationContext(), getRequestor());
    }

    @Override
    protected LocalizationProvider createLocalizationsProvider() {
        return new AssetsLocalizationsProvider(getApplicationContext());
    }

    @Override
    protected FontsProvider createFontsProvider() {
        FontsMemoryCache memoryCache = new LruFontMemCache();
        FontsDiskCache diskCache = new AndroidFontsDiskCache(new FileManager(getApplicationContext()));
        // The fonts URL is read from the module's config, so this relies on loadConfig having
        // already set one.
        FontsProvider networkFontsProvider = new NetworkFontProvider(memoryCache, diskCache, getAppModule().getConfig().getFontsUrl());
        return new LiveFontProvider(getApplicationContext(), memoryCache, diskCache, networkFontsProvider);
    }

    @Override
    protected CrashReportDataMaker createCrashReportDataMaker() {
        return new LiveCrashReportDataMaker(getAppModule());
    }

    @Override
    public LiveAppModule getAppModule() {
        return (LiveAppModule) super.getAppModule();
    }

    protected ConfigProvider createServerConfigSource() {
        // The version name passed here is the fixed string from LiveAppModule.getVersionName. The
        // -1L argument is not forwarded by LiveServerConfigProvider's constructor.
        return new LiveServerConfigProvider(getRequestor(), getAppLoadRequest().getAppId(), -1L, getAppModule().getVersionName(), false, 2);
    }

    protected ConfigProvider createCachedConfigSource() {
        return new CachedConfigProvider(getConfigCache());
    }

    protected ConfigProvider createAssetsConfigSource() {
        return new AssetsConfigProvider(getApplicationContext());
    }

    /**
     * Tries the newest source first. If fetching or parsing fails, that source is removed
     * and the method recurses on the rest. With no sources left it throws, so each provider is
     * tried at most once.
     */
    private void loadConfig(List<ConfigProvider> configProviders) throws Exception {
        if (configProviders == null || configProviders.isEmpty()) {
            // Reached when every provider in the list has failed, because each failure removes one
            // provider before recursing.
            throw new Exception("Can not load config");
        }
        SnappiiAppModule appModule = getAppModule();

        ConfigLoader configLoader = new ConfigLoader(configProviders);
        ConfigProvider newestSource = configLoader.getNewestSource();
        Log.i(TAG, "Loading config from " + newestSource);

        // getVersion is called outside the try, so an exception here propagates to the caller
        // instead of falling through to the next source.
        ConfigVersion version = newestSource.getVersion();

        try {
            String configString = newestSource.getConfig();
            // The double negation means a null or empty string counts as a failed source.
            if (!StringUtils.isNotEmpty(configString)) {
                Log.e(TAG, "Config is null!");
                throw new Exception("Config is null");
            }

            Config config = Config.parse(SnappiiApplication.getInstance().getWindowRect(), configString);
            // The config is installed before caching, so a failure to store it is only logged and
            // does not trigger the fallback below.
            appModule.setConfig(config);
            try {
                getConfigCache().store(configString, version, config.getForceUpdate());
            } catch (Exception storeError) {
                Log.e(TAG, "Can not store config in cache", storeError);
            }
            // A config from assets or the cache may be stale, so a remote check is scheduled for
            // onLoaded.
            if (!newestSource.isRemote()) {
                needCheckForUpdate = true;
            }
        } catch (Exception e) {
            // Any fetch or parse failure lands here, before setConfig is called, and the next
            // source is tried.
            configProviders.remove(newestSource);
            // For example, with [cache, server] where the server is newest and fails, the server
            // is removed and the cache is tried next. If the cache also fails, the empty list
            // throws.
            loadConfig(configProviders);
        }
    }

    @Override
    protected void onLoaded() {
        super.onLoaded();
        // Runs after super.onLoaded so the update check starts once loading has finished.
        if (needCheckForUpdate) {
            updateConfigFromRemote();
        }
    }
}
