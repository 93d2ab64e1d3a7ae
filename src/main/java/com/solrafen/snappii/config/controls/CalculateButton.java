package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Button that recalculates the calculated fields it names; those fields are then left out of the
 * automatic recalculation.
 */
public class CalculateButton extends SnappiiButton {

    /**
     * Control ids of calculated fields. There is no setter, so callers add to this returned list.
     */
    private List<String> calculatedFieldsId = new ArrayList<String>();

    public CalculateButton(SnappiiButton button) {
        super(button);
    }

    public List<String> getCalculatedFieldsId() {
        return calculatedFieldsId;
    }
}
