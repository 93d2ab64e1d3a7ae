/*
 * Holds the settings of a location form input: the parameter names for latitude, longitude,
 * address and map image, and the data field ids that receive the location, the address and the map
 * image. String names start as "" and field ids as FieldId.EMPTY, so getters return non-null
 * values unless a setter is given null. A separate flag records whether a map image is included.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class LocationInput extends FormInput implements HasFieldId {

    private String latitudeParameterName = "";
    private String longitudeParameterName = "";
    private String addressParameterName = "";
    private String mapImageParameterName = "";
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Doubles as the control's main field id, through getFieldId.
     */
    private FieldId locationFieldId = FieldId.EMPTY;
    private FieldId addressFieldId = FieldId.EMPTY;
    private FieldId mapImageFieldId = FieldId.EMPTY;

    /**
     * Defaults to false until setIncludeMapImage is called.
     */
    private boolean includeMapImage;
    private boolean defaultValue; // boolean has default value 'false'

    public LocationInput(SnappiiButton button) {
        super(button);
    }

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(FieldId locationFieldId) {
        this.locationFieldId = locationFieldId;
    }

    public FieldId getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(FieldId addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public FieldId getMapImageFieldId() {
        return mapImageFieldId;
    }

    public void setMapImageFieldId(FieldId mapImageFieldId) {
        this.mapImageFieldId = mapImageFieldId;
    }

    public void setLatitudeParameterName(String latitudeParameterName) {
        this.latitudeParameterName = latitudeParameterName;
    }

    public String getLatitudeParameterName() {
        return latitudeParameterName;
    }

    public void setLongitudeParameterName(String longitudeParameterName) {
        this.longitudeParameterName = longitudeParameterName;
    }

    public String getLongitudeParameterName() {
        return longitudeParameterName;
    }

    public void setAddressParameterName(String addressParameterName) {
        this.addressParameterName = addressParameterName;
    }

    public String getAddressParameterName() {
        return addressParameterName;
    }

    public void setIncludeMapImage(boolean includeMapImage) {
        this.includeMapImage = includeMapImage;
    }

    public boolean isIncludeMapImage() {
        return includeMapImage;
    }

    public void setMapImageParameterName(String mapImageParameterName) {
        this.mapImageParameterName = mapImageParameterName;
    }

    public String getMapImageParameterName() {
        return mapImageParameterName;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
    /**
     * The location field is what the HasFieldId contract exposes. The address and map image fields
     * are reached only through their own getters.
     */
    @Override
    public FieldId getFieldId() {
        return getLocationFieldId();
    }
}
