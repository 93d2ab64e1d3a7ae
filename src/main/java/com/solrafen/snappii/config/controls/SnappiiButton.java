/*
 * Implements Control as a plain holder for a button's settings: display text, image, frame, fonts,
 * formulas, theme, user-type limits and ids. These are filled through setters or copied from
 * another Control. The button can also hold child controls, and setControl turns it into a
 * container wrapping one control, which changes what isSharingEnabled and getWrappedControl
 * report. getPages exposes the children as a single page, and setting the control type to
 * FULL_SCREEN also replaces the frame.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SnappiiButton implements Control {

    private static final String TAG = SnappiiButton.class.getSimpleName();

    private String title = "";

    private String label = "";

    private String imageUrl = "";

    private SnappiiFrame frame;

    private ControlView controlView = ControlView.BUTTON;

    /**
     * Becomes true only through setControl. setControls leaves it unchanged, and nothing here
     * resets it to false.
     */
    private boolean isControlContainer = false;

    private boolean isAutoMoveIfHidden = false;


    /**
     * Null until setControls or setControl is called, and while null getPages yields no pages.
     */
    private List<Control> controls;

    private String customFontName;
    private String customFontStyle;

    private String name;

    private UserTypeSettings allowedUserTypes;

    private ControlType controlType;

    private String controlTypeConfig;

    private String controlId;

    private String tableInputId;

    private Formula viewingFormula;

    private Formula enablingFormula;

    private AdSettings adSettings;

    private ButtonTheme buttonTheme;

    private boolean isSharingEnabled;

    private String linkedControlId;

    private int controlViewType;

    public SnappiiButton() {
    }

    /**
     * Copies each setting's reference from the given control. Child controls and the container
     * flag are not copied, so the new button starts with no children and as a non-container.
     */
    public SnappiiButton(Control control) {
        this.frame = control.getFrame();
        this.title = control.getTitle();
        this.label = control.getLabel();
        this.imageUrl = control.getImageUrl();
        this.controlId = control.getControlId();
        this.tableInputId = control.getTableInputId();
        this.customFontName = control.getCustomFontName();
        this.customFontStyle = control.getCustomFontStyle();
        this.name = control.getName();
        this.allowedUserTypes = control.getAllowedUserTypes();
        this.controlType = control.getControlType();
        this.controlTypeConfig = control.getControlTypeConfig();
        this.adSettings = control.getAdSettings();
        this.controlView = control.getControlView();
        this.viewingFormula = control.getViewingFormula();
        this.enablingFormula = control.getEnablingFormula();
        this.controlId = control.getControlId();
        this.tableInputId = control.getTableInputId();
        this.buttonTheme = control.getTheme();
        this.isSharingEnabled = control.isSharingEnabled();
        this.isAutoMoveIfHidden = control.isAutoMoveIfHidden();
        this.linkedControlId = control.getLinkedControlId();
        this.controlViewType = control.getControlViewType();
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getControlId() {
        // Never returns null, because an unset id reads as the empty string.
        return controlId != null ? controlId : "";
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public void setControlIdFromJson(JsonElement controlIdElement) {
        // A missing, blank or whitespace-only id is replaced by the value of Utils.guid().
        if (controlIdElement != null && StringUtils.isNotBlank(controlIdElement.getAsString())) {
            this.controlId = controlIdElement.getAsString();
        } else {
            this.controlId = Utils.guid();
        }
    }

    public void setCustomFontName(String customFontName) {
        this.customFontName = customFontName;
    }

    @Override
    public String getCustomFontName() {
        return customFontName;
    }

    @Override
    public String getCustomFontStyle() {
        return customFontStyle;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return allowedUserTypes;
    }

    public void setAllowedUserTypes(UserTypeSettings allowedUserTypes) {
        this.allowedUserTypes = allowedUserTypes;
    }

    @Override
    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
        // Only FULL_SCREEN touches the frame, replacing any earlier one with a new frame at top 0
        // and left 0. Other types keep the current frame, and a later setFrame overrides this one.
        if (ControlType.FULL_SCREEN.equals(controlType)) {
            // -1 stretches the frame to the parent's size
            SnappiiFrame frame = new SnappiiFrame(-1.0, -1.0);
            frame.setTop(0D);
            frame.setLeft(0D);
            setFrame(frame);
        }
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    public void setControls(List<Control> controls) {
        this.controls = controls;
    }

    public void setControl(Control control) {
        // Replaces any previous children with a one-element list and marks the button as a
        // container. That makes getWrappedControl return this control and turns sharing off.
        List<Control> controls = new ArrayList<>();
        controls.add(control);
        this.controls = controls;
        this.isControlContainer = true;
    }

    @Override
    public List<List<Control>> getPages() {
        // Returns the children as one page that is the same list object, or an empty list when
        // there are no children. Edits made to that page therefore change the button's children.
        List<List<Control>> pages = new ArrayList<>();
        if (controls != null) {
            pages.add(controls);
        }
        return pages;
    }

    @Deprecated
    @Override
    public List<List<Control>> getPages(int formContext) {
        // formContext is ignored, so the result is the same as getPages().
        return getPages();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": controlType=" + controlType + ", name='" + name + '\'';
    }

    @Override
    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setAdSettings(AdSettings adSettings) {
        this.adSettings = adSettings;
    }

    @Override
    public String getControlTypeConfig() {
        return controlTypeConfig;
    }

    public void setControlTypeConfig(String controlTypeConfig) {
        this.controlTypeConfig = controlTypeConfig;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    @Deprecated
    public ControlView getControlView() {
        return controlView;
    }

    @Deprecated
    public void setControlView(ControlView controlView) {
        this.controlView = controlView;
    }

    @Override
    public int getControlViewType() {
        return controlViewType;
    }

    public void setControlViewType(int controlViewType) {
        this.controlViewType = controlViewType;
    }

    @Override
    public Formula getEnablingFormula() {
        return enablingFormula;
    }

    public void setEnablingFormula(Formula enablingFormula) {
        this.enablingFormula = enablingFormula;
    }

    @Override
    public Formula getViewingFormula() {
        return viewingFormula;
    }

    public void setViewingFormula(Formula viewingFormula) {
        this.viewingFormula = viewingFormula;
    }

    @Override
    public String getTableInputId() {
        return tableInputId;
    }

    public void setTableInputId(String tableInputId) {
        this.tableInputId = tableInputId;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.isSharingEnabled = sharingEnabled;
    }

    @Override
    public boolean isSharingEnabled() {
        // A container always reports false here, whatever setSharingEnabled stored.
        return !isControlContainer && isSharingEnabled;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return isAutoMoveIfHidden;
    }

    public void setAutoMoveIfHidden(boolean autoMoveIfHidden) {
        isAutoMoveIfHidden = autoMoveIfHidden;
    }

    @Override
    public ButtonTheme getTheme() {
        return buttonTheme;
    }

    public void setTheme(ButtonTheme buttonTheme) {
        this.buttonTheme = buttonTheme;
    }

    @Override
    public boolean isControlContainer() {
        return isControlContainer;
    }

    @Override
    public Control getWrappedControl() {
        // Returns the single child only for a container with exactly one child. A later
        // setControls with more or fewer children makes this return null, even though the
        // container flag stays true.
        return isControlContainer && controls != null && controls.size() == 1 ? controls.get(0) : null;
    }

    @Override
    public String getLinkedControlId() {
        return linkedControlId;
    }

    public void setLinkedControlId(String linkedControlId) {
        this.linkedControlId = linkedControlId;
    }
}
