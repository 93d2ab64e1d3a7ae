/*
 * Opens the table selection screen for a wrapper control. execute builds a form value for that
 * control and seeds its datasource item from the current form. Unless the selection uses data
 * mapping, it copies the linked table input's checked rows into an STableSelectionValue. It then
 * pushes the form for result. Nothing happens when formValue is null or the control is not a table
 * selection.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;

import java.util.List;

public class TableSelectionClick implements Executor {

    private static final String TAG = TableSelectionClick.class.getSimpleName();

    private String controlId;

    private SFormValue formValue;

    public TableSelectionClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    public void execute() {
        SFormValue form = new SFormValue(controlId);
        if (formValue != null) {

            DatasourceItem tableFormItem;
            if (formValue.getDatasourceItem() != null && DatasourceItem.isItemValid(formValue.getDatasourceItem())) {
                tableFormItem = formValue.getDatasourceItem().createParentWrapper();
            } else {
                tableFormItem = DatasourceItem.createEmpty();
            }
            form.setDatasourceItem(tableFormItem);

            try {
                Control button = SnappiiApplication.getConfig().getControlById(controlId);
                if (TableSelectionControl.isTableSelectionControl(button)) {
                    TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionControl(button);
                    if (tableSelectionControl.getSelectionMode() != TableSelectionControl.SelectionMode.DATA_MAPPING) {
                        // The cast requires the referenced id to hold an STableInputValue; a null
                        // result skips the copy but still pushes the form.
                        STableInputValue tableValue = (STableInputValue) formValue.getValueByControlId(tableSelectionControl.getTableInputId(), true);
                        if (tableValue != null) {
                            List<Integer> checkedHashCodes = tableValue.getTableSelectionHashCodes();
                            List<SFormValue> rows = tableValue.getRows();
                            STableSelectionValue tableSelectionValue = new STableSelectionValue(tableSelectionControl.getControlId());
                            // checkedHashCodes runs parallel to rows, and null entries are
                            // skipped; for example, [null, 42, null, 7] adds row 1 with code 42
                            // and row 3 with code 7.
                            for (int i = 0; i < checkedHashCodes.size(); i++) {
                                if (checkedHashCodes.get(i) == null) continue;
                                tableSelectionValue.add(rows.get(i), checkedHashCodes.get(i));
                            }
                            form.addControlValue(tableSelectionValue);
                        }
                    }
                    // Pushed for every table selection control, whether or not selections were
                    // copied.
                    SnappiiApplication.getFormManager().pushFormForResult(form, FormManager.NavigationAction.ENTER_TABLE_SELECTION);
                }
            } catch (Exception e) {
                // Lookup, cast and push failures are only logged, using the exception's toString.
                Log.e(TAG, e.toString());
            }
        }
    }
}
