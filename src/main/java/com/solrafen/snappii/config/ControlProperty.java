package com.solrafen.snappii.config;

/**
 * Names of control properties in the config JSON that are shared by several parsers.
 */
public final class ControlProperty {

    /**
     * Key of the array that holds a control's child controls.
     */
    public static final String CONTROLS = "controls";

    private ControlProperty() {
    }
}
