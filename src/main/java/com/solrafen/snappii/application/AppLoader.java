/*
 * Creates and installs the app module for one AppLoadRequest; init must come before prepareLoading
 * and load, which both use the module it creates. loadInternal loads localizations, config and
 * fonts into the module and attaches the current and pending config caches. It then applies crash
 * report data and finally sets the module on the application, after which onLoaded starts the
 * local data source sync service. Subclasses supply the module, the providers, the crash report
 * data maker and the config loading.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.application.configloader.SettingsConfigCache;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerTrialExpiredException;
import com.solrafen.snappii.application.service.ConfigUpdateDownloadService;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.service.LocalDataSourceSynchronizeService;
import com.solrafen.snappii.utils.PreferenceManager;

import java.util.List;

public abstract class AppLoader {
    private AppLoadRequest appLoadRequest;
    private Context applicationContext;
    private NewSnappiiRequestor requestor;
    private SnappiiAppModule appModule;

    public AppLoader(Context applicationContext, AppLoadRequest appLoadRequest, NewSnappiiRequestor requestor) {
        this.applicationContext = applicationContext;
        this.appLoadRequest = appLoadRequest;
        this.requestor = requestor;
    }

    /**
     * Must run before prepareLoading, which throws IllegalStateException while the module is null;
     * returns this so the calls can be chained.
     */
    public AppLoader init(){
        appModule = createAppModule();
        appModule.setLoadRequest(appLoadRequest);
        return this;
    }

    public void prepareLoading() throws Exception {
        if(appModule == null){
            throw new IllegalStateException("AppLoader not initialized. Call init() first");
        }
        // Clears the application's current provider and module, so nothing from a previous app
        // stays installed while this one loads.
        SnappiiApplication.getInstance().setLocalizationProvider(null);
        SnappiiApplication.getInstance().setAppModule(null);
    }

    /**
     * Being final, the order is fixed: onLoaded, which starts the data source sync, runs only when
     * loadInternal completes, and any exception is logged and rethrown to the caller.
     */
    public final void load() throws Exception {
        try {
            loadInternal();
            onLoaded();
        } catch (Exception ex) {
            Log.e("AppLoader", ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * The localization provider is published to the application before loadConfig. The module
     * itself is published only as the last step, so a failure in any earlier step leaves the
     * module null, as prepareLoading set it.
     */
    protected void loadInternal() throws Exception {
        loadLocalizations();
        SnappiiApplication.getInstance().setLocalizationProvider(appModule.getLocalizationProvider());
        loadConfig();
        // Reads appModule.getConfig(), so loadConfig must already have set the config on the
        // module.
        loadFonts();
        appModule.setConfigCache(getConfigCache());
        appModule.setPendingUpdateConfigCache(getPendingConfigUpdateCache());
        applyCrashReportData();
        SnappiiApplication.getInstance().setAppModule(appModule);
    }

    /**
     * Each call builds a new cache over the pending-update preference store for this app's key,
     * separate from the store behind getConfigCache.
     */
    public ConfigCache getPendingConfigUpdateCache() {
        return new SettingsConfigCache(PreferenceManager.getPendingUpdateConfigStoragePreferences(getAppKeyForCache()));
    }

    public ConfigCache getConfigCache() {
        return new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences(getAppKeyForCache()));
    }

    protected abstract SnappiiAppModule createAppModule();

    protected abstract LocalizationProvider createLocalizationsProvider();

    protected AppLoadRequest getAppLoadRequest() {
        return appLoadRequest;
    }

    protected void setAppLoadRequest(AppLoadRequest appLoadRequest) {
        this.appLoadRequest = appLoadRequest;
    }

    protected void onLoaded() {
        syncLocalDatasources(appModule);
    }

    protected void applyCrashReportData() {
        createCrashReportDataMaker()
                .make();
    }

    protected abstract CrashReportDataMaker createCrashReportDataMaker();

    protected void loadFonts() {
        FontsProvider fontsProvider = createFontsProvider();
        fontsProvider.load(appModule.getConfig().getFonts());
        appModule.setFontsProvider(fontsProvider);
    }

    protected abstract FontsProvider createFontsProvider();

    public abstract List<ConfigProvider> getAvailableConfigSources();

    protected abstract void loadConfig() throws Exception;

    /**
     * Hands the current load request to ConfigUpdateDownloadService through startService and
     * returns without waiting for the download.
     */
    protected void updateConfigFromRemote() {
        SnappiiAppModule appModule = getAppModule();
        Intent updateIntent = new ConfigUpdateDownloadService.IntentBuilder(appModule.getApplicationContext())
                .appLoadRequest(getAppLoadRequest())
                .build();
        appModule.getApplicationContext().startService(updateIntent);
    }

    /**
     * The app id as decimal text, so 42 becomes "42"; needs init to have created the module.
     */
    protected String getAppKeyForCache() {
        return String.valueOf(getAppModule().getAppId());
    }

    /**
     * Always throws. A non-owner gets CustomizableAppExpiredException whatever isTrial is, an
     * owner on trial gets the trial subclass, and any other owner gets the owner subclass.
     */
    protected void throwExpiredException(boolean isOwner, boolean isTrial) throws CustomizableAppExpiredException {
        if (!isOwner) {
            throw new CustomizableAppExpiredException("App is expired");
        }
        if (isTrial) {
            throw new CustomizableAppOwnerTrialExpiredException("Trial is expired");
        }
        throw new CustomizableAppOwnerExpiredException("App is expired");
    }


    private void loadLocalizations() {
        LocalizationProvider localizationProvider = createLocalizationsProvider();
        localizationProvider.load();
        appModule.setLocalizationsProvider(localizationProvider);
    }

    public SnappiiAppModule getAppModule() {
        return appModule;
    }

    private void syncLocalDatasources(SnappiiAppModule appModule) {
        Intent intent = LocalDataSourceSynchronizeService.createIntent(appModule.getApplicationContext());
        appModule.getApplicationContext().startService(intent);
    }

    protected Context getApplicationContext() {
        return applicationContext;
    }

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }
}
