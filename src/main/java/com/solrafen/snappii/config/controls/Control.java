package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.UserTypeSettings;

import java.util.List;

/**
 * A parsed control of the app config: its place on the screen, its look, and the child controls
 * it holds. Config builds these and the views read them back.
 */
public interface Control {

    /**
     * Where a control is placed: inside a form as a button, or as a tab of the main screen.
     */
    enum ControlView {
        BUTTON,
        TAB
    }

    SnappiiFrame getFrame();

    String getImageUrl();

    String getTitle();

    String getControlId();

    String getCustomFontName();

    String getCustomFontStyle();

    String getName();

    UserTypeSettings getAllowedUserTypes();

    ControlType getControlType();

    List<Control> getControls();

    /**
     * Child controls grouped by page: the outer list holds one inner list per page.
     */
    List<List<Control>> getPages();

    /**
     * Deprecated; new callers use getPages() without the form context.
     */
    @Deprecated
    List<List<Control>> getPages(int formContext);

    AdSettings getAdSettings();

    String getControlTypeConfig();

    String getLabel();

    /**
     * Deprecated; returns one of the two ControlView values.
     */
    @Deprecated
    ControlView getControlView();

    int getControlViewType();

    Formula getEnablingFormula();

    Formula getViewingFormula();

    String getTableInputId();

    boolean isSharingEnabled();

    boolean isAutoMoveIfHidden();

    ButtonTheme getTheme();

    boolean isControlContainer();

    Control getWrappedControl();

    String getLinkedControlId();
}
