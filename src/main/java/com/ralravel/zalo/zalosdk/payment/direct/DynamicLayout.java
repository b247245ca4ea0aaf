/*
 * Measures as a RelativeLayout but first replaces the width measure spec, and leaves the height
 * spec unchanged. On tablets the width is capped at 80% of one display side, which is picked by
 * comparing the width and height spec sizes. On other devices, a width spec whose size is at least
 * the height size is replaced by the height spec with 50 added to its raw int value.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ralravel.zalo.zalosdk.common.utils.ScreenUtils;

public class DynamicLayout extends RelativeLayout
{
    /**
     * Overwritten on each tablet measure pass with the computed cap; the non-tablet path never
     * reads it.
     */
    int maxSize = 900;

    int measuredWidthSpec;

    public DynamicLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(ScreenUtils.isTablet(getContext()))
        {
            Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int deviceWidth;
            int deviceHeight;
            // Display.getSize needs API 13, so older devices fall back to the deprecated getWidth
            // and getHeight.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                android.graphics.Point size = new android.graphics.Point();
                display.getSize(size);
                deviceWidth = size.x;
                deviceHeight = size.y;
            } else
            {
                deviceWidth = display.getWidth();
                deviceHeight = display.getHeight();
            }
            // Width is capped at 80% of the screen side matching the measured orientation
            int desiredWidth = (int)(0.8D * (MeasureSpec.getSize(widthMeasureSpec) >= MeasureSpec.getSize(heightMeasureSpec) ? deviceHeight : deviceWidth));
            // Example: specs of 1280 by 800 pick the height side, so a display height of 800 gives
            // a cap of 640.
            maxSize = desiredWidth;
            // The cap can only narrow the spec, and the mode the parent gave is kept.
            if(maxSize < MeasureSpec.getSize(widthMeasureSpec))
            {
                measuredWidthSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.getMode(widthMeasureSpec));
            } else
            {
                measuredWidthSpec = widthMeasureSpec;
            }
        } else
        {
            if(MeasureSpec.getSize(widthMeasureSpec) >= MeasureSpec.getSize(heightMeasureSpec))
            {
                measuredWidthSpec = heightMeasureSpec + 50;
            } else
            {
                measuredWidthSpec = widthMeasureSpec;
            }
        }
        super.onMeasure(measuredWidthSpec, heightMeasureSpec);
    }
}
