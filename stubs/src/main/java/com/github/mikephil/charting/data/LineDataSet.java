/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's callers
 * (HorseTemperatureActivity). MPAndroidChart is not served by any registry.
 */
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line through entries (kept in x order) with its look: colour, width, point circles, fill,
 * value labels and the legend form. Sizes are in dp.
 */
public class LineDataSet implements ILineDataSet {

    /**
     * LINEAR joins points with straight lines; HORIZONTAL_BEZIER with curves that leave and reach
     * each point horizontally.
     */
    public enum Mode {
        /**
         * Only two modes here; MPAndroidChart also has STEPPED and CUBIC_BEZIER.
         */
        LINEAR, HORIZONTAL_BEZIER
    }

    private final List<Entry> entries;
    private final String label;

    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private Mode mode = Mode.LINEAR;
    private boolean drawFilled = false;
    private boolean drawIcons = true;
    private float circleRadius = 4f;
    private int[] circleColors = {Color.rgb(140, 234, 255)};
    private boolean drawCircleHole = true;
    private int circleHoleColor = Color.WHITE;
    private boolean drawValues = true;
    private float valueTextSize = 9f;
    private float formSize = 8f;
    private float formLineWidth = 3f;

    public LineDataSet(List<Entry> values, String label) {
        entries = new ArrayList<>(values == null ? Collections.<Entry>emptyList() : values);
        // This stub sorts entries by x itself; MPAndroidChart keeps them in the given order and
        // expects them already sorted.
        Collections.sort(entries, (a, b) -> Float.compare(a.getX(), b.getX()));
        this.label = label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public float getXMin() {
        // An empty set gives 0 here, where MPAndroidChart leaves its minimum at Float.MAX_VALUE
        // and maximum at -Float.MAX_VALUE.
        return entries.isEmpty() ? 0f : entries.get(0).getX();
    }

    @Override
    public float getXMax() {
        return entries.isEmpty() ? 0f : entries.get(entries.size() - 1).getX();
    }

    @Override
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (Entry e : entries) {
            min = Math.min(min, e.getY());
        }
        return entries.isEmpty() ? 0f : min;
    }

    @Override
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : entries) {
            max = Math.max(max, e.getY());
        }
        return entries.isEmpty() ? 0f : max;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setLineWidth(float widthDp) {
        // No limit here; MPAndroidChart clamps the width to between 0 and 10.
        lineWidth = widthDp;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    /**
     * Entries carry no icons in this stand-in; the flag is kept.
     */
    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public boolean isDrawIconsEnabled() {
        return drawIcons;
    }

    public void setCircleRadius(float radiusDp) {
        circleRadius = radiusDp;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    /**
     * Circle colours given as colour resource ids, resolved with context; they repeat along the
     * points.
     */
    public void setCircleColors(int[] colorResourceIds, Context context) {
        // A null or empty array keeps the old colours; MPAndroidChart clears them for an empty
        // array.
        if (colorResourceIds == null || colorResourceIds.length == 0) {
            return;
        }
        int[] resolved = new int[colorResourceIds.length];
        for (int i = 0; i < colorResourceIds.length; i++) {
            resolved[i] = ContextCompat.getColor(context, colorResourceIds[i]);
        }
        circleColors = resolved;
    }

    @Override
    public int getCircleColor(int index) {
        return circleColors[index % circleColors.length];
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    public void setCircleHoleColor(int color) {
        circleHoleColor = color;
    }

    @Override
    public int getCircleHoleColor() {
        return circleHoleColor;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueTextSize(float sizeDp) {
        valueTextSize = sizeDp;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setFormSize(float sizeDp) {
        formSize = sizeDp;
    }

    @Override
    public float getFormSize() {
        return formSize;
    }

    public void setFormLineWidth(float widthDp) {
        formLineWidth = widthDp;
    }

    @Override
    public float getFormLineWidth() {
        return formLineWidth;
    }
}
