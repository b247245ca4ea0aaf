// Stand-in for MPAndroidChart 3.1's BarChart (com.github.mikephil.charting; no registry here serves
// it): a View that holds its data and axes, labels the axes through their ValueFormatters and draws
// plain bars. No touch, zoom or highlight handling.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Unlike MPAndroidChart's BarChart, which extends BarLineChartBase and responds to drag, zoom and
 * tap-to-highlight gestures, this stub extends View directly and does nothing with touch input.
 */
public class BarChart extends View {
    private BarData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    /**
     * Kept only so getLegend has something to return. MPAndroidChart draws a legend by default,
     * but onDraw here never draws this one.
     */
    private final Legend legend = new Legend();
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean drawGridBackground;
    private boolean pinchZoom;
    private boolean autoScaleMinMax;
    private boolean highlightFullBar;
    private long animationStart;
    private int animationMillis;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ranges of the current draw pass
    private final RectF content = new RectF();
    private float xMin;
    private float xMax;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bars run sideways (HorizontalBarChart). */
    boolean isHorizontal() {
        return false;
    }

    /** Drops the data; the no-data text shows. */
    public void clear() {
        this.data = null;
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public BarData getBarData() {
        return data;
    }

    /** Recomputes the ranges from the data and redraws. */
    public void notifyDataSetChanged() {
        // MPAndroidChart's notifyDataSetChanged recalculates the ranges without redrawing, so
        // callers must call invalidate() themselves. Here the ranges are read again on every
        // onDraw, and this method redraws on its own.
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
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

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    /**
     * In MPAndroidChart, pinch zoom scales both axes together, auto-scale fits the y range to the
     * visible entries, and full-bar highlight selects a whole stack. These three setters only
     * store their flags; nothing in the stub reads them.
     */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        this.autoScaleMinMax = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        this.highlightFullBar = enabled;
    }

    /** The bars grow from 0 to their values over durationMillis. */
    public void animateY(int durationMillis) {
        this.animationStart = SystemClock.uptimeMillis();
        this.animationMillis = durationMillis;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextAlign(Paint.Align.CENTER);
        if (data == null || data.getDataSetCount() == 0) {
            if (noDataText != null && noDataText.length() != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(247, 189, 51));
                paint.setTextSize(dp(12));
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        boolean horizontal = isHorizontal();
        float margin = dp(8);
        float room = dp(36);
        boolean xNear = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        boolean xFar = xNear && xAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        boolean leftLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        boolean rightLabels = axisRight.isEnabled() && axisRight.isDrawLabelsEnabled();
        if (horizontal) {
            content.set(margin + (xNear ? room : 0), margin + (leftLabels ? room / 2 : 0),
                    getWidth() - margin - (xFar ? room : 0), getHeight() - margin - (rightLabels ? room / 2 : 0));
        } else {
            content.set(margin + (leftLabels ? room : 0), margin + (xFar ? room / 2 : 0),
                    getWidth() - margin - (rightLabels ? room : 0), getHeight() - margin - (xNear ? room : 0));
        }
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        float half = data.getBarWidth() / 2f;
        xMin = xAxis.resolveMinimum(data.getXMin() - half);
        xMax = xAxis.resolveMaximum(data.getXMax() + half);
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        float[] leftRange = yRange(axisLeft);
        float[] rightRange = yRange(axisRight);
        float phase = phaseY();

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawXAxis(canvas, xNear, xFar, leftRange);
        drawYAxis(canvas, axisLeft, leftRange, true);
        drawYAxis(canvas, axisRight, rightRange, false);

        for (IBarDataSet item : data.getDataSets()) {
            if (item instanceof BarDataSet) {
                BarDataSet set = (BarDataSet) item;
                drawSet(canvas, set, set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange, half, phase);
            }
        }

        String text = description != null ? description.getText() : null;
        if (text != null && text.length() != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(8));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, getWidth() - margin, getHeight() - margin, paint);
        }
        if (phase < 1f) {
            postInvalidateOnAnimation();
        }
    }

    private float phaseY() {
        if (animationMillis <= 0) {
            return 1f;
        }
        float phase = (SystemClock.uptimeMillis() - animationStart) / (float) animationMillis;
        if (phase >= 1f) {
            animationMillis = 0;
            return 1f;
        }
        return Math.max(phase, 0f);
    }

    private float[] yRange(YAxis axis) {
        // Both axes get one range, taken from every data set and always including zero.
        // MPAndroidChart instead builds each axis's range only from the data sets bound to it
        // through their AxisDependency.
        float min = Math.min(0f, data.getYMin());
        float max = Math.max(0f, data.getYMax());
        max += (max - min) * axis.getSpaceTop() / 100f;
        min = axis.resolveMinimum(min);
        max = axis.resolveMaximum(max);
        if (max <= min) {
            max = min + 1f;
        }
        return new float[]{min, max};
    }

    /** Pixel position of the value point (x, y). */
    private float[] toPixel(float x, float y, float[] yRange) {
        float fx = (x - xMin) / (xMax - xMin);
        float fy = (y - yRange[0]) / (yRange[1] - yRange[0]);
        if (isHorizontal()) {
            return new float[]{content.left + fy * content.width(), content.top + fx * content.height()};
        }
        return new float[]{content.left + fx * content.width(), content.bottom - fy * content.height()};
    }

    private void drawXAxis(Canvas canvas, boolean near, boolean far, float[] yRange) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean horizontal = isHorizontal();
        paint.setStrokeWidth(dp(1));
        paint.setTextSize(dp(xAxis.getTextSize()));
        for (float x : xAxis.labelPositions(xMin, xMax)) {
            float[] p = toPixel(x, yRange[0], yRange);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                if (horizontal) {
                    canvas.drawLine(content.left, p[1], content.right, p[1], paint);
                } else {
                    canvas.drawLine(p[0], content.top, p[0], content.bottom, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            String label = xAxis.getFormattedLabel(x);
            if (horizontal) {
                paint.setTextAlign(Paint.Align.RIGHT);
                if (near) {
                    canvas.drawText(label, content.left - dp(4), p[1] + paint.getTextSize() / 3, paint);
                }
                paint.setTextAlign(Paint.Align.LEFT);
                if (far) {
                    canvas.drawText(label, content.right + dp(4), p[1] + paint.getTextSize() / 3, paint);
                }
            } else {
                paint.setTextAlign(xAxis.getLabelRotationAngle() != 0f ? Paint.Align.RIGHT : Paint.Align.CENTER);
                if (near) {
                    drawRotated(canvas, label, p[0], content.bottom + paint.getTextSize() + dp(2));
                }
                if (far) {
                    drawRotated(canvas, label, p[0], content.top - dp(4));
                }
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            if (horizontal) {
                canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
            } else {
                canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
            }
        }
    }

    private void drawRotated(Canvas canvas, String text, float x, float y) {
        canvas.save();
        canvas.rotate(xAxis.getLabelRotationAngle(), x, y);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean horizontal = isHorizontal();
        paint.setStrokeWidth(dp(1));
        paint.setTextSize(dp(axis.getTextSize()));
        for (float y : axis.labelPositions(range[0], range[1])) {
            float[] p = toPixel(xMin, y, range);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                if (horizontal) {
                    canvas.drawLine(p[0], content.top, p[0], content.bottom, paint);
                } else {
                    canvas.drawLine(content.left, p[1], content.right, p[1], paint);
                }
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.DKGRAY);
                String label = axis.getFormattedLabel(y);
                if (horizontal) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, p[0], left ? content.top - dp(4) : content.bottom + paint.getTextSize() + dp(2), paint);
                } else {
                    paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    canvas.drawText(label, left ? content.left - dp(4) : content.right + dp(4), p[1] + paint.getTextSize() / 3, paint);
                }
            }
        }
        paint.setColor(Color.GRAY);
        if (axis.isDrawAxisLineEnabled()) {
            if (horizontal) {
                float y = left ? content.top : content.bottom;
                canvas.drawLine(content.left, y, content.right, y, paint);
            } else {
                float x = left ? content.left : content.right;
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
        if (axis.isDrawZeroLineEnabled() && range[0] < 0f && range[1] > 0f) {
            float[] p = toPixel(xMin, 0f, range);
            if (horizontal) {
                canvas.drawLine(p[0], content.top, p[0], content.bottom, paint);
            } else {
                canvas.drawLine(content.left, p[1], content.right, p[1], paint);
            }
        }
    }

    private void drawSet(Canvas canvas, BarDataSet set, float[] range, float half, float phase) {
        canvas.save();
        canvas.clipRect(content);
        paint.setTextSize(dp(set.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        int index = 0;
        for (BarEntry entry : set.getEntries()) {
            float x = entry.getX();
            if (drawBarShadow) {
                drawBar(canvas, x, half, range[0], range[1], range, Color.rgb(215, 215, 215));
            }
            float[] vals = entry.getYVals();
            if (vals == null) {
                float to = entry.getY() * phase;
                drawBar(canvas, x, half, 0f, to, range, set.getColor(index));
                drawValue(canvas, set, entry.getY(), x, 0f, to, range);
            } else {
                float positive = 0f;
                float negative = 0f;
                for (int n = 0; n < vals.length; n++) {
                    float value = vals[n] * phase;
                    float from = value >= 0f ? positive : negative;
                    float to = from + value;
                    if (value >= 0f) {
                        positive = to;
                    } else {
                        negative = to;
                    }
                    drawBar(canvas, x, half, from, to, range, set.getColor(n));
                    drawValue(canvas, set, vals[n], x, from, to, range);
                }
            }
            index++;
        }
        canvas.restore();
    }

    private void drawBar(Canvas canvas, float x, float half, float from, float to, float[] range, int color) {
        float[] a = toPixel(x - half, from, range);
        float[] b = toPixel(x + half, to, range);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]), paint);
    }

    private void drawValue(Canvas canvas, BarDataSet set, float value, float x, float from, float to, float[] range) {
        if (!set.isDrawValuesEnabled()) {
            return;
        }
        String text = set.getValueFormatter().getFormattedValue(value);
        float[] p = toPixel(x, to, range);
        float direction = (to >= from ? 1f : -1f) * (drawValueAboveBar ? 1f : -1f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        if (isHorizontal()) {
            float offset = paint.measureText(text) / 2 + dp(4);
            canvas.drawText(text, p[0] + direction * offset, p[1] + paint.getTextSize() / 3, paint);
        } else {
            float offset = direction > 0 ? dp(4) : -(paint.getTextSize() + dp(2));
            canvas.drawText(text, p[0], p[1] - offset, paint);
        }
    }
}
