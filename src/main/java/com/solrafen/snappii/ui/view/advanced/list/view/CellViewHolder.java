/*
 * Binds one row of an advanced list. build lays out the configured cell controls once into the
 * cell layout and keeps each created SView in views by control id. setValues fills those views
 * from a DatasourceItem and records each value in the row's SFormValue, and performCalculations
 * then runs default-value and control-value formulas over that form value, writing results back
 * into the views. setState shows or hides the overlay with its checkbox, edit and delete buttons,
 * and each click is reported to one CellViewListener. setValues must come before
 * performCalculations and setState, because both use the form value and item it stores.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.xfusion_media.oregon_athletics.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellViewHolder extends RecyclerView.ViewHolder implements SButtonListener {

    private static final String TAG = CellViewHolder.class.getSimpleName();

    /**
     * Cell controls in configuration order; setValues walks this list and skips any control that
     * has no entry in views.
     */
    private List<Control> cellControls;

    private CellViewBackgroundProvider backgroundProvider;

    /**
     * Per-holder manager built from the shared prototype in build; it stays disabled until
     * performCalculations gives it this holder's formValue.
     */
    public ControlValueFormulasManager formulasManager;

    public DefaultValueFormulasManager defaultValueFormulasManager;

    /**
     * Only controls that LayoutBuilder actually created are stored, keyed by control id, so
     * lookups by id in the formula callbacks can return null and are checked.
     */
    public Map<String, SView> views = new HashMap<>();

    /**
     * Form value of the row currently bound; replaced on each setValues, and each formula result
     * and user edit is added to it.
     */
    public SFormValue formValue;

    private CellViewListener listener;

    /**
     * Item from the last setValues; setState checks edit and delete permissions against it, and
     * onSButtonClick puts it back on formValue.
     */
    private DatasourceItem item;

    private CellViewState state;

    private ExpandableAbsoluteLayout cellLayout;

    private OverlayItemView overlay;

    private CheckBox overlayCheckbox;

    private NewSnappiiRequestor requestor;

    private SViewFactory viewFactory;

    private View parentView;

    public CellViewHolder(NewSnappiiRequestor requestor, SViewFactory viewFactory, List<Control> cellControls,
                          CellViewBackgroundProvider backgroundProvider, ControlValueFormulasManager formulasManagerPrototype,
                          DefaultValueFormulasManager defaultValueFormulasManagerPrototype, View parentView, View itemView, int cellViewWidth, int cellViewHeight) {
        super(itemView);
        this.viewFactory = viewFactory;
        this.requestor = requestor;
        this.cellControls = cellControls;
        this.backgroundProvider = backgroundProvider;
        this.parentView = parentView;

        // Order matters: findViews must run first, because build and setCellLayoutParams use the
        // cell layout, overlay and checkbox it looks up.
        findViews();
        build(formulasManagerPrototype, defaultValueFormulasManagerPrototype);
        setCellLayoutParams(cellViewWidth, cellViewHeight);
    }

    public void setListener(CellViewListener listener) {
        this.listener = listener;
    }

    /**
     * Expects the item layout to contain the overlay and cell layout ids, with the checkbox inside
     * the overlay.
     */
    private void findViews() {
        overlay = (OverlayItemView) itemView.findViewById(R.id.overlay);
        overlayCheckbox = (CheckBox) overlay.findViewById(R.id.checkbox);
        cellLayout = (ExpandableAbsoluteLayout) itemView.findViewById(R.id.cell_layout);
    }

    protected void build(ControlValueFormulasManager formulasManagerPrototype, DefaultValueFormulasManager defaultValueFormulasManagerPrototype) {

        cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        LayoutBuilder.buildLayout(cellControls, cellLayout, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
            @Override
            public void onBuildStarted() {

            }

            @Override
            public boolean onPreCreated(Control control) {
                // Only controls passing this check get a view, so the rest never enter views and
                // get no value in setValues.
                return FormPageAdapter.checkButtonOnAllowed(control);
            }

            @Override
            public void onViewCreated(Control control, SView view) {
                views.put(control.getControlId(), view);
            }

            @Override
            public void onBuildFinished() {

            }
        });

        // Each holder builds its own managers from the shared prototypes, and both stay disabled
        // until performCalculations enables them on this row's formValue.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(formulasManagerPrototype);
        formulasManager.setEnabled(false);

        DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueFormulasManagerPrototype);
        defaultValueFormulasManager.setEnabled(false);

        this.formulasManager = formulasManager;
        this.defaultValueFormulasManager = defaultValueFormulasManager;

        // Click handlers read the listener field at click time, so setListener may be called after
        // construction; clicks before that are ignored.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(CellViewHolder.this);
            }
        });
        overlayCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onCheckChanged(CellViewHolder.this, overlayCheckbox.isChecked());
            }
        });
        // A tap anywhere on the overlay goes through performClick, which toggles the checkbox
        // before firing its listener, so onCheckChanged receives the new checked state.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overlayCheckbox.performClick();
            }
        });
    }

    /**
     * Non-positive sizes fall back: (0, 0) gives a MATCH_PARENT width and an 80-pixel height,
     * while (300, 120) is used as is. The cell layout must already carry LayoutParams from
     * inflation.
     */
    private void setCellLayoutParams(int cellViewWidth, int cellViewHeight) {
        int width = cellViewWidth > 0 ? cellViewWidth : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = cellViewHeight > 0 ? cellViewHeight : 80;
        cellLayout.getLayoutParams().height = height;
        cellLayout.getLayoutParams().width = width;
    }

    public void setValues(SFormValue formValue, int position) {
        item = formValue.getDatasourceItem();
        Drawable background = backgroundProvider.getBackground(position, item);
        ViewUtils.setBackgroundDrawable(itemView, background);

        this.formValue = formValue;
        // Each bind sets the views again, so a recycled holder shows the new row. If no value can
        // be made for a control, the view keeps whatever it showed before and nothing is added to
        // formValue for it.
        for (Control control : cellControls) {
            SView view = views.get(control.getControlId());
            if (view != null) {
                SValue value = SValueFactory.createControlValue(control, item);
                if (value == null) {
                    Log.e(TAG, "Datasource value for " + control.getControlId() + " is null");
                } else {
                    view.setValue(value);
                    formValue.addControlValue(value);
                }

                // Click listeners are reattached on each bind, and a new CellViewSViewListener is
                // created for each view on each bind.
                if (view instanceof SCustomButtonView) {
                    ((SCustomButtonView) view).setListener(this);
                }

                if (view instanceof SClickable) {
                    ((SClickable) view).setSButtonClickListener(this);
                }

                if (view instanceof SAddToFavoritesButtonView) {
                    ((SAddToFavoritesButtonView) view).setDatasourceItem(item);
                }

                // stores the cell's adapter position on the view
                ((View)view).setTag(-1, position);

                view.setSViewListener(new CellViewSViewListener(this));
            }
        }

        // Refreshables are refreshed only after the loop above, so formValue already holds every
        // cell value when filter replacements are assigned.
        for (SView sView : views.values()) {
            if (sView instanceof Refreshable) {
                refreshRefreshableView(sView.getControlId(), (Refreshable) sView);
            }
        }
    }

    /**
     * Enables both managers on this row's formValue and wires their callbacks to the views, then
     * recalculates defaults before the other formulas.
     */
    public void performCalculations() {
        formulasManager.setFormValue(formValue);
        formulasManager.setEnabled(true);
        formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
            @Override
            public void valueRecalculated(String controlId, String value) {
                SView view = views.get(controlId);

                if (view instanceof Refreshable) {
                    refreshRefreshableView(controlId, (Refreshable) view);
                } else {
                    SValue val = formValue.getValueByControlId(controlId);
                    if (val == null) val = new SValue(controlId);
                    val.setTextValue(value);
                    val.setEmpty(false);

                    if (view != null) view.setValue(val);

                    formValue.addControlValue(val);

                    formulasManager.onValueUpdated(val);
                }
            }
        });
        formulasManager.setEnableRecalculatedListener(new ControlValueFormulasManager.OnEnableRecalculatedListener() {
            @Override
            public void enableRecalculated(String controlId, boolean value) {
                SView view = views.get(controlId);
                if (view != null) view.setEnabled(value);
            }
        });
        formulasManager.setShowRecalculatedListener(new ControlValueFormulasManager.OnShowRecalculatedListener() {
            @Override
            public void showRecalculated(String controlId, boolean isVisible) {
                SView view = views.get(controlId);
                if (view != null) view.setVisible(isVisible);
            }
        });

        formulasManager.setItemListValueRecalculatedListener(new ControlValueFormulasManager.OnItemListValueRecalculatedListener() {
            @Override
            public void itemListValueRecalculated(String controlId, String formula, String value) {
                // Only SDataUploadInputView targets react: the formula is mapped to a field of the
                // configured control, and the result is stored on that field. The cast expects the
                // control with this id to be a FileUploadInput.
                SView view = views.get(controlId);
                if (view instanceof SDataUploadInputView) {
                    SDataUploadInputView dataUploadInputView = (SDataUploadInputView) view;
                    FileUploadInput fileUploadInput = (FileUploadInput) SnappiiApplication.getConfig().getControlById(controlId);
                    String fieldId = fileUploadInput.getFieldIdByFormulaField(formula);
                    dataUploadInputView.getValue().setFormulasFields(fieldId, value);
                }
            }
        });
        defaultValueFormulasManager.setFormValue(formValue);
        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
            @Override
            public void defaultValueRecalculated(String controlId, String value) {
                // Unlike valueRecalculated, this always builds a fresh SValue, and it refreshes a
                // Refreshable view after giving it the value.
                SValue val = new SValue(controlId);
                val.setTextValue(value);

                SView view = views.get(controlId);

                if (view != null) view.setValue(val);

                formValue.addControlValue(val);

                formulasManager.onValueUpdated(val);

                if (view instanceof Refreshable) refreshRefreshableView(controlId, (Refreshable) view);
            }
        });
        // Defaults run first, and each one reaches formulasManager through onValueUpdated, so the
        // formulas recalculated next already see them.
        defaultValueFormulasManager.recalculateAll();

        // recalculateAll runs with the manager disabled, and afterwards the flag read here is
        // restored.
        boolean isEnabled = formulasManager.isEnabled();
        formulasManager.setEnabled(false);
        formulasManager.recalculateAll();
        formulasManager.setEnabled(isEnabled);
    }

    /**
     * The control is looked up by id in the global config. For a ServerFilteredControl, its filter
     * values are filled from this row's formValue and the view is refreshed while the lock on that
     * filter collection is held, so other code synchronizing on it cannot change the filters
     * between assignment and refresh.
     */
    private void refreshRefreshableView(String controlId, Refreshable view) {
        Control control = SnappiiApplication.getConfig().getControlById(controlId);
        if (control instanceof ServerFilteredControl) {
            synchronized (((ServerFilteredControl)control).getFilterValues()) {
                formulasManager.setFormValue(formValue);
                formulasManager.assignReplaceValuesToFilter((ServerFilteredControl)control);
                view.refresh();
            }
        } else {
            view.refresh();
        }
    }

    /**
     * Call after setValues, because the permission checks use the item stored there. A null state,
     * or any state equal to NONE, hides the overlay and returns before the buttons are touched;
     * otherwise editPermissions must be non-null.
     */
    public void setState(CellViewState state, boolean isChecked, CellViewAdapter.EditPermissions editPermissions) {
        this.state = state;

        if (state == null || state.equals(CellViewState.NONE)) {
            overlay.setVisibility(View.GONE);
            return;
        }

        CheckBox checkbox = (CheckBox) overlay.findViewById(R.id.checkbox);
        if (state.isShowSelectionControl()) {
            checkbox.setChecked(isChecked);
            checkbox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setVisibility(View.GONE);
        }
        overlay.setHighlight(state.isShowOverlay());

        View editButton = overlay.findViewById(R.id.edit_button);
        // Each button needs both the permission for this item and the matching state flag; for
        // example, EDIT with delete permission denied shows only the edit button. Their click
        // listeners are set again on each call.
        if (editPermissions.isAllowItemEdit(item) && state.isShowEditControl()) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onEditClick(CellViewHolder.this);
                }
            });
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }

        View deleteButton = overlay.findViewById(R.id.delete_button);
        if (editPermissions.isAllowItemDelete(item) && state.isShowDeleteControl()) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onDeleteClick(CellViewHolder.this);
                }
            });
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // The overlay is made visible only after all its children have been configured.
        overlay.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSButtonClick(SView view) {
        // Puts the bound item back on formValue before reporting. A failure there is only logged,
        // and the listener is still called and true is returned.
        try{
            formValue.setDatasourceItem(item);
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
        if (listener != null) listener.onSButtonClicked(this, formValue, view);
        return true;
    }

    /**
     * Receives every user action from the holder; each callback passes the holder so the receiver
     * can tell which row acted.
     */
    interface CellViewListener {
        void onClick(CellViewHolder holder);
        void onCheckChanged(CellViewHolder holder, boolean isChecked);
        void onEditClick(CellViewHolder holder);
        void onDeleteClick(CellViewHolder holder);
        void onSButtonClicked(CellViewHolder holder, SFormValue formValue, SView view);
    }

    private static class CellViewSViewListener implements SViewListener {

        /**
         * Held weakly, so this listener, which the views keep, does not by itself keep the holder
         * reachable; once the holder is collected, changes are ignored.
         */
        private WeakReference<CellViewHolder> viewHolderWeakReference;

        public CellViewSViewListener(CellViewHolder viewHolder) {
            this.viewHolderWeakReference = new WeakReference<>(viewHolder);
        }

        @Override
        public void onValueChanged(SView view) {
            if (viewHolderWeakReference.get() != null) {
                CellViewHolder viewHolder = viewHolderWeakReference.get();
                SFormValue cellViewFormValue = viewHolder.formValue;
                cellViewFormValue.addControlValue(view.getValue());
                viewHolder.formulasManager.onValueUpdated(view.getValue());
            }
        }

        @Override
        public boolean wantReceive() {
            return true;
        }
    }
}
