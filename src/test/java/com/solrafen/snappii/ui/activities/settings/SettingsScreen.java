package com.solrafen.snappii.ui.activities.settings;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.xfusion_media.oregon_athletics.R;

/** The settings screen as a user reaches it: from the main screen's menu. */
final class SettingsScreen {

    private SettingsScreen() {
    }

    /** Opens Settings from the menu of the app's first tab. */
    static PreferenceFragment open(AppHost host) {
        TabBottomAppActivity main = host.waitForActivity(TabBottomAppActivity.class);
        MenuItem settings = host.menuItem(R.id.menu_settings);
        // The menu item must be visible, as a user needs it; selecting a hidden item directly
        // would still open the screen.
        assertTrue(settings.isVisible());
        main.onOptionsItemSelected(settings);
        SettingsActivity activity = host.waitForActivity(SettingsActivity.class);
        // The settings fragment fills the activity's content view, so android.R.id.content finds
        // it.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }
}
