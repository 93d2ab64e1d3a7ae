/*
 * Wraps a control value whose text is read as a boolean, using the configured BooleanInput's yes
 * and no strings when the config provides one. asBoolean reads the text, and setEmpty writes the
 * "no" text instead of leaving the value flagged empty.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;

import org.apache.commons.lang3.StringUtils;

public class SBooleanValue extends SValue {

    public SBooleanValue() {
    }

    public SBooleanValue(String newControlId) {
        super(newControlId);
    }

    /**
     * Returns false when no config is loaded. Text equal to "true" in any case counts as true; for
     * a BooleanInput control, text exactly equal to its yes value also counts. With a yes value of
     * "Y", "Y" and "TRUE" are true and "y" is false.
     */
    public boolean asBoolean() {
        final Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return false;
        }
        final Control control = config.getControlById(getControlId());
        final String currentTextValue = getTextValue();
        final boolean isTextValueTrue = currentTextValue.compareToIgnoreCase(Boolean.TRUE.toString()) == 0;
        if (control != null && control instanceof BooleanInput) {
            BooleanInput booleanControl = (BooleanInput) control;
            return StringUtils.isNotBlank(currentTextValue) &&
                    (isTextValueTrue || booleanControl.getYesValue() != null && booleanControl.getYesValue().equals(getTextValue()));
        }
        return StringUtils.isNotBlank(currentTextValue) && isTextValueTrue;
    }

    /**
     * Goes through the overridden setEmpty, so the result is not flagged empty and, once a config
     * is loaded, holds a "no" text.
     */
    public static SBooleanValue createEmpty() {
        SBooleanValue val = new SBooleanValue();
        val.setEmpty(true);
        return val;
    }

    @Override
    public void setEmpty(boolean empty) {
        // The value is never stored as empty. An empty request becomes the control's no value, or
        // "false" for other controls, and leaves the text unchanged when there is no config.
        super.setEmpty(false);
        if (empty) {
            final Config config = SnappiiApplication.getConfig();
            if (config != null) {
                final Control control = config.getControlById(getControlId());
                final String textValue;
                if (control instanceof BooleanInput) {
                    textValue = ((BooleanInput) control).getNoValue();
                } else {
                    textValue = String.valueOf(Boolean.FALSE);
                }
                setTextValue(textValue);
            }
        }
    }

    /**
     * Copies state through copyTo and then assigns the new control id.
     */
    @Override
    public SBooleanValue clone(String newControlId) {
        SBooleanValue cloned = new SBooleanValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
