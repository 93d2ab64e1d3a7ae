package com.solrafen.snappii.ui.view;

/**
 * A view that can drop its value back to empty, as the form's clear button asks.
 */
public interface SCanBeCleared {

    /**
     * Called by the form's clear button. Afterwards the view holds no value.
     */
    void clear();
}
