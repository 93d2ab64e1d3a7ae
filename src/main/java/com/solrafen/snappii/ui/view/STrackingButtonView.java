/*
 * Shows a button that starts or stops geotracking for its control and shows the start or stop face
 * to match. createView builds a text or image button from the configuration and keeps the
 * configuration. It then either starts tracking quietly through TrackingButtonListener or sets its
 * face from whether tracking services are running for this control. setButtonState turns the state
 * into a label or image; image buttons push the label into their linked label view.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.service.geotracking.GeotrackingManager;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.TrackingButtonListener;
import com.solrafen.snappii.values.SValue;

public class STrackingButtonView extends SCustomButtonView implements Refreshable, StatesSupporting {
    private TrackingButton trackingButton;
    private ButtonState buttonState;

    public STrackingButtonView(Context context, SCustomButtonView.ButtonType type) {
        super(context, type);
    }

    public STrackingButtonView(Context context, SCustomButtonView.ButtonType type, ButtonTheme theme, String customFontName) {
        super(context, type, theme, customFontName);
    }

    public static STrackingButtonView createView(Context context, TrackingButton buttonConfig) {
        STrackingButtonView view;
        // Only BUTTON_TEXT and BUTTON_IMAGE are accepted, and any other control type throws. Image
        // buttons are built without a theme or custom font.
        switch (buttonConfig.getControlType()) {
            case BUTTON_TEXT:
                view = new STrackingButtonView(context, SCustomButtonView.ButtonType.TEXT_BUTTON, buttonConfig.getTheme(), buttonConfig.getCustomFontName());
                break;
            case BUTTON_IMAGE:
                view = new STrackingButtonView(context, SCustomButtonView.ButtonType.IMAGE_BUTTON);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + buttonConfig.getControlType().toString());
        }

        // Must be set before refresh or setButtonState, since both read it.
        view.trackingButton = buttonConfig;

        view.setFrame(buttonConfig.getFrame());
        view.setControlId(buttonConfig.getControlId());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With autorun on, tracking is started here and refresh is not called.
        if (buttonConfig.isEnableAutorun()) {
            new TrackingButtonListener(context, null, view, buttonConfig).startQuiet();
        } else {
            view.refresh();
        }

        return view;
    }

    public void setButtonState(ButtonState buttonState) {
        this.buttonState = buttonState;
        final String image, label;
        // NEGATIVE means tracking is running, so the button offers stop; any other state offers
        // start.
        image = (buttonState == ButtonState.NEGATIVE ?
                trackingButton.getStopImage() : trackingButton.getStartImage());
        label = (buttonState == ButtonState.NEGATIVE ?
                trackingButton.getStopLabel(): trackingButton.getStartLabel());

        switch (trackingButton.getControlType()) {
            case BUTTON_TEXT:
                setText(label);
                break;
            case BUTTON_IMAGE:
                setIcon(image);
                // An image button shows no text, so the label goes into the linked label view's
                // value, if there is one.
                SView linkedLabel = getLinkedLabel();
                if (linkedLabel != null) {
                    SValue labelVal = linkedLabel.getValue();
                    labelVal.setTextValue(label);
                    linkedLabel.setValue(labelVal);
                }
                break;
        }
    }

    @Override
    public void refresh() {
        // Running services give NEGATIVE, which shows stop; otherwise POSITIVE, which shows start.
        boolean geotrackingIsRunning = GeotrackingManager.
                checkTrackingServicesAreRunning(getContext(), trackingButton.getControlId());
        setButtonState(geotrackingIsRunning ? ButtonState.NEGATIVE : ButtonState.POSITIVE);
    }
}
