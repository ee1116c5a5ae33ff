package com.github.mikephil.charting.components;

/**
 * Stand-in for Description of MPAndroidChart (com.github.mikephil.charting), which Maven Central
 * does not serve. Written for this project from DashboardFragment's calls: the text drawn at the
 * chart's bottom right.
 */
public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
