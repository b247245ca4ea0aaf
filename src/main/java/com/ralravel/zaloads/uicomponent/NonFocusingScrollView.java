/*
 * A ScrollView that does not react to focus changes in its children. It neither scrolls to a newly
 * focused child nor passes focus down to its descendants.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class NonFocusingScrollView extends ScrollView {

    public NonFocusingScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NonFocusingScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The empty body skips ScrollView's scroll-to-child behaviour and does not pass the request
     * further up.
     */
    @Override
    public void requestChildFocus(final View child, final View focused) {
    }

    @Override
    protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocusedRect) {
        // Returning true reports focus as handled while giving focus to no descendant.
        return true;
    }

}
