package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BarDataSet of MPAndroidChart (com.github.mikephil.charting), which Maven Central does
 * not serve. Written for this project from DashboardFragment's calls: the bars and their colours
 * (bar i takes colour i, round-robin); the label is not drawn (the chart's legend is custom).
 */
public class BarDataSet {
    private final List<BarEntry> entries;
    private final List<Integer> colors = new ArrayList<>();

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        colors.add(Color.rgb(140, 234, 255));
    }

    /**
     * The colours are colour resource ids, resolved through the context.
     */
    public void setColors(int[] colorIds, Context context) {
        colors.clear();
        for (int id : colorIds) {
            colors.add(ContextCompat.getColor(context, id));
        }
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public List<Integer> getColors() {
        return colors;
    }
}
