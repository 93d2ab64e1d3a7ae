package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.controls.Control;

/**
 * Texts for log lines.
 */
public class LogUtils {

    private LogUtils() {
    }

    /**
     * A short description of a control for the log, e.g. "TextInput[id=12, name=Email]", or
     * "null".
     */
    public static String makeLogInfoForControl(Control control) {
        // A missing control gives "null" rather than an exception, so any control can be logged.
        if (control == null) {
            return "null";
        }
        return control.getClass().getSimpleName() + "[id=" + control.getControlId()
                + ", name=" + control.getName() + "]";
    }
}
