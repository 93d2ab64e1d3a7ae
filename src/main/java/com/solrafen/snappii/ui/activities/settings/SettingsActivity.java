package com.solrafen.snappii.ui.activities.settings;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.solrafen.snappii.broadcastreceiver.SettingsBroadcastReceiver;

/**
 * Hosts SettingsFragment; the action bar's up button closes it. While it is open, a login form
 * that the settings open (the app's navigation broadcast) is shown here by SettingsBroadcastReceiver.
 */
public class SettingsActivity extends Activity {

    private SettingsBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
        // Registered here and unregistered in onDestroy, so it also receives broadcasts while the
        // screen is in the background.
        receiver = new SettingsBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.solrafen.snappii.SNAPPII_ACTION"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
