/*
 * An ImageView whose height is always half its measured width, for a 2:1 frame.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RectangleImageView extends AppCompatImageView {

    public RectangleImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RectangleImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = this.getMeasuredWidth();
        // Integer division drops the remainder, so a width of 301 gives a height of 150. Any
        // height the parent asks for is overridden.
        final int height = width / 2;
        this.setMeasuredDimension(width, height);
    }
}
