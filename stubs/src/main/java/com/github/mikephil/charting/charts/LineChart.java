/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's callers
 * (HorseTemperatureActivity). MPAndroidChart is not served by any registry.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A line chart View. onDraw lays out the plot inside room for the axis labels, then draws the
 * grid, the axes with their labels (from each axis' formatter), every data set's line (straight
 * or horizontal Bezier), its point circles and optional value labels, and the legend. The shown window can be zoomed and moved in code (zoom, moveViewToX) and by touch
 * (drag, pinch, double tap); animateX draws the points in from left to right.
 */
public class LineChart extends View {

    /**
     * This LineChart is a plain View that draws itself, whereas MPAndroidChart's LineChart is a
     * ViewGroup through its Chart base class.
     */
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Description description = new Description();

    private boolean dragEnabled = true;
    private boolean pinchZoom = false;
    private boolean drawGridBackground = false;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private String noDataText = "No chart data available.";

    /**
     * Zoom factors (1 shows the whole range) and the lower corner of the shown window, in values.
     * NaN until the window is first placed.
     */
    private float zoomX = 1f;
    private float zoomY = 1f;
    private float viewLeft = Float.NaN;
    private float viewBottom = Float.NaN;

    /**
     * Share of the points drawn, 0 to 1, while animateX runs.
     */
    private float phaseX = 1f;
    private ValueAnimator animator;

    private final RectF content = new RectF();
    private final float density;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        circlePaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.rgb(200, 200, 200));
        axisLinePaint.setStyle(Paint.Style.STROKE);
        axisLinePaint.setColor(Color.GRAY);
        backgroundPaint.setStyle(Paint.Style.FILL);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragEnabled || data == null || scaleDetector.isInProgress()) {
                    return false;
                }
                panBy(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (data == null) {
                    return false;
                }
                zoomAround(1.4f, 1.4f, e.getX(), e.getY());
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (data == null) {
                    return false;
                }
                // With pinch zoom off, MPAndroidChart zooms X or Y by the direction the fingers
                // spread, where this stub never zooms Y on a pinch.
                float factor = detector.getScaleFactor();
                // Pinch zoom scales both axes together; otherwise a pinch scales X only.
                zoomAround(factor, pinchZoom ? factor : 1f, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    // ------------------------------------------------------------------ configuration

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    // ------------------------------------------------------------------ window

    /**
     * Multiplies the zoom by scaleX and scaleY (never below the whole range) and centres the shown
     * window on the value point (x, y) of the given axis.
     */
    public void zoom(float scaleX, float scaleY, float x, float y, YAxis.AxisDependency axis) {
        // The axis argument is ignored here, while MPAndroidChart uses it to read y in the values
        // of that axis.
        zoomX = Math.max(1f, zoomX * scaleX);
        zoomY = Math.max(1f, zoomY * scaleY);
        viewLeft = x - visibleXRange() / 2f;
        viewBottom = y - visibleYRange() / 2f;
        clampWindow();
        invalidate();
    }

    /**
     * Moves the shown window so that it starts at x (as far as the range allows).
     */
    public void moveViewToX(float x) {
        viewLeft = x;
        clampWindow();
        invalidate();
    }

    /**
     * Draws the points in from left to right over durationMillis.
     */
    public void animateX(int durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        phaseX = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, durationMillis));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phaseX = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public float getLowestVisibleX() {
        ensureWindow();
        return viewLeft;
    }

    public float getHighestVisibleX() {
        ensureWindow();
        return viewLeft + visibleXRange();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            phaseX = 1f;
        }
    }

    private float fullXMin() {
        if (xAxis.isAxisMinCustom()) return xAxis.getAxisMinimum();
        return data == null ? 0f : data.getXMin();
    }

    private float fullXMax() {
        float max = xAxis.isAxisMaxCustom() ? xAxis.getAxisMaximum() : (data == null ? 1f : data.getXMax());
        return max <= fullXMin() ? fullXMin() + 1f : max;
    }

    /**
     * Only the left axis's custom minimum and maximum set the Y range here, and both axes and
     * every data set share it, whereas MPAndroidChart gives the right axis its own range and plots
     * each data set against the axis it depends on.
     */
    private float fullYMin() {
        if (axisLeft.isAxisMinCustom()) return axisLeft.getAxisMinimum();
        float min = data == null ? 0f : data.getYMin();
        float max = data == null ? 1f : data.getYMax();
        float spread = max > min ? (max - min) * 0.1f : 1f;
        return min - spread;
    }

    private float fullYMax() {
        float max;
        if (axisLeft.isAxisMaxCustom()) {
            max = axisLeft.getAxisMaximum();
        } else {
            float dMin = data == null ? 0f : data.getYMin();
            float dMax = data == null ? 1f : data.getYMax();
            max = dMax + (dMax > dMin ? (dMax - dMin) * 0.1f : 1f);
        }
        return max <= fullYMin() ? fullYMin() + 1f : max;
    }

    private float visibleXRange() {
        return (fullXMax() - fullXMin()) / zoomX;
    }

    private float visibleYRange() {
        return (fullYMax() - fullYMin()) / zoomY;
    }

    private void ensureWindow() {
        if (Float.isNaN(viewLeft)) viewLeft = fullXMin();
        if (Float.isNaN(viewBottom)) viewBottom = fullYMin();
        clampWindow();
    }

    private void clampWindow() {
        float xMin = fullXMin();
        float xMaxStart = fullXMax() - visibleXRange();
        if (Float.isNaN(viewLeft)) viewLeft = xMin;
        viewLeft = Math.max(xMin, Math.min(viewLeft, xMaxStart));
        float yMin = fullYMin();
        float yMaxStart = fullYMax() - visibleYRange();
        if (Float.isNaN(viewBottom)) viewBottom = yMin;
        viewBottom = Math.max(yMin, Math.min(viewBottom, yMaxStart));
    }

    private void panBy(float dxPixels, float dyPixels) {
        ensureWindow();
        if (content.width() <= 0 || content.height() <= 0) return;
        viewLeft += dxPixels / content.width() * visibleXRange();
        viewBottom -= dyPixels / content.height() * visibleYRange();
        clampWindow();
        invalidate();
    }

    /**
     * Scales around a pixel, keeping the value under it in place.
     */
    private void zoomAround(float scaleX, float scaleY, float px, float py) {
        ensureWindow();
        if (content.width() <= 0 || content.height() <= 0) return;
        float fx = (px - content.left) / content.width();
        float fy = (content.bottom - py) / content.height();
        float valueX = viewLeft + fx * visibleXRange();
        float valueY = viewBottom + fy * visibleYRange();
        zoomX = Math.max(1f, zoomX * scaleX);
        zoomY = Math.max(1f, zoomY * scaleY);
        viewLeft = valueX - fx * visibleXRange();
        viewBottom = valueY - fy * visibleYRange();
        clampWindow();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null && dragEnabled) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // ------------------------------------------------------------------ drawing

    private float dp(float value) {
        return value * density;
    }

    private float xToPixel(float x) {
        return content.left + (x - viewLeft) / visibleXRange() * content.width();
    }

    private float yToPixel(float y) {
        return content.bottom - (y - viewBottom) / visibleYRange() * content.height();
    }

    /**
     * A round step (1, 2 or 5 times a power of ten) near raw.
     */
    private static float niceStep(float raw) {
        if (raw <= 0 || Float.isNaN(raw) || Float.isInfinite(raw)) return 1f;
        double exponent = Math.pow(10, Math.floor(Math.log10(raw)));
        double mantissa = raw / exponent;
        double nice = mantissa <= 1 ? 1 : mantissa <= 2 ? 2 : mantissa <= 5 ? 5 : 10;
        return (float) (nice * exponent);
    }

    private float yLabelStep(YAxis axis) {
        float step = niceStep(visibleYRange() / (axis.getLabelCount() - 1));
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) step = axis.getGranularity();
        return step;
    }

    private List<Float> yLabelValues(float step) {
        List<Float> values = new ArrayList<>();
        double first = Math.ceil(viewBottom / step) * step;
        double top = viewBottom + visibleYRange() + step * 1e-4;
        for (double v = first; v <= top && values.size() < 100; v += step) {
            values.add((float) v);
        }
        return values;
    }

    private float maxYLabelWidth(YAxis axis) {
        labelPaint.setTextSize(dp(axis.getTextSize()));
        float step = yLabelStep(axis);
        float widest = 0f;
        for (float v : yLabelValues(step)) {
            widest = Math.max(widest, labelPaint.measureText(axis.getFormattedLabel(v, step)));
        }
        return widest;
    }

    private boolean hasLegendEntries() {
        if (!legend.isEnabled() || data == null) return false;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) return true;
        }
        return false;
    }

    private void computeContentRect() {
        float left = dp(10), right = dp(10), top = dp(10), bottom = dp(10);
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            left = maxYLabelWidth(axisLeft) + dp(8);
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            right = maxYLabelWidth(axisRight) + dp(8);
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            labelPaint.setTextSize(dp(xAxis.getTextSize()));
            float labelHeight = labelPaint.getFontSpacing() + dp(6);
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom = labelHeight;
            } else {
                top = labelHeight;
            }
        }
        if (hasLegendEntries()) {
            labelPaint.setTextSize(dp(legend.getTextSize()));
            bottom += labelPaint.getFontSpacing() + dp(6);
        }
        content.set(getPaddingLeft() + left, getPaddingTop() + top,
                getWidth() - getPaddingRight() - right, getHeight() - getPaddingBottom() - bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (data == null || data.getEntryCount() == 0 && !xAxis.isAxisMaxCustom()) {
            labelPaint.setTextSize(dp(12));
            labelPaint.setColor(Color.rgb(247, 189, 51));
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, labelPaint);
            labelPaint.setTextAlign(Paint.Align.LEFT);
            return;
        }

        ensureWindow();
        computeContentRect();
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawGridBackground) {
            backgroundPaint.setColor(gridBackgroundColor);
            canvas.drawRect(content, backgroundPaint);
        }

        drawYAxis(canvas, axisLeft, content.left, Paint.Align.RIGHT, content.left - dp(4));
        drawYAxis(canvas, axisRight, content.right, Paint.Align.LEFT, content.right + dp(4));
        drawXAxis(canvas);

        canvas.save();
        canvas.clipRect(content);
        for (ILineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, set);
        }
        canvas.restore();

        // No Description text is drawn here, while MPAndroidChart draws an enabled description in
        // a corner of the chart.
        drawLegend(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float lineX, Paint.Align align, float textX) {
        if (!axis.isEnabled()) {
            return;
        }
        float step = yLabelStep(axis);
        List<Float> values = yLabelValues(step);

        if (axis.isDrawGridLinesEnabled()) {
            gridPaint.setStrokeWidth(dp(axis.getGridLineWidth()) / 2f);
            gridPaint.setPathEffect(axis.getGridDashPathEffect(density));
            Path grid = new Path();
            for (float v : values) {
                float y = yToPixel(v);
                grid.moveTo(content.left, y);
                grid.lineTo(content.right, y);
            }
            canvas.drawPath(grid, gridPaint);
            gridPaint.setPathEffect(null);
        }
        if (axis.isDrawZeroLineEnabled() && viewBottom <= 0f && viewBottom + visibleYRange() >= 0f) {
            axisLinePaint.setStrokeWidth(dp(1));
            float y = yToPixel(0f);
            canvas.drawLine(content.left, y, content.right, y, axisLinePaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            axisLinePaint.setStrokeWidth(dp(axis.getAxisLineWidth()));
            canvas.drawLine(lineX, content.top, lineX, content.bottom, axisLinePaint);
        }
        if (axis.isDrawLabelsEnabled()) {
            labelPaint.setTextSize(dp(axis.getTextSize()));
            labelPaint.setColor(axis.getTextColor());
            labelPaint.setTextAlign(align);
            float half = (labelPaint.descent() + labelPaint.ascent()) / 2f;
            for (float v : values) {
                canvas.drawText(axis.getFormattedLabel(v, step), textX, yToPixel(v) - half, labelPaint);
            }
            labelPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        float range = visibleXRange();
        float step = xAxis.isGranularityEnabled() ? xAxis.getGranularity()
                : niceStep(range / (xAxis.getLabelCount() - 1));
        if (step <= 0) step = niceStep(range / (xAxis.getLabelCount() - 1));

        labelPaint.setTextSize(dp(xAxis.getTextSize()));
        labelPaint.setColor(xAxis.getTextColor());

        // Widen the step until neighbouring labels no longer overlap.
        float widest = 0f;
        double first = Math.ceil(viewLeft / step) * step;
        int samples = 0;
        for (double v = first; v <= viewLeft + range && samples < 400; v += step, samples++) {
            widest = Math.max(widest, labelPaint.measureText(xAxis.getFormattedLabel((float) v, step)));
        }
        float minSpacing = widest + dp(6);
        while (step / range * content.width() < minSpacing && step < range) {
            step *= 2f;
        }
        first = Math.ceil(viewLeft / step) * step;

        List<Float> values = new ArrayList<>();
        for (double v = first; v <= viewLeft + range + step * 1e-4 && values.size() < 400; v += step) {
            values.add((float) v);
        }

        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float axisY = bottom ? content.bottom : content.top;

        if (xAxis.isDrawGridLinesEnabled()) {
            gridPaint.setStrokeWidth(dp(xAxis.getGridLineWidth()) / 2f);
            gridPaint.setPathEffect(xAxis.getGridDashPathEffect(density));
            Path grid = new Path();
            for (float v : values) {
                float x = xToPixel(v);
                grid.moveTo(x, content.top);
                grid.lineTo(x, content.bottom);
            }
            canvas.drawPath(grid, gridPaint);
            gridPaint.setPathEffect(null);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            axisLinePaint.setStrokeWidth(dp(xAxis.getAxisLineWidth()));
            canvas.drawLine(content.left, axisY, content.right, axisY, axisLinePaint);
        }
        if (xAxis.isDrawLabelsEnabled()) {
            labelPaint.setTextAlign(Paint.Align.CENTER);
            float textY = bottom ? content.bottom + dp(4) - labelPaint.ascent() : content.top - dp(4) - labelPaint.descent();
            for (float v : values) {
                canvas.drawText(xAxis.getFormattedLabel(v, step), xToPixel(v), textY, labelPaint);
            }
            labelPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        int shown = phaseX >= 1f ? count : Math.max(1, (int) Math.ceil(count * phaseX));

        float[] xs = new float[shown];
        float[] ys = new float[shown];
        for (int i = 0; i < shown; i++) {
            Entry e = set.getEntryForIndex(i);
            xs[i] = xToPixel(e.getX());
            ys[i] = yToPixel(e.getY());
        }

        Path line = new Path();
        line.moveTo(xs[0], ys[0]);
        for (int i = 1; i < shown; i++) {
            // Only HORIZONTAL_BEZIER gives curves in this stub; any other mode, cubic or stepped
            // included, is drawn as straight segments, unlike MPAndroidChart.
            if (set.getMode() == com.github.mikephil.charting.data.LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = (xs[i - 1] + xs[i]) / 2f;
                line.cubicTo(midX, ys[i - 1], midX, ys[i], xs[i], ys[i]);
            } else {
                line.lineTo(xs[i], ys[i]);
            }
        }

        if (set.isDrawFilledEnabled() && shown > 1) {
            Path fill = new Path(line);
            fill.lineTo(xs[shown - 1], content.bottom);
            fill.lineTo(xs[0], content.bottom);
            fill.close();
            // The fill takes the line colour here, not the data set's own fill colour that
            // MPAndroidChart uses.
            fillPaint.setColor(set.getColor());
            fillPaint.setAlpha(85);
            canvas.drawPath(fill, fillPaint);
        }

        if (shown > 1) {
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, linePaint);
        }

        float radius = dp(set.getCircleRadius());
        if (radius > 0) {
            for (int i = 0; i < shown; i++) {
                circlePaint.setColor(set.getCircleColor(i));
                canvas.drawCircle(xs[i], ys[i], radius, circlePaint);
                if (set.isDrawCircleHoleEnabled() && radius > dp(1)) {
                    circlePaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(xs[i], ys[i], radius / 2f, circlePaint);
                }
            }
        }

        if (set.isDrawValuesEnabled()) {
            labelPaint.setTextSize(dp(set.getValueTextSize()));
            // Values are written in dark grey through the left axis's formatter, not in the data
            // set's value text colour through its value formatter as MPAndroidChart does.
            labelPaint.setColor(Color.DKGRAY);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < shown; i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawText(axisLeft.getFormattedLabel(e.getY(), 0.1f), xs[i], ys[i] - radius - dp(3), labelPaint);
            }
            labelPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawLegend(Canvas canvas) {
        float baseline = getHeight() - getPaddingBottom() - dp(4);
        if (hasLegendEntries()) {
            labelPaint.setTextSize(dp(legend.getTextSize()));
            labelPaint.setColor(legend.getTextColor());
            float x = content.left;
            float centreY = baseline + (labelPaint.ascent() + labelPaint.descent()) / 2f;
            for (ILineDataSet set : data.getDataSets()) {
                String label = set.getLabel();
                if (label == null || label.isEmpty()) continue;
                float form = dp(set.getFormSize());
                linePaint.setColor(set.getColor());
                linePaint.setStrokeWidth(dp(set.getFormLineWidth()));
                // Every legend form is drawn as a short line here, while MPAndroidChart's default
                // legend form is a square.
                canvas.drawLine(x, centreY, x + form, centreY, linePaint);
                x += form + dp(4);
                canvas.drawText(label, x, baseline, labelPaint);
                x += labelPaint.measureText(label) + dp(10);
            }
        }
    }
}
