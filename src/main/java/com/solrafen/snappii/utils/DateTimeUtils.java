package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.controls.DataType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's date and time patterns and conversions between local texts and the UTC texts the
 * data sources keep.
 */
public class DateTimeUtils {

    private static final String DATE_FORMAT = "MM/dd/yyyy";
    /**
     * "hh" is the 12-hour clock (01-12) and "a" the AM/PM marker.
     */
    private static final String TIME_FORMAT = "hh:mm a";
    private static final String DATE_TIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd";
    private static final String UTC_TIME_FORMAT = "HH:mm:ss";
    /**
     * 'Z' is a quoted literal and not a zone, so this pattern is right only with the formatter's
     * zone set to UTC.
     */
    private static final String UTC_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private DateTimeUtils() {
    }

    /**
     * Pattern of a date shown in the app, e.g. "03/25/2024".
     */
    public static String getDateFormat() {
        return DATE_FORMAT;
    }

    /**
     * Pattern of a time of day shown in the app, e.g. "02:30 PM".
     */
    public static String getTimeFormat() {
        return TIME_FORMAT;
    }

    /**
     * Pattern of a date with its time, e.g. "03/25/2024 02:30 PM".
     */
    public static String getDateTimeFormat() {
        return DATE_TIME_FORMAT;
    }

    /**
     * The date in the device's zone in the app's pattern for the format: DATE, TIME, or date and
     * time for any other format.
     */
    public static String formatDateToLocalString(Date date, DataType format) {
        String pattern;
        if (format == DataType.DATE) {
            pattern = DATE_FORMAT;
        } else if (format == DataType.TIME) {
            pattern = TIME_FORMAT;
        } else {
            pattern = DATE_TIME_FORMAT;
        }
        // With no locale given, month names aside, the AM/PM marker follows the device's locale.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(date);
    }

    /**
     * Same as the DataType form, with the format given as a data field type: "date", "time" or
     * "datetime".
     */
    public static String formatDateToLocalString(Date date, String fieldType) {
        return formatDateToLocalString(date, DataType.resolveType(fieldType));
    }

    /**
     * The moment as a data source keeps it: a date as "yyyy-MM-dd" of the local calendar day, a
     * time as "HH:mm:ss" in UTC, and a date with time as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC.
     */
    public static String formatLocalDateTimeToUTC(DataType format, Date date) {
        SimpleDateFormat formatter;
        if (format == DataType.DATE) {
            // Locale.US keeps the digits ASCII whatever the device language.
            formatter = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
            // The device zone is used on purpose: the local calendar day is kept. For example,
            // 23:30 on 03/25 at UTC-5 stays "2024-03-25" and does not become the 26th.
            formatter.setTimeZone(TimeZone.getDefault());
        } else if (format == DataType.TIME) {
            formatter = new SimpleDateFormat(UTC_TIME_FORMAT, Locale.US);
            // The time is shifted to UTC, e.g. 14:30 at UTC+2 gives "12:30:00".
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            formatter = new SimpleDateFormat(UTC_DATE_TIME_FORMAT, Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return formatter.format(date);
    }
}
