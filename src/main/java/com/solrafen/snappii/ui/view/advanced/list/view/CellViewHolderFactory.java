package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the holder of a new list cell around its inflated item view.
 */
public interface CellViewHolderFactory {

    /**
     * parent is the list that the new cell will be added to.
     */
    CellViewHolder create(ViewGroup parent, View itemView);
}
