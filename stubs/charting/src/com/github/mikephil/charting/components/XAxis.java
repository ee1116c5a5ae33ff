package com.github.mikephil.charting.components;

/**
 * Stand-in for XAxis of MPAndroidChart (com.github.mikephil.charting), which Maven Central does not
 * serve. Written for this project from DashboardFragment's calls: the axis under the bars.
 */
public class XAxis extends AxisBase {
    private float labelRotationAngle;

    public XAxis() {
        setYOffset(4f);
    }

    /**
     * Degrees, clockwise.
     */
    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}
