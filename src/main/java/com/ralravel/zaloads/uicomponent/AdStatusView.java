/*
 * Shows one ad as a row with an icon, a name, a description tinted by a colour string and an
 * on/off switch. setAdStatusData binds the ad, loads the icon with Picasso and sets the switch
 * from config maps read once in initView. Those maps are looked up by an override key built from
 * the ad's level and width, or by its width alone. Switch toggles are reported to the hosting
 * Context when it implements SwitchListener. Taps on the background are reported to the listener
 * given to setOnItemInteraction, with code 0.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.AdStats;
import com.ralravel.zaloads.entity.AdsStatus;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.listener.SwitchListener;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.util.Logger;

import java.util.HashMap;

public class AdStatusView extends FrameLayout {
    private static final String TAG = AdStatusView.class.getSimpleName();
    private Context context = null;
    private CircleImageView iconView;
    private MySwitchCompat statusSwitch;
    private TextView titleView, descView;
    private ValueChangedListener itemInteractionListener = null;
    private AdStats adData = null;
    private View backgroundView;
    /**
     * Set only in initView from the hosting Context; there is no setter, so switch changes reach
     * nobody unless that Context implements SwitchListener.
     */
    private SwitchListener statusChangeListener = null;
    private HashMap<Integer, FilterEntity> filterEntities = null;
    /**
     * Keyed by "<level>_<width>" strings built in setAdStatusData; a hit replaces the width as the
     * key into filterEntities.
     */
    private HashMap<String, AdsStatus> dependEntities = null;
    /**
     * Kept as a field so setAdStatusData can detach and re-attach this same instance around
     * programmatic setChecked calls.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (statusChangeListener != null) {
                statusChangeListener.onSwitchChanged(statusSwitch, adData);
            }
        }
    };

    public AdStatusView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public AdStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public AdStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * The whole setup sits in one try block, so an exception stops it partway and leaves the later
     * fields null. A Context that lacks SwitchListener is only logged here, not thrown.
     */
    private void initView() {
        try {
            if (context instanceof SwitchListener) {
                statusChangeListener = (SwitchListener) context;
            } else {
                Logger.log(TAG, new RuntimeException(context.toString() + " must implement OnChangeStatusListener"));
            }
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.zad__cp_ad_status_view_layout, this, true);
            backgroundView = findViewById(R.id.zad__asv_v_background);
            iconView = (CircleImageView) findViewById(R.id.zad__asv_iv_icon);
            statusSwitch = (MySwitchCompat) findViewById(R.id.zad__asv_sc_change_status);
            titleView = (TextView) findViewById(R.id.zad__asv_tv_title);
            descView = (TextView) findViewById(R.id.zad__asv_tv_desc);
            backgroundView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemInteractionListener != null) {
                        itemInteractionListener.onValueChanged(0, adData);
                    }
                }
            });
            statusSwitch.setOnCheckedChangeListener(checkedChangeListener);
            // Read once per view instance; later binds reuse these maps and don't see config
            // changes.
            filterEntities = ConfigManager.getInstance().getFilterMapByName("ADS_DEFINE_STATUS");
            dependEntities=ConfigManager.getInstance().getAdsDependMap("ADS_DEFINE_DEPEND");
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
    }

    /**
     * A null argument is ignored and the previous binding stays. Any failure, such as an
     * unparsable colour, is logged, and whatever was already set before it stays on screen.
     */
    public void setAdStatusData(AdStats data) {
        if (data != null) {
            try {
                adData = data;
                if (data.url != null && data.url.trim().length() != 0) {
                    Picasso.get().load(adData.url).into(iconView);
                } else {
                    Picasso.get().load(R.mipmap.ic_launcher).into(iconView);
                }
                titleView.setText(adData.name);
                // The ad's title field is used as a colour string, so it must be in a format
                // Color.parseColor accepts, for example "#FF0000". Otherwise parseColor throws and
                // the description text and switch are not updated.
                descView.setTextColor(Color.parseColor(adData.title));
                descView.setText(adData.description);
                AdsStatus entity;
                // -2 marks "no override found". For level 3 and width 1, key "3_1" with
                // adsStatusForce 5 looks up filter 5; with no entry for "3_1", filter 1 is used.
                int status = -2;
                if (dependEntities != null && dependEntities.size() != 0) {
                    entity = dependEntities.get(adData.level + "_" + adData.width);
                    if (entity != null) {
                        status = entity.adsStatusForce;
                    }
                }
                // If filterEntities failed to load this throws, and the exception is logged after
                // the texts are already set.
                FilterEntity filterEntity = filterEntities.get(status == -2 ? adData.width : status);

                if (filterEntity != null) {
                    // The listener is detached so that setting the state from data does not report
                    // a user toggle to statusChangeListener on every bind.
                    statusSwitch.setOnCheckedChangeListener(null);
                    statusSwitch.setChecked(filterEntity.active);
                    statusSwitch.setOnCheckedChangeListener(checkedChangeListener);
                }
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
        }
    }

    /**
     * Whatever the flag, this also makes the container transparent and non-clickable, and only
     * when the layout was inflated. The inner background view keeps its own click listener.
     */
    public void setAvatarEnable(boolean enable) {
        if (iconView != null) {
            iconView.setVisibility(enable ? VISIBLE : GONE);
            setBackgroundColor(Color.TRANSPARENT);
            setClickable(false);
        }
    }

    public void setOnItemInteraction(ValueChangedListener listener) {
        this.itemInteractionListener = listener;
    }
}
