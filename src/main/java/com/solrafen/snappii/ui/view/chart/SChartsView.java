/*
 * createView stores the control and the parent item, and build lays out an optional title, the
 * chart sub view taking the remaining height, and the legend. The first attach calls refresh.
 * refresh runs loadDataSet for each series on an AsyncTask and hands the resulting sets to the sub
 * view on the main thread. The sub view reports its legend items back through the listener, which
 * fills the legend view. The loaded flag and loadTask are shared by attach, detach and refresh, so
 * a load cut off by detaching starts again on the next attach.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ChartAxisDataItem;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.DataSourceEnums.AggregateFunctionType;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Chart control: loads the records of each of the control's data series from their data sources
 * (the children of the shown item, when there is one), takes each record's X and Y fields as a
 * point, and draws them with a legend below. Series with grouping or aggregation fold the Y values
 * of records with the same X value by their aggregate function (a sum without one). It loads when first shown and on refresh.
 */
public class SChartsView extends LinearLayout implements SView<SValue>, Refreshable {

    private static final String TAG = SChartsView.class.getSimpleName();

    private ChartControl chartControl;
    private DatasourceItem parentItem;
    private IChartSubView chartSubView;
    private SChartLegendView legendView;
    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Set as soon as a load starts; reset on detach only when that load had not finished.
     */
    private boolean loaded = false;
    private AsyncTask<Void, Void, List<ChartDataSet>> loadTask;

    public SChartsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public static SChartsView createView(Context context, ChartControl chartControl, DatasourceItem parentItem) {
        SChartsView view = new SChartsView(context);
        view.chartControl = chartControl;
        view.parentItem = parentItem;
        view.setControlId(chartControl.getControlId());
        view.setFrame(chartControl.getFrame());
        view.build();
        return view;
    }

    private void build() {
        Config config = SnappiiApplication.getConfig();
        int textColor = SnappiiApplication.getAppTheme().getForegroundColor();
        // The title and the legend share the theme's foreground colour and the configured text
        // size scaled by the screen's vertical scale. The legend uses 80% of that size.
        float textSize = (float) (config.getInitTextSize() * config.getScaleY());

        if (StringUtils.isNotBlank(chartControl.getLabel())) {
            TextView title = new TextView(getContext());
            title.setText(chartControl.getLabel());
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTextColor(textColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            title.setTypeface(StylingUtils.getAppTypeFace());
            addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The chart is created from the control before the axes, replacer and listener are given
        // to it. The listener reads legendView only when it is called, so the legend view can be
        // created after the sub view.
        chartSubView = createSubView(chartControl.getChartType());
        chartSubView.createChart(chartControl);
        chartSubView.setChartAxis(chartControl.getXAxis(), chartControl.getYAxis());
        chartSubView.setChartReplacer(new ChartReplacer());
        chartSubView.setOnChartListener(new OnChartListener() {
            @Override
            public void onValueTouched(SValue touched) {
            }

            @Override
            public void onStartLegendDraw(List<SChartLegendView.LegendItem> legendItems) {
                legendView.setItems(legendItems);
            }
        });
        // A height of 0 with a weight of 1 lets the chart fill whatever space the title and the
        // legend leave.
        addView(chartSubView.getChartView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        legendView = new SChartLegendView(getContext());
        legendView.setTextStyle(textColor, textSize * 0.8f);
        addView(legendView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private IChartSubView createSubView(String chartType) {
        // Every chart type is drawn by SPieChartView; a type whose name does not contain "pie"
        // only logs a warning.
        if (StringUtils.isNotBlank(chartType) && !chartType.toLowerCase().contains("pie")) {
            Log.w(TAG, "Chart type " + chartType + " is drawn as a pie chart");
        }
        return new SPieChartView(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!loaded) {
            refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (loadTask != null) {
            // A detach in the middle of a load cancels the task and clears loaded, so the next
            // onAttachedToWindow loads again. A finished load keeps loaded set and is not
            // repeated.
            loaded = loadTask.getStatus() == AsyncTask.Status.FINISHED;
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Loads the series again and redraws the chart.
     */
    @Override
    public void refresh() {
        if (chartControl == null) {
            return;
        }
        loaded = true;
        // A running load is cancelled so that its result cannot arrive after this newer load's
        // result.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The series list is copied and the parent is held in a final, so the background thread
        // works on this call's inputs.
        final List<ChartAxisDataItem> dataItems = new ArrayList<>(chartControl.getChartData());
        final DatasourceItem parent = parentItem;
        loadTask = new AsyncTask<Void, Void, List<ChartDataSet>>() {
            @Override
            protected List<ChartDataSet> doInBackground(Void... params) {
                List<ChartDataSet> dataSets = new ArrayList<>();
                for (ChartAxisDataItem dataItem : dataItems) {
                    dataSets.add(loadDataSet(dataItem, parent));
                }
                return dataSets;
            }

            @Override
            protected void onPostExecute(List<ChartDataSet> dataSets) {
                // An empty list, which comes from a control with no series, leaves the chart as it
                // was.
                if (!dataSets.isEmpty()) {
                    chartSubView.setChartDataSets(dataSets);
                }
            }
        };
        loadTask.execute();
    }

    private static ChartDataSet loadDataSet(ChartAxisDataItem dataItem, DatasourceItem parent) {
        ChartDataSet dataSet = new ChartDataSet(dataItem.getDataTitle(), dataItem.getLineColor());
        try {
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(dataItem.getDataSourceId());
            // A page size of Integer.MAX_VALUE asks for all matching records in one select. The
            // select runs synchronously on the background thread.
            query.setPageSize(Integer.MAX_VALUE);
            query.setParentDataSourceItem(parent);
            dataItem.getServerSearchOptions().assignToQuery(query);
            DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            if (result == null || result.getItems() == null) {
                return dataSet;
            }
            // Grouping is on when the series has a group-by clause or aggregates. Records with no
            // X value, or with a Y value that is not a number, are skipped in both modes.
            boolean groupByX = dataItem.getGroupByClause() != null || dataItem.getAggregates() != null;
            Map<String, List<Double>> groups = new LinkedHashMap<>();
            for (DatasourceItem item : result.getItems()) {
                if (item == null) {
                    continue;
                }
                SValue x = item.getValues().get(dataItem.getFieldIdX());
                SValue y = item.getValues().get(dataItem.getFieldIdY());
                SNumericValue numericY = toNumeric(y);
                if (x == null || numericY == null) {
                    continue;
                }
                if (groupByX) {
                    // For example, records (A,2), (B,1) and (A,3) group as A:[2,3] and B:[1], and
                    // with no aggregate function they become points A=5 and B=1. The LinkedHashMap
                    // keeps the order in which X values were first seen. An X value with null text
                    // groups under "".
                    String key = x.getTextValue() != null ? x.getTextValue() : "";
                    if (!groups.containsKey(key)) {
                        groups.put(key, new ArrayList<Double>());
                    }
                    groups.get(key).add(numericY.doubleValue());
                } else {
                    dataSet.addValue(x, numericY);
                }
            }
            // Only the first aggregate function is used. Without aggregates, or with an empty
            // function list, each group is summed.
            AggregateFunctionType function = dataItem.getAggregates() != null && !dataItem.getAggregates().getFunctions().isEmpty()
                    ? dataItem.getAggregates().getFunctions().get(0).getFunctionType() : AggregateFunctionType.SUM;
            for (Map.Entry<String, List<Double>> entry : groups.entrySet()) {
                SValue x = new SValue();
                x.setTextValue(entry.getKey());
                x.setEmpty(false);
                dataSet.addValue(x, numeric(aggregate(function, entry.getValue())));
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot load chart data of data source " + dataItem.getDataSourceId(), e);
        }
        return dataSet;
    }

    /**
     * The group's values folded by the series' aggregate function; a sum for any other function.
     */
    private static double aggregate(AggregateFunctionType function, List<Double> values) {
        // min and max start at the extreme doubles so the first value replaces both. Each group
        // holds at least one value, because a list is only made when a value is added to it. For
        // 2, 5 and 3, COUNT gives 3, AVG gives 10 / 3 ≈ 3.33, MIN gives 2, MAX gives 5 and SUM
        // gives 10.
        double sum = 0d;
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double value : values) {
            sum += value;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        switch (function) {
            case COUNT:
                return values.size();
            case AVG:
                return sum / values.size();
            case MIN:
                return min;
            case MAX:
                return max;
            default:
                return sum;
        }
    }

    private static SNumericValue toNumeric(SValue value) {
        // Returns null for missing, empty or unparsable values so the caller can skip the record.
        // Text such as " 4.5 " is trimmed and parsed to 4.5.
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (value instanceof SNumericValue) {
            // A numeric value is used as it is only when it holds a double.
            return ((SNumericValue) value).doubleValue() != null ? (SNumericValue) value : null;
        }
        try {
            return numeric(Double.parseDouble(value.getTextValue().trim()));
        } catch (Exception e) {
            return null;
        }
    }

    private static SNumericValue numeric(double number) {
        SNumericValue value = new SNumericValue();
        // The number is stored as its text, so 5.0 becomes "5.0". It is marked non-empty so that
        // an isEmpty check, such as the one in toNumeric, does not treat it as blank.
        value.setTextValue(String.valueOf(number));
        value.setEmpty(false);
        return value;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // setSViewListener replaces null with DUMMY, so sViewListener is never null here. The
        // listener is told of the change only when it asks to receive changes.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
