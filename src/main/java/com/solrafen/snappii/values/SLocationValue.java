package com.solrafen.snappii.values;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point on the map: latitude, longitude and a description (usually the address). The path holds
 * the map image of the point. As text the point is "latitude,longitude", e.g. "45.5,-122.6", the
 * form data sources use for location fields.
 */
public class SLocationValue extends SImageValue {

    private static final long serialVersionUID = -1919622830913361473L;

    /**
     * 0.0, 0.0 until set; getTextValue hides the point while the value is empty.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String description = "";

    public SLocationValue() {
    }

    public SLocationValue(String controlId) {
        super(controlId);
    }

    /**
     * This value has no control id.
     */
    public SLocationValue(double latitude, double longitude, String description) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    public static SLocationValue createEmpty() {
        SLocationValue value = new SLocationValue();
        value.setEmpty(true);
        return value;
    }

    protected final void copyTo(SLocationValue other) {
        // The base copy also brings the path, which holds the map image.
        super.copyTo(other);
        other.latitude = this.latitude;
        other.longitude = this.longitude;
        other.description = this.description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * "latitude,longitude"; "" for an empty value.
     */
    @Override
    public String getTextValue() {
        // Written with Java's double formatting, e.g. 45.5 and -122.6 give "45.5,-122.6"; very
        // small numbers use exponent form, e.g. "1.0E-4", which Double.parseDouble reads back.
        return isEmpty() ? "" : latitude + "," + longitude;
    }

    /**
     * Takes a "latitude,longitude" text; other text leaves the point unchanged.
     */
    @Override
    public void setTextValue(String textValue) {
        // The text is stored by the base class whether or not it is a point.
        super.setTextValue(textValue);
        if (textValue != null) {
            // Only text with exactly one comma is a point; "45.5,-122.6,0" leaves the point
            // unchanged.
            String[] parts = textValue.split(",");
            if (parts.length == 2) {
                try {
                    // Both numbers are parsed before either is assigned, so a bad longitude never
                    // leaves a new latitude paired with the old longitude.
                    double newLatitude = Double.parseDouble(parts[0].trim());
                    double newLongitude = Double.parseDouble(parts[1].trim());
                    latitude = newLatitude;
                    longitude = newLongitude;
                } catch (NumberFormatException e) {
                    // not a point: keep the current one
                }
            }
        }
    }

    /**
     * The "value" field is an object with the point, its description and map image, or "" when
     * empty.
     */
    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        if (isEmpty()) {
            jsonObject.put("value", "");
        } else {
            JSONObject value = new JSONObject();
            // Coordinates are written as JSON numbers. org.json throws JSONException for a NaN or
            // infinite number.
            value.put("latitude", latitude);
            value.put("longitude", longitude);
            value.put("description", description != null ? description : "");
            // A null path is sent as "".
            value.put("mapImage", getPath() != null ? getPath() : "");
            jsonObject.put("value", value);
        }
    }

    /**
     * "latitude,longitude", as it is submitted: "" for an empty value.
     */
    @Override
    public String toString() {
        // Unlike SFileValue, this never falls back to the path.
        return getTextValue();
    }

    @Override
    public SLocationValue clone(String newControlId) {
        SLocationValue cloned = new SLocationValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
