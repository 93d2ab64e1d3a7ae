package com.solrafen.snappii.ui.fragments;

import android.app.Fragment;

/**
 * Base of the app's full-screen fragments hosted by their own activities (drawing, picking a
 * location).
 */
public abstract class SnappiiBaseFragment extends Fragment {
}
