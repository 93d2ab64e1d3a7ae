package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Button that lets the user pick a contact from the address book; the controls named in
 * "formulaFields" are recalculated with the picked contact.
 */
public class SelectContactButton extends SnappiiButton {

    private final List<String> fields = new ArrayList<String>();

    public SelectContactButton(SnappiiButton button) {
        super(button);
    }

    /**
     * Replaces the list with the array's control ids, without angle brackets.
     */
    public void setFieldsFromJsonArray(JsonArray fieldsJson) {
        // Clearing first makes a second call replace the list rather than append; an empty array
        // leaves it empty.
        fields.clear();
        for (int i = 0; i < fieldsJson.size(); i++) {
            // Every "<" and ">" is removed, so "<name>" becomes "name".
            fields.add(fieldsJson.get(i).getAsString().replace("<", "").replace(">", ""));
        }
    }

    public List<String> getFields() {
        return fields;
    }
}
