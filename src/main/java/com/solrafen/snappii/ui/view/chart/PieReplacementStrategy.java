/*
 * Holds the parts of the slice being labelled. A caller sets the X value, the Y value and the
 * percent, and ChartReplacer then substitutes getReplacements into getDefaultExpression. Each
 * field starts as an empty string, so an unset part yields an empty tag.
 */
package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SValue;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Label tags of a pie slice: &lt;title&gt; (the slice's X value), &lt;value&gt; (its Y value) and
 * &lt;percent&gt; (its share of the whole). Slices are labelled "value (percent%)" by default.
 */
class PieReplacementStrategy implements ChartReplacer.ReplacementStrategy {

    static final String TAG_TITLE = "<title>";
    static final String TAG_VALUE = "<value>";
    static final String TAG_PERCENT = "<percent>";

    /**
     * Formats with up to two decimals and drops trailing zeros, so 12.0 becomes "12" and 33.3333
     * becomes "33.33".
     */
    private final DecimalFormat numberFormat = new DecimalFormat("#.##");

    private String title = "";
    private String value = "";
    private String percent = "";

    public void setValueX(DataType type, SValue valueX) {
        title = valueX != null && valueX.getTextValue() != null ? valueX.getTextValue() : "";
    }

    public void setValueY(DataType type, SValue valueY) {
        // A numeric Y that holds a double goes through numberFormat. Any other value falls back to
        // its text, and null or missing text gives "".
        if (valueY instanceof SNumericValue && ((SNumericValue) valueY).doubleValue() != null) {
            value = numberFormat.format(((SNumericValue) valueY).doubleValue());
        } else {
            value = valueY != null && valueY.getTextValue() != null ? valueY.getTextValue() : "";
        }
    }

    public void setPercent(float percent) {
        // A NaN or infinite percent yields an empty percent tag instead of a formatted number.
        this.percent = Float.isNaN(percent) || Float.isInfinite(percent) ? "" : numberFormat.format(percent);
    }

    @Override
    public Map<String, String> getReplacements() {
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put(TAG_TITLE, title);
        replacements.put(TAG_VALUE, value);
        replacements.put(TAG_PERCENT, percent);
        return replacements;
    }

    @Override
    public String getDefaultExpression() {
        // With value 12 and percent 33.33 this gives "12 (33.33%)". The title tag is filled, but
        // it does not appear in this expression.
        return TAG_VALUE + " (" + TAG_PERCENT + "%)";
    }
}
