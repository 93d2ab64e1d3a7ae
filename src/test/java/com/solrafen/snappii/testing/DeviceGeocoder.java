package com.solrafen.snappii.testing;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's geocoder, a platform service no machine here has: it knows the places a test tells
 * it (once per address line), finds them by a word of their address and reverse-geocodes a point
 * within a kilometre of one.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final Map<String, Address> places = new LinkedHashMap<>();

    public static Address know(String line, double latitude, double longitude) {
        Address place = new Address(Locale.US);
        place.setAddressLine(0, line);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        places.put(line, place);
        return place;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The thread of the last search by name: a lookup that can wait on the network. */
    public static Thread searchThread;

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        searchThread = Thread.currentThread();
        List<Address> found = new ArrayList<>();
        for (Address place : places.values()) {
            if (found.size() < maxResults && place.getAddressLine(0).toLowerCase(Locale.US)
                    .contains(name.trim().toLowerCase(Locale.US))) {
                found.add(place);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        float[] metres = new float[1];
        for (Address place : places.values()) {
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
            if (found.size() < maxResults && metres[0] < 1000) {
                found.add(place);
            }
        }
        return found;
    }
}
