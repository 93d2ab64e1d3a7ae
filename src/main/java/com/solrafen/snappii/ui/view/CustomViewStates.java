package com.solrafen.snappii.ui.view;

public class CustomViewStates {
    /**
     * Additional View State Sets
     */

    // State array representing a "required" view.
    public static final int[] REQUIRED_STATE_SET = { 2130772068 };
}
