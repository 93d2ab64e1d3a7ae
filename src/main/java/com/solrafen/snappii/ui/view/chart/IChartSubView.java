package com.solrafen.snappii.ui.view.chart;

import android.view.View;

import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.controls.ChartControl;

import java.util.List;

/**
 * One kind of chart drawn inside SChartsView: set up from the control, given the axes, then
 * given the data sets to draw.
 */
interface IChartSubView {

    View getChartView();

    void createChart(ChartControl chartControl);

    void setChartAxis(ChartAxis xAxis, ChartAxis valuesAxis);

    /**
     * SChartsView calls this on the UI thread, only with a non-empty list.
     */
    void setChartDataSets(List<ChartDataSet> chartDataSets);

    void setOnChartListener(OnChartListener onChartListener);

    void setChartReplacer(ChartReplacer chartReplacer);
}
