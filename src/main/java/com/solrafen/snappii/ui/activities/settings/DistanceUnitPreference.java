/*
 * Offers the distance unit as a list preference whose choice is kept in PreferenceManager and
 * pushed to the application object, not stored by the Preference itself. The constructor builds
 * the map from values to labels, loads the saved unit through setValue, which writes that same
 * unit back to the store and the application, and shows the matching label as the summary.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DistanceUnitPreference extends ListPreference {

    /**
     * Keys are the stored values "Kilometers" and "Miles"; values are their localized labels.
     */
    private final Map<String, String> entries;
    private static final String TAG = DistanceUnitPreference.class.getSimpleName();
    private final PreferenceManager preferenceManager = PreferenceManager.getInstance();

    public DistanceUnitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Persistence is off because setValue and getValue go through PreferenceManager instead.
        setPersistent(false);

        // Must be built before the setValue call below, which looks up the summary in this map.
        entries = prepareEntries();

        // Both arrays come from the same unchanged HashMap, so each value lines up with its label
        // at the same index.
        setEntryValues(entries.keySet().toArray(new String[entries.size()]));
        setEntries(entries.values().toArray(new String[entries.size()]));

        setTitle(Utils.getLocalString("settingsDistanceUnitsHeader"));

        setValue(preferenceManager.getDistanceUnit());
        updateSummary();
    }

    /**
     * @return Map where key - value and value - entries.
     */
    private Map<String, String> prepareEntries() {
        Map<String, String> entries = new HashMap<>();
        entries.put("Kilometers", Utils.getLocalString("settingsKilometers_Meters", "Kilometers/Meters"));
        entries.put("Miles", Utils.getLocalString("settingsMiles_Yards", "Miles/Yards"));
        return entries;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        preferenceManager.setDistanceUnit(value);
        SnappiiApplication.getInstance().setDistanceUnits(value);

        // A value with no entry finds no label and leaves the summary null.
        CharSequence summary = getEntriesMap().get(value);
        setSummary(summary);
    }

    @Override
    public String getValue() {
        // Reads the store, so it reflects changes made outside this preference.
        return preferenceManager.getDistanceUnit();
    }

    public Map<String, String> getEntriesMap() {
        return entries;
    }

    public void updateSummary() {
        String distanceUnit = preferenceManager.getDistanceUnit();
        setSummary(getEntriesMap().get(distanceUnit));
    }
}
