/*
 * Wraps the live module so its app id becomes the customized app's id while an active customized
 * AppInfo is set, and falls back to the parent's id otherwise. The loader supplies the AppInfo
 * through setAppInfo, and the result can change by itself once the expiry time passes.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.UserLoginInfo;

public class CustomizedAppModule extends LiveAppModule {

    private AppInfo appInfo;
    private UserLoginInfo userInfo;

    private CustomizedAppModule(SnappiiAppModule wrappedModule) {
        // Builds a new module from the wrapped module's context and requestor; the wrapped object
        // itself is not kept.
        super(wrappedModule.getApplicationContext(), wrappedModule.getRequestor());
    }

    @Override
    public long getAppId() {
        long result;
        if (isCustomizedApp()) {
            result = appInfo.getCustomizedAppInfo().getAppDbId();
        } else {
            result = getParentAppId();
        }
        return result;
    }

    public long getParentAppId() {
        return super.getAppId();
    }

    public boolean isCustomizedApp() {
        return appInfo != null &&
                appInfo.getCustomizedAppInfo() != null &&
                appInfo.getCustomizedAppInfo().isActive();
    }

    @Override
    public boolean shouldReloadAfterLoginChange(UserLoginInfo userInfo) {
        // A signed-in user always needs a reload; an anonymous one only while the resolved id
        // differs from the parent's.
        return !userInfo.isAnonymous() || isCustomized();
    }

    public void setAppInfo(AppInfo appInfo, UserLoginInfo userInfo) {
        this.appInfo = appInfo;
        this.userInfo = userInfo;
    }

    public static CustomizedAppModule wrap(SnappiiAppModule wrapped) {
        return new CustomizedAppModule(wrapped);
    }

    private boolean isCustomized() {
        // Compares this class's resolved id with the parent's, so an active customized app whose
        // id equals the parent's counts as not customized.
        return this.getAppId() != super.getAppId();
    }
}
