/*
 * Describes a customized app for the current user: its database id, license flags, expiry time,
 * owner status, user type and version, parsed from a JSON object. Activity is worked out at call
 * time, so the same object turns inactive once the clock passes the expiration time.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.JsonObject;
import com.solrafen.snappii.application.configloader.ConfigVersion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomizedAppInfo {
    private long appDbId = -1;
    private boolean isActive = false;
    private Date expirationDate;
    private boolean isTrial = false;
    private boolean isOwner;
    private String userType;
    private boolean hasProductionVersion = false;

    private ConfigVersion appVersion;

    public long getAppDbId() {
        return appDbId;
    }

    public boolean isActive() {
        // Both the server's active flag and the clock must agree; a true flag with a past
        // expiration time gives false.
        return isActive && !isExpired();
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean isTrial() {
        return isTrial;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public String getUserType() {
        return userType;
    }

    public boolean hasProductionVersion() {
        return hasProductionVersion;
    }

    public boolean isExpired() {
        // Expired when now is at or after the expiration time; an exactly equal time counts as
        // expired because before returns false.
        return !Calendar.getInstance().getTime().before(getExpirationDate());
    }

    public ConfigVersion getAppVersion() {
        return appVersion;
    }

    /**
     * Each member other than prodVersionAvailable is required, since its value is read straight
     * from get.
     */
    public static CustomizedAppInfo fromJson(JsonObject customizedJsonRoot) throws ParseException {
        CustomizedAppInfo result = new CustomizedAppInfo();
        result.appDbId = customizedJsonRoot.get("id").getAsLong();
        result.isActive = customizedJsonRoot.get("active").getAsBoolean();
        result.isTrial = customizedJsonRoot.get("trial").getAsBoolean();
        result.expirationDate = parseExpirationDate(customizedJsonRoot.get("expirationDate").getAsString());
        result.isOwner = customizedJsonRoot.get("owner").getAsBoolean();
        result.userType = customizedJsonRoot.get("userType").getAsString();
        // Only owners read the production flag; for everyone else it stays false, and a missing
        // flag also gives false.
        if (result.isOwner) {
            result.hasProductionVersion = customizedJsonRoot.has("prodVersionAvailable") && customizedJsonRoot.get("prodVersionAvailable").getAsBoolean();
        }
        result.appVersion = ConfigVersion.fromAppVersion(customizedJsonRoot.get("appVersion").getAsLong());

        return result;
    }

    private static Date parseExpirationDate(String expirationDateESTString) throws ParseException {
        // The pattern has no zone field, so the text is read as a time in the device's default
        // time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return fmt.parse(expirationDateESTString);
    }
}
