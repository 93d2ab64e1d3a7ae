/*
 * Shows the current destination location as a settings entry whose summary is rebuilt from
 * PreferenceManager each time updateSummary runs; the view overrides only delegate to the default
 * Preference behaviour.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.Utils;

public class LocationPreference extends Preference {

    private PreferenceManager preferenceManager = PreferenceManager.getInstance();

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(Utils.getLocalString("destinationLocationViewTitle"));
        updateSummary();
    }

    /**
     * Uses the most specific source first: a saved address, then raw coordinates, then a
     * "determining" text while current-location mode is on, else an error message.
     */
    public void updateSummary() {
        Address address = preferenceManager.getCurrentAddress();
        Location location = preferenceManager.getCurrentLocation();
        if (address != null) {
            setSummary(LocationUtils.addressToString(address));
        } else if (location != null) {
            // Each coordinate prints with six decimals, so latitude 44.5 and longitude -123.1
            // become 44.500000,-123.100000.
            setSummary(String.format("%f,%f", location.getLatitude(), location.getLongitude()));
        } else if (preferenceManager.getUseCurrentLocation()) {
            setSummary(Utils.getLocalString("determiningText"));
        } else {
            setSummary(Utils.getLocalString("unableToDetermineLocationErrorMessage"));
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        return super.getView(convertView, parent);
    }
}
