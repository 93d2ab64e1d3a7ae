package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * An action offered among others in a choice list, shown there under its title.
 */
public interface TitledExecutor extends Executor {
    /**
     * Label shown for this action in the choice list.
     */
    String getTitle();
}
