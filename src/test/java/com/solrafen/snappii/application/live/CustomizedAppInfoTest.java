/*
 * Parses app-info JSON built around a chosen active flag, an expiry offset from now and an owner
 * flag, and checks the active, expired and production-branch rules.
 */
package com.solrafen.snappii.application.live;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The licence rules: an app counts as active only while the server says active and its
 * expiration date is still ahead; only an owner is offered the production branch.
 */
public class CustomizedAppInfoTest {

    private static CustomizedAppInfo info(boolean active, long expiresInMillis, boolean owner) {
        // Expiry is now plus the offset, so a negative offset gives a date already past.
        String expires = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + expiresInMillis));
        String json = "{\"info\":{\"version\":3,\"customizedApp\":{\"id\":7,\"active\":" + active
                + ",\"trial\":false,\"expirationDate\":\"" + expires + "\",\"owner\":" + owner
                + ",\"userType\":\"user\",\"prodVersionAvailable\":true,\"appVersion\":3}}}";
        return AppInfo.fromJson(json).getCustomizedAppInfo();
    }

    @Test
    public void anAppIsActiveOnlyWhileTheServerSaysSoAndItHasNotExpired() {
        // One day is 86,400,000 milliseconds.
        long day = 24 * 3600 * 1000L;
        assertTrue(info(true, day, false).isActive());
        // Active on the server but a day past expiry: inactive and expired.
        assertFalse(info(true, -day, false).isActive());
        assertTrue(info(true, -day, false).isExpired());
        // A day ahead but not active on the server still counts as inactive.
        assertFalse(info(false, day, false).isActive());
    }

    @Test
    public void onlyAnOwnerIsOfferedTheProductionBranch() {
        assertTrue(info(true, 3600000L, true).hasProductionVersion());
        assertFalse(info(true, 3600000L, false).hasProductionVersion());
        // Without a customizedApp object there is no customized info at all.
        assertNull(AppInfo.fromJson("{\"info\":{\"version\":3}}").getCustomizedAppInfo());
    }
}
