/*
 * Gives itself a 16:9 shape by setting its height from its measured width. This happens on the
 * first global layout pass after adjustAspectRatio is called.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralravel.zaloads.util.Logger;

public class VideoPlayerView extends FrameLayout {
    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void adjustAspectRatio() {
        try {
            ViewTreeObserver viewTreeObserver = this.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed before measuring, so it runs only once. If the
                        // width is still 0 then, the height becomes 0 and is not recomputed.
                        VideoPlayerView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Integer arithmetic: width 1080 gives 1080 * 9 / 16 = 607.
                        int height = VideoPlayerView.this.getMeasuredWidth() * 9 / 16;
                        if (VideoPlayerView.this.getLayoutParams() == null || VideoPlayerView.this.getLayoutParams().height != height) {
                            // The new LinearLayout.LayoutParams fix the width at the measured
                            // value and replace any earlier params, margins included.
                            VideoPlayerView.this.setLayoutParams(new LinearLayout.LayoutParams(VideoPlayerView.this.getMeasuredWidth(), height));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logMessage("initSize", e.toString());
        }
    }
}
