package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.UniversalFormControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen form that shows one item of an advanced control with the controls of its detail
 * view. It is found under the advanced control's detail view id and has no submit actions.
 */
public class AdvancedControlDetailWrapper extends UniversalFormControl implements DynamicControl {

    /**
     * The id, title and name come from the advanced control, and its detail view controls form the
     * only page of the form.
     */
    public AdvancedControlDetailWrapper(AdvancedControl advancedControl) {
        setControlId(advancedControl.getDetailViewControlId());
        setTitle(advancedControl.getDetailViewTitle());
        setName(advancedControl.getName());
        setControlType(ControlType.FULL_SCREEN);
        setFrameType(FrameType.FULLSCREEN_VIEW);
        List<List<Control>> pages = new ArrayList<List<Control>>();
        // The advanced control's list object is added as the one page, so the detail view has no
        // further pages.
        pages.add(advancedControl.getDetailViewControls());
        setPages(pages);
    }

    /**
     * 2 marks the detail view of an advanced control.
     */
    @Override
    public int getControlViewType() {
        return 2;
    }

    @Override
    public Control getControl(Config config) {
        // The form is complete once built, so the config is not needed.
        return this;
    }
}
