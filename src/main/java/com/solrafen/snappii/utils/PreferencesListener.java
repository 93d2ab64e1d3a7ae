/*
 * Listens for changes in the app-wide settings and records, in flags, that the user or the
 * location changed. A single lazily created instance is attached to the settings by init. Changing
 * the "userid" key raises the user flag; the location flag is raised and cleared only through its
 * setter. Callers read the flags and clear them themselves.
 */
package com.solrafen.snappii.utils;

import android.content.SharedPreferences;
import android.util.Log;

public class PreferencesListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Creates the instance on first use with no locking.
     */
    public static PreferencesListener getInstance() {
        if(instance ==null) {
            instance = new PreferencesListener();
        }

        return instance;
    }

    private PreferencesListener(){
    }

    public void init(){
        Log.d("TAG", "PreferencesListener creation");
        // Unregistering first means that repeated init calls leave the listener on the current
        // settings only once.
        PreferenceManager.getAppSettings().unregisterOnSharedPreferenceChangeListener(this);
        PreferenceManager.getAppSettings().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("TAG", "PreferencesListener preference changed " + key );
        // Only the "userid" key is acted on; the flag stays true until a caller clears it.
        if("userid".equals(key)) {
            setUserChanged(true);
        }
    }

    public boolean isLocationChanged() {
        return isLocationChanged;
    }

    public void setLocationChanged(boolean isLocationChanged) {
        this.isLocationChanged = isLocationChanged;
    }

    public boolean isUserChanged() {
        return isUserChanged;
    }

    public void setUserChanged(boolean isUserChanged) {
        this.isUserChanged = isUserChanged;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("TAG", "PreferencesListener finalize");
        // Detaches from the settings object returned at this moment, which after resetCache may
        // differ from the one init used.
        PreferenceManager.getAppSettings().unregisterOnSharedPreferenceChangeListener(this);
    }

    private static PreferencesListener instance;
    private boolean isUserChanged= false;

    private boolean isLocationChanged = false;
}
