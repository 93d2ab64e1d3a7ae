package com.solrafen.snappii.ui.activities.settings;

import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

/** The settings screen as a user reaches and uses it: the main screen's menu, then its rows. */
final class SettingsScreen {

    private SettingsScreen() {
    }

    /** Opens Settings from the menu of the app's first tab. */
    static PreferenceFragment open(AppHost host) {
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        MenuItem settings = host.menuItem(R.id.menu_settings);
        assertTrue(settings.isVisible());
        main.onOptionsItemSelected(settings);
        SettingsActivity activity = host.waitForActivity(SettingsActivity.class);
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key in the screen's list. */
    static Preference tap(AppHost host, PreferenceFragment screen, String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                assertTrue(key + " is enabled", preference.isEnabled());
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                host.pump();
                return preference;
            }
        }
        throw new AssertionError(key + " is not shown");
    }
}
