/*
 * Toolbar wrapper that ignores mode changes and updates and reports zero height, so it takes no
 * space.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

public class NoToolbarView extends ToolbarViewWrapper {
    @Override
    void setMode(int mode) {

    }

    @Override
    void toolbarUpdate() {

    }

    @Override
    int getMeasuredHeight() {
        return 0;
    }
}
