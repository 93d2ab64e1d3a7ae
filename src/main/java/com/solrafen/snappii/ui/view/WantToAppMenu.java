package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

/**
 * A view that adds its own items to the action bar menu while its page is shown.
 */
public interface WantToAppMenu {

    /**
     * The menu items this view adds to the action bar while its page is shown.
     */
    List<CustomMenuItem> getCustomMenuItem();
}
