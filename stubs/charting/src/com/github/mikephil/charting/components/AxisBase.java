package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for AxisBase of MPAndroidChart (com.github.mikephil.charting), which Maven Central does
 * not serve. Written for this project from DashboardFragment's axis calls: the label step, count
 * and formatter of an axis.
 */
public abstract class AxisBase extends ComponentBase {
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private ValueFormatter valueFormatter;

    /**
     * The smallest step between two labels, while granularity is enabled.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    /**
     * The most labels drawn.
     */
    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /**
     * Null until one is set; the chart then writes plain numbers.
     */
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
