/*
 * Opens or closes a view by growing or shrinking its layout height frame by frame, and turns an
 * optional arrow view to match. Both animations run at about one density-independent pixel per
 * millisecond, so taller views take longer. expand measures against the parent's current width, so
 * the parent should already be laid out and the view must have layout params.
 */
package com.ralravel.zaloads.util;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class ViewAnimator {

    public static void expand(View view, View arrow) {
        // Measuring with the parent's exact width and an unbounded height gives the full content
        // height, even while the view is still hidden.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Setting the height to 0 before VISIBLE keeps the full view from showing before the first
        // frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT so later content changes can resize the
                // view; midway, e.g. target 300 at 0.5, the height is 150.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        if (view != null) {
            view.startAnimation(a);
        }
        if (arrow != null) {
            // API 11 and up sets the angle at once. Older versions use a 1 ms RotateAnimation with
            // fillAfter to hold the end angle. 360 leaves the arrow unrotated, while collapse
            // turns it to 180.
            if (Build.VERSION.SDK_INT >= 11) {
                arrow.setRotation(360);
            } else {
                RotateAnimation rotateAnimation = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF,
                        0.5f, RotateAnimation.RELATIVE_TO_SELF,
                        0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setDuration(1);
                rotateAnimation.setFillAfter(true);
                arrow.startAnimation(rotateAnimation);
            }
        }
    }

    public static void collapse(final View view, View arrow) {
        // Uses the height from the last measure, so the view should already have been laid out.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view becomes GONE and its layout height stays at the
                // previous frame's value; expand resets it to 0 before growing again.
                if (interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                } else {
                    // E.g. an initial height of 300 at 0.25 gives 300 - 75 = 225.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int)(initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        if (view != null) {
            view.startAnimation(a);
        }
        if (arrow != null) {
            if (Build.VERSION.SDK_INT >= 11) {
                arrow.setRotation(180);
            } else {
                RotateAnimation rotateAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF,
                        0.5f, RotateAnimation.RELATIVE_TO_SELF,
                        0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setDuration(1);
                rotateAnimation.setFillAfter(true);
                arrow.startAnimation(rotateAnimation);
            }
        }
    }
}
