/*
 * Extends View directly, unlike MPAndroidChart's BarChart, which sits on a ViewGroup-based chart
 * base with touch, zoom, drag and highlight handling. None of those exist here, and everything is
 * drawn in the single onDraw below.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for BarChart of MPAndroidChart (com.github.mikephil.charting), which Maven Central does
 * not serve. Written for this project from its one caller, DashboardFragment: a View that draws the
 * bars of its BarData as plain rectangles with each value over its bar, the y values on both sides,
 * the x labels from the x axis formatter, the legend at the bottom left and the description at the
 * bottom right.
 */
public class BarChart extends View {

    // Width of a bar in x units.
    private static final float BAR_WIDTH = 0.85f;
    private static final float VALUE_TEXT_SIZE = 9f;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private BarData data;
    private boolean fitBars;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Only the inflation constructor exists. MPAndroidChart's BarChart can also be built from a
     * Context alone, or with a default style attribute.
     */
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    /**
     * Shown from the next draw (invalidate()).
     */
    public void setData(BarData data) {
        this.data = data;
    }

    /**
     * Widens the x range by half a bar on each side, so the outer bars are drawn whole.
     */
    public void setFitBars(boolean fitBars) {
        this.fitBars = fitBars;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        float gap = 6 * dp;
        float left = getPaddingLeft() + gap;
        float right = getWidth() - getPaddingRight() - gap;
        float top = getPaddingTop() + gap;
        float bottom = getHeight() - getPaddingBottom() - gap;

        // Footer: legend at the left, description at the right.
        float footer = 0;
        float x = left;
        style(legend, dp);
        // Legend entries are drawn as text labels only. MPAndroidChart draws each entry's coloured
        // form, a square by default, before its label.
        for (LegendEntry entry : legend.getEntries()) {
            if (entry.label != null) {
                canvas.drawText(entry.label, x, bottom - paint.descent(), paint);
                x += paint.measureText(entry.label) + gap;
                footer = Math.max(footer, paint.descent() - paint.ascent());
            }
        }
        String descriptionText = description != null ? description.getText() : null;
        if (descriptionText != null && !descriptionText.isEmpty()) {
            style(description, dp);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(descriptionText, right, bottom - paint.descent(), paint);
            footer = Math.max(footer, paint.descent() - paint.ascent());
        }
        if (footer > 0) {
            bottom -= footer + gap;
        }

        // Null data gives an empty axis frame with grid lines. MPAndroidChart instead draws only
        // its no-data text ("No chart data available.") when no data is set.
        List<BarEntry> entries = data != null && data.getDataSet() != null
                ? data.getDataSet().getEntries() : Collections.<BarEntry>emptyList();
        float yMin = 0;
        float yMax = 0;
        float xMin = entries.isEmpty() ? 0 : Float.MAX_VALUE;
        float xMax = entries.isEmpty() ? 0 : -Float.MAX_VALUE;
        for (BarEntry entry : entries) {
            yMin = Math.min(yMin, entry.getY());
            yMax = Math.max(yMax, entry.getY());
            xMin = Math.min(xMin, entry.getX());
            xMax = Math.max(xMax, entry.getX());
        }

        // Y: from 0 (or the lowest bar) to the highest bar, rounded out to whole steps.
        float yStep = step(axisLeft, yMax - yMin);
        yMin = (float) Math.floor(yMin / yStep) * yStep;
        yMax = Math.max((float) Math.ceil(yMax / yStep) * yStep, yMin + yStep);
        List<Float> yValues = new ArrayList<>();
        for (int i = 0; i <= Math.round((yMax - yMin) / yStep); i++) {
            yValues.add(yMin + i * yStep);
        }
        style(axisLeft, dp);
        float leftWidth = 0;
        for (float value : yValues) {
            leftWidth = Math.max(leftWidth, paint.measureText(label(axisLeft, value)));
        }
        style(axisRight, dp);
        float rightWidth = 0;
        for (float value : yValues) {
            rightWidth = Math.max(rightWidth, paint.measureText(label(axisRight, value)));
        }
        left += leftWidth + gap;
        right -= rightWidth + gap;

        // X: labels from the first to the last bar, in steps of at least the granularity.
        List<Float> xValues = new ArrayList<>();
        if (!entries.isEmpty()) {
            float xStep = step(xAxis, xMax - xMin);
            for (float v = (float) Math.ceil(xMin / xStep) * xStep; v <= xMax + xStep / 1000; v += xStep) {
                xValues.add(v);
            }
        }
        style(xAxis, dp);
        double angle = Math.toRadians(xAxis.getLabelRotationAngle());
        float textHeight = paint.descent() - paint.ascent();
        float labelsHeight = 0;
        for (float value : xValues) {
            float w = paint.measureText(label(xAxis, value));
            labelsHeight = Math.max(labelsHeight,
                    (float) (Math.abs(w * Math.sin(angle)) + Math.abs(textHeight * Math.cos(angle))));
        }
        float xLabelsTop = bottom - labelsHeight;
        bottom = xLabelsTop - xAxis.getYOffset() * dp;

        paint.setTypeface(data != null ? data.getValueTypeface() : null);
        paint.setTextSize(VALUE_TEXT_SIZE * dp);
        top += paint.descent() - paint.ascent();

        float half = fitBars ? BAR_WIDTH / 2 : 0;
        float from = xMin - half;
        float to = xMax + half;
        if (to - from <= 0) {
            from -= 0.5f;
            to += 0.5f;
        }
        float xScale = (right - left) / (to - from);
        float yScale = (bottom - top) / (yMax - yMin);

        // Grid lines and y values on both sides.
        for (float value : yValues) {
            float y = bottom - (value - yMin) * yScale;
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, y, right, y, paint);
            style(axisLeft, dp);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label(axisLeft, value), left - gap / 2, y + (paint.descent() - paint.ascent()) / 2 - paint.descent(), paint);
            style(axisRight, dp);
            canvas.drawText(label(axisRight, value), right + gap / 2, y + (paint.descent() - paint.ascent()) / 2 - paint.descent(), paint);
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // Bars, each with its value over it.
        canvas.save();
        canvas.clipRect(left, getPaddingTop(), right, bottom);
        List<Integer> colors = data != null ? data.getDataSet().getColors() : Collections.<Integer>emptyList();
        ValueFormatter valueFormatter = data != null ? data.getValueFormatter() : null;
        for (int i = 0; i < entries.size(); i++) {
            BarEntry entry = entries.get(i);
            float centre = left + (entry.getX() - from) * xScale;
            float barTop = bottom - (Math.max(entry.getY(), 0) - yMin) * yScale;
            float barBottom = bottom - (Math.min(entry.getY(), 0) - yMin) * yScale;
            paint.setColor(colors.get(i % colors.size()));
            canvas.drawRect(centre - BAR_WIDTH / 2 * xScale, barTop, centre + BAR_WIDTH / 2 * xScale, barBottom, paint);
            paint.setTypeface(data.getValueTypeface());
            paint.setTextSize(VALUE_TEXT_SIZE * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.BLACK);
            String text = valueFormatter != null ? valueFormatter.getFormattedValue(entry.getY()) : plain(entry.getY());
            canvas.drawText(text, centre, barTop - paint.descent() - dp, paint);
        }
        canvas.restore();

        // X labels, each turned about its own centre.
        style(xAxis, dp);
        paint.setTextAlign(Paint.Align.CENTER);
        for (float value : xValues) {
            String text = label(xAxis, value);
            float w = paint.measureText(text);
            float cx = left + (value - from) * xScale;
            float cy = xLabelsTop + (float) (Math.abs(w * Math.sin(angle)) + Math.abs(textHeight * Math.cos(angle))) / 2;
            canvas.save();
            canvas.rotate(xAxis.getLabelRotationAngle(), cx, cy);
            canvas.drawText(text, cx, cy + textHeight / 2 - paint.descent(), paint);
            canvas.restore();
        }
    }

    private void style(ComponentBase component, float dp) {
        paint.setTypeface(component.getTypeface());
        paint.setTextSize(component.getTextSize() * dp);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.BLACK);
    }

    /**
     * A round step that gives at most labelCount labels over the range, and no less than the
     * granularity while that is enabled.
     */
    private static float step(AxisBase axis, float range) {
        double raw = range / Math.max(1, axis.getLabelCount() - 1);
        double step = 1;
        if (raw > 0) {
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double n = raw / magnitude;
            step = (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * magnitude;
        }
        if (axis.isGranularityEnabled()) {
            step = Math.max(step, axis.getGranularity());
        }
        return (float) step;
    }

    private static String label(AxisBase axis, float value) {
        ValueFormatter formatter = axis.getValueFormatter();
        return formatter != null ? formatter.getAxisLabel(value, axis) : plain(value);
    }

    private static String plain(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.valueOf(value);
    }
}
