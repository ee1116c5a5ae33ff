package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/**
 * Stand-in for ComponentBase of MPAndroidChart (com.github.mikephil.charting), which Maven Central
 * does not serve. Written for this project from DashboardFragment's calls on the axes, legend and
 * description: the text style and offset they share. Sizes are in dp.
 */
public abstract class ComponentBase {
    private Typeface typeface;
    private float textSize = 10f;
    private float yOffset = 5f;

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public float getYOffset() {
        return yOffset;
    }
}
