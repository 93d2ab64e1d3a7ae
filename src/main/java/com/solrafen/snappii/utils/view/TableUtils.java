/*
 * Recomputes formula-driven control values in every row of a table input's value. The full
 * recalculation runs the default-value pass first and the value-formula pass second, so value
 * formulas see defaults that are already written. Each pass builds one formulas manager over the
 * table's controls and then handles each row in turn: it points the manager at the row, installs a
 * listener that writes results back into that row, and calls recalculateAll.
 */
package com.solrafen.snappii.utils.view;

import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class TableUtils {

    /**
     * The order matters: running the value formulas before the defaults would compute them from
     * rows whose defaults are not yet filled in.
     */
    public static void fullRecalculateTableRows(STableInputValue tableValue, AbstractTableInput tableInput) {
        defaultRecalculateTableRows(tableValue, tableInput);
        recalculateTableRows(tableValue, tableInput);
    }

    /**
     * The manager starts with a throwaway empty SFormValue because setFormValue replaces it for
     * each row; it is enabled once, before the loop.
     */
    public static void defaultRecalculateTableRows(STableInputValue tableValue, AbstractTableInput tableInput) {
        //create DefaultValuesFormulasManager
        DefaultValueFormulasManager detailViewDefaultFormulasManager = new DefaultValueFormulasManager(tableInput.getControls(), new SFormValue());
        detailViewDefaultFormulasManager.setEnabled(true);
        for (final SFormValue row : tableValue.getRows()) {
            detailViewDefaultFormulasManager.setFormValue(row);
            // A new listener is installed for each row so its closure writes into the current row
            // rather than an earlier one.
            detailViewDefaultFormulasManager.setDefaultValueRecalculatedListener(new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
                @Override
                public void defaultValueRecalculated(String controlId, String value) {
                    // Only values the row already holds are touched; a control id with no value in
                    // the row is ignored, whereas recalculateTableRows creates one.
                    SValue newValue = row.getValueByControlId(controlId);
                    if (newValue != null) {
                        //if value is marked as default (or not marked at all) - update
                        if (newValue.isDefault() == null || newValue.isDefault()) {
                            //add or update control value
                            newValue.setDefault(true);
                            newValue.setTextValue(value);
                            // The empty flag follows the new text: "" marks the value empty and
                            // "5" clears the flag.
                            newValue.setEmpty(StringUtils.isEmpty(value));
                        }
                        // The value is re-added even when it was user-set and left unchanged;
                        // addControlValue removes it by id and appends it, so it moves to the end
                        // of the row's list.
                        row.addControlValue(newValue);
                    }
                }
            });
            detailViewDefaultFormulasManager.recalculateAll();
        }
    }

    public static void recalculateTableRows(STableInputValue tableValue, AbstractTableInput tableInput) {
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(tableInput.getControls(), new SFormValue());
        for (final SFormValue row : tableValue.getRows()) {
            formulasManager.setFormValue(row);
            formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
                @Override
                public void valueRecalculated(String controlId, String value) {
                    // A missing value is created here, so every formula result ends up stored in
                    // the row.
                    SValue sValue = row.getValueByControlId(controlId);
                    if (sValue == null) {
                        sValue = new SValue(controlId);
                    }
                    // Overwrites the text whatever its default flag is, unlike the defaults pass.
                    sValue.setTextValue(value);
                    row.addControlValue(sValue);
                }
            });
            formulasManager.recalculateAll();
        }
    }
}
