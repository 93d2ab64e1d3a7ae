package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

/**
 * Implemented by views that can be linked with a label view placed beside them.
 */
public interface HasLinkedLabel {
    /**
     * Called with the label view that sits beside this view, to link the two.
     */
    void setLinkedLabel(SView linkedLabel);
}
