package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * The action a control (button, tab, menu option) performs when it is tapped.
 */
public interface Executor {
    /**
     * Called on every tap of the control the executor is bound to.
     */
    void execute();
}
