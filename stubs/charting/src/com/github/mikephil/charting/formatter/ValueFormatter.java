package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Stand-in for ValueFormatter of MPAndroidChart (com.github.mikephil.charting), which Maven Central
 * does not serve. Written for this project from its caller, DashboardFragment, which overrides
 * getAxisLabel: turns a chart value into the text drawn for it (axis labels and bar values).
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
