package com.solrafen.snappii.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.DeviceInfo;
import com.solrafen.snappii.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * The JavaScript bridge of the app's web views, published to the page as "SnappiiDroid". The page
 * can read who the user is, what the device is and where it is, follow location changes, keep
 * small text files in its own work folder, and show a short message. Bridge methods run on a
 * background thread of the web view; calls back into the page are posted to the main thread.
 */
public class JsApi {

    private static final String TAG = JsApi.class.getSimpleName();
    /**
     * Plain or dotted identifiers only, e.g. "onLocation" or "app.onLocation". callPage pastes the
     * name as it is into a javascript: URL, so quotes, brackets or spaces must not get in.
     */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private final Context context;
    private final WebView webView;
    private final File workFolder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one listener is registered at a time. It is changed only in runnables on the main
     * looper and in unregisterListeners.
     */
    private LocationListener locationListener;

    public JsApi(Context context, WebView webView, File workFolder) {
        this.context = context;
        this.webView = webView;
        this.workFolder = workFolder;
    }

    /**
     * The logged-in user as an object literal: userId, userName, emailAddress, location,
     * userType, memberId.
     */
    @JavascriptInterface
    public String getUserInfo() {
        return Utils.getUserInfoInJSON();
    }

    /**
     * The device as JSON: id, model, version, language and platform ("android").
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        JSONObject json = new JSONObject();
        try {
            json.put("id", deviceInfo.getDeviceId());
            json.put("model", deviceInfo.getDeviceModel());
            json.put("version", deviceInfo.getDeviceAndroidVersion());
            json.put("language", deviceInfo.getDeviceLanguage());
            json.put("platform", "android");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return json.toString();
    }

    /**
     * The app's current location as JSON {latitude, longitude}, or "null" when it has none.
     */
    @JavascriptInterface
    public String getLocation() {
        Location location = SnappiiApplication.getInstance().getLocation();
        // Returns the text "null" rather than a Java null, so the page can parse it as a JSON
        // null.
        return Utils.isLocationEmpty(location) ? "null" : toJson(location);
    }

    /**
     * Calls the page's function (a global name such as "onLocation" or "app.onLocation") with each
     * new location, as JSON {latitude, longitude}, until stopWatchingLocation or the view pauses.
     *
     * @return false when the name is no function name or no location provider can be used
     */
    @JavascriptInterface
    public boolean watchLocation(final String callbackName) {
        // The name is checked here, before anything is registered, so a refused name leaves the
        // current watch running.
        if (callbackName == null || !CALLBACK_NAME.matcher(callbackName).matches()) {
            return false;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callPage(callbackName, toJson(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // requestLocationUpdates with a listener needs a thread with a Looper, which the bridge
        // thread does not have.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the previous watch first, so a second call replaces the callback instead
                // of adding one.
                unregisterListeners();
                try {
                    String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                    // Gives at most one update every 5000 ms, and only after a move of at least 10
                    // m.
                    locationManager.requestLocationUpdates(provider, 5000L, 10f, listener);
                    // Kept only once the request succeeded, so a failed request leaves nothing to
                    // remove.
                    locationListener = listener;
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.e(TAG, "Cannot follow the location", e);
                }
            }
        });
        // True means only that the name was accepted. A registration failure on the main thread is
        // logged, not reported.
        return true;
    }

    @JavascriptInterface
    public void stopWatchingLocation() {
        // Posted so that it runs after any watchLocation registration still queued.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                unregisterListeners();
            }
        });
    }

    /**
     * The text of a file in the page's work folder, or null when there is none.
     */
    @JavascriptInterface
    public String readFile(String name) {
        File file = resolve(name);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + file, e);
            return null;
        }
    }

    /**
     * Writes a text file into the page's work folder, replacing an older one.
     *
     * @return true when written
     */
    @JavascriptInterface
    public boolean writeFile(String name, String content) {
        File file = resolve(name);
        if (file == null) {
            return false;
        }
        try {
            // A null content writes an empty file. commons-io creates missing parent folders
            // inside the work folder.
            org.apache.commons.io.FileUtils.writeStringToFile(file, content != null ? content : "", StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
            return false;
        }
    }

    /**
     * Shows a short message over the page.
     */
    @JavascriptInterface
    public void showMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Toast needs a Looper thread, so it is shown from the main handler.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stops everything the page asked to follow; the web view calls it when it pauses.
     */
    public void unregisterListeners() {
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationListener = null;
        }
    }

    /**
     * The file of that name in the work folder; null for a name that would leave the folder or
     * when there is no folder.
     */
    private File resolve(String name) {
        if (workFolder == null || name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(workFolder, name);
        try {
            // The separator is appended so a sibling such as "work2" does not match a folder
            // "work". Canonical paths resolve "..", so "../work2/a" ends up outside and gives
            // null. A name resolving to the folder itself also fails the check.
            String folderPath = workFolder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath) ? file : null;
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder.
            return null;
        }
    }

    private void callPage(final String functionName, final String argumentJson) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The argument is JSON from toJson, which reads as a JavaScript object literal.
                webView.loadUrl("javascript:" + functionName + "(" + argumentJson + ");");
            }
        });
    }

    /**
     * JSONObject.put throws for NaN or infinite doubles. The object is then returned without that
     * key.
     */
    private static String toJson(Location location) {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return json.toString();
    }
}
