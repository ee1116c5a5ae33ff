package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for BarData of MPAndroidChart (com.github.mikephil.charting), which Maven Central does
 * not serve. Written for this project from DashboardFragment's calls: the data set a BarChart draws
 * and the style of the values written over the bars.
 */
public class BarData {
    private final BarDataSet dataSet;
    private ValueFormatter valueFormatter;
    private Typeface valueTypeface;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public BarDataSet getDataSet() {
        return dataSet;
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

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }
}
