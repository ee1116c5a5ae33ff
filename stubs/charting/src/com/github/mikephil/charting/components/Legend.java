package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Legend of MPAndroidChart (com.github.mikephil.charting), which Maven Central does not
 * serve. Written for this project from DashboardFragment's calls: the entries drawn under the chart.
 */
public class Legend extends ComponentBase {
    private List<LegendEntry> entries = new ArrayList<>();

    public void setCustom(List<LegendEntry> entries) {
        this.entries = entries;
    }

    public List<LegendEntry> getEntries() {
        return entries;
    }
}
