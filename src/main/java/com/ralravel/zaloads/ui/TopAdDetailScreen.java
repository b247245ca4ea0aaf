/*
 * Shows one top-category ad, identified by the AD_ID extra, and lets the user switch its status.
 * onCreate runs readIntentData, which looks up the views, loads four lookup maps from
 * ConfigManager and starts loadAdDetail. The fetched TopAdEntity is stored in adEntity and drawn
 * by bindAdData. A click on the status switch passes a permission check and a confirm dialog
 * before reaching changeAdStatus, and a successful change reloads the ad through refreshData.
 * showState records each state in viewState, and loadAdDetail reads it to tell a first load from a
 * pull-to-refresh.
 */
package com.ralravel.zaloads.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.FeatureFlags.ReloadFlags;
import com.ralravel.zaloads.entity.AdPosition;
import com.ralravel.zaloads.entity.AdRequest;
import com.ralravel.zaloads.entity.AdSlot;
import com.ralravel.zaloads.entity.AdsStatus;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.IntPair;
import com.ralravel.zaloads.entity.TopAdEntity;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.cache2.AdTemplateRenderer;
import com.ralravel.zaloads.ui.baseui.NotificationActivity;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.uicomponent.MySwitchCompat;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.uicomponent.TopAdInfoTextView;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.HashMap;

public class TopAdDetailScreen extends NotificationActivity {
    private static final String TAG = TopAdDetailScreen.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout = null;
    private ScreenStateView stateView = null;

    private ImageView avatarView;
    private MySwitchCompat statusSwitch;

    private TextView adNameView;
    private TextView dateView;
    private TextView statusView;
    private TextView messageView;

    private TopAdInfoTextView zoaView;          // tv zoa
    private TopAdInfoTextView locationView;     // tv location
    private TopAdInfoTextView priceView;        // tv price
    private TopAdInfoTextView campaignTimeView; // tv campaign time
    private TopAdInfoTextView startDateView;    // tv start date
    private TopAdInfoTextView endDateView;      // tv end date
    private TopAdInfoTextView totalPriceView;   // tv total price

    private AdWebView webView = null;

    /**
     * A value of 0 means no id, and readIntentData then stops with NO_DATA before any load.
     */
    private long adId = 0;
    /**
     * Only loadAdDetail's success callback sets this, and refreshData clears it, so it is null
     * while a refresh is in flight.
     */
    private TopAdEntity adEntity = null;

    /**
     * Holds the last state passed to showState. loadAdDetail reads it so that a refresh keeps the
     * swipe spinner instead of switching to the full-screen loader.
     */
    private ScreenState viewState;

    // filters
    private HashMap<Integer, FilterEntity> filters = null;
    /**
     * Keyed by the ad's status code, this map gives the colour, label, active flag and permission
     * filter for that status.
     */
    private HashMap<Integer, FilterEntity> statusFilters = null;
    /**
     * Like filters, this map is only null-checked in bindAdData, where a null value stops binding
     * with NO_DATA.
     */
    private HashMap<String, AdsStatus> dependFilters = null;
    /**
     * Keyed by the ad's position, this map supplies the avatar, title, price unit and time unit
     * used in binding.
     */
    private HashMap<Integer, AdPosition> categories = null;

    /**
     * NO_CONNECTION reuses the no-campaign message and leaves the state view in NO_DATA, so the
     * two states look the same to the user. REFRESH_DATA keeps the content visible with the
     * spinner running while the state view also shows LOADING. GET_FINISH is the case that stops
     * the spinner.
     */
    private void showState(ScreenState state) {
        viewState = state;

        switch (state) {
            case LOADING:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);

                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);

                break;

            case NO_DATA:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);

                stateView.setIconVisible(View.GONE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setViewState(ScreenState.NO_DATA);
                break;

            case NO_CONNECTION:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);

                stateView.setMessage(R.string.zad__mess_no_campaign);

                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenState.NO_DATA);
                break;

            case GET_FINISH:
                refreshLayout.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);

                stateView.setVisibility(View.GONE);

                stateView.setViewState(ScreenState.GET_FINISH);
                break;

            case REFRESH_DATA:
                refreshLayout.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(true);
                stateView.setVisibility(View.VISIBLE);

                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);
                break;

            default:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);

                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);

                break;
        }
    }

    /**
     * The id is passed as a string and the target status as an int. When the network is
     * unavailable, only a toast is shown. In the background step, -1 stands for failure, both when
     * the repository returns it and when the call throws.
     */
    private void changeAdStatus(final String adId, final int status) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... voids) {
                    int state = -1;

                    try {
                        state = AdRepository.getInstance().changeAdStatus(adId, status);
                    } catch (Exception e) {
                        Logger.logException(TAG, "doInBackground", e);
                        state = -1;
                    }

                    return state;
                }

                @Override
                protected void onPostExecute(Integer state) {
                    super.onPostExecute(state);

                    try {
                        // If adEntity was cleared before the result arrived, the result is dropped
                        // and the screen keeps its current state.
                        if (adEntity != null) {
                            if (state != -1) {
                                // On success, the local entity takes the returned status and the
                                // shared ReloadFlags for ads and campaigns are raised. refreshData
                                // then fetches the ad again so that every field reflects the
                                // server.
                                adEntity.status = state;
                                ReloadFlags.adsChanged = true;
                                ReloadFlags.campaignsChanged = true;

                                // Update ui
                                refreshData();
                            } else {
                                // On failure, the content replaces the LOADING state set in
                                // onPreExecute and still shows the old status.
                                showState(ScreenState.GET_FINISH);
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                        showState(ScreenState.NO_DATA);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The content is hidden while the change is in flight.
                    showState(ScreenState.LOADING);
                }
            };

            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                task.execute(new Void[]{});
            }
        } else {
            ToastUtils.show(R.string.zad__mess_no_connection);
        }
    }

    /**
     * An AD_ID that is missing or 0 leads straight to NO_DATA. The state views and the switch are
     * looked up first; the other views only for a real id, and loadFilters must follow the lookups
     * because binding writes into these views.
     */
    private void readIntentData() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.zad__tas_swipe_refresh_view);
        refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);

        stateView = (ScreenStateView) findViewById(R.id.zad__tas_ssv);
        statusSwitch = (MySwitchCompat) findViewById(R.id.zad__tas_sc_status);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            adId = bundle.getLong("AD_ID", 0);
            setReturnToCampaignList(bundle.getBoolean("START_FROM_NOTIFICATION", false));

            if (adId == 0) {
                showState(ScreenState.NO_DATA);
                return;
            }

            avatarView = (ImageView) findViewById(R.id.zad__tas_iv_avatar);
            adNameView = (TextView) findViewById(R.id.zad__tas_tv_ad_name);
            dateView = (TextView) findViewById(R.id.zad__tas_tv_date);
            statusView = (TextView) findViewById(R.id.zad__tas_tv_status);
            messageView = (TextView) findViewById(R.id.zad__tas_tv_message);

            zoaView = (TopAdInfoTextView) findViewById(R.id.zad__tas_tv_zoa);
            locationView = (TopAdInfoTextView) findViewById(R.id.zad__tas_tv_ad_location);
            priceView = (TopAdInfoTextView) findViewById(R.id.zad__tas_tv_price);
            campaignTimeView = (TopAdInfoTextView) findViewById(R.id.zad__tas_tv_campaign_time);
            startDateView = (TopAdInfoTextView) findViewById(R.id.zad__tas_tv_start_date);
            endDateView = (TopAdInfoTextView) findViewById(R.id.zad__tas_tv_end_date);
            totalPriceView = (TopAdInfoTextView) findViewById(R.id.zad__tas_tv_total_price);

            webView = (AdWebView) findViewById(R.id.zad__tas_web_view);

            // Load filter data, then the ad detail
            loadFilters();
        } else {
            showState(ScreenState.NO_DATA);
        }
    }

    private void bindListeners() {
        // A pull goes through refreshData, which checks the network before reloading.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // A click listener is used rather than a checked-change listener. As a result, the
        // setChecked calls in bindAdData and in onStatusSwitchClicked do not reopen the dialog.
        statusSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStatusSwitchClicked();
            }
        });
    }

    /**
     * The caller picks the target status before the dialog opens. Network availability is checked
     * again when OK is pressed, because it can change while the dialog is open, and changeAdStatus
     * checks it once more. adEntity is read when OK is pressed, not when the dialog opens.
     */
    private void showConfirmDialog(final int status) {
        try {
            new MaterialDialog.Builder(this)
                    .title(R.string.zad__dl_info)
                    .content(R.string.zad__dc_confirm_change_ad_status)
                    .positiveText(R.string.zad__btn_ok)
                    .negativeText(R.string.zad__btn_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (NetworkUtils.isNetworkAvailable(TopAdDetailScreen.this)) {
                                changeAdStatus(String.valueOf(adEntity.adId), status);
                            } else {
                                ToastUtils.show(R.string.zad__mess_no_connection);
                            }
                        }
                    }).build().show();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Clearing adEntity first means that a status click during the reload finds no entity. When
     * the network is unavailable, the spinner started by the swipe is stopped and the old data
     * stays on screen.
     */
    private void refreshData() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            adEntity = null;

            showState(ScreenState.REFRESH_DATA);
            loadAdDetail();
        } else {
            refreshLayout.setRefreshing(false);
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * This runs after the click has already flipped the switch, so isChecked returns the new
     * position. The permission comes from the filter for the ad's current status. Checked maps to
     * 4 and unchecked maps to 5, and that value goes to the dialog and later to changeAdStatus;
     * for example, turning the switch on asks to change to status 4.
     */
    private void onStatusSwitchClicked() {
        try {
            FilterEntity statusFilter = statusFilters.get(adEntity.status);
            boolean state = statusSwitch.isChecked();

            boolean isAllow = AdRepository.getInstance().isFilterEnabled(statusFilter);
            if (isAllow) {
                showConfirmDialog(state ? 4 : 5);
                // The switch keeps the old status until the reload after a confirmed change.
                statusSwitch.setChecked(!state);
            } else {
                // Show message and keep last state
                ToastUtils.show(R.string.zad__mess_not_allow_change_ad_status);
                statusSwitch.setChecked(!state);
            }
        } catch (Exception e) {
            // Any exception, for example a null adEntity during a reload, is only logged, and the
            // switch keeps its flipped position.
            Logger.logException(TAG, e);
        }
    }

    /**
     * The four maps are read synchronously on the main thread before the ad fetch starts, so they
     * are in place when bindAdData runs in the fetch callback.
     */
    private void loadFilters() {
        filters = ConfigManager.getInstance().getAdsTypeMap();
        statusFilters = ConfigManager.getInstance().getFilterMapByName("ADS_TOP_CATE_DEFINE_STATUS");
        dependFilters = ConfigManager.getInstance().getAdsDependMap("ADS_TOP_CATE_DEFINE_DEPEND");
        categories = ConfigManager.getInstance().getAdsTopCateMap();

        loadAdDetail();
    }

    /**
     * When the network is unavailable, the screen goes to NO_CONNECTION without starting a task. A
     * null result, whether from the repository or after an exception, becomes NO_DATA. A non-null
     * result is stored and bound, and then GET_FINISH shows it.
     */
    private void loadAdDetail() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            AsyncTask<Void, Void, TopAdEntity> task = new AsyncTask<Void, Void, TopAdEntity>() {
                @Override
                protected TopAdEntity doInBackground(Void... voids) {
                    TopAdEntity entity = null;
                    try {
                        entity = AdRepository.getInstance().getTopCatAdById(adId);
                    } catch (Exception e) {
                        Logger.logException(TAG, "doInBackground", e);
                        entity = null;
                    }

                    return entity;
                }

                @Override
                protected void onPostExecute(TopAdEntity entity) {
                    super.onPostExecute(entity);
                    try {
                        if (entity != null) {
                            adEntity = entity;
                            bindAdData();
                            showState(ScreenState.GET_FINISH);
                        } else {
                            showState(ScreenState.NO_DATA);
                            Logger.log(TAG, "Empty data");
                        }
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                        showState(ScreenState.NO_DATA);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // During a refresh, REFRESH_DATA is already on screen, and switching to
                    // LOADING here would hide the content under the spinner.
                    if (viewState != ScreenState.REFRESH_DATA) {
                        showState(ScreenState.LOADING);
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                task.execute(new Void[]{});
            }
        } else {
            showState(ScreenState.NO_CONNECTION);
        }
    }

    /**
     * Draws adEntity into the views found in readIntentData. An exception is logged and stops the
     * rest of the binding, so fields written before it keep their new values.
     */
    private void bindAdData() {
        try {
            if (adEntity == null || filters == null || statusFilters == null
                    || dependFilters == null || categories == null) {
                showState(ScreenState.NO_DATA);
                return;
            }

            // A message that is empty or only whitespace hides the message row.
            if (adEntity.message != null && adEntity.message.trim().length() != 0) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(adEntity.message.trim());
            } else {
                messageView.setVisibility(View.GONE);
            }

            // The category for the ad's position supplies the avatar, location title and units,
            // and every field set below depends on it.
            AdPosition category = categories.get(adEntity.position);
            if (category != null) {
                Picasso.get().load(category.avatar).into(avatarView);
                adNameView.setText(adEntity.adName);
                dateView.setText(DateFormatter.formatRange(adEntity.startDate, adEntity.endDate, false));

                zoaView.setValue(adEntity.linkUrl);
                locationView.setValue(category.title);
                // The unit price joins the formatted price with the category's perUnit; for
                // example, price 50000 is passed as formatThousands("50000") into the
                // zad__vnd_format_1 pattern.
                priceView.setValue(String.format(getString(R.string.zad__vnd_format_1),
                        NumberFormatUtils.formatThousands(String.valueOf(adEntity.price)),
                        category.perUnit));

                campaignTimeView.setValue(String.format(getString(R.string.zad__campaign_time),
                        String.valueOf(adEntity.dateRange),
                        category.unit));

                // Dates are multiplied by 1000 in long arithmetic before formatting; for example,
                // 1500000000 becomes the string "1500000000000".
                startDateView.setValue(DateUtils.formatDate(String.valueOf(adEntity.startDate * 1000L)));
                endDateView.setValue(DateUtils.formatDate(String.valueOf(adEntity.endDate * 1000L)));

                // The total is dateRange times price; for example, 7 and 50000 give 350000, which
                // formatThousands then formats.
                totalPriceView.setValue(String.format(getString(R.string.zad__vnd_format),
                        NumberFormatUtils.formatThousands(String.valueOf(adEntity.dateRange * adEntity.price))));

                FilterEntity statusFilter = statusFilters.get(adEntity.status);

                // When the status has no filter, the status label, the switch and the web preview
                // are all left as they were.
                if (statusFilter != null) {
                    // The stored colour has no leading #, so a value such as "FF0000" becomes
                    // "#FF0000". Color.parseColor throws on a malformed value, and the outer catch
                    // logs it.
                    statusView.setTextColor(Color.parseColor("#" + statusFilter.color));
                    statusView.setText(DateFormatter.format(statusFilter.name, statusFilter.desc));
                    statusSwitch.setChecked(statusFilter.active);

                    // The slot for the ad's position gives the preview size, plus the title, name
                    // and template path passed to AdTemplateRenderer.
                    AdSlot slot = AdRepository.getInstance().getTopCatViewTemplate(adEntity.position);

                    IntPair pair = new IntPair();
                    pair.first = slot.width;
                    pair.second = slot.height;

                    AdRequest request = new AdRequest();
                    request.title = slot.title;
                    request.subtitle = slot.name;
                    request.templatePath = slot.template;

                    String html = AdTemplateRenderer.getInstance().buildTemplate(request);
                    // The HTML is loaded only when it is not blank and contains the zaloads-end
                    // marker; otherwise the web view is not touched.
                    if (html != null && html.trim().length() != 0 && html.contains("zaloads-end")) {
                        webView.setAdSize(pair);
                        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    }
                }
            } else {
                showState(ScreenState.NO_DATA);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * readIntentData runs before bindListeners because bindListeners needs refreshLayout and
     * statusSwitch. The load started inside readIntentData finishes asynchronously, after both
     * calls return.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.zad__pt_ads_detail);
        addChildLayout(R.layout.zad__activity_top_ad_detail_screen);

        readIntentData();
        bindListeners();
    }
}
