/*
 * A RelativeLayout that guesses whether the soft keyboard is open each time it is measured. It
 * compares the window's visible frame with the screen height and reports the result to a listener.
 * The listener is called only when the open or closed state changes, and only while a listener is
 * set. The view's context must be an Activity; otherwise the cast fails, the exception is printed
 * and measuring goes on.
 */
package com.ralravel.zaloads.uicomponent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class LayoutDetectsSoftKeyboard extends RelativeLayout {

    /**
     * The last state reported to the listener. Comparing against it suppresses repeated calls with
     * the same value.
     */
    private boolean wasOpen = false;
    private boolean isOpen = false;
    private SoftKeyboardListener listener;

    public interface SoftKeyboardListener {
        void onVisibilityChanged(boolean isOpen);
    }

    public LayoutDetectsSoftKeyboard(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        try {
            final Activity act = (Activity)this.getContext();
            final Rect r = new Rect();
            act.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            final int top = r.top;

            final DisplayMetrics dm = new DisplayMetrics();
            final WindowManager windowManager = act.getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(dm);
            final int height = dm.heightPixels;
            // diff is the screen height not covered by the status bar area or the visible frame.
            // For example, height 1920, top 72 and a visible height of 1000 give diff 848, which
            // is over 1920/4 = 480, so the keyboard counts as open. With a visible height of 1848,
            // diff is 0 and it counts as closed.
            final int diff = (height - top) - r.height();

            if (this.listener != null) {
                this.isOpen = diff > (height / 4);
                if (this.wasOpen != this.isOpen) {
                    this.wasOpen = this.isOpen;
                    this.listener.onVisibilityChanged(this.wasOpen);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Normal measuring always runs after the check, even if the check threw.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // set listener
    public void setListener(final SoftKeyboardListener listener) {
        this.listener = listener;
    }
}
