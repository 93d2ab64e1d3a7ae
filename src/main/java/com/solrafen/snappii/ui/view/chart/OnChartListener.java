package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.values.SValue;

import java.util.List;

/**
 * Events of a chart sub view: a value was touched, and the legend items of what it drew.
 */
interface OnChartListener {

    /**
     * @param value the touched value, or null when the chart does not tell which
     */
    void onValueTouched(SValue value);

    /**
     * Reports the legend entries of what is about to be drawn. SChartsView shows them under the
     * chart.
     */
    void onStartLegendDraw(List<SChartLegendView.LegendItem> legendItems);
}
