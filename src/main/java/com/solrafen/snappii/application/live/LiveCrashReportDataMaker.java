/*
 * Writes the live app's id, a fixed false customized-app flag and, once a config is loaded, its
 * version into ACRA's custom data for crash reports.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.config.Config;

import org.acra.ACRA;

/**
 * Attaches the app id and the loaded config's version to crash reports.
 */
class LiveCrashReportDataMaker implements CrashReportDataMaker {

    private final LiveAppModule appModule;

    public LiveCrashReportDataMaker(LiveAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public void make() {
        ACRA.getErrorReporter().putCustomData("AppId", String.valueOf(appModule.getAppId()));
        ACRA.getErrorReporter().putCustomData("isCustomizedApp", String.valueOf(false));
        Config config = appModule.getConfig();
        // Without a loaded config, ConfigVersion is not written by this call.
        if (config != null) {
            ACRA.getErrorReporter().putCustomData("ConfigVersion", config.getAppVersion());
        }
    }
}
