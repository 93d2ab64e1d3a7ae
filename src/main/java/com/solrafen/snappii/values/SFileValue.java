package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value that refers to a file by its path: a local path or URI before the form is submitted, the
 * uploaded file's URL after.
 */
public class SFileValue extends SValue {

    private static final long serialVersionUID = -6305180453208316742L;

    /**
     * "" until set; setPath keeps null as given, which addValueFieldToJSON and toString turn into
     * "".
     */
    private String path = "";

    public SFileValue() {
    }

    public SFileValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SFileValue other) {
        super.copyTo(other);
        other.path = this.path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The "value" field holds the path, or "" when empty.
     */
    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        // The empty flag is checked first, so a path still set on an empty value is not sent.
        jsonObject.put("value", isEmpty() || path == null ? "" : path);
    }

    /**
     * As it is submitted: the text when there is one (the data of a scanned code, for instance),
     * otherwise the path; "" for an empty value.
     */
    @Override
    public String toString() {
        if (isEmpty()) {
            return "";
        }
        String text = getTextValue();
        // Text of only spaces counts as none, so the path is used instead.
        if (text != null && !text.trim().isEmpty()) {
            return text;
        }
        return path != null ? path : "";
    }

    @Override
    public SFileValue clone(String newControlId) {
        SFileValue cloned = new SFileValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
