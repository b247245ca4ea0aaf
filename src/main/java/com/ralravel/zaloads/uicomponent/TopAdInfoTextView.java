/*
 * Builds a horizontal row of two equal-width columns entirely in code. The title is right-aligned
 * in the left column and the bold value is left-aligned in the right, so the two meet at the
 * centre line. Both texts come from XML attributes at construction, and the setters can replace
 * them later.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravel.zaloads.R;

/**
 * Hiển thị thông tin quảng cáo
 *
 */
public class TopAdInfoTextView extends LinearLayout {
    private Context context = null;
    private TextView titleView = null;
    private TextView valueView = null;

    private String titleText;
    private String valueText;

    public TopAdInfoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
        initView();
    }

    private void initView() {

        titleView = new TextView(context);
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Paddings are in pixels; the 10 on each side leave a 20 pixel gap at the centre between
        // title and value.
        titleView.setPadding(0, 0, 10, 0);
        titleView.setText(titleText);

        valueView = new TextView(context);
        valueView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        valueView.setPadding(10, 0, 0, 0);
        valueView.setTypeface(null, Typeface.BOLD);
        valueView.setText(valueText);

        LinearLayout layout1 = new LinearLayout(context);
        // Width 0 with weight 1 on both columns splits the row in half, whatever the text lengths.
        LayoutParams layoutParams1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        layout1.setLayoutParams(layoutParams1);
        layout1.setGravity(Gravity.RIGHT);
        layout1.setOrientation(LinearLayout.VERTICAL);
        layout1.addView(titleView);
        LinearLayout layout2 = new LinearLayout(context);
        LayoutParams layoutParams2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        layout2.setLayoutParams(layoutParams2);
        layout2.setGravity(Gravity.LEFT);
        layout2.setOrientation(LinearLayout.VERTICAL);
        layout2.addView(valueView);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        addView(layout1);
        addView(layout2);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoTextView);
        titleText = a.getString(0);
        // A space is appended to an XML title. An absent title stays null, and the TextView then
        // shows no text.
        titleText = titleText != null ? titleText + " " : null;
        // Index 2 holds the value; index 1 is not read here.
        valueText = a.getString(2);
        a.recycle();
    }

    public void setTitleText(String title) {
        if (titleView != null) {
            // Appends a colon, unlike the space added to XML titles. Because of string
            // concatenation, a null title shows as null followed by the colon.
            titleView.setText(title + ":");
        }
    }

    public void setValue(String value) {
        if (valueView != null) {
            valueView.setText(value);
        }
    }
}
