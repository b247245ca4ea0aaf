/*
 * A tappable row that shows an optional title, an icon and a content text, with separate enabled
 * and disabled looks. The constructor reads the icon and title attributes, and initView inflates
 * the layout and applies them. getText and setText read and write the content. setViewEnable sets
 * the enabled state and swaps the background of the inner frame. Clicks are forwarded to a
 * PickDataClickListener.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.Logger;

/**
 * Hiển thị thành phần chọn dữ liệu
 *
 */
public class ZadPickDataView extends LinearLayout {
    private static final String TAG = "ZadPickDataView";
    private Context context = null;
    private TextView titleView = null;
    private TextView contentView = null;
    private boolean enabled = true;
    private FrameLayout rootView = null;
    private ImageView iconView = null;
    /**
     * -1 means no icon attribute was given, so the layout's own image stays.
     */
    private int iconResId = -1;
    private String title = "";

    public ZadPickDataView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZadPickDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ZadPickDataView, defStyleAttr, 0);
        try {
            // Attribute index 0 is the icon resource and index 1 the title; the title is null when
            // absent.
            iconResId = typedArray.getResourceId(0, -1);
            title = typedArray.getString(1);
        } finally {
            typedArray.recycle();
        }

        // In the layout editor nothing is inflated and every child reference stays null, so the
        // setters do nothing there.
        if (!isInEditMode()) {
            initView();
        }
    }

    private void initView() {
        try {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.zad__cp_pick_data_view_layout, this, true);

            rootView = (FrameLayout) this.findViewById(R.id.zad__ddv_root_view);
            titleView = (TextView) this.findViewById(R.id.zad__ddv_tv_title);
            contentView = (TextView) this.findViewById(R.id.zad__ddv_tv_content);
            iconView = (ImageView) this.findViewById(R.id.zad__ddv_iv_icon);
            // A blank or null title hides the title view with GONE, so it takes no space.
            if (title != null && title.trim().length() != 0) {
                titleView.setVisibility(VISIBLE);
                titleView.setText(title);
                titleView.invalidate();
            } else {
                titleView.setVisibility(GONE);
            }
            if (iconResId != -1) {
                iconView.setImageDrawable(ContextCompat.getDrawable(context, iconResId));
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Returns an empty string, not null, when the content view is missing.
     */
    public String getText() {
        if (contentView != null) {
            return contentView.getText().toString();
        }
        return "";
    }

    // Lắng nghe sự kiện người dùng click vào item
    public void setOnClickListener(final PickDataClickListener listener) {
        // A null listener leaves any earlier click listener in place. The inner call resolves to
        // View.setOnClickListener.
        if (listener != null) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPickDataClick(v);
                }
            });
        }
    }

    // Đặt text cho content của item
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

    // Xử lý on disable/enable cho item
    public void setViewEnable(boolean enable) {
        // The flag is stored even when the root frame is missing. The view and the frame change
        // only when the frame exists.
        this.enabled = enable;
        if (rootView != null) {
            // A disabled view does not pass taps to its click listener, so disabling also stops
            // PickDataClickListener callbacks.
            setEnabled(enable);
            rootView.setEnabled(enable);
            if (enable) {
                // setBackground exists from Jelly Bean on. Earlier releases use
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

    // Interface lắng nghe sự kiện người dùng click vào item
    public interface PickDataClickListener {
        void onPickDataClick(View v);
    }
}
