/*
 * Static helpers for Android location work: checking and requesting provider updates through the
 * system LocationManager from the application context, forward and reverse geocoding with
 * Geocoder, ranking fixes, parsing "lat,lng" strings and building static map URLs. Location
 * changes fan out as in-process broadcasts with action "location-update", which the send, register
 * and unregister methods share, so a registered receiver gets intents with "location" and
 * "address" extras. removeLocationUpdate stops what requestLocationUpdate started only when given
 * the same listener instance. Reverse-geocoding failures are swallowed and surface as null or an
 * empty string.
 */
package com.solrafen.snappii.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SLocationValue;

import java.io.IOException;
import java.util.List;

public class LocationUtils {

    public static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * True when any one of the GPS, network or passive providers is enabled; the passive provider
     * counts too, so this can return true while both GPS and network are off.
     */
    public static boolean isLocationServiceAvailable() {
        LocationManager locationManager = getLocationManager();
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        return gpsEnabled || networkEnabled || passiveEnabled;
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) SnappiiApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a fixed coordinate pair on the passive provider; reset() clears the new object's
     * fields first, so time and accuracy stay at their reset values.
     */
    public static Location getDefaultLocation(){
        //TODO: replace with Null location
        Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
        loc.reset();
        loc.setLatitude(40.714270);
        loc.setLongitude(-74.005970);
        return loc;
    }



    /**
     * Forward geocoding, capped at maxResults entries; unlike the reverse methods it skips the
     * connectivity check and lets IOException reach the caller.
     */
    public static List<Address> getAddressFromString(String addressString,  int maxResults) throws IOException{
        Geocoder geoCoder =   new Geocoder(SnappiiApplication.getContext());
        return geoCoder.getFromLocationName(addressString, maxResults);
    }

    /**
     * Only builds the dialog and does not show it; what Settings and Cancel do is up to the passed
     * listeners, and each text falls back to the given English string.
     */
    public static AlertDialog getLocationSettingDialog(Context context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Utils.getLocalString("locationServiceDisabled", "Location Service Disabled"));
        builder.setMessage(Utils.getLocalString("enableLocationMessage", "This application requires location services. Please enable location services in your general settings."));
        builder.setPositiveButton(Utils.getLocalString("settingsButton", "Settings"), okListener);
        builder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), cancelListener);
        return builder.create();
    }

    public static Address getAddressByLocation(Location location) {
        return getAddressByLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * Asks for one result and keeps the first; returns null when Utils.isConnected() is false,
     * when the geocoder returns nothing, or on any exception, which is only logged as a warning.
     */
    public static Address getAddressByLocation(double latitude, double longitude) {
        Address address = null;
        try {
            if (Utils.isConnected()) {
                Geocoder geoCoder = new Geocoder(SnappiiApplication.getContext());
                List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "On location to address convert");
        }
        return address;
    }

    /**
     * Joins every address line with ", ", e.g. lines "1 Main St" and "Springfield" give "1 Main
     * St, Springfield"; returns "" when no address is found or an exception occurs.
     */
    public static String getAddressStringByLocation(double latitude, double longitude) {
        String result = "";
        try {
            Address adr = getAddressByLocation(latitude, longitude);
            if (adr != null) {
                StringBuilder sb = new StringBuilder();
                // getMaxAddressLineIndex() is the index of the last line, so it is inclusive
                for (int i = 0; i <= adr.getMaxAddressLineIndex(); i++) {
                    sb.append(adr.getAddressLine(i)).append(", ");
                }
                String addressValue = sb.toString();
                // The trailing ", " is cut only if something was appended; with no lines the index
                // is below zero, the loop never runs and the builder stays empty.
                if (addressValue.length() > 0) {
                    addressValue = addressValue.substring(0, addressValue.length() - 2);
                }
                result = addressValue;
            }
        } catch (Exception exc) {
            Log.e(TAG, "On location to address convert", exc);
        }
        return result;
    }

    /**
     * Needs exactly two comma-separated parts: "40.7,-74.0" yields coordinates, while "40.7",
     * "1,2,3" or a null string yield null; parseDouble tolerates surrounding spaces, as in "40.7,
     * -74.0".
     */
    public static SLocationValue parseLocation(String locationValue, String pinFieldValue){
        SLocationValue sLocationValue = null;

        if (locationValue != null) {
            String[] loc = locationValue.split(",");
            if (loc.length == 2) {
                sLocationValue = new SLocationValue();
                try {
                    sLocationValue.setLatitude(Double.parseDouble(loc[0]));
                    sLocationValue.setLongitude(Double.parseDouble(loc[1]));
                    if (pinFieldValue != null) {
                        sLocationValue.setDescription(pinFieldValue);
                    }
                } catch (NumberFormatException e) {
                    // Drops the partly filled object so callers never see a value with only the
                    // latitude set.
                    sLocationValue = null;
                }
            }
        }

        return sLocationValue;
    }

    public static String addressToString(Address address) {
        String result = "";
        if (address != null) {
            // number of address lines (last index is inclusive)
            int index = address.getMaxAddressLineIndex() + 1;
            StringBuilder sb = new StringBuilder();
            for (int i = index; i > 0; i--) {
                sb.append(address.getAddressLine(i - 1));
                if (i > 1) {
                    sb.append(", ");
                }
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Ranks a new fix against the current best, first by age and then by accuracy; a null current
     * best makes any fix better.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Exactly 120000 ms either way is not significant and falls through to the accuracy
            // checks.
            boolean isSignificantlyNewer = timeDelta > 120000L; // two minutes
            boolean isSignificantlyOlder = timeDelta < -120000L; // two minutes
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
                // If the new location is more than two minutes older, it must be worse
                isBetter = false;
            } else {
            /*
             * Check whether the new location fix is more or less accurate
             */
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Example: a fix 30 s newer with accuracy 50 m against 20 m has delta 30, so it is
                // less accurate but not by more than 200; it wins only when both fixes come from
                // the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200; // accuracy threshold in meters

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider( location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    /**
     * Null-safe string equality in which two null providers count as the same.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Registers the listener with each enabled provider, so it may receive fixes from several of
     * them, which isBetterLocation can rank; single mode delivers one fix per provider on the main
     * looper, while repeated mode asks for updates at most every five minutes and 100 metres.
     */
    public static void requestLocationUpdate(LocationListener listener, boolean single) {
        Log.i(TAG, "Request location update");
        LocationManager lm = getLocationManager();
        try {
            // all enabled providers
            List<String> providers = lm.getProviders(true);

            for (String prov : providers) {
                if (single) {
                    lm.requestSingleUpdate(prov, listener, Looper.getMainLooper());
                } else {
                    lm.requestLocationUpdates(prov, 5 * 60 * 1000 /* minimum delay in millis */, 100 /* minimum distance in meters */, listener);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Location request error: " + ex.getMessage());
        }
    }

    public static void removeLocationUpdate(LocationListener listener) {
        LocationManager lm = getLocationManager();
        // Removes every registration of this listener across all providers.
        lm.removeUpdates(listener);
    }

    public static void sendLocationChangeBroadcastMessage(Context context, Location location, Address address) {
        // The action string must match the IntentFilter in registerLocationBroadcastReceiver or
        // receivers will not fire; address may be null when geocoding failed.
        Intent locationIntent = new Intent("location-update");
        locationIntent.putExtra("location", location);
        locationIntent.putExtra("address", address);
        LocalBroadcastManager.getInstance(context).sendBroadcast(locationIntent);
    }

    public static void registerLocationBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("location-update"));
    }

    public static void unregisterLocationBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static String getMapImageUrl(double latitude, double longitude, String controlId) {
        String url;
        // Latitude and longitude both exactly zero are read as no location and give an empty URL.
        if (latitude == 0 && longitude == 0) {
            url = "";
        } else {
            int width = 200;
            int height = 200;
            // Size defaults to 200x200 unless controlId resolves to a control, whose frame width
            // and height are truncated to int.
            Control control = controlId == null ? null : SnappiiApplication.getConfig().getControlById(controlId);
            if (control != null) {
                width = (int) control.getFrame().getWidth();
                height = (int) control.getFrame().getHeight();
            }
            String pos = Double.toString(latitude) + "," + Double.toString(longitude);
            // The same "lat,lng" string is the centre and the marker, and "%7C" is the URL-encoded
            // "|" separator; e.g. 40.0,-74.0 with no control gives
            // center=40.0,-74.0&zoom=12&size=200x200.
            url = "http://maps.google.com/maps/api/staticmap?center=" + pos + "&zoom=12&size=" + width + "x" + height + "&sensor=false&markers=color:blue%7Clabel:%7C" + pos;
        }
        return url;
    }

    public static String getMapImageUrl(SLocationValue value) {
        // value must not be null; its control id picks the image size as above.
        return getMapImageUrl(value.getLatitude(), value.getLongitude(), value.getControlId());
    }

}
