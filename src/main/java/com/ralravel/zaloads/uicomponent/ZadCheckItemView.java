/*
 * A row with a radio button, a title and an optional description, set up from XML attributes and
 * inflated once in the constructor. initView pushes the checked flag and texts read from the
 * attributes into the inflated children; after that the setters update the children directly.
 * Clicks on the row are only forwarded to a CheckItemClickListener. They do not toggle the radio
 * button, so callers must call setChecked themselves.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.Logger;

/**
 * Ô check các mục chức năng của app, là một item gồm layout và nội dung nhận sự kiện click
 *
 */
public class ZadCheckItemView extends LinearLayout {
    private static final String TAG = "ZadCheckItemView";
    private Context context = null;
    private RadioButton radioButton = null;
    private TextView titleView = null;
    private TextView descriptionView = null;
    private boolean checked = false;
    private String title = "";
    private String description = "";

    public ZadCheckItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZadCheckItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // Attribute index 0 is the checked flag (default false), index 2 the title and index 1 the
        // description. Either string is null when absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ZadCheckItemView, defStyleAttr, 0);
        try {
            checked = typedArray.getBoolean(0, false);
            title = typedArray.getString(2);
            description = typedArray.getString(1);
        } finally {
            typedArray.recycle();
        }

        initView();
    }

    private void initView() {
        try {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.zad__cp_check_item_view_layout, this, true);

            radioButton = (RadioButton) this.findViewById(R.id.zad__civ_radio_button);
            titleView = (TextView) this.findViewById(R.id.zad__civ_tv_title);
            descriptionView = (TextView) this.findViewById(R.id.zad__civ_tv_content);
            if (titleView != null) {
                // A blank title leaves the title view with the visibility and text defined in the
                // layout.
                if (title != null && title.trim().length() != 0) {
                    titleView.setVisibility(VISIBLE);
                    titleView.setText(title);
                }
            }
            // The description is shown only when non-blank; otherwise it is GONE and takes no
            // space.
            if (descriptionView != null && description != null && description.trim().length() != 0) {
                descriptionView.setVisibility(VISIBLE);
                descriptionView.setText(description);
            } else {
                descriptionView.setVisibility(GONE);
            }
            if (radioButton != null) {
                radioButton.setChecked(checked);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Does nothing, not even update the field, when the radio button was not found during
     * inflation.
     */
    public void setChecked(boolean check) {
        if (radioButton != null) {
            this.checked = check;
            radioButton.setChecked(check);
        }
    }

    // Đặt thông tin mô tả của item
    public void setDescription(int resId) {
        if (descriptionView != null) {
            descriptionView.setText(resId);
        }
    }

    public void setDescription(String description) {
        if (descriptionView != null) {
            descriptionView.setText(description);
        }
    }

    // Hàm đăng kí sự kiện khi người dùng click vào item
    public void setOnClickListener(final CheckItemClickListener listener) {
        // A null listener leaves any earlier click listener in place. The inner call resolves to
        // View.setOnClickListener, because the anonymous class is a View.OnClickListener.
        if (listener != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCheckItemClick(v);
                }
            });
        }
    }

    // Hám đặt thông tin title cho item
    public void setTitle(int resId) {
        if (titleView != null) {
            titleView.setText(resId);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Thông báo cho người sử tụng component về sự sự kiện click item checkbox
     */
    public interface CheckItemClickListener {
        void onCheckItemClick(View v);
    }
}
