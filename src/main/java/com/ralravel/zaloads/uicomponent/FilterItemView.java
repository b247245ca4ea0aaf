/*
 * A filter chip made of a title and an icon, filled from FilterItemView XML attributes. The
 * constructor reads the attributes into fields and then inflates and fills the views, so the
 * fields must be set before initViews runs. initialize reapplies the same fields later.
 * setDefaultStyle switches the icon between shown and tappable and hidden and inert. The click
 * listener attaches to the icon, not to the whole chip.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.Logger;

public class FilterItemView extends RelativeLayout {
    private static final String TAG = FilterItemView.class.getSimpleName();
    private Context context = null;
    private String text = "";
    /**
     * A value of -1 means no icon was given, and the icon view keeps its layout drawable.
     */
    private int iconResId = -1;
    private TextView titleView = null;
    private ImageView iconView = null;
    /**
     * The title size is in sp and is applied only when the title text is not blank.
     */
    private int textSize = 12;
    /**
     * Controls whether the icon takes taps; setDefaultStyle writes the opposite of its argument
     * here.
     */
    private boolean clickable = true;

    public static interface OnItemClickListener {
        void onItemClick(View view);
    }

    public FilterItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.readAttributes(attrs);
        this.initViews();
    }

    private void readAttributes(final AttributeSet attrs) {
        final TypedArray typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.FilterItemView);
        try {
            // Styleable index 3 holds the title, 1 the icon resource, 2 the text size as an
            // integer, and 0 the clickable flag. The defaults match the field initialisers.
            this.text = typedArray.getString(3);
            this.iconResId = typedArray.getResourceId(1, -1);
            this.textSize = typedArray.getInteger(2, 12);
            this.clickable = typedArray.getBoolean(0, true);
        } finally {
            // The TypedArray is recycled in finally so it goes back to the pool even if a read
            // throws.
            typedArray.recycle();
        }
    }

    private void initViews() {
        try {
            final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.zad__cp_filter_item_view_layout, this, true);

            this.titleView = (TextView)this.findViewById(R.id.zad__fiv_tv_title);
            this.iconView = (ImageView)this.findViewById(R.id.zad__fiv_iv_icon);

            // A blank or missing title leaves the layout's text and size unchanged. For example, "
            // " is skipped, while "Price" is shown at textSize sp.
            if ((this.text != null) && (this.text.trim().length() != 0)) {
                this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
                this.titleView.setText(this.text);
                this.titleView.invalidate();
            }

            if (this.iconResId != -1) {
                final Drawable icon = ContextCompat.getDrawable(this.context, this.iconResId);
                this.iconView.setImageDrawable(icon);
            }

            if (this.clickable) {
                // This resolves the theme's selectableItemBackground to a drawable id, giving the
                // tappable icon the standard touch ripple or highlight.
                final int[] attrs = new int[] {R.attr.selectableItemBackground};
                final TypedArray typedArray = this.context.obtainStyledAttributes(attrs);
                final int backgroundResource = typedArray.getResourceId(0, 0);
                typedArray.recycle();
                this.iconView.setBackgroundResource(backgroundResource);
                this.iconView.setClickable(true);
            } else {
                // Unlike applyClickState, this path leaves the icon visible.
                this.iconView.setClickable(false);
            }
        } catch (final Exception e) {
            Logger.log(TAG, e);
        }
    }

    /**
     * Applies the text, text size, icon and click state read from the attributes to the views.
     */
    public void initialize() {
        // This does nothing if inflation failed in the constructor.
        if ((this.titleView == null) || (this.iconView == null)) {
            return;
        }
        if ((this.text != null) && (this.text.trim().length() != 0)) {
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
            this.titleView.setText(this.text);
        }
        if (this.iconResId != -1) {
            this.iconView.setImageDrawable(ContextCompat.getDrawable(this.context, this.iconResId));
        }
        // Unlike initViews, this hides the icon with GONE when it is not clickable and sets no
        // background.
        this.applyClickState();
    }

    /**
     * The default style marks the chip as the "no filter" placeholder: its remove icon is hidden
     * and takes no taps. Otherwise the icon shows and removes the filter when tapped. The title is
     * left as it is.
     */
    public void setDefaultStyle(final boolean isDefault) {
        this.clickable = !isDefault;
        this.applyClickState();
    }

    private void applyClickState() {
        if (this.iconView != null) {
            // GONE removes the icon from the layout, so the title can take its space.
            this.iconView.setVisibility(this.clickable ? VISIBLE : GONE);
            this.iconView.setClickable(this.clickable);
        }
    }

    public void makeTitleBold() {
        if (this.titleView != null) {
            this.titleView.setTypeface(null, Typeface.BOLD);
        }
    }

    public void setIconHidden(final boolean hidden) {
        if (this.iconView != null) {
            // INVISIBLE keeps the icon's space in the layout, unlike the GONE used in
            // applyClickState.
            this.iconView.setVisibility(hidden ? INVISIBLE : VISIBLE);
        }
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // A null listener is ignored, so this method cannot clear an earlier listener.
        if ((this.iconView != null) && (listener != null)) {
            this.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listener.onItemClick(v);
                }
            });
        }
    }

    public void setText(final int resId) {
        if (this.titleView != null) {
            this.titleView.setText(resId);
        }
    }

    public void setText(final String text) {
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    public void setTextSize(final int textSize) {
        // The size is stored even when the view is missing, so a later initialize uses it.
        this.textSize = textSize;
        if (this.titleView != null) {
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
        }
    }

}
