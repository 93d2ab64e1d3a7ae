/*
 * Offers init, banner, interstitial and lifecycle calls as static methods whose bodies do nothing,
 * so callers can keep making these calls while no ad is loaded or shown.
 */
package com.solrafen.snappii.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * No-op placeholder.
 * */
public class SAds {
    private static final String TAG = SAds.class.getSimpleName() + "-no-op";

    private SAds() {
        throw new UnsupportedOperationException("No instances");
    }

    public static void init(String... adsType) {
    }

    public static void showInterstitial(Activity activity, String interstitialId) {
    }

    public static void showBanner(ViewGroup adContainerView, String bannerId) {
    }

    public static void pause() {
    }

    public static void destroy() {
    }

    public static void resume() {
    }
}
