/*
 * Attaches details about the loaded app to ACRA crash reports as string key-value pairs: the app
 * id, whether it is customized, the customized app's version and license state when known, and the
 * branch name.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.CrashReportDataMaker;

import org.acra.ACRA;

public class CustomizableCrashReportDataMaker implements CrashReportDataMaker {

    private final CustomizedAppModule appModule;
    private final BranchedAppLoadRequest appLoadRequest;
    private final AppInfo appInfo;

    public CustomizableCrashReportDataMaker(final CustomizedAppModule appModule, final BranchedAppLoadRequest appLoadRequest, AppInfo appInfo) {
        this.appModule = appModule;
        this.appLoadRequest = appLoadRequest;
        this.appInfo = appInfo;
    }

    @Override
    public void make() {
        ACRA.getErrorReporter().putCustomData("AppId", String.valueOf(appModule.getAppId()));
        ACRA.getErrorReporter().putCustomData("isCustomizedApp", String.valueOf(appModule.isCustomizedApp()));
        // Uses the AppInfo passed to the constructor; the customized fields are skipped when it
        // was null or had no customized details.
        if ((appInfo != null) && (appInfo.getCustomizedAppInfo() != null)) {
            ACRA.getErrorReporter().putCustomData("ConfigVersion", String.valueOf(appInfo.getConfigVersion()));
            ACRA.getErrorReporter().putCustomData("CustomizedAppDbId", String.valueOf(appInfo.getCustomizedAppInfo().getAppDbId()));
            ACRA.getErrorReporter().putCustomData("CustomizedAppVersion", String.valueOf(appInfo.getCustomizedAppInfo().getAppVersion()));
            // String.valueOf gives "null" for a missing date and the Date's toString text
            // otherwise.
            ACRA.getErrorReporter().putCustomData("CustomizedExpirationDate", String.valueOf(appInfo.getCustomizedAppInfo().getExpirationDate()));
            ACRA.getErrorReporter().putCustomData("CustomizedIsActive", String.valueOf(appInfo.getCustomizedAppInfo().isActive()));
            ACRA.getErrorReporter().putCustomData("CustomizedIsExpired", String.valueOf(appInfo.getCustomizedAppInfo().isExpired()));
            ACRA.getErrorReporter().putCustomData("CustomizedIsOwner", String.valueOf(appInfo.getCustomizedAppInfo().isOwner()));
            ACRA.getErrorReporter().putCustomData("CustomizedIsTrial", String.valueOf(appInfo.getCustomizedAppInfo().isTrial()));
        }

        // Branch 1 is reported as Production; every other value, not only 2, is reported as
        // Development.
        String branchName = appLoadRequest.getBranch() == 1 ? "Production" : "Development";
        ACRA.getErrorReporter().putCustomData("Branch", branchName);
    }
}
