package com.solrafen.snappii.interfaces;

/**
 * Interface definition for a callback to be invoked on destroying fragment lifecycle.
 */
public interface FragmentLifecycleListener {
    /**
     * Called on destroying fragment.
     */
    void onDestroyFragment();

    /**
     * Called on destroying fragment view.
     */
    void onDestroyFragmentView();
}
