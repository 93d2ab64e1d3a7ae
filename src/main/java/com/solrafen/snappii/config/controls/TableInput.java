/*
 * Reads the optional per-cell layout of a table input from its JSON: the controls that make up
 * each cell and the cell height. Parsing runs once in the constructor, after the superclass
 * constructor, and the getters return the stored results unchanged.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class TableInput extends AbstractTableInput {

    /**
     * Stays null unless tableCellView contains cellControls, so callers must treat null as no cell
     * layout.
     */
    private List<Control> cellControls = null;

    /**
     * -1 marks that no cellHeight was given.
     */
    private int cellHeight = -1;

    public TableInput(SnappiiButton button, JsonObject json, Config config) {
        super(button, json, config);
        parseFromJson(json, config);
    }

    private void parseFromJson(JsonObject json, Config config) {
        if (json.has("tableCellView")) {
            JsonObject cellViewJsonObject = json.get("tableCellView").getAsJsonObject();
            JsonElement cellControlsJson = cellViewJsonObject.get("cellControls");
            if (cellControlsJson != null) {
                // Each JSON control is turned into a Control by the Config, and array order is
                // kept.
                List<JsonObject> controls = getJsonArray(cellControlsJson);
                cellControls = new ArrayList<Control>();
                for (JsonObject jsonControl : controls) {
                    com.solrafen.snappii.config.controls.Control button = config.getButtonFromObj(jsonControl);
                    cellControls.add(button);
                }
            }
            if (cellViewJsonObject.has("cellHeight")) {
                cellHeight = cellViewJsonObject.get("cellHeight").getAsInt();
            }
        }
    }
    
    public List<Control> getCellControls() {
        return cellControls;
    }

    public int getCellHeight() {
        return cellHeight;
    }
}
