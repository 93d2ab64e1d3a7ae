package com.solrafen.snappii.ui.view.advanced.list.view;

/**
 * Told when items of a list were removed or changed, so it can check its selection again.
 */
interface InvalidateItemsListener {

    /**
     * Called after items were removed or changed.
     */
    void notifyInvalidated();
}
