/*
 * A tappable row that shows an icon and a content text, with separate enabled and disabled looks
 * and no title view. The constructor reads the icon and title attributes from ZadTimeDataView and
 * inflates the layout. getText and setText read and write the content. setViewEnable sets the
 * enabled state and swaps the background of the inner row. Clicks are forwarded to a
 * TimeClickListener.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.Logger;

public class ZadTimeView extends LinearLayout {
    private static final String TAG = "ZadTimeView";

    private Context context = null;
    private TextView contentView = null;
    private boolean enabled = true;
    private LinearLayout rootView = null;
    private ImageView iconView = null;
    /**
     * -1 means no icon attribute was given, so the layout's own image stays.
     */
    private int iconResId = -1;
    private String title = "";

    public ZadTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZadTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        TypedArray typedArray = context
                .obtainStyledAttributes(attrs, R.styleable.ZadTimeDataView, defStyleAttr, 0);
        try {
            iconResId = typedArray.getResourceId(0, -1);
            title = typedArray.getString(1);
        } finally {
            typedArray.recycle();
        }


        // Skipped in the layout editor, where the child references stay null and the setters do
        // nothing.
        if (!isInEditMode()) {
            initView();
        }
    }

    private void initView() {
        try {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.zad__cp_time_data_view_layout, this, true);

            rootView = (LinearLayout) this.findViewById(R.id.zad__ztv_root_view);
            contentView = (TextView) this.findViewById(R.id.zad__tdv_tv_content);
            iconView = (ImageView) this.findViewById(R.id.zad__tdv_iv_icon);
            if (iconResId != -1) {
                iconView.setImageDrawable(
                        ContextCompat.getDrawable(context, iconResId));
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Returns an empty string, not null, when the content view was not found.
     */
    public String getText() {
        if (contentView != null) {
            return contentView.getText().toString();
        }
        return "";
    }

    public void setOnClickListener(final TimeClickListener listener) {
        // A null listener keeps any earlier listener. The inner call resolves to
        // View.setOnClickListener, since the argument is a View.OnClickListener.
        if (listener != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTimeViewClick(v);
                }
            });
        }
    }

    public void setText(int resId) {
        if (contentView != null) {
            contentView.setText(resId);
        }
    }

    public void setText(String text) {
        if (contentView != null) {
            contentView.setText(text);
        }
    }

    public void setViewEnable(boolean enable) {
        // The flag is recorded first. The enabled state and background change only if the root row
        // was found during inflation.
        this.enabled = enable;
        if (rootView != null) {
            // A disabled view does not pass taps to its click listener, so disabling also stops
            // TimeClickListener callbacks.
            setEnabled(enable);
            rootView.setEnabled(enable);
            if (enable) {
                // setBackground needs Jelly Bean. Older releases fall back to
                // setBackgroundDrawable with the same drawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.zad__base_drop_down_style));
                } else {
                    rootView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.zad__base_drop_down_style));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.zad__base_view_disable_style));
                } else {
                    rootView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.zad__base_view_disable_style));
                }
            }
        }
    }

    public interface TimeClickListener {
        void onTimeViewClick(View v);
    }
}
