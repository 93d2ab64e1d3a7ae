/*
 * Interface for something that holds the app's custom menu items: one method clears them all, the
 * other adds a list.
 */
package com.solrafen.snappii.ui.fragments;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

public interface AppMenuProvider {
    void clearAllCustomMenuItems();

    void addCustomMenuItems(List<CustomMenuItem> customMenuItems);
}
