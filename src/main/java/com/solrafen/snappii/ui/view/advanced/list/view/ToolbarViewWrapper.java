/*
 * Mode constants and the package-private contract a list toolbar implements: set a mode, reapply
 * it and report its measured height.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

public abstract class ToolbarViewWrapper {
    static final int MODE_NORMAL = 0;
    static final int MODE_SHARE = 1;
    static final int MODE_EDIT = 2;
    static final int MODE_SELECT_ALL_HIDE = 3;
    static final int MODE_SELECT_ALL_SHOW = 4;

    abstract void setMode(int newMode);

    abstract void toolbarUpdate();

    abstract int getMeasuredHeight();

}
