/*
 * Sizes its height from its measured width and a width-to-height ratio held in an IntPair. The
 * height is set during a global layout pass.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.ralravel.zaloads.entity.IntPair;
import com.ralravel.zaloads.util.Logger;

public class VideoAdPreviewView extends LinearLayout {
    private IntPair adInfo;

    public VideoAdPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoAdPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The pair is read when the layout callback runs, not when it is registered, and each call
     * adds another listener. first must be non-zero, since it is the divisor.
     */
    public void setVideoAd(IntPair adInfo) {
        try {
            this.adInfo = adInfo;
            ViewTreeObserver viewTreeObserver = this.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Integer arithmetic: width 1080 with first 16 and second 9 gives 9720 /
                        // 16 = 607.
                        int height = VideoAdPreviewView.this.getMeasuredWidth() * VideoAdPreviewView.this.adInfo.second / VideoAdPreviewView.this.adInfo.first;
                        // The listener stays registered while the width is still 0, so the next
                        // layout pass tries again.
                        if (VideoAdPreviewView.this.getMeasuredWidth() > 0) {
                            VideoAdPreviewView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // New params are set only when the height differs. They fix the width at
                        // the measured value.
                        if (VideoAdPreviewView.this.getLayoutParams() == null || VideoAdPreviewView.this.getLayoutParams().height != height) {
                            VideoAdPreviewView.this.setLayoutParams(new LayoutParams(VideoAdPreviewView.this.getMeasuredWidth(), height));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logMessage("initSize", e.toString());
        }
    }
}
