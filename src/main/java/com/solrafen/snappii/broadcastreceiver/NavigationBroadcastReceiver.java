/*
 * Turns a navigation broadcast into a new FormFragment shown in the tab content area of the
 * activity given at construction. Intent extras are copied into the fragment's arguments under new
 * keys, and a slide animation is chosen from the navigation direction. The current fragment is
 * then replaced without a back stack entry. The activity is held weakly, so the broadcast does
 * nothing once the activity is collected or finishing.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;
import com.xfusion_media.oregon_athletics.R;

import java.lang.ref.WeakReference;

public class NavigationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = FormFragment.class.getName();

    /**
     * Held weakly so the receiver does not keep the activity alive. It reads as null once the
     * activity has been collected.
     */
    private WeakReference<Activity> fragmentActivityRef;

    public NavigationBroadcastReceiver(Activity fragmentActivity) {
        fragmentActivityRef = new WeakReference<>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String gotoControlId = intent.getStringExtra("controlId");
        // Defaults to 0 when the extra is absent, which animates like forward navigation.
        int navigationDirection = intent.getIntExtra("navigationDirection", 0);

        FormManager.NavigationAction actionFrom = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_from");
        FormManager.NavigationAction actionTo = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_to");

        Fragment fragment = new FormFragment();
        Bundle bundle = new Bundle();
        bundle.putString("controlId", gotoControlId);
        bundle.putSerializable("action_from", actionFrom);
        bundle.putSerializable("action_to", actionTo);
        bundle.putInt("navigationDirection", navigationDirection);

        // Return data is copied only when a result value is present; return_start_extras without
        // resultValue is ignored.
        if (intent.hasExtra("resultValue")) {
            SFormValue goBackFormValue = (SFormValue) intent.getSerializableExtra("resultValue");
            bundle.putSerializable("formResult", goBackFormValue);
            if(intent.hasExtra("return_start_extras")) {
                Bundle goBackArguments = intent.getBundleExtra("return_start_extras");
                bundle.putBundle("returned_start_arguments", goBackArguments);
            }
        }

        if(intent.hasExtra("start_extras")) {
            Bundle goNextArguments = intent.getBundleExtra("start_extras");
            bundle.putBundle("start_arguments", goNextArguments);
        }
        fragment.setArguments(bundle);

        // The fragment and bundle are built even when the activity is gone, and are simply dropped
        // then.
        if (fragmentActivityRef.get() != null) {
            Activity fragmentActivity = fragmentActivityRef.get();
            if (fragmentActivity.isFinishing()) {
                return;
            }
            try {
                FragmentManager fragManager = fragmentActivityRef.get().getFragmentManager();
                FragmentTransaction fragmentTransaction;

                fragmentTransaction = fragManager.beginTransaction();
                // -1 slides in from the left, while 1 and every other value slide in from the
                // right.
                switch (navigationDirection) {
                    case -1:
                        fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                        break;
                    case 1:
                        fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                        break;
                    default:
                        fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                        break;
                }
                // Replaces whatever fragment sits in the tab content container and tags the new
                // one mainFragment. No back stack entry is added, so back does not return to the
                // previous form.
                fragmentTransaction.replace(android.R.id.tabcontent, fragment, "mainFragment");
                fragmentTransaction.commit();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
