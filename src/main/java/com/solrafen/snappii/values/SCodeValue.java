/*
 * Extends the image value to hold a scanned code: the decoded text is the text value, the image
 * path is inherited, and a separate format string is kept. The JSON form nests both the code data
 * and the image path under "value".
 */
package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

public class SCodeValue extends SImageValue {

    public static SCodeValue createEmpty() {
        SCodeValue codeValue = new SCodeValue();
        codeValue.setEmpty(true);
        return codeValue;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("codeData", getTextValue());
        value.put("codeImage",getPath() != null ? getPath() : "");
        jsonObject.put("value", value);
    }

    @Override
    public SCodeValue clone(String newControlId) {
        SCodeValue cloned = new SCodeValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    /**
     * The format is kept only in this field and is not part of the JSON written above.
     */
    private String format;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
