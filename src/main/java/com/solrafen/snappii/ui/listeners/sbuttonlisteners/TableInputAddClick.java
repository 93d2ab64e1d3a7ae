/*
 * Handles the add action of a table input. execute hides the keyboard, then looks for a configured
 * wrapper whose only child is a TableSelectionControl pointing at this table. If that selection
 * forbids creating rows, it opens the selection through TableSelectionClick. Otherwise it pushes a
 * new row form for the table, seeded from the parent form's datasource item, for result, and
 * passes the table id in the arguments.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class TableInputAddClick implements Executor {

    private final Context context;

    private final STableInputView view;

    private final TableInput tableInput;

    private final SFormValue formValue;

    public TableInputAddClick(Context context, STableInputView view, TableInput tableInput, SFormValue formValue) {
        this.context = context;
        this.view = view;
        this.tableInput = tableInput;
        this.formValue = formValue;
    }

    public void execute() {
        Utils.hideKeyboard(context, view);

        boolean viewOnly = false;
        // Null when no wrapper references this table, which leaves viewOnly false.
        String tableSelectionWrapperControlId = checkTableSelection();
        if (StringUtils.isNotBlank(tableSelectionWrapperControlId)) {
            TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionControl(SnappiiApplication.getConfig().getControlById(tableSelectionWrapperControlId));
            // Only a wrapper whose selection disallows new rows switches to the selection screen.
            if (!tableSelectionControl.isAllowCreateNewRows()) {
                viewOnly = true;
            }
        }

        if (viewOnly) {
            new TableSelectionClick(tableSelectionWrapperControlId, formValue).execute();
        } else {
            SFormValue tableFormValue = new SFormValue(getControlId());
            DatasourceItem tableFormItem;
            // With a valid parent item, the new row's item comes from createParentWrapper;
            // otherwise the row starts from an empty item.
            if (formValue.getDatasourceItem() != null && DatasourceItem.isItemValid(formValue.getDatasourceItem())) {
                 tableFormItem = formValue.getDatasourceItem().createParentWrapper();
            } else {
                tableFormItem = DatasourceItem.createEmpty();
            }

            // In both cases the item is set to this table's data source.
            tableFormItem.setDataSourceId(tableInput.getDataSourceId());
            tableFormValue.setDatasourceItem(tableFormItem);

            Bundle arguments = new Bundle();
            // The table's control id goes in the arguments under table_id, together with the
            // ENTER_TABLE_ADD_FORM action.
            arguments.putString("table_id", getControlId());
            SnappiiApplication.getFormManager().pushFormForResult(tableFormValue, FormManager.NavigationAction.ENTER_TABLE_ADD_FORM, arguments);
        }
    }

    private String getControlId() {
        return tableInput.getControlId();
    }

    /**
     * Scans every configured control and returns the id of the first one whose children are
     * exactly one TableSelectionControl with this table's id, or null if none match; when several
     * match, the first in the map's iteration order wins.
     */
    private String checkTableSelection() {
        String result = null;
        String controlId = getControlId();
        Collection<Control> list = SnappiiApplication.getConfig().getControlMap().values();
        for (Control button : list) {
            if (button == null) continue;
            if (button.getControls() == null) continue;
            if (button.getControls().size() != 1) continue;
            if (!(button.getControls().get(0) instanceof TableSelectionControl)) continue;
            TableSelectionControl control = (TableSelectionControl) button.getControls().get(0);
            if (controlId.equals(control.getTableInputId())) {
                result = button.getControlId();
                break;
            }
        }
        return result;
    }
}
