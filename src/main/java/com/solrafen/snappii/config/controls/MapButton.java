package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.values.SLocationValue;

/**
 * Map of one place: a fixed location, or the location held in a data source field, with an
 * optional pin image field.
 */
public class MapButton extends MapNearbyControl {

    /**
     * Location and pin fields are plain string ids, not FieldId values as in GetDirectionsButton.
     */
    private String locationFieldId = "";
    private String pinFieldId = "";
    /**
     * The fixed location stays null until set; the location field is the other source.
     */
    private SLocationValue location;

    public MapButton(String controlId) {
        super(controlId);
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(String locationFieldId) {
        this.locationFieldId = locationFieldId;
    }

    public String getPinFieldId() {
        return pinFieldId;
    }

    public void setPinFieldId(String pinFieldId) {
        this.pinFieldId = pinFieldId;
    }

    public SLocationValue getLocation() {
        return location;
    }

    public void setLocation(SLocationValue location) {
        this.location = location;
    }
}
