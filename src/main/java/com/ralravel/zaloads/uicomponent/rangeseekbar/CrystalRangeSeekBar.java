/*
 * Selects a range with two thumbs. Values map linearly to x positions along a bar that is inset by
 * one thumb radius at each end. On touch down the nearest thumb is chosen; each down, move, up or
 * cancel event then moves it to the touch position, clamped so the minimum never passes the
 * maximum. Up or cancel reports the range. Both selected values stay within [minValue, maxValue]
 * with selectedMinValue never above selectedMaxValue. The view's height is the thumb diameter plus
 * the vertical padding.
 */
package com.ralravel.zaloads.uicomponent.rangeseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.listener.RangeSelectListener;

/**
 * Seek bar with two thumbs that selects a range of whole numbers between the crsbMinValue and
 * crsbMaxValue attributes (0 and 100 when absent). Both thumbs start at the bounds. The final
 * value listener is told the selected range when a thumb is released.
 */
public class CrystalRangeSeekBar extends View {
    /**
     * THUMB_NONE between gestures makes moveThumb ignore position updates.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private int minValue = 0;
    private int maxValue = 100;
    private int selectedMinValue = 0;
    private int selectedMaxValue = 100;
    private int pressedThumb = THUMB_NONE;

    private float thumbRadius;
    private float barHeight;
    private final RectF barRect = new RectF();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RangeSelectListener finalValueListener = null;

    public CrystalRangeSeekBar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrystalRangeSeekBar);
            try {
                minValue = a.getInteger(R.styleable.CrystalRangeSeekBar_crsbMinValue, 0);
                maxValue = a.getInteger(R.styleable.CrystalRangeSeekBar_crsbMaxValue, 100);
            } finally {
                a.recycle();
            }
        }
        // An inverted pair of bounds collapses to a single value, and valueToX then puts both
        // thumbs at the bar's left end.
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        selectedMinValue = minValue;
        selectedMaxValue = maxValue;
    }

    private void initPaints(Context context) {
        float density = getResources().getDisplayMetrics().density;
        // Sizes are set in dp and converted to pixels: at density 2, the thumb radius is 20px and
        // the bar is 8px tall.
        thumbRadius = 10 * density;
        barHeight = 4 * density;
        barPaint.setColor(ContextCompat.getColor(context, R.color.zad__range_bar_color));
        highlightPaint.setColor(ContextCompat.getColor(context, R.color.zad__colorPrimary));
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.zad__colorPrimary));
    }

    public Number getSelectedMinValue() {
        return selectedMinValue;
    }

    public Number getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setOnRangeSeekbarFinalValueListener(RangeSelectListener listener) {
        this.finalValueListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width follows the parent. The height is the thumb diameter plus the padding, and
        // resolveSize caps it at an AT_MOST limit or replaces it with an EXACTLY size.
        int height = (int) Math.ceil(thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private float getBarLeft() {
        // The bar starts one radius in from the left padding, so a thumb at minValue is drawn in
        // full.
        return getPaddingLeft() + thumbRadius;
    }

    private float getBarWidth() {
        // Clamped to 0 when the view is narrower than its padding plus one thumb diameter.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - thumbRadius * 2);
    }

    private float valueToX(int value) {
        if (maxValue == minValue) {
            return getBarLeft();
        }
        // For example, with the bar's left end at 20, a width of 200 and a range of 0..100, the
        // value 25 maps to 20 + 200*25/100 = 70.
        return getBarLeft() + getBarWidth() * (value - minValue) / (float) (maxValue - minValue);
    }

    private int xToValue(float x) {
        float width = getBarWidth();
        if (width <= 0) {
            return minValue;
        }
        // The ratio is clamped to [0,1], so a touch beyond either end gives that bound; with the
        // numbers above, x=70 gives 0.25 and rounds to 25, and x=5 gives minValue.
        float ratio = Math.max(0f, Math.min(1f, (x - getBarLeft()) / width));
        return minValue + Math.round(ratio * (maxValue - minValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + thumbRadius;
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);

        // The track is drawn first, then the highlighted segment between the thumbs, then the
        // thumbs on top.
        barRect.set(getBarLeft(), centerY - barHeight / 2, getBarLeft() + getBarWidth(), centerY + barHeight / 2);
        canvas.drawRoundRect(barRect, barHeight / 2, barHeight / 2, barPaint);

        barRect.set(minX, centerY - barHeight / 2, maxX, centerY + barHeight / 2);
        canvas.drawRect(barRect, highlightPaint);

        canvas.drawCircle(minX, centerY, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, centerY, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = getNearestThumb(event.getX());
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag; the lock is released on
                    // up or cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Moving on down too makes a tap jump the chosen thumb straight to the touch
                // point.
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel also applies the last x and reports the range, just as a release does.
                moveThumb(event.getX());
                pressedThumb = THUMB_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (finalValueListener != null) {
                    finalValueListener.onRangeSelected(selectedMinValue, selectedMaxValue);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The thumb closest to x; when both sit on the same value, the one that can still move toward
     * x.
     */
    private int getNearestThumb(float x) {
        float minDistance = Math.abs(x - valueToX(selectedMinValue));
        float maxDistance = Math.abs(x - valueToX(selectedMaxValue));
        // Equal distances mean the thumbs overlap. For example, with both at 50, a touch on the
        // left picks the min thumb and any other touch picks the max, so the clamp in moveThumb
        // never blocks the chosen thumb.
        if (minDistance == maxDistance) {
            return x < valueToX(selectedMinValue) ? THUMB_MIN : THUMB_MAX;
        }
        return minDistance < maxDistance ? THUMB_MIN : THUMB_MAX;
    }

    private void moveThumb(float x) {
        int value = xToValue(x);
        if (pressedThumb == THUMB_MIN) {
            // If the min thumb is dragged past the max thumb, it stops at the max thumb's value,
            // and the same holds the other way for the max thumb.
            selectedMinValue = Math.min(value, selectedMaxValue);
        } else if (pressedThumb == THUMB_MAX) {
            selectedMaxValue = Math.max(value, selectedMinValue);
        } else {
            return;
        }
        invalidate();
    }
}
