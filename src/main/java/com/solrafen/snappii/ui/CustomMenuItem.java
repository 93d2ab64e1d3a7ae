package com.solrafen.snappii.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An action-bar entry that a view on the current form page contributes. An item with sub-items
 * is shown as a submenu holding them; its own action is then not used.
 */
public class CustomMenuItem {
    public final String title;
    public final Drawable icon;
    public final Runnable action;
    /**
     * Sub-items are added to this list after construction. The only constructor leaves the icon
     * null.
     */
    public final List<CustomMenuItem> subMenu = new ArrayList<>();

    public CustomMenuItem(String title, Runnable action) {
        this.title = title;
        this.icon = null;
        this.action = action;
    }
}
