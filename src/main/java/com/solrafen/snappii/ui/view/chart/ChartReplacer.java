package com.solrafen.snappii.ui.view.chart;

import java.util.Map;

/**
 * Makes the label of a chart value from a template whose tags (such as &lt;value&gt;) are
 * replaced with the current value's parts. The replacement strategy of the chart kind knows the
 * tags, their current values and the template.
 */
public class ChartReplacer {

    /**
     * The tags of one chart kind and what they stand for at the moment.
     */
    public interface ReplacementStrategy {

        Map<String, String> getReplacements();

        String getDefaultExpression();
    }

    private ReplacementStrategy replacementStrategy;

    public void setReplacementStrategy(ReplacementStrategy replacementStrategy) {
        this.replacementStrategy = replacementStrategy;
    }

    public ReplacementStrategy getReplacementStrategy() {
        return replacementStrategy;
    }

    public String executeExpression() {
        if (replacementStrategy == null) {
            // Without a strategy the label is an empty string, not null.
            return "";
        }
        String result = replacementStrategy.getDefaultExpression();
        for (Map.Entry<String, String> replacement : replacementStrategy.getReplacements().entrySet()) {
            // A null value removes its tag instead of writing "null".
            String text = replacement.getValue() != null ? replacement.getValue() : "";
            // Every occurrence is replaced literally, in the map's order. For example, "<value>
            // (<percent>%)" with 12 and 40 gives "12 (40%)". Tags that appear inside an earlier
            // replacement are replaced too.
            result = result.replace(replacement.getKey(), text);
        }
        return result;
    }
}
