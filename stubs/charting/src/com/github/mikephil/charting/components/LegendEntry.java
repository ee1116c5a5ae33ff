package com.github.mikephil.charting.components;

/**
 * Stand-in for LegendEntry of MPAndroidChart (com.github.mikephil.charting), which Maven Central
 * does not serve. Written for this project from DashboardFragment: one line of the legend.
 */
public class LegendEntry {
    public String label;
}
