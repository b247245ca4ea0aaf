/*
 * A FrameLayout that caps its height at a value from the ZadLimitHeightView attribute. onMeasure
 * replaces the parent's height spec with an AT_MOST spec of that value, so children can be shorter
 * than the cap but never taller.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralravel.zaloads.R;

public class LimitHeightView extends FrameLayout {
    /**
     * Used as the default in pixels, since getDimensionPixelSize returns pixels.
     */
    private final int defaultHeight = 200;
    private int maxHeight;

    public LimitHeightView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor, or when no attributes are given, maxHeight stays 0.
        if (!this.isInEditMode()) {
            this.readAttributes(context, attrs);
        }
    }

    public LimitHeightView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!this.isInEditMode()) {
            this.readAttributes(context, attrs);
        }
    }

    private void readAttributes(final Context context, final AttributeSet attributeSet) {
        if (attributeSet != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ZadLimitHeightView);
            this.maxHeight = typedArray.getDimensionPixelSize(0, this.defaultHeight);
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The parent's height constraint is discarded, so the cap applies whatever space the
        // parent offers.
        final int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.maxHeight, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

}
