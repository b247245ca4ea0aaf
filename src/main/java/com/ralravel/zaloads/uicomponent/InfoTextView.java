/*
 * A labelled row: a title TextView followed by a value TextView, laid out horizontally. The
 * constructor reads the InfoTextView attributes into fields and then builds the child views in
 * code from them, so readAttributes must run first. The title always gets a trailing colon, and
 * the title column's width can come from an attribute given in dp.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.DimensionUtil;
import com.ralravel.zaloads.util.Logger;

public class InfoTextView extends LinearLayout {
    private static final String TAG = InfoTextView.class.getSimpleName();
    private Context context = null;
    private TextView valueView = null;
    private TextView titleView = null;
    private boolean bold = false;
    private String title;
    private String value;
    /**
     * Holds the title width: either a LayoutParams constant or, after buildLayout, a pixel value
     * converted from dp.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;

    public InfoTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.readAttributes(attrs);
        this.buildLayout();
    }

    private void buildLayout() {
        // The WRAP_CONTENT (-2) and MATCH_PARENT (-1) constants pass through unchanged. Any other
        // value, such as 120, is treated as dp and converted with DimensionUtil.convertDpToPixel.
        this.width = this.width != ViewGroup.LayoutParams.WRAP_CONTENT && this.width != ViewGroup.LayoutParams.MATCH_PARENT ? (int)DimensionUtil.convertDpToPixel(this.width, this.context) : this.width;

        // Title
        this.titleView = new TextView(this.context);
        this.titleView.setLayoutParams(new LayoutParams(this.width, LayoutParams.WRAP_CONTENT));
        this.titleView.setText(this.title);

        if (this.bold) {
            this.titleView.setTypeface(null, Typeface.BOLD);
        } else {
            this.titleView.setTypeface(null, Typeface.NORMAL);
        }

        // Value
        this.valueView = new TextView(this.context);
        this.valueView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // The 20 is raw pixels, not dp, and separates the value from the title.
        this.valueView.setPadding(20, 0, 0, 0);
        this.valueView.setText(this.value);

        // The vertical wrapper fills the rest of the row's width beside the fixed-width title.
        final LinearLayout parentValueView = new LinearLayout(this.context);
        parentValueView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        parentValueView.setOrientation(VERTICAL);
        parentValueView.addView(this.valueView);

        // Total view
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setOrientation(HORIZONTAL);
        this.addView(this.titleView);
        this.addView(parentValueView);
    }

    private void readAttributes(final AttributeSet attrs) {
        final TypedArray typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.InfoTextView);
        // Styleable index 1 is the bold flag, 0 the title, 2 the value, and 3 the width as an
        // integer.
        this.bold = typedArray.getBoolean(1, false);
        this.title = typedArray.getString(0);
        // A missing title stays null instead of becoming a lone colon, so "Name" is shown as
        // "Name:".
        this.title = this.title != null ? this.title + ":" : null;
        this.value = typedArray.getString(2);
        this.width = typedArray.getInteger(3, ViewGroup.LayoutParams.WRAP_CONTENT);
        typedArray.recycle();
    }

    public void setTitleText(final String titleTxt) {
        if (this.titleView != null) {
            // Adds the same colon that readAttributes adds, so titles look the same whether set in
            // XML or in code.
            this.titleView.setText(titleTxt + ":");
        }
    }

    public void setValue(final String value) {
        if (this.valueView != null) {
            this.valueView.setText(value);
        }
    }

    /**
     * The argument is a color resource id, not a color value. A lookup failure is caught and
     * logged.
     */
    public void setValueColor(final int colorId) {
        try {
            if (this.valueView != null) {
                this.valueView.setTextColor(ContextCompat.getColor(this.context, colorId));
            }
        } catch (final Exception e) {
            Logger.log(TAG, e);
        }
    }

}
