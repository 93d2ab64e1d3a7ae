/*
 * Menu option with the localized Clear title. When chosen, it calls clear on the input given to
 * the constructor.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.utils.Utils;

/**
 * Menu option that empties the input it belongs to.
 */
public class ClearListener implements TitledExecutor {

    private final SCanBeCleared view;

    public ClearListener(SCanBeCleared view) {
        this.view = view;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("clearOption", "Clear");
    }

    @Override
    public void execute() {
        view.clear();
    }
}
