package com.solrafen.snappii.network.transferobjects;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * State of a coupon for this device as the server reports it after a scan: how often it was
 * scanned, how many scans are still needed to unlock it, and whether it was redeemed ("1").
 */
public class QRCodeCoupon {

    private static final String TAG = QRCodeCoupon.class.getSimpleName();

    private String content;
    private String decodedContent;
    private String tag;
    private int scanCount;
    private int scansToUnlock;
    private String redeemed;

    /**
     * Parses the coupon JSON the server returns; null for a blank or unreadable string.
     */
    public static QRCodeCoupon getCouponFromString(String couponJson) {
        // A blank string gives null before Gson is reached, so callers need only one null check.
        if (StringUtils.isBlank(couponJson)) {
            return null;
        }
        try {
            return new Gson().fromJson(couponJson, QRCodeCoupon.class);
        } catch (JsonParseException | IllegalStateException e) {
            Log.e(TAG, "Cannot parse coupon: " + couponJson, e);
            return null;
        }
    }

    /**
     * Reads an iCalendar date as found in coupon events: "20240105T093000Z" (UTC),
     * "20240105T093000" (local time) or "20240105" (all day, local midnight). Null when none
     * matches.
     */
    public static Date getDateFromCouponString(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        SimpleDateFormat format;
        // Z is tested first, since "20240105T093000Z" also contains a T.
        if (trimmed.endsWith("Z")) {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (trimmed.indexOf('T') > 0) {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        } else {
            // A date alone, e.g. "20240105", is read as local midnight of that day.
            format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        }
        try {
            return format.parse(trimmed);
        } catch (ParseException e) {
            Log.e(TAG, "Cannot parse coupon date: " + value);
            return null;
        }
    }

    public String getContent() {
        return content;
    }

    /**
     * The coupon's own payload (text, contact, event...), revealed once the coupon is unlocked.
     */
    public String getDecodedContent() {
        return decodedContent;
    }

    public String getTag() {
        return tag;
    }

    public int getScanCount() {
        return scanCount;
    }

    public int getScansToUnlock() {
        return scansToUnlock;
    }

    public String getRedeemed() {
        return redeemed;
    }
}
