package com.solrafen.snappii.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * The intent that opens an app's page in the device's app store.
 */
public class PlayStoreIntent {

    private PlayStoreIntent() {
    }

    public static Intent create(String packageName) {
        // Only an app that handles the "market" scheme can open this; starting it with none
        // installed throws.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
