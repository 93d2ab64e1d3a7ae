package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of a chart: its title and colour, and its points as pairs of X and Y values.
 */
public class ChartDataSet {

    private final String title;
    private final int color;
    private final List<ChartDataValue> value = new ArrayList<>();

    public ChartDataSet(String title, int color) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    /**
     * The live list. addValue appends to it in order, and a caller's changes show up here.
     */
    public List<ChartDataValue> getValue() {
        return value;
    }

    /**
     * Either value may be null, since nothing is checked here.
     */
    public void addValue(SValue valueX, SValue valueY) {
        value.add(new ChartDataValue(valueX, valueY));
    }

    /**
     * One point: the X value (a category, a date) and the Y value.
     */
    public static class ChartDataValue {
        private final SValue valueX;
        private final SValue valueY;

        public ChartDataValue(SValue valueX, SValue valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }

        public SValue getValueX() {
            return valueX;
        }

        public SValue getValueY() {
            return valueY;
        }
    }
}
