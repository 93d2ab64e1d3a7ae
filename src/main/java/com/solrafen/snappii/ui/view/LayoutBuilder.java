/*
 * Builds views for a list of controls into an ExpandableAbsoluteLayout. A listener can veto each
 * control before its view is made and is told when each view is created. Each view gets starting
 * visibility and enabled state from its formulas. After all views are added, views that show a
 * linked label are joined to the view whose control id they name. If one control fails, the error
 * is logged and that control is skipped, while the rest still build.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.HasLinkedLabel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LayoutBuilder {
    private static final String TAG = LayoutBuilder.class.getSimpleName();

    public interface LayoutBuilderListener {
        void onBuildStarted();
        boolean onPreCreated(Control control);
        void onViewCreated(Control control, SView sView);
        void onBuildFinished();
    }

    /**
     * Views are made only when a listener is given. With a null listener, the layout is left with
     * no new views.
     */
    public static void buildLayout(List<Control> buttons, ExpandableAbsoluteLayout layout, DatasourceItem item,
                                   boolean noLabelResize, SViewFactory viewFactory,
                                   LayoutBuilderListener listener) {
        final List<SView> views = new ArrayList<SView>();
        if (listener != null) {
            listener.onBuildStarted();
        }
        // Auto layout is off while views are added one by one and is turned back on once, after
        // the last one.
        layout.disableAutoLayout();
        for (Control control : buttons) {
            if (listener != null) {
                try {
                    if (!listener.onPreCreated(control)) {
                        continue;
                    }
                    // RadioGroup controls get no view here, even when the listener accepts them.
                    if (control instanceof RadioGroup) {
                        continue;
                    }

                    SView view = viewFactory.createView(control, item, noLabelResize);

                    if (view == null) {
                        Log.e(TAG, "Cannot create View");
                        continue;
                    }

                    Formula viewingFormula = control.getViewingFormula();
                    if (viewingFormula != null && StringUtils.isNotBlank(viewingFormula.getFormula())) {
                        // A control with a viewing formula starts hidden, unless the formula is
                        // inverted. The real state is expected to come from the formula's result
                        // later.
                        view.setVisible(viewingFormula.isInverted());
                    }

                    Formula enablingFormula = control.getEnablingFormula();
                    if (enablingFormula != null && StringUtils.isNotBlank(enablingFormula.getFormula())) {
                        // A control with an enabling formula starts enabled, unless the formula is
                        // inverted.
                        view.setEnabled(!enablingFormula.isInverted());
                    }

                    layout.addView(view);
                    listener.onViewCreated(control, view);
                    views.add(view);

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        layout.enableAutoLayout();


        try {
            // Linking waits until all views exist, so a label can point at a view created later in
            // the list.
            linkViews(views);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        if (listener != null) {
            listener.onBuildFinished();
        }
    }

    /**
     * Each view's control is looked up in the app config by id. A HasLinkedLabel view is linked to
     * the first built view whose control id equals the control's linked id. If no such view was
     * built, it stays unlinked.
     */
    private static void linkViews(List<SView> views) {
        for (SView view : views) {
            Control control = SnappiiApplication.getConfig().getControlById(view.getControlId());
            if ((view instanceof HasLinkedLabel) && StringUtils.isNotBlank(control.getLinkedControlId())) {
                for (SView candidate : views) {
                    if (candidate.getControlId().equals(control.getLinkedControlId())) {
                        ((HasLinkedLabel) view).setLinkedLabel(candidate);
                        break;
                    }
                }
            }
        }
    }
}
