package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Value of one control, keyed by the control id. The base value is plain text; subclasses add what
 * their controls hold (a file path, a location, rows...). A value can be marked empty (nothing
 * entered), disabled (its control is hidden or disabled, so it is not validated or submitted) and
 * default (it still holds the default, not something the user entered; null when never set).
 */
public class SValue implements Serializable {

    private static final long serialVersionUID = 3140871293512409871L;

    private String controlId = "";
    private String textValue = "";
    private boolean empty = false;
    private boolean enabled = true;
    /**
     * Boxed so it can be null, the state before setDefault is ever called.
     */
    private Boolean isDefault = null;

    public SValue() {
    }

    public SValue(String controlId) {
        this.controlId = controlId;
    }

    /**
     * A value with no control id and no text, marked empty.
     */
    public static SValue createEmpty() {
        SValue value = new SValue();
        value.setEmpty(true);
        return value;
    }

    /**
     * Copies the common state into another value; subclasses copy their own fields after calling
     * this.
     */
    protected void copyTo(SValue other) {
        other.controlId = this.controlId;
        other.textValue = this.textValue;
        other.empty = this.empty;
        other.enabled = this.enabled;
        // Copies the default mark as it is, null included.
        other.isDefault = this.isDefault;
    }

    /**
     * A copy of this value, of the same class, keyed by the given control id.
     */
    public SValue clone(String newControlId) {
        // Subclasses override this with their own type; a subclass that does not would clone into
        // a plain SValue and lose its own fields.
        SValue cloned = new SValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getTextValue() {
        return textValue;
    }

    /**
     * Only stores the text; callers set the empty flag themselves.
     */
    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    /**
     * Subclasses with rows override this, so a value with no rows counts as empty whatever this
     * flag says.
     */
    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true while the value holds its default, false once the user has set it, null when
     * never marked either way
     */
    public Boolean isDefault() {
        return isDefault;
    }

    /**
     * Takes a primitive, so once this is called the mark is never null again on this object.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * The value as one JSON object: {"controlId": ..., "value": ...}. Subclasses change the
     * "value" part through addValueFieldToJSON.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("controlId", getControlId());
        addValueFieldToJSON(jsonObject);
        return jsonObject;
    }

    /**
     * Puts the "value" field: the text, or "" for an empty value.
     */
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        String text = getTextValue();
        // org.json removes a key put with a null value, so "" keeps the "value" field present.
        jsonObject.put("value", isEmpty() || text == null ? "" : text);
    }

    /**
     * The text of the value, as it is submitted: "" for an empty value or null text.
     */
    @Override
    public String toString() {
        String text = getTextValue();
        return isEmpty() || text == null ? "" : text;
    }
}
