/*
 * Wraps a single app version number; instances come only from fromAppVersion. isNewer counts a
 * null argument as older than anything and otherwise compares strictly, so 6 is newer than 5 but 5
 * is not newer than 5.
 */
package com.solrafen.snappii.application.configloader;

public class ConfigVersion {

    private long appVersion = -1;

    private ConfigVersion() {
    }

    public boolean isNewer(ConfigVersion than) {
        return than == null || (appVersion > than.appVersion);
    }

    public static ConfigVersion fromAppVersion(long version) {
        ConfigVersion configVersion = new ConfigVersion();
        configVersion.appVersion = version;
        return configVersion;
    }

    @Override
    public String toString() {
        return "[ appVersion = " + appVersion + "]";
    }
}
