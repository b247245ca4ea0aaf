/*
 * Shows a screen state over its content: a loading indicator, an empty panel with a message, both,
 * or neither. The starting state comes from an XML attribute, and initView applies it through
 * setViewState once the layout is inflated. Callers then switch states with setViewState, and
 * clicks on the empty panel are passed to a ScreenStateClickListener. In the layout editor nothing
 * is inflated, so every child view reference stays null.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravel.zaloads.R;

/**
 * Hiển thị trạng thái của màn hình
 * Loading/nodata/stateview
 *
 */
public class ScreenStateView extends FrameLayout {
    private Context context;

    /**
     * Raw value of the first styleable attribute. getState maps 1 to 4 to the other states, and
     * any other value, including the default 0, to LOADING.
     */
    private int state = 0;
    /**
     * Last state passed to setViewState. It stays null until initView makes the first call.
     */
    private ScreenState currentState;
    private View loadingView = null;
    private View emptyView = null;
    private TextView messageView = null;
    private ImageView iconView = null;

    private ScreenStateClickListener clickListener = null;

    public ScreenStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
        // readAttributes must run before this, because initView reads the starting state through
        // getState.
        if (!isInEditMode()) {
            initView();
        }
    }

    public ScreenStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
        if (!isInEditMode()) {
            initView();
        }
    }

    private void initView() {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with attachToRoot false and added explicitly by addView below. Any
            // exception here is only printed, which can leave later view fields null.
            View root = inflater.inflate(R.layout.zad__screen_state_layout, this, false);
            loadingView = root.findViewById(R.id.zad__base_loading_layout);
            emptyView = root.findViewById(R.id.zad__base_empty_layout);
            messageView = (TextView) root.findViewById(R.id.zad__base_tv_message);
            iconView = (ImageView) root.findViewById(R.id.zad__base_iv_icon);

            //Bắt sự kiện click vào layout
            emptyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read at click time, so setOnClickListener works
                    // whether it is called before or after inflation.
                    if (clickListener != null) {
                        clickListener.onStateViewClick(v);
                    }
                }
            });
            addView(root);
            // Applies the XML starting state. For example, an attribute value of 1 gives NO_DATA,
            // which shows the empty panel and hides loading.
            setViewState(getState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScreenStateView);
        try {
            state = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
    }

    public ScreenState getCurrentState() {
        return currentState;
    }

    /**
     * Returns the state configured in XML, not the one now shown; getCurrentState gives that.
     */
    public ScreenState getState() {
        switch (state) {
            case 1:
                return ScreenState.NO_DATA;
            case 2:
                return ScreenState.REFRESH_DATA;
            case 3:
                return ScreenState.NO_CONNECTION;
            case 4:
                return ScreenState.GET_FINISH;
        }
        return ScreenState.LOADING;
    }

    public void setIconVisible(int visibility) {
        if (iconView != null) {
            iconView.setVisibility(visibility);
        }
    }

    public void setMessage(int resId) {
        if (messageView != null) {
            messageView.setText(resId);
        }
    }

    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * Overload separate from View.setOnClickListener; only taps on the empty panel reach this
     * listener.
     */
    public void setOnClickListener(ScreenStateClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    /**
     * Every branch uses the inflated views, so this must only be called after initView has
     * succeeded. NO_CONNECTION replaces the message text, while NO_DATA keeps the message that was
     * last set.
     */
    public void setViewState(ScreenState state) {
        currentState = state;
        switch (state) {
            case GET_FINISH:
                emptyView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                return;
            case NO_CONNECTION:
                emptyView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                messageView.setText(R.string.zad__mess_no_connection);
                return;
            case NO_DATA:
                emptyView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                return;
            // REFRESH_DATA breaks instead of returning, so it shows the empty panel and loading
            // together. LOADING, and anything else, hides the panel and shows loading.
            case REFRESH_DATA:
                emptyView.setVisibility(View.VISIBLE);
                break;
            default:
                emptyView.setVisibility(View.GONE);
                break;
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Trạng thái khi là loading
     * No data
     * Refresh data
     * Get_finish
     */
    public enum ScreenState {
        LOADING,
        NO_DATA,
        REFRESH_DATA,
        NO_CONNECTION,
        GET_FINISH
    }

    // Bắt sự kiện click vào layout trạng thái
    public interface ScreenStateClickListener {
        void onStateViewClick(View v);
    }
}
