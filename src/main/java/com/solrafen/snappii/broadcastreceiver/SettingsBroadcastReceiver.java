/*
 * Opens the custom login/signup fragment when a settings broadcast names a control that the app
 * config resolves to a LoginControl; any other control id is ignored. The new fragment replaces
 * the activity's whole content area under the tag settingsFragment. The transaction is added to
 * the back stack, so going back restores the previous screen. The activity is held weakly, and
 * nothing happens once it is gone or finishing.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.ui.fragments.CustomLoginSignupFormFragment;
import com.xfusion_media.oregon_athletics.R;

import java.lang.ref.WeakReference;

public class SettingsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = SettingsBroadcastReceiver.class.getName();

    private WeakReference<Activity> fragmentActivityRef;

    public SettingsBroadcastReceiver(Activity fragmentActivity) {
        fragmentActivityRef = new WeakReference<>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String controlId = intent.getStringExtra("controlId");
        // The config must already be loaded here, and the control's type decides whether anything
        // happens.
        if (SnappiiApplication.getConfig().getControlById(controlId) instanceof LoginControl) {
            Fragment fragment = CustomLoginSignupFormFragment.create(controlId);
            if (fragmentActivityRef.get() != null) {
                Activity fragmentActivity = fragmentActivityRef.get();
                if (fragmentActivity.isFinishing()) {
                    return;
                }
                try {
                    FragmentManager fragManager = fragmentActivityRef.get().getFragmentManager();
                    FragmentTransaction fragmentTransaction;

                    Fragment currentFragment = fragManager.findFragmentByTag("settingsFragment");
                    // The back stack entry is named after the class of the fragment currently
                    // tagged settingsFragment, or after the new fragment's class when none is
                    // shown yet.
                    String backStateTag = currentFragment != null ? currentFragment.getClass().getName() : fragment.getClass().getName();
                    fragmentTransaction = fragManager.beginTransaction();

                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                    fragmentTransaction.addToBackStack(backStateTag);

                    // android.R.id.content is the activity's entire content area, so the new
                    // fragment covers the whole screen rather than one tab.
                    fragmentTransaction.replace(android.R.id.content, fragment, "settingsFragment");
                    fragmentTransaction.commit();
                } catch (Exception e) {
                    // Transaction failures are logged and the broadcast is otherwise dropped.
                    Log.e(TAG, e.getMessage(), e);
                }
            }

        }

    }
}
