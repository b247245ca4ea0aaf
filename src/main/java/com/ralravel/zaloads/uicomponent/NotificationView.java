/*
 * A notification badge inflated from a layout. setNotify shows or hides its background and sets a
 * count that is capped for display. Tapping anywhere on the view starts NotifyListingScreen from
 * the stored context. If inflation fails, the exception is printed and the fields stay null;
 * setNotify then throws on the null background, and that exception is caught and printed too.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ui.NotifyListingScreen;

public class NotificationView extends RelativeLayout {
    private Context mContext = null;
    private AutoFitTextView mTvNotify = null;
    private View mNotifyBg = null;

    public NotificationView(final Context context) {
        super(context);
        this.mContext = context;
        this.initViews();
    }

    public NotificationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.initViews();
    }

    private void initViews() {
        try {
            final LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.zad__base_menu_notification_layout, this, true);

            this.mTvNotify = (AutoFitTextView)this.findViewById(R.id.zad__bni_tv_notify);
            // The count's text shrinks or grows to fit between these two sizes.
            this.mTvNotify.setMinTextSize(10);
            this.mTvNotify.setMaxTextSize(24);
            this.mNotifyBg = this.findViewById(R.id.zad__bni_bg);

            // The listener is on the whole view, so a tap on the background or the count opens the
            // list.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(NotificationView.this.mContext, NotifyListingScreen.class);
                    NotificationView.this.mContext.startActivity(intent);
                }
            });

        } catch (final Exception e) {

            e.printStackTrace();
        }
    }

    public void setNotify(final int value) {
        try {
            // Zero or negative counts hide the badge with INVISIBLE, which keeps its space in the
            // layout.
            if (value > 0) {
                this.mNotifyBg.setVisibility(View.VISIBLE);
                String valueStr = "";
                // For example, 7 shows "7", while 100 or 150 shows "99+".
                if (value >= 100) {
                    valueStr = "99+";
                } else {
                    valueStr += value;
                }

                this.mTvNotify.setText(valueStr);
            } else {
                this.mNotifyBg.setVisibility(View.INVISIBLE);
            }
        } catch (final Exception e) {

            e.printStackTrace();
        }
    }

}
