/*
 * The contract shared by the app's control views: layout frame, enabled and visible state, a typed
 * value, a control id, and a change listener.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

public interface SView<T extends SValue> {
    SnappiiFrame getFrame();

    void setFrame(SnappiiFrame frame);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isVisible();

    void setVisible(boolean visible);

    T getValue();

    void setValue(T value);

    String getControlId();

    void setControlId(String controlId);

    void setSViewListener(SViewListener listener);

}
