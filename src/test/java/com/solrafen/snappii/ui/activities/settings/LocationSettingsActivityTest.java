/*
 * Drives the location settings screen both through the app's own UI and directly, and checks what
 * ends up in the app-wide settings. The first test opens Settings and switches off the device
 * location. It then searches an address that the shadowed geocoder knows, picks the single result
 * and saves, and finally picks a distance unit from a list dialog. The second test starts the
 * screen with a "goal" extra and feeds it simulated device locations: goal 0 stores a location
 * app-wide, while goal 1 only hands a place back as the activity result.
 */
package com.solrafen.snappii.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.DeviceGeocoder;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.utils.PreferenceManager;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * From Settings the user sets a custom location found by its address instead of the
 * device's, and distance units in miles; both become the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LocationSettingsActivityTest {

    /**
     * The same string is registered with the geocoder and expected back as the preference summary
     * and as the shown address, so all three must match exactly.
     */
    private static final String STADIUM = "Autzen Stadium, 2700 Martin Luther King Jr Blvd, Eugene, OR";

    /**
     * Shared by both tests; started once before the first test and closed after the last.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /**
     * Fails instead of returning null when no alert dialog was made or the latest one is already
     * dismissed, so callers can use the result directly.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void aCustomLocationAndMilesBecomeTheAppsSettings() {
        // Registers the address with its coordinates in the shadowed geocoder; 44.0582 is the
        // latitude asserted after saving.
        DeviceGeocoder.know(STADIUM, 44.0582, -123.0685);
        AppHost host = AppHost.launch();
        PreferenceFragment settings = SettingsScreen.open(host);

        host.clickPreference("pref_location");
        LocationSettingsActivity screen = host.waitForActivity(LocationSettingsActivity.class);
        CheckBox useCurrentLocation = screen.findViewById(R.id.checkBox);
        assertTrue(useCurrentLocation.isChecked());
        // Unchecking the box is what opens the address search dialog, which shownDialog picks up
        // after the pump.
        useCurrentLocation.performClick();
        host.pump();

        AlertDialog search = shownDialog();
        EditText place = search.findViewById(R.id.editText);
        place.setText("autzen");
        // Firing the search action is what starts the lookup; its results arrive asynchronously,
        // hence the wait below.
        place.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = search.findViewById(R.id.listView);
        host.waitFor(() -> found.getAdapter().getCount() > 0, "the places found");
        assertEquals(1, found.getAdapter().getCount());
        // The lookup must have run off the main thread; the geocoder shadow records the thread it
        // ran on.
        assertNotSame(Looper.getMainLooper().getThread(), DeviceGeocoder.searchThread);
        found.performItemClick(null, 0, 0);
        host.pump();
        assertFalse(search.isShowing());
        assertFalse(useCurrentLocation.isChecked());

        screen.findViewById(R.id.save_location_button).performClick();
        host.closeFinished();
        assertEquals(STADIUM, settings.findPreference("pref_location").getSummary());
        assertEquals(44.0582, SnappiiApplication.getInstance().getLocation().getLatitude(), 1e-6);

        // clickPreference returns the preference, so its summary can be read after the choice is
        // made.
        Preference units = host.clickPreference("pref_distance_unit");
        ListView choices = shownDialog().getListView();
        // The loop has no break and clicks every entry whose label matches; if none matches,
        // nothing is clicked and the summary check fails.
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Miles/Yards".equals(String.valueOf(choices.getItemAtPosition(i)))) {
                choices.performItemClick(null, i, i);
            }
        }
        host.pump();
        // The list label and the stored value differ: the summary shows "Miles/Yards" while the
        // app reports "Miles".
        assertEquals("Miles/Yards", units.getSummary());
        assertEquals("Miles", SnappiiApplication.getInstance().getDistanceUnits());
    }

    /**
     * Builds and fully sets up the screen with the goal extra; the second test uses 0 for app-wide
     * use and 1 for returning a place to a caller.
     */
    private static LocationSettingsActivity start(int goal) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationSettingsActivity.class);
        return Robolectric.buildActivity(LocationSettingsActivity.class, intent.putExtra("goal", goal)).setup().get();
    }

    /**
     * ageMillis puts the location's time that far before now, so a negative age dates it into the
     * future; for example, 10 * 60 * 1000 gives a location 600000 ms, ten minutes, old.
     */
    private static void deviceFix(double latitude, double longitude, long ageMillis, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis() - ageMillis);
        fix.setAccuracy(accuracy);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // Idling the main looper delivers the simulated location to the screen's listeners before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDeviceFixBecomesTheAppsLocationButForAnInputItIsOnlyReturned() {
        // JUnit does not fix the order of tests, so the cache is reset to keep the
        // default-location check independent of the other test.
        PreferenceManager.resetCache();
        DeviceGeocoder.know(STADIUM, 44.0582, -123.0685);
        // Before any fix, the app's location is its default place
        assertEquals(40.714270, PreferenceManager.getInstance().getCurrentLocation().getLatitude(), 1e-6);

        LocationSettingsActivity appWide = start(0);
        deviceFix(44.0585, -123.0690, 0, 5);
        TextView shown = appWide.findViewById(R.id.current_location_result_text);
        assertEquals(STADIUM, shown.getText().toString());
        assertEquals(44.0585, PreferenceManager.getInstance().getCurrentLocation().getLatitude(), 1e-6);
        // A ten-minute-old location elsewhere must not replace the address shown from the fresh
        // one.
        deviceFix(40.7142, -74.0059, 10 * 60 * 1000, 5);
        assertEquals(STADIUM, shown.getText().toString());

        LocationSettingsActivity forInput = start(1);
        // With goal 1 the result carries the latitude registered for the address, 44.0582, not the
        // simulated 44.0590, and the app-wide location stays at 44.0585 from the goal 0 screen.
        deviceFix(44.0590, -123.0680, -1000, 3);
        forInput.findViewById(R.id.save_location_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(forInput).getResultCode());
        assertEquals(44.0582, shadowOf(forInput).getResultIntent().getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(44.0585, PreferenceManager.getInstance().getCurrentLocation().getLatitude(), 1e-6);

        // With the device's location switched off and no place chosen, Save returns nothing.
        LocationSettingsActivity noPlace = start(1);
        ((CheckBox) noPlace.findViewById(R.id.checkBox)).performClick();
        // Cancelling the search dialog leaves no place chosen for the save below.
        shownDialog().cancel();
        noPlace.findViewById(R.id.save_location_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noPlace).getResultCode());
    }
}
