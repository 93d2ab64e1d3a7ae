package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.solrafen.snappii.ui.fragments.LocationInputFragment;
import com.xfusion_media.oregon_athletics.R;

/**
 * Map screen for picking a location. The intent's extras (latitude, longitude, mapType) go to
 * LocationInputFragment, which sets the result: latitude, longitude, mapType, file (map snapshot
 * URI) and address.
 */
public class LocationInActivity extends Activity {

    private static final String LOCATION_FRAGMENT_TAG = "location_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the fragment_container view that the fragment is added to.
        setContentView(R.layout.frame_layout);

        // After a configuration change the fragment manager already holds the fragment.
        if (getFragmentManager().findFragmentByTag(LOCATION_FRAGMENT_TAG) == null) {
            LocationInputFragment fragment = new LocationInputFragment();
            // The extras are passed on unchanged as the fragment's arguments. This is null when
            // the intent has none.
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment,
                    LOCATION_FRAGMENT_TAG).commit();
        }
    }
}
