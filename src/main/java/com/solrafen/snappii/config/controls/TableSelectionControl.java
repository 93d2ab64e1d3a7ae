/*
 * Describes a table whose rows the user selects, parsed in the constructor from the control's
 * JSON: selection mode, the datasource to submit to, checkbox side, and flags for paging,
 * preselection and row creation. The dataMapping and fieldsMapping arrays are merged into one list
 * of field mappings. A malformed entry is logged and skipped. Static helpers detect a selection
 * table either directly or as the only child of another control, and unwrap it.
 */
package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class TableSelectionControl extends AdvancedListControl {
	/**
	 * Because && binds tighter than ||, this is true when the control is itself a selection table
	 * or has exactly one child that is one. A control with two children, one of them a selection
	 * table, gives false.
	 */
	public static boolean isTableSelectionControl(Control control) {
		return control instanceof TableSelectionControl 
				|| control.getControls() != null && control.getControls().size() == 1 && control.getControls().get(0) instanceof TableSelectionControl;	
	}
	
	/**
	 * Precondition: the first child must be a TableSelectionControl, for example after
	 * isTableSelectionWrapper returned true. Otherwise the unchecked cast throws
	 * ClassCastException.
	 */
	public static TableSelectionControl getTableSelectionControl(Control control) {
		return (TableSelectionControl)control.getControls().get(0); 
	}
	
	/**
	 * Unlike getTableSelectionControl, this returns null instead of throwing when the control is
	 * not a single-child wrapper.
	 */
	public static TableSelectionControl getTableSelectionWrapperControl(Control control) {
		return isTableSelectionWrapper(control) ? (TableSelectionControl)control.getControls().get(0) : null;
	}
	
	public static boolean isTableSelectionWrapper(Control button) {
		return button != null && button.getControls() != null && button.getControls().size() == 1 && button.getControls().get(0) instanceof TableSelectionControl;
	}

    public enum SelectionMode {
        SINGLE, MULTIPLE, DATA_MAPPING
    }

    /**
     * Stays 0 when submitDataSourceId is absent.
     */
    private int submitDataSourceId;

    private boolean disablePaging = false;

    private boolean selectAllOnLoad = false;

    private boolean allowCreateNewRows;

    private SelectionMode selectionMode;

    private List<TableSelectionDataMapping> fields;

    private boolean isRightCheckBox;

    public TableSelectionControl(Control button, JsonObject json, Config config) {
        super(button, json, config);
        if (json.get("submitDataSourceId") != null) {
            // The literal _nodata_ is mapped to -248 before getAsInt is tried, because that string
            // cannot be parsed as a number. Any other value must be numeric.
            submitDataSourceId = "_nodata_".equals(json.get("submitDataSourceId").getAsString()) ? -248 : json.get("submitDataSourceId").getAsInt();
        }

        if (json.get("tableInput") != null) {
            setTableInputId(json.get("tableInput").getAsString());
        }

        // The mode key is required: get returns null when it is missing, and getAsString would
        // then throw. Matching ignores case, so multiple selects MULTIPLE, and any other text
        // falls back to DATA_MAPPING.
        if ("Multiple".equalsIgnoreCase(json.get("mode").getAsString())) {
            selectionMode = SelectionMode.MULTIPLE;
        } else if ("Single".equalsIgnoreCase(json.get("mode").getAsString())) {
            selectionMode = SelectionMode.SINGLE;
        } else {
            selectionMode = SelectionMode.DATA_MAPPING;
        }
        
        // Left false when the key is absent, so the checkbox sits on the left by default.
        if (json.get("checkBoxPosition") != null) {
        	isRightCheckBox = "right".equalsIgnoreCase(json.get("checkBoxPosition").getAsString());
        }

        fields = new ArrayList<TableSelectionDataMapping>();
        JsonArray dataMapping = json.getAsJsonArray("dataMapping");

        if (dataMapping != null) {
            for (JsonElement jsonElement : dataMapping) {
                try {
                    TableSelectionDataMapping fieldValue = new TableSelectionDataMapping();
                    // Angle brackets are stripped, so <Price> is stored as Price. A missing
                    // dataSourceField throws, and the catch below drops only this entry.
                    fieldValue.setFieldId(jsonElement.getAsJsonObject().get("dataSourceField")
                            .getAsString().replace("<", "").replace(">", ""));
                    // Frame controls name their target with controlId and other controls with
                    // inputField. If that key is absent, no input field id is set here.
                    if (getControlType() == ControlType.FRAME) {                        
                        if (jsonElement.getAsJsonObject().get("controlId") != null) {
                            fieldValue.setInputFieldId(jsonElement.getAsJsonObject().get("controlId")
                                    .getAsString().replace("<", "").replace(">", ""));
                        }
                    } else {
                        if (jsonElement.getAsJsonObject().get("inputField") != null) {
                            fieldValue.setInputFieldId(jsonElement.getAsJsonObject().get("inputField")
                                    .getAsString().replace("<", "").replace(">", ""));
                        }
                    }
                    if (jsonElement.getAsJsonObject().get("needSubmit") != null) {
                        // Only 1 turns submission on; any other number turns it off.
                        fieldValue.setSubmit(jsonElement.getAsJsonObject().get("needSubmit").getAsInt() == 1);
                    }
                    if (jsonElement.getAsJsonObject().get("submitDataSourceField") != null) {
                        fieldValue.setSubmitFieldId(jsonElement.getAsJsonObject().get("submitDataSourceField")
                                .getAsString().replace("<", "").replace(">", ""));
                    }
                    fields.add(fieldValue);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }

        // These entries are appended after those from dataMapping. Here inputField is required and
        // keeps its angle brackets.
        JsonArray fieldsMapping = json.getAsJsonArray("fieldsMapping");

        if (fieldsMapping != null) {
            for (JsonElement jsonElement : fieldsMapping) {
                try {
                    TableSelectionDataMapping fieldValue = new TableSelectionDataMapping();
                    fieldValue.setFieldId(jsonElement.getAsJsonObject().get("dataSourceField")
                            .getAsString().replace("<", "").replace(">", ""));
                    fieldValue.setInputFieldId(jsonElement.getAsJsonObject().get("inputField")
                            .getAsString());
                    fields.add(fieldValue);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }

        {
            allowCreateNewRows = false;
            if (json.has("allowCreateNewRows")) {
                // Only 1 enables row creation; a missing key or any other integer leaves it false.
                allowCreateNewRows = json.get("allowCreateNewRows").getAsInt() == 1;
                Log.d(TAG, "allowCreateNewRows: " + json.get("allowCreateNewRows").getAsInt());
            }
        }

        {
            selectAllOnLoad = false;
            if (json.has("selectedByDefault")) {
                selectAllOnLoad = json.get("selectedByDefault").getAsInt() == 1;
            }
        }
        {
            disablePaging = false;
            if (json.has("showAll")) {
                disablePaging = json.get("showAll").getAsInt() == 1;
            }
        }
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    public int getSubmitDataSourceId() {
        return submitDataSourceId;
    }

    public boolean isAllowCreateNewRows() {
        return allowCreateNewRows;
    }

    public boolean isSelectAllOnLoad() {
        return selectAllOnLoad;
    }

    @Override
    public int getCheckboxPosition() {
        return isRightCheckBox ? 1 : 0;
    }
}
