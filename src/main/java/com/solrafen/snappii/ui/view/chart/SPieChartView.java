/*
 * Renders one data set as a pie chart. createChart reads the control's label and colour settings,
 * and setChartAxis records the axis types. setChartDataSets then turns the first data set into
 * slices and passes the legend items to the listener. Each slice label is the chart replacer's
 * expression, evaluated after the PieReplacementStrategy installed by setChartReplacer receives
 * that slice's X value, Y value and percentage. For this to work, createChart, setChartAxis,
 * setChartReplacer and setOnChartListener must all run before setChartDataSets.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SNumericValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

class SPieChartView extends PieChartView implements IChartSubView {

    /**
     * Cleared and rebuilt on each data load, with one colour and title pair per drawn slice in
     * slice order, then handed to the listener.
     */
    private List<SChartLegendView.LegendItem> legendValues = new ArrayList<>();

    private DataType xAxisType;
    private DataType yAxisType;

    /**
     * Optional colours keyed by slice title, taken from the chart control; when null, colours come
     * from the palette by position.
     */
    private Map<String, Integer> colorsMap;

    private boolean hasLabels = false;
    /**
     * After createChart this is always the opposite of hasLabels: either every slice shows its
     * label, or only the touched one does.
     */
    private boolean hasLabelForSelected = true;

    private OnChartListener onChartListener;
    private ChartReplacer chartReplacer;

    public SPieChartView(Context context) {
        super(context);
    }

    @Override
    public View getChartView() {
        return this;
    }

    @Override
    public void createChart(ChartControl chartControl) {
        hasLabels = chartControl.isDrawValues();
        colorsMap = chartControl.getPieColorsMap();
        // When labels are not drawn permanently, selection is enabled so that touching a slice
        // shows its label alone.
        hasLabelForSelected = !hasLabels;

        setValueSelectionEnabled(hasLabelForSelected);
        // A fill ratio of 1.0 lets the pie take the whole drawing area.
        setCircleFillRatio(1.0f);
        setOnValueTouchListener(new PieChartOnValueSelectListener() {

            @Override
            public void onValueSelected(int arcIndex, SliceValue value) {
                // A selection only notifies the listener; the slice index and value are not passed
                // on.
                onChartListener.onValueTouched(null);
            }

            @Override
            public void onValueDeselected() {
            }
        });
    }

    @Override
    public void setChartAxis(ChartAxis xAxis, ChartAxis valuesAxis) {
        xAxisType = xAxis.getTypeAxis();
        yAxisType = valuesAxis.getTypeAxis();
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> chartDataSets) {
        // Only the first data set becomes slices.
        List<SliceValue> values = setChartAxisValue(chartDataSets.get(0));
        setChartData(values);
        // setChartAxisValue fills the legend items, so this call must come after it.
        onChartListener.onStartLegendDraw(legendValues);
    }

    @Override
    public void setOnChartListener(OnChartListener onChartListener) {
        this.onChartListener = onChartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        PieReplacementStrategy tagsReplacer = new PieReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(tagsReplacer);
    }

    private List<SliceValue> setChartAxisValue(ChartDataSet chartData) {
        legendValues.clear();
        List<SliceValue> values = new ArrayList<>();
        // Slices are built only for a text X axis paired with a numeric Y axis; any other pairing
        // gives an empty list and an empty chart.
        if (DataType.TEXT.equals(xAxisType) && DataType.NUMBER.equals(yAxisType)) {
            List<ChartDataSet.ChartDataValue> valueList = chartData.getValue();
            // percent is one hundredth of the total absolute size, so value / percent is each
            // slice's share in percent: for Y values 50 and 150, percent is 2 and the shares are
            // 25 and 75.
            float percent = calculatePercent(valueList);
            // The cast relies on setChartReplacer having installed a PieReplacementStrategy.
            PieReplacementStrategy pieReplacementStrategy = (PieReplacementStrategy) chartReplacer.getReplacementStrategy();
            for (ChartDataSet.ChartDataValue chartDataValue : valueList) {
                if (chartDataValue.getValueY() instanceof SNumericValue) {
                    // Non-numeric and empty Y values are skipped here just as in calculatePercent,
                    // so the total and the slices cover the same values.
                    if (!chartDataValue.getValueY().isEmpty()) {
                        SNumericValue numeric = (SNumericValue) chartDataValue.getValueY();
                        float value = numeric.doubleValue().floatValue();
                        pieReplacementStrategy.setValueY(yAxisType, chartDataValue.getValueY());
                        pieReplacementStrategy.setValueX(xAxisType, chartDataValue.getValueX());
                        pieReplacementStrategy.setPercent(value / percent);
                        String itemTitle = chartDataValue.getValueX().getTextValue();
                        // The colour index is the position in the full value list, so skipped
                        // entries still use up a palette slot.
                        int color = getColor(itemTitle, valueList.indexOf(chartDataValue));
                        // The label is the replacer's expression, evaluated with the X, Y and
                        // percent values set just above.
                        SliceValue sliceValue = new SliceValue(numeric.doubleValue().floatValue(), color)
                                .setLabel(chartReplacer.executeExpression()).setTarget(20);
                        legendValues.add(new SChartLegendView.LegendItem(color, itemTitle));
                        values.add(sliceValue);
                    }
                }
            }
        }
        return values;
    }

    private int getColor(String itemTitle, int index) {
        // With no map, the colour comes from the palette by index; with a map, a known title gets
        // its mapped colour and an unknown title gets a generated random colour.
        return colorsMap == null ? ChartUtils.getColor(index) : colorsMap.containsKey(itemTitle) ?
                colorsMap.get(itemTitle) : ChartUtils.generateRandomColor();
    }

    /**
     * Sums the absolute values of the non-empty numeric Y values and divides by 100, so negative
     * entries add to the total: 30, -10 and 80 give 120 / 100 = 1.2.
     */
    private float calculatePercent(List<ChartDataSet.ChartDataValue> valueList) {
        float percent = 0;
        for (ChartDataSet.ChartDataValue chartDataValue : valueList) {
            if (chartDataValue.getValueY() instanceof SNumericValue) {
                if (!chartDataValue.getValueY().isEmpty()) {
                    SNumericValue value = (SNumericValue) chartDataValue.getValueY();
                    percent += Math.abs(value.doubleValue().floatValue());
                }
            }
        }

        return percent / 100;
    }

    private void setChartData(List<SliceValue> values) {
        PieChartData data;
        // An empty slice list gets a default PieChartData without any of the label styling below.
        if (!values.isEmpty()) {
            data = new PieChartData(values);
            data.setHasLabels(hasLabels);
            data.setHasLabelsOnlyForSelected(hasLabelForSelected);
            // White labels in the app's global font, drawn inside the slices, on a pie with no
            // centre hole.
            final Typeface typeFace = StylingUtils.getTypeFaceOneOf(SnappiiApplication.getAppTheme().getGlobalFont(), "Verdana");
            data.setValueLabelTypeface(typeFace);
            data.setValueLabelsTextColor(Color.WHITE);
            // The label size is two below the configured initial text size, scaled vertically,
            // then converted from pixels: an initial size of 14 with scale 1.5 gives 18 px before
            // conversion.
            int size = (int) ((SnappiiApplication.getConfig().getInitTextSize() - 2) * SnappiiApplication.getConfig().getScaleY());
            data.setValueLabelTextSize(lecho.lib.hellocharts.util.ChartUtils.px2dp(getResources().getDisplayMetrics().density, size));
            data.setHasLabelsOutside(false);
            data.setHasCenterCircle(false);
        } else {
            data = new PieChartData();
        }

        setPieChartData(data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewUtils.processInnerScroll(this, event);
        return super.onTouchEvent(event);
    }

}
