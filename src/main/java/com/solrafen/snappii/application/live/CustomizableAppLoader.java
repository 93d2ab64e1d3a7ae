/*
 * Extends live app loading for users who may own or use a customized app. init restores the user
 * and any AppInfo cached for them. prepareLoading then refreshes that info from the server when it
 * needs renewal, saves the user type, checks that the app is active, and picks which app id and
 * branch to load. The AppInfo held by the module, set in both steps, drives later choices: where
 * config and localizations come from, the cache key, and the crash report fields. A listener may
 * pause the loading thread once the info is known.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.CachedServerLocalizationProvider;
import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.LocalizationsCache;
import com.solrafen.snappii.application.SettingsLocalizationsCache;
import com.solrafen.snappii.application.configloader.BranchedServerConfigProvider;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.NetworkException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomizableAppLoader extends LiveAppLoader {
    private static final String TAG = CustomizableAppLoader.class.getSimpleName();
    private final AppInfoListener appInfoListener;
    private AppInfo appInfo;
    private UserLoginInfo userInfo;

    public CustomizableAppLoader(Context context, AppLoadRequest request, NewSnappiiRequestor requestor, AppInfoListener listener) {
        super(context, request, requestor);
        this.appInfoListener = listener;
    }

    @Override
    public AppLoader init() {
        AppLoader result = super.init();
        userInfo = loadUserInfo();
        appInfo = getCachedAppInfo(userInfo);
        // The cached AppInfo, possibly null, goes to the module at once so choices that depend on
        // the module can use it before any network call.
        getAppModule().setAppInfo(appInfo, userInfo);
        return result;
    }

    @Override
    public void prepareLoading() throws Exception {
        super.prepareLoading();

        // Replaces the value from init with fresh server data when the cached copy needs renewal;
        // if the server gives nothing, the cached copy, possibly null, is kept.
        appInfo = getAppInfo(userInfo);
        if (appInfo != null) {
            Log.d(TAG, new Gson().toJson(appInfo));
            CustomizedAppInfo customizedAppInfo = appInfo.getCustomizedAppInfo();
            if (customizedAppInfo != null) {
                // A non-empty user type from the server is written into the user and persisted
                // through the credentials provider before the info is cached.
                if (StringUtils.isNotEmpty(customizedAppInfo.getUserType())) {
                    userInfo.setUserType(customizedAppInfo.getUserType());
                    getAppModule().getUserCredentialsProvider().storeUserInfo(userInfo);
                }
                // Cached before the active check, so an inactive app's info is still saved;
                // needRenewAppInfo treats inactive info as stale, so it is fetched again next
                // time.
                cacheAppInfo(appInfo, userInfo);
                checkNotExpiredOrThrow(customizedAppInfo);
                getAppModule().setAppInfo(appInfo, userInfo);
            }

            // Runs even when there are no customized details, so the listener still hears about
            // the load.
            chooseBranch(appInfo);
        }
    }

    protected void chooseBranch(AppInfo appInfo) {
        // A pending update request is consumed here: the flag is cleared and neither the load
        // request nor the listener is touched on this pass.
        if (getAppLoadRequest().hasUpdate()) {
            getAppLoadRequest().setUpdate(false);
        } else {

            CustomizedAppInfo customizedAppInfo = appInfo.getCustomizedAppInfo();
            if (customizedAppInfo != null) {
                int branchToLoad = getDefaultBranchToLoad(customizedAppInfo);
                // Replaces the load request so later steps read the customized app's id and the
                // chosen branch.
                setAppLoadRequest(new BranchedAppLoadRequest(customizedAppInfo.getAppDbId(), branchToLoad));
            }

            fireAppInfoLoaded(appInfo);
        }
    }

    // Owners start on the development branch (2), everyone else on production (1)
    private int getDefaultBranchToLoad(CustomizedAppInfo customizedAppInfo) {
        return customizedAppInfo.isOwner() ? 2 : 1;
    }

    /**
     * An app counts as inactive when its active flag is false or its expiration time has passed;
     * ownership and trial state are passed on to throwExpiredException.
     */
    private void checkNotExpiredOrThrow(CustomizedAppInfo customizedAppInfo) throws CustomizableAppExpiredException {
        if (!customizedAppInfo.isActive()) {
            throwExpiredException(customizedAppInfo.isOwner(), customizedAppInfo.isTrial());
        }
    }

    private void fireAppInfoLoaded(AppInfo appInfo) {
        if (appInfoListener != null) {
            // A true return blocks this loading thread until someone calls notify on the same
            // appInfo object; an interrupt just logs and continues. The lock is held from before
            // the listener is asked, so a notify cannot come before the wait.
            synchronized (appInfo) {
                if (appInfoListener.onAppInfoLoaded(this, appInfo)) {
                    try {
                        appInfo.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public CustomizedAppModule getAppModule() {
        return (CustomizedAppModule) super.getAppModule();
    }

    @Override
    protected CustomizedAppModule createAppModule() {
        return CustomizedAppModule.wrap(super.createAppModule());
    }

    @Override
    public BranchedAppLoadRequest getAppLoadRequest() {
        return (BranchedAppLoadRequest) super.getAppLoadRequest();
    }

    @Override
    public List<ConfigProvider> getAvailableConfigSources() {
        List<ConfigProvider> result;
        // For a customized app both sources are built on each call; branch 1 tries the cache
        // before the server, and any other branch, such as 2, asks the server first. Other apps
        // use the parent's list.
        if (getAppModule().isCustomizedApp()) {
            ConfigProvider cache = createCachedConfigSource();
            ConfigProvider server = createServerConfigSource();
            switch (getAppLoadRequest().getBranch()) {
                case 1:
                    result = Lists.newArrayList(cache, server);
                    break;
                default:
                    result = Lists.newArrayList(server, cache);
            }
        } else {
            result = super.getAvailableConfigSources();
        }
        return result;
    }

    @Override
    protected ConfigProvider createServerConfigSource() {
        // With no AppInfo yet the parent's provider is used; otherwise the config request carries
        // the user and the current branch, and getAppId already resolves to the customized app's
        // id while it is active.
        return appInfo == null ? super.createServerConfigSource() : new BranchedServerConfigProvider(
                getRequestor(),
                getAppModule().getAppId(),
                getAppModule().getVersionName(), userInfo, getAppLoadRequest().getBranch());
    }

    @Override
    protected LocalizationProvider createLocalizationsProvider() {
        return getAppModule().isCustomizedApp() ? createCustomizableAppLocalizationProvider() : super.createLocalizationsProvider();
    }


    @Override
    protected CrashReportDataMaker createCrashReportDataMaker() {
        return new CustomizableCrashReportDataMaker(getAppModule(), getAppLoadRequest(), appInfo);
    }

    @Override
    protected String getAppKeyForCache() {
        // Adds the branch so each branch keeps separate cached data: the parent key plus "-1" for
        // branch 1 and "-2" for branch 2.
        return super.getAppKeyForCache() + "-" + getAppLoadRequest().getBranch();
    }

    private LocalizationProvider createCustomizableAppLocalizationProvider() {
        LocalizationProvider result;

        // The preferences name includes the branch-specific cache key, so each branch keeps its
        // localizations in its own store.
        String appLocalizationsPreferencesName = "localizations" + getAppKeyForCache();
        SharedPreferences cacheSharedPreferences = getApplicationContext().getSharedPreferences(appLocalizationsPreferencesName, Context.MODE_PRIVATE);
        LocalizationsCache localizationsCache = new SettingsLocalizationsCache(cacheSharedPreferences);

        switch (getAppLoadRequest().getBranch()) {
            case 1:
                result = new CachedServerLocalizationProvider(getAppModule(), localizationsCache);
                break;
            default:
                result = new CachedServerLocalizationProvider(getAppModule(), localizationsCache, true);
                break;
        }
        return result;
    }

    private void cacheAppInfo(AppInfo appInfo, UserLoginInfo userInfo) {
        new AppInfoCache().store(appInfo, userInfo);
    }

    private boolean needRenewAppInfo(AppInfo cachedInfo) {
        // Server info is fetched again when nothing is cached, there are no customized details,
        // the app is inactive or a trial, or the user type is empty; only an active, non-trial
        // entry with a user type is reused as is.
        return cachedInfo == null ||
                cachedInfo.getCustomizedAppInfo() == null ||
                !cachedInfo.getCustomizedAppInfo().isActive() ||
                cachedInfo.getCustomizedAppInfo().isTrial() ||
                (cachedInfo.getCustomizedAppInfo() != null && StringUtils.isEmpty(cachedInfo.getCustomizedAppInfo().getUserType()));
    }

    private AppInfo getCachedAppInfo(UserLoginInfo userInfo) {
        return new AppInfoCache().load(userInfo);
    }

    private UserLoginInfo loadUserInfo() {
        return getAppModule().getUserCredentialsProvider().getUserInfo();
    }

    private AppInfo loadAppInfoFromServer(UserLoginInfo userInfo) {
        AppInfo result = null;

        // Anonymous users get null without any request being made.
        if (!userInfo.isAnonymous()) {
            CustomizedAppModule appModule = getAppModule();
            NewSnappiiRequestor requestor = getRequestor();

            try {
                // Uses the parent app id, which stays the same whatever AppInfo the module holds.
                String serverInfoString = requestor.getAppInfo(appModule.getParentAppId(), userInfo);
                result = AppInfo.fromJson(serverInfoString);
            } catch (IOException | NetworkException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return result;
    }

    private AppInfo getAppInfo(UserLoginInfo userInfo) {
        AppInfo result = getCachedAppInfo(userInfo);

        if (needRenewAppInfo(result)) {
            AppInfo serverInfo = loadAppInfoFromServer(userInfo);
            // A failed fetch keeps the cached copy, even a stale one, rather than dropping it.
            if (serverInfo != null) {
                result = serverInfo;
                cacheAppInfo(result, userInfo);
            }
        }

        return result;
    }

    /**
     * Returning true from onAppInfoLoaded makes the loader wait on that appInfo object until it is
     * notified.
     */
    public interface AppInfoListener {
        boolean onAppInfoLoaded(CustomizableAppLoader loader, AppInfo appInfo);
    }
}
