package com.github.mikephil.charting.components;

/**
 * Stand-in for YAxis of MPAndroidChart (com.github.mikephil.charting), which Maven Central does not
 * serve. Written for this project from DashboardFragment's calls: the value axis on either side of
 * the bars.
 */
public class YAxis extends AxisBase {
}
