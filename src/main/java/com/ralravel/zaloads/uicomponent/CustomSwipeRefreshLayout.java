/*
 * A SwipeRefreshLayout that can be switched off and that leaves horizontal drags to its children.
 * onInterceptTouchEvent records where each gesture starts. On each move, it turns the refresh
 * gesture on or off from allowRefresh. It declines to intercept once the finger has moved sideways
 * farther than the system touch slop.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ralravel.zaloads.util.Logger;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean allowRefresh = true;
    private int touchSlop;
    private float downX;
    private float downY;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        // The touch slop is the distance in pixels a finger may move before the system counts it
        // as a drag.
        touchSlop = vc.getScaledTouchSlop();
    }

    public void setAllowRefresh(final boolean allowRefresh) {
        this.allowRefresh = allowRefresh;
        Logger.log("yyy","allow refresh " + allowRefresh);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                Logger.log("yyy","ACTION_DOWN");
                // The start point is kept for the horizontal distance check in later move events.
                downX = MotionEvent.obtain(ev).getX();
                downY = MotionEvent.obtain(ev).getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if(allowRefresh){
                    // Re-enabled on every move, so a setAllowRefresh(true) call applies to the
                    // very next move.
                    setEnabled(true);
                    final float curX = ev.getX();
                    final float curY = ev.getY();
                    final float xDiff = Math.abs(curX - downX);
                    Logger.log("yyy", "Pre x " + downX + " x " + curX + " Pre y " + downY + " y " + curY);
                    // For example, with a slop of 24 px, a move from x 100 to x 130 (30 px) is not
                    // intercepted, so a horizontal scroller inside keeps the gesture.
                    if(xDiff > this.touchSlop){
                        return false;
                    }
                }else{
                    // Disabling the layout stops the refresh gesture while still passing the event
                    // through.
                    setEnabled(false);
                }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
