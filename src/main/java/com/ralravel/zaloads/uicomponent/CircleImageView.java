/*
 * Draws the image clipped to the largest circle that fits inside the padding. The circle is
 * recomputed on each size change and applied around super.onDraw.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view whose content is drawn inside the largest circle that fits its padded area, for
 * avatars.
 */
public class CircleImageView extends AppCompatImageView {
    private final Path clipPath = new Path();

    public CircleImageView(final Context context) {
        super(context);
    }

    public CircleImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.updateClipPath(width, height);
    }

    /**
     * For example, a 100x80 view with padding 10 on every side has an 80x60 content area, a centre
     * of (50, 40) and a radius of 30.
     */
    private void updateClipPath(final int width, final int height) {
        final float contentWidth = width - this.getPaddingLeft() - this.getPaddingRight();
        final float contentHeight = height - this.getPaddingTop() - this.getPaddingBottom();
        this.clipPath.reset();
        // When the padding takes up the whole size, the path stays empty and onDraw draws without
        // clipping.
        if (contentWidth > 0 && contentHeight > 0) {
            this.clipPath.addCircle(this.getPaddingLeft() + contentWidth / 2f,
                    this.getPaddingTop() + contentHeight / 2f,
                    Math.min(contentWidth, contentHeight) / 2f, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (this.clipPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Saving and restoring the canvas limits the clip to this view's own drawing.
        final int saveCount = canvas.save();
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
