/*
 * A ViewPager whose swipe paging can be switched off at runtime. While paging is off, it neither
 * intercepts nor handles touches, so they pass to the page content. Code can still change pages
 * through ViewPager's own methods.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ControlSwipeViewPager extends ViewPager {

    /**
     * Starts true in the constructor, so paging works until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled;

    public ControlSwipeViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // Not intercepting leaves the gesture with the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        // Returning false refuses the gesture, so no drag can move the pages.
        return false;
    }

    public void setPagingEnabled(final boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

}
