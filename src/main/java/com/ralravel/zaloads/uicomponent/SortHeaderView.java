/*
 * A clickable header that shows a title and an arrow icon for its current sort order. The order
 * starts from an XML attribute, or from DEFAULT when the title-only constructor is used.
 * updateIcon redraws the arrow from it after each change. The handler installed by
 * setOnItemClickListener flips the order between ascending and descending before notifying the
 * listener, and reset returns it to DEFAULT without notifying anyone.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.Logger;

/**
 * Đê sắp xếp (lớn hơn/bé hơn)
 *
 */
public class SortHeaderView extends RelativeLayout {
    private static final String TAG = "SortHeaderView";
    private Context context = null;
    private TextView titleView = null;
    private ImageView stateView = null;
    private String title = "";
    /**
     * Current order. Only readAttributes, the click handler and reset change it, and updateIcon
     * draws the arrow from it.
     */
    private SortOrder sortOrder = SortOrder.DEFAULT;

    public SortHeaderView(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0, so the three-argument constructor reads the attributes
        // and inflates the view.
        this(context, attrs, 0);
        this.context = context;
    }

    public SortHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
        initView();
    }

    /**
     * Skips readAttributes, so the order stays DEFAULT and only the given title is applied.
     */
    public SortHeaderView(Context context, String title) {
        super(context);
        this.context = context;
        this.title = title;
        initView();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SortHeaderView);
        try {
            // Maps the first attribute 0, 1 and 2 to DEFAULT, ASCENDING and DESCENDING; unknown
            // values fall back to DEFAULT.
            switch (a.getInteger(0, 0)) {
                case 0:
                    sortOrder = SortOrder.DEFAULT;
                    break;
                case 1:
                    sortOrder = SortOrder.ASCENDING;
                    break;
                case 2:
                    sortOrder = SortOrder.DESCENDING;
                    break;
                default:
                    sortOrder = SortOrder.DEFAULT;
            }
            // Null when the attribute is absent; initView then keeps the title text from the
            // layout.
            title = a.getString(1);
        } finally {
            a.recycle();
        }
    }

    private void initView() {
        try {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.zad__cp_sort_header_view_layout, this, true);

            titleView = (TextView) this.findViewById(R.id.zad__shv_tv_title);
            stateView = (ImageView) this.findViewById(R.id.zad__shv_iv_state);
            // A blank or null title leaves the layout's text in place instead of clearing it.
            if (title != null && title.trim().length() != 0) {
                titleView.setText(title);
            }

            // Resolves the theme's selectableItemBackground to give the standard touch feedback.
            // If the attribute is missing, the id is 0, which clears the background.
            final int[] attrs = new int[]{R.attr.selectableItemBackground};
            TypedArray ta = context.obtainStyledAttributes(attrs);
            this.setBackgroundResource(ta.getResourceId(0, 0));
            this.setClickable(true);
            ta.recycle();

            updateIcon();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    private void updateIcon() {
        try {
            // Returns quietly when inflation failed and the arrow view was never found.
            if (stateView == null) {
                return;
            }
            Drawable drawable;
            switch (sortOrder) {
                // The default label sits before DEFAULT, so any unmatched value falls through to
                // the neutral arrow.
                default:
                case DEFAULT:
                    drawable = ContextCompat.getDrawable(context, R.drawable.zad__ic_arrow_sort_normal);
                    stateView.setImageDrawable(drawable);
                    break;
                case ASCENDING:
                    drawable = ContextCompat.getDrawable(context, R.drawable.zad__ic_arrow_ascending);
                    stateView.setImageDrawable(drawable);
                    break;
                case DESCENDING:
                    drawable = ContextCompat.getDrawable(context, R.drawable.zad__ic_arrow_descending);
                    stateView.setImageDrawable(drawable);
                    break;
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    // Reset trạng thái của item âm thầm
    public void reset() {
        // No listener is called, so a caller can clear a header without starting a sort.
        sortOrder = SortOrder.DEFAULT;
        updateIcon();
    }

    // Bắt sự kiện cho từng item
    public void setOnItemClickListener(final SortHeaderClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the click is ignored and the order stays unchanged.
                if (listener != null) {
                    // DEFAULT and DESCENDING both go to ASCENDING, and ASCENDING goes to
                    // DESCENDING. Three clicks from DEFAULT give ASCENDING, DESCENDING, ASCENDING.
                    // The icon is updated first, and the listener receives the new order.
                    if (sortOrder == SortOrder.ASCENDING) {
                        sortOrder = SortOrder.DESCENDING;
                    } else {
                        sortOrder = SortOrder.ASCENDING;
                    }
                    updateIcon();
                    listener.onSortClick(v, sortOrder);
                }
            }
        });
    }

    // Đặt title của item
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
     * Interface thông báo cho người sử dụng thành phần có sự kiện click của sort header
     */
    public interface SortHeaderClickListener {
        void onSortClick(View v, SortOrder sortOrder);
    }

    /**
     * - DEFAULT: Trạng thái mặc định
     * - ASCENDING: Tăng dần
     * - DESCENDING: Giảm dần
     */
    public enum SortOrder {
        DEFAULT(0),
        ASCENDING(1),
        DESCENDING(2);
        private int value;

        SortOrder(int value) {
            this.value = value;
        }
    }
}
