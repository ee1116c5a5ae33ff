package com.github.mikephil.charting.data;

/**
 * Stand-in for BarEntry of MPAndroidChart (com.github.mikephil.charting), which Maven Central does
 * not serve. Written for this project from DashboardFragment: one bar, at x, of height y.
 */
public class BarEntry {
    private final float x;
    private final float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
