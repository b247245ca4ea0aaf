/*
 * Draws a horizontal progress row for a multi-step flow. setStepsCount and setStepIndicatorIcon
 * each rebuild the child views, while setCurrentStepPosition only restyles them; a ViewPager can
 * call it through setupWithViewPager. The built views sit in two index-aligned lists that
 * updateSteps walks to set alpha, selection and line colour. Step taps go out through
 * OnStepClickListener and do not move the current step, so the host must call
 * setCurrentStepPosition itself. Set the count before syncing a pager, because positions at or
 * past the count are dropped.
 */
package com.ralravel.zaloads.uicomponent.stepindicator;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of step icons joined by lines. Steps up to the current one are shown at full strength,
 * later ones faded. A tap on a step is reported to the OnStepClickListener; the host decides
 * whether to move there.
 */
public class StepIndicator extends LinearLayout {
    private static final String TAG = "StepIndicator";
    private static final float PASSIVE_ALPHA = 0.35f;
    private static final int LINE_ACTIVE_COLOR = Color.parseColor("#1565C0");
    private static final int LINE_PASSIVE_COLOR = Color.parseColor("#BDBDBD");

    private Context context = null;
    private int stepsCount = 0;
    private int currentStep = 0;
    private List<Integer> stepIcons = new ArrayList<>();
    /**
     * One ImageView per step, in step order; lineViews holds one fewer entry, and entry i lies
     * between step i and step i + 1.
     */
    private ArrayList<ImageView> stepViews = new ArrayList<>();
    private ArrayList<View> lineViews = new ArrayList<>();
    private OnStepClickListener stepClickListener = null;

    public StepIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Overloads View.setOnClickListener rather than replacing it and only stores the step
     * listener. Step views read the listener at tap time, so it may be set before or after the row
     * is built.
     */
    public void setOnClickListener(OnStepClickListener listener) {
        this.stepClickListener = listener;
    }

    /**
     * Rebuilds the row with the given number of steps; a negative count is taken as 0.
     */
    public void setStepsCount(int count) {
        this.stepsCount = count > 0 ? count : 0;
        // Keeps currentStep inside the new range. Shrinking from 5 to 3 steps with step 4 current
        // makes step 2 current, and a count of 0 resets it to 0.
        if (this.currentStep >= this.stepsCount) {
            this.currentStep = this.stepsCount > 0 ? this.stepsCount - 1 : 0;
        }
        this.buildSteps();
    }

    /**
     * Icons are matched to steps by position; a step without an icon keeps an empty image.
     */
    public void setStepIndicatorIcon(List<Integer> drawableIds) {
        // Copies the list, so later edits by the caller do not reach the row until this is called
        // again; null means no icons.
        this.stepIcons = drawableIds != null ? new ArrayList<>(drawableIds) : new ArrayList<Integer>();
        this.buildSteps();
    }

    /**
     * Follows the pager: each selected page becomes the current step.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        if (viewPager == null) {
            return;
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setCurrentStepPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Syncs once with the page shown now; later pages arrive through onPageSelected.
        this.setCurrentStepPosition(viewPager.getCurrentItem());
    }

    /**
     * Positions outside 0 to count-1 are ignored.
     */
    public void setCurrentStepPosition(int position) {
        // With no steps, every position is ignored, so a call made before setStepsCount has no
        // effect.
        if (position < 0 || position >= this.stepsCount) {
            return;
        }

        this.currentStep = position;
        this.updateSteps();
    }

    private void buildSteps() {
        try {
            this.removeAllViews();
            this.stepViews.clear();
            this.lineViews.clear();

            int iconSize = (int) (32 * this.context.getResources().getDisplayMetrics().density);
            int lineHeight = (int) (2 * this.context.getResources().getDisplayMetrics().density);

            for (int i = 0; i < this.stepsCount; i++) {
                // A line goes before every step but the first, so 3 steps give step, line, step,
                // line, step. Zero width with weight 1 lets the lines share whatever space the
                // fixed-size icons leave.
                if (i > 0) {
                    View line = new View(this.context);
                    LayoutParams lineParams = new LayoutParams(0, lineHeight, 1f);
                    this.addView(line, lineParams);
                    this.lineViews.add(line);
                }

                ImageView stepView = new ImageView(this.context);
                stepView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Icons past the end of the list, or null entries, leave the ImageView empty.
                if (i < this.stepIcons.size() && this.stepIcons.get(i) != null) {
                    stepView.setImageDrawable(ContextCompat.getDrawable(this.context, this.stepIcons.get(i)));
                }

                // Copied to a final local so that each step's listener reports its own index.
                final int position = i;
                stepView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (stepClickListener != null) {
                            stepClickListener.onStepClick(position);
                        }
                    }
                });

                this.addView(stepView, new LayoutParams(iconSize, iconSize));
                this.stepViews.add(stepView);
            }

            // Restyles the new views for the current step, which setStepsCount has already
            // clamped.
            this.updateSteps();
        } catch (Exception e) {
            Logger.error(TAG, "buildSteps", e);
        }
    }

    private void updateSteps() {
        for (int i = 0; i < this.stepViews.size(); i++) {
            ImageView stepView = this.stepViews.get(i);
            // With step 1 current out of 3, steps 0 and 1 are opaque, step 2 is at 0.35 alpha, and
            // only step 1 is selected.
            stepView.setAlpha(i <= this.currentStep ? 1f : PASSIVE_ALPHA);
            stepView.setSelected(i == this.currentStep);
        }

        // Line i joins step i and step i + 1, so it is active once step i + 1 is reached.
        for (int i = 0; i < this.lineViews.size(); i++) {
            this.lineViews.get(i).setBackgroundColor(i + 1 <= this.currentStep ? LINE_ACTIVE_COLOR : LINE_PASSIVE_COLOR);
        }
    }

    public interface OnStepClickListener {
        void onStepClick(int position);
    }
}
