/*
 * A SwitchCompat that consumes every move event without passing it to SwitchCompat. The thumb
 * cannot be dragged, but down and up events still reach the switch, so a tap still toggles it.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MySwitchCompat extends SwitchCompat {

    public MySwitchCompat(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwitchCompat(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final int action = ev.getActionMasked();
        // Returning true for ACTION_MOVE claims the event, so the drag never reaches the switch's
        // drag handling.
        final boolean ignoreTouchEvent = (action == MotionEvent.ACTION_MOVE) ? true : false;
        return (ignoreTouchEvent) ? ignoreTouchEvent : super.onTouchEvent(ev);
    }

}
