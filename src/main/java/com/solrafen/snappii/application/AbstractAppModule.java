/*
 * Holds the objects one loaded app needs: the application context, the requestor, the localization
 * and font providers, the config, the current and pending config caches, and the load request.
 * Only the context and requestor come from the constructor. The rest are filled through setters,
 * so each getter returns null until its setter has run. The credentials provider is the one value
 * the class builds itself, lazily, through the subclass hook on first request.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public abstract class AbstractAppModule implements SnappiiAppModule {
    private Context applicationContext;
    private NewSnappiiRequestor requestor;
    private LocalizationProvider localizationProvider;
    private ConfigCache configCache;
    private ConfigCache pendingUpdateConfigCache;
    private Config config;
    private FontsProvider fontsProvider;
    private UserCredentialsProvider credentialsProvider;
    /**
     * Lock used only for the lazy creation of credentialsProvider; every other field is read and
     * written without locking.
     */
    private final Object credentialsLocker = new Object();
    private AppLoadRequest loadRequest;

    public AbstractAppModule(Context applicationContext, NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        this.applicationContext = applicationContext;
    }

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    @Override
    public LocalizationProvider getLocalizationProvider() {
        return localizationProvider;
    }

    @Override
    public FontsProvider getFontsProvider() {
        return fontsProvider;
    }

    @Override
    public UserCredentialsProvider getUserCredentialsProvider() {
        // The second null check inside the lock handles two threads that both see null here: the
        // one that enters second finds the provider already built, so createCredentialsProvider
        // runs at most once.
        if (credentialsProvider == null) {
            synchronized (credentialsLocker) {
                if (credentialsProvider == null) {
                    credentialsProvider = createCredentialsProvider();
                }
            }
        }
        return credentialsProvider;
    }

    /**
     * Called at most once per module, from getUserCredentialsProvider on the first request.
     */
    protected abstract UserCredentialsProvider createCredentialsProvider();

    @Override
    public ConfigCache getConfigCache() {
        return configCache;
    }

    @Override
    public ConfigCache getPendingUpdateConfigCache() {
        return pendingUpdateConfigCache;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public void setFontsProvider(FontsProvider fontsProvider) {
        this.fontsProvider = fontsProvider;
    }

    @Override
    public void setLocalizationsProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }
    @Override
    public void setConfigCache(ConfigCache configCache) {
        this.configCache = configCache;
    }
    @Override
    public void setPendingUpdateConfigCache(ConfigCache configCache) {
        this.pendingUpdateConfigCache = configCache;
    }

    @Override
    public AppLoadRequest getLoadRequest() {
        return loadRequest;
    }

    @Override
    public void setLoadRequest(AppLoadRequest loadRequest) {
        this.loadRequest = loadRequest;
    }

}
