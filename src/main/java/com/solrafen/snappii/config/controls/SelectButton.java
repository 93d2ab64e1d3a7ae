package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Button that refreshes the controls it names ("selectControls"); those controls are then left out
 * of the automatic refresh.
 */
public class SelectButton extends SnappiiButton {

    private final List<String> selectControls = new ArrayList<String>();

    public SelectButton(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("selectControls")) {
            JsonArray controls = json.getAsJsonArray("selectControls");
            for (int i = 0; i < controls.size(); i++) {
                // Every "<" and ">" is removed, not just the outer pair, so "<input1>" is stored
                // as "input1".
                selectControls.add(controls.get(i).getAsString().replace("<", "").replace(">", ""));
            }
        }
    }

    public List<String> getSelectControls() {
        return selectControls;
    }
}
