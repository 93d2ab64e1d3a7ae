package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;

/**
 * A control that is not kept in the config's control map but made when it is looked up by id,
 * from other controls of the config.
 */
public interface DynamicControl {

    /**
     * The control to use for the looked-up id, built with the help of the config when needed.
     */
    Control getControl(Config config);
}
