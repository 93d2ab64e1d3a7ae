/*
 * Creates CellViewHolder instances for one AdvancedControl, giving all of them the same cell
 * controls, view factory, requestor, background provider and cell size. The two formula managers
 * are built once here as prototypes from the cell controls, and each holder derives its own
 * managers from them in its build step.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.values.SFormValue;
import com.xfusion_media.oregon_athletics.R;

public class CellViewHolderFactoryImpl implements CellViewHolderFactory {

    private AdvancedControl control;

    private SViewFactory sViewFactory;

    private CellViewBackgroundProvider backgroundProvider;

    private NewSnappiiRequestor requestor;

    private final ControlValueFormulasManager formulasManagerPrototype;

    private final DefaultValueFormulasManager defaultValueFormulasManagerPrototype;

    private int cellViewWidth;

    private int cellViewHeight;

    public CellViewHolderFactoryImpl(AdvancedControl control, SViewFactory sViewFactory, NewSnappiiRequestor requestor,
                                     CellViewBackgroundProvider backgroundProvider) {
        this.control = control;
        this.sViewFactory = sViewFactory;
        this.requestor = requestor;
        this.backgroundProvider = backgroundProvider;
        // Built once per factory, each with its own new SFormValue; holders later set their own
        // form value in performCalculations.
        formulasManagerPrototype = new ControlValueFormulasManager(control.getCellControls(), new SFormValue(""));
        defaultValueFormulasManagerPrototype = new DefaultValueFormulasManager(control.getCellControls(), new SFormValue(""));

        // Cell size is read once here, so every holder gets the same size; CellViewHolder replaces
        // non-positive values with its defaults.
        this.cellViewWidth = control.getCellViewWidth();
        this.cellViewHeight = control.getCellViewHeight();
    }

    @Override
    public CellViewHolder create(ViewGroup parent, View itemView) {
        // The checkbox position is applied to the overlay before the holder is built; a layout
        // without the overlay id is skipped here.
        OverlayItemView overlay = (OverlayItemView) itemView.findViewById(R.id.overlay);
        if (overlay != null) {
            overlay.setCheckboxPosition(control.getCheckboxPosition());
        }
        return new CellViewHolder(requestor, sViewFactory, control.getCellControls(), backgroundProvider, formulasManagerPrototype, defaultValueFormulasManagerPrototype, parent, itemView, cellViewWidth, cellViewHeight);
    }
}
