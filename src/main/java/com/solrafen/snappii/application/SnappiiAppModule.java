/*
 * Contract for one loaded app: its id, its load request, the current config, and two config
 * caches, one for the config in use and one for a pending update. It also supplies the pieces the
 * app needs: the processor URL provider, credentials, fonts, localization, action bar presenter,
 * exit behaviour, notifications, restarter and network requestor. Only the request, config,
 * caches, fonts and localization can be replaced through it. shouldReloadAfterLoginChange decides
 * whether a change of logged-in user calls for a reload.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public interface SnappiiAppModule {

    AppLoadRequest getLoadRequest();

    void setLoadRequest(AppLoadRequest loadRequest);

    ProcessorUrlProvider getProcessorUrlProvider();

    boolean shouldReloadAfterLoginChange(UserLoginInfo userInfo);

    Context getApplicationContext();

    Config getConfig();

    void setConfig(Config config);

    ConfigCache getConfigCache();

    void setConfigCache(ConfigCache cache);

    ConfigCache getPendingUpdateConfigCache();

    void setPendingUpdateConfigCache(ConfigCache pendingCache);

    UserCredentialsProvider getUserCredentialsProvider();

    FontsProvider getFontsProvider();

    void setFontsProvider(FontsProvider fontsProvider);

    LocalizationProvider getLocalizationProvider();

    void setLocalizationsProvider(LocalizationProvider localizationProvider);

    ActionBarPresenter getActionBarPresenter();

    ExitAppBehaviour getExitBehaviour();

    NotificationSupport getNotificationSupport();

    long getAppId();

    NewSnappiiRequestor getRequestor();

    AppRestarter getAppRestarter();
}
