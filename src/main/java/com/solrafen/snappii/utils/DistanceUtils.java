/*
 * Each method multiplies or divides by one fixed factor with no rounding or checks, so zero gives
 * zero and negative input stays negative.
 */
package com.solrafen.snappii.utils;

/**
 * Conversions between the distance units the app shows: kilometres, metres, miles and yards.
 */
public class DistanceUtils {

    private static final double KM_PER_MILE = 1.609344;
    private static final double METERS_PER_KM = 1000.0;
    private static final double YARDS_PER_MILE = 1760.0;

    private DistanceUtils() {
    }

    public static double mi2km(double miles) {
        return miles * KM_PER_MILE;
    }

    public static double km2mi(double kilometers) {
        // Inverse of mi2km: 16.09344 km gives 10 miles.
        return kilometers / KM_PER_MILE;
    }

    public static double km2m(double kilometers) {
        return kilometers * METERS_PER_KM;
    }

    public static double mi2yd(double miles) {
        // For example, 0.5 miles gives 880 yards.
        return miles * YARDS_PER_MILE;
    }
}
