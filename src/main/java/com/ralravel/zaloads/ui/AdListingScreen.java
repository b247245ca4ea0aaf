/*
 * Lists the ads of one campaign with their report statistics for a date range, in a table that
 * supports swipe refresh, a date filter and per-ad status switches. onCreate binds views and reads
 * the campaign from the intent, wires listeners, then loads the current week ending at the
 * campaign end date. Each load fetches ads on a pool thread, merges them with reports for the
 * range through AdRepository, and builds AdStats rows for AdsStatWithFooter on the UI thread. A
 * status switch tap records the requested status in pendingStatus, confirms it in a dialog, sends
 * it, and reloads using the stored dateRange.
 */
package com.ralravel.zaloads.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.entity.AdEntity;
import com.ralravel.zaloads.entity.AdStats;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.entity.RetryConfig;
import com.ralravel.zaloads.listener.SwitchListener;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.constants.AdConstants.AdType;
import com.ralravel.zaloads.ui.baseui.NotificationActivity;
import com.ralravel.zaloads.uicomponent.AdsStatWithFooter;
import com.ralravel.zaloads.uicomponent.CustomSwipeRefreshLayout;
import com.ralravel.zaloads.uicomponent.MySwitchCompat;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the SwitchListener, so status switch toggles arrive in onSwitchChanged with the
 * AdStats row of the toggled ad.
 */
public class AdListingScreen extends NotificationActivity implements SwitchListener {

    private static final String TAG = AdListingScreen.class.getSimpleName();

    private View mainView = null;
    private ScreenStateView stateView = null;
    private AdsStatWithFooter adsStatTable = null;
    private List<AdStats> adRows = null;
    private List<String> headerList = null;
    private CampaignEntity campaign = null;
    private FilterEntity filter = null;
    private TextView dateFilterText = null;
    /**
     * Read from the AD_TYPE extra; it picks the report labels, the detail screen to open and the
     * table layout.
     */
    private AdType adType;
    /**
     * Last raw ad list for the campaign, refilled on a background thread by loadAds; applyFilter
     * only loads when this list is non-empty.
     */
    private ArrayList<AdEntity> ads = null;
    /**
     * Status requested by the last permitted switch tap, 4 or 5; read later by the confirm dialog
     * and by changeStatus, so it must be set before either runs.
     */
    private int pendingStatus;
    private CustomSwipeRefreshLayout swipeRefresh = null;
    /**
     * Current range in milliseconds, with minDelay as start and maxDelay as end; every reload
     * divides both by 1000 before querying.
     */
    private RetryConfig dateRange = null;
    /**
     * Keyed by the ad status that showAds stores in AdStats.width; handleSwitchChange uses the
     * matching entry to decide whether a change is allowed.
     */
    private HashMap<Integer, FilterEntity> defineStatusMap = null;
    private MaterialDialog dialog = null;
    private View infoView = null;

    /**
     * The dialog depends on pendingStatus having been set by handleSwitchChange; its OK button
     * rechecks the network before calling changeStatus, which checks it again itself.
     */
    private void showChangeStatusDialog(final long adId) {
        dialog = new MaterialDialog.Builder(AdListingScreen.this).title(R.string.zad__dl_info)
            .customView(R.layout.zad__confirm_change_ad_status_dialog_layout, false)
            .positiveText(R.string.zad__btn_ok).negativeText(R.string.zad__btn_cancel)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction which) {
                    // Network is rechecked at click time because the dialog may stay open while
                    // the connection drops.
                    if (NetworkUtils.isNetworkAvailable(AdListingScreen.this)) {
                        changeStatus(String.valueOf(adId));
                    } else {
                        ToastUtils.showToast(R.string.zad__mess_no_connection_1);
                    }
                }
            })
            .build();
        infoView = dialog.getCustomView().findViewById(R.id.zad__ccd_v_info);
        // The extra info view appears only for status 5, which handleSwitchChange picks when the
        // switch reads unchecked after the tap.
        if (pendingStatus == 5) {
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }
        dialog.show();
    }


    /**
     * Takes start and end in seconds; both callers divide millisecond values by 1000 first.
     */
    private void loadAds(final long startDate, final long endDate) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new AsyncTask<Void, Void, ArrayList<AdEntity>>() {
                @Override
                protected ArrayList<AdEntity> doInBackground(Void... voids) {
                    // Stays null when there is no campaign, the campaign has no ads, or a call
                    // throws; onPostExecute shows NO_DATA for null just as for an empty list.
                    ArrayList<AdEntity> mixedAdData = null;
                    try {
                        if (campaign != null) {
                            ArrayList<AdEntity> adData =
                                AdRepository.getInstance()
                                    .getAdsByCampaign(campaign.id, campaign.status);
                            if (adData != null && adData.size() != 0) {
                                // The shared ads list is filled from the worker thread, so
                                // applyFilter sees it as non-empty only after an earlier load
                                // returned ads.
                                if (ads == null) {
                                    ads = new ArrayList<>(adData);
                                } else {
                                    ads.clear();
                                    ads.addAll(adData);
                                }

                                // Reports are keyed by String and fetched only when at least one
                                // ad exists, so an empty campaign costs one request instead of
                                // two.
                                HashMap<String, ReportEntity> reportData =
                                    CampaignManager.getInstance()
                                        .getReportsByCampaign(campaign.id, startDate,
                                            endDate);
                                mixedAdData =
                                    AdRepository.getInstance()
                                        .mixAdWithReport(adData, reportData);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "doInBackground", e);
                    }
                    // The merged list, not adData, is what gets displayed; ads without a report
                    // entry depend on mixAdWithReport for their values.
                    return mixedAdData;
                }

                @Override
                protected void onPostExecute(ArrayList<AdEntity> adEntities) {
                    super.onPostExecute(adEntities);
                    try {
                        if (adEntities != null && adEntities.size() > 0) {
                            showAds(adEntities);
                            setScreenState(ScreenState.GET_FINISH);
                        } else {
                            setScreenState(ScreenState.NO_DATA);
                            Logger.log(TAG, "Empty data");
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                        setScreenState(ScreenState.NO_DATA);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Shows the spinner before the worker starts, hiding the table until
                    // onPostExecute picks GET_FINISH or NO_DATA.
                    setScreenState(ScreenState.LOADING);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without a network no task is started and the state view shows the NO_CONNECTION
            // state.
            setScreenState(ScreenState.NO_CONNECTION);
        }
    }


    /**
     * The range from getDateRange is in seconds; it is kept in dateRange in milliseconds, as
     * loadInitialData keeps it, so a later reloadData (swipe or status change) loads the same
     * range.
     */
    private void applyFilter(final FilterEntity filter) {
        // Any failure here, including in formatting, is logged and leaves the screen in its
        // previous state.
        try {
            final RetryConfig range = CampaignManager.getInstance().getDateRange(filter, true);
            dateFilterText.setText(DateFormatter.formatRange(range.minDelay, range.maxDelay, false));
            dateRange = new RetryConfig();
            // Example: a range start of 86,400 seconds is stored as 86,400,000 ms, and reloadData
            // later divides it back to 86,400.
            dateRange.minDelay = range.minDelay * 1000;
            dateRange.maxDelay = range.maxDelay * 1000;
            if (NetworkUtils.isNetworkAvailable(this)) {
                new AsyncTask<Void, Void, ArrayList<AdEntity>>() {
                    @Override
                    protected ArrayList<AdEntity> doInBackground(Void... voids) {
                        ArrayList<AdEntity> mixedAdData = null;
                        try {
                            if (filter != null) {
                                // Runs only after a load that returned ads; otherwise mixedAdData
                                // stays null and the screen shows NO_DATA without a request.
                                if (ads != null && ads.size() != 0) {
                                    ArrayList<AdEntity> adData =
                                        AdRepository.getInstance()
                                            .getAdsByCampaign(campaign.id, campaign.status);

                                    // Reports are requested with range's values, which are already
                                    // in seconds, so no division is needed here, unlike loadAds
                                    // callers.
                                    if (adData != null && adData.size() != 0 && range != null) {
                                        HashMap<String, ReportEntity> reportData =
                                            CampaignManager.getInstance()
                                                .getReportsByCampaign(campaign.id,
                                                    range.minDelay, range.maxDelay);
                                        mixedAdData =
                                            AdRepository.getInstance()
                                                .mixAdWithReport(adData, reportData);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "doInBackground", e);
                        }
                        return mixedAdData;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<AdEntity> adEntities) {
                        super.onPostExecute(adEntities);
                        try {
                            if (adEntities != null && adEntities.size() > 0) {
                                showAds(adEntities);
                                setScreenState(ScreenState.GET_FINISH);
                            } else {
                                setScreenState(ScreenState.NO_DATA);
                                Logger.log(TAG, "Empty data");
                            }
                        } catch (Exception ex) {
                            Logger.error(TAG, ex);
                            setScreenState(ScreenState.NO_DATA);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        setScreenState(ScreenState.LOADING);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                setScreenState(ScreenState.NO_CONNECTION);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }


    /**
     * All screen switching goes through here; mainView is made INVISIBLE rather than GONE in every
     * non-finished state.
     */
    private void setScreenState(ScreenState state) {
        switch (state) {
            // Catches LOADING and any other state not listed below: clears the message and shows
            // the loading view.
            default:
                mainView.setVisibility(View.INVISIBLE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);
                break;
            // Only this case stops the swipe-refresh indicator and hides the state view.
            case GET_FINISH:
                mainView.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenState.GET_FINISH);
                break;
            case NO_DATA:
                mainView.setVisibility(View.INVISIBLE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setIconVisible(View.GONE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setViewState(ScreenState.NO_DATA);
                break;
            // Shown with the same message and NO_DATA view state as the empty case; only the order
            // of setting message and icon differs.
            case NO_CONNECTION:
                mainView.setVisibility(View.INVISIBLE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenState.NO_DATA);
                break;
        }
    }


    /**
     * Takes the id as a String because AdRepository.changeAdStatus does; the status sent is
     * whatever pendingStatus holds when the worker runs.
     */
    private void changeStatus(final String adId) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... voids) {
                    int status = -1;
                    try {
                        // A thrown error leaves status at -1.
                        status = AdRepository.getInstance().changeAdStatus(adId, pendingStatus);
                    } catch (Exception e) {
                        Logger.error(TAG, "doInBackground", e);
                    }
                    return status;
                }

                @Override
                protected void onPostExecute(Integer aInt) {
                    super.onPostExecute(aInt);
                    try {
                        hideLoadingDialog();
                        reloadData();
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadingDialog();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Rebuilds the table rows from scratch on every load. The AdStats fields are filled in the
     * column order of AdStats.buildRow, which the table and its footer read.
     */
    private void showAds(ArrayList<AdEntity> value) {
        // Both lists are created lazily and cleared, but headerList is then replaced by the
        // repository's label list.
        if (headerList == null) {
            headerList = new ArrayList<>();
        }
        if (adRows == null) {
            adRows = new ArrayList<>();
        }
        headerList.clear();
        adRows.clear();

        headerList = AdRepository.getInstance().getReportLabels(this, adType);

        AdStats row;
        for (int i = 0; i < value.size(); i++) {
            AdEntity ad = value.get(i);
            row = new AdStats();
            row.id = ad.adId;
            row.name = ad.adName;
            row.viewCount = ad.results;
            row.clickCount = ad.impressionCount;
            row.ratio = ad.ratio;
            row.shareCount = ad.spent;
            // Row fields carry values under other names: width holds the ad status, label the
            // campaign owner id and flag the bid marker, all read by handleSwitchChange.
            row.width = ad.status;
            row.height = ad.type;

            row.duration = ad.conversions;
            // Rank and level come from the campaign, so every row of one load carries the same
            // values.
            row.rank = campaign.rank;
            row.level = campaign.status;
            row.url = ad.logoUrl;
            row.title = ad.statusColor;
            row.description = ad.statusText;
            row.startTime = ad.viewTimes;
            row.endTime = ad.reachCount;
            row.rate = ad.frequency;
            // Example: spent 1000 and clickCount 4 gives 250.0; a clickCount of 0 gives 0 rather
            // than dividing by zero.
            row.average = ad.clickCount == 0 ? 0 : (double) ad.spent / ad.clickCount;
            row.total = ad.view25;
            row.playCount = ad.view50;
            row.likeCount = ad.view75;
            row.commentCount = ad.view100;
            row.downloadCount = ad.view30s;
            row.installCount = ad.clickCount;
            if (campaign != null)
                row.label = campaign.ownerId;
            row.flag = ad.isBidAd;

            adRows.add(row);
        }

        // Hands over the swipe layout too, with the campaign's view type as the table's last
        // argument.
        adsStatTable.setData(headerList, adRows, swipeRefresh, adType, campaign.viewType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.zad__pt_ads_listing);
        addChildLayout(R.layout.zad__activity_ads_listing_screen);

        this.readIntentExtras();
        this.bindListeners();
        this.loadInitialData();
    }

    /**
     * Views are bound whether or not the intent carries extras; without extras there is no
     * campaign, and loadInitialData shows NO_DATA.
     */
    private void readIntentExtras() {
        swipeRefresh =
            (CustomSwipeRefreshLayout) findViewById(R.id.zad__als_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.zad__colorPrimary);

        mainView = findViewById(R.id.zad__als_main_view);

        stateView = (ScreenStateView) findViewById(R.id.zad__als_ssv);

        dateFilterText = (TextView) findViewById(R.id.zad__als_tv_filter_date);

        adsStatTable = (AdsStatWithFooter) findViewById(R.id.zad__als_stat_with_footer);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.campaign = extras.getParcelable("CAMPAIGN_DATA");
            this.adType =
                (AdType) extras.getSerializable("AD_TYPE");
            defineStatusMap = ConfigManager.getInstance().getFilterMapByName("ADS_DEFINE_STATUS");

            // A blank id shows NO_DATA here, but loadInitialData still runs afterwards and will
            // start a load for any non-null campaign.
            if (campaign == null || campaign.id.trim().length() == 0) {
                setScreenState(ScreenState.NO_DATA);
            }
        }
    }


    private void bindListeners() {
        adsStatTable.setOnItemInteraction(new ValueChangedListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                // Only AdStats rows open a detail screen; other values from the table are ignored.
                if (value != null && value instanceof AdStats) {
                    // The detail screen matches the listing's ad type.
                    Class<?> screen = adType == AdType.VIDEO ? VideoAdDetailScreen.class
                        : adType == AdType.OFFER ? OfferAdDetailScreen.class : AdDetailScreen.class;
                    Intent intent = new Intent(AdListingScreen.this, screen);
                    intent.putExtra("AD_ID", ((AdStats) value).id);
                    intent.putExtra("AD_TYPE", adType);
                    startActivity(intent);
                }
            }
        });

        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                // Retrying from the state view loads the campaign's own start and end dates, not
                // the range held in dateRange.
                AdListingScreen.this.loadAds(campaign.startDate, campaign.endDate);
            }
        });

        findViewById(R.id.zad__als_v_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdListingScreen.this, CampaignFilterScreen.class);
                // Passes the current filter, which loadInitialData creates when a campaign exists;
                // request code 1002 is matched in onActivityResult.
                intent.putExtra("FILTER_REPORT_TIME", filter);
                intent.putExtra("SELECT_ONLY_DATE", true);
                AdListingScreen.this
                    .startActivityForResult(intent, 1002);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads the range already stored in dateRange, after clearing the
                // repository cache.
                reloadData();
            }
        });
    }

    private void loadInitialData() {
        try {
            if (this.campaign != null) {
                // getWeekInfo returns millisecond bounds, which is why they are divided by 1000
                // for display and for loadAds.
                this.dateRange = DateUtils.getWeekInfo(campaign.endDate);
                dateFilterText.setText(DateFormatter
                    .formatRange(dateRange.minDelay / 1000, dateRange.maxDelay / 1000, false));
                // A filter returned from the filter screen is kept; only a missing one is built
                // from the week info, with maxRetries as its id.
                if (filter == null) {
                    filter = new FilterEntity();
                    filter.id = dateRange.maxRetries;
                    // Only for id 7 does the filter also carry its bounds as "min,max" in
                    // milliseconds.
                    if (dateRange.maxRetries == 7) {
                        filter.desc = dateRange.minDelay + "," + dateRange.maxDelay;
                    }
                }
                // Example: bounds of 86,400,000 and 172,800,000 ms become a load for 86,400 to
                // 172,800 seconds.
                loadAds(dateRange.minDelay / 1000, dateRange.maxDelay / 1000);
            } else {
                this.setScreenState(ScreenState.NO_DATA);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            this.setScreenState(ScreenState.NO_DATA);
        }

    }

    /**
     * Needs dateRange from loadInitialData or applyFilter; if it is null the resulting exception
     * is caught and NO_DATA is shown.
     */
    private void reloadData() {
        try {
            if (this.campaign != null) {
                AdRepository.getInstance().clearCache();
                this.loadAds(dateRange.minDelay / 1000, dateRange.maxDelay / 1000);
            } else {
                this.setScreenState(ScreenState.NO_DATA);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            this.setScreenState(ScreenState.NO_DATA);
        }
    }

    @Override
    public void onSwitchChanged(MySwitchCompat mySwitchCompat, AdStats value) {
        handleSwitchChange(mySwitchCompat, value);
    }

    /**
     * An exception here, such as a missing defineStatusMap when the intent had no extras, is only
     * logged and the switch keeps its tapped state.
     */
    private void handleSwitchChange(MySwitchCompat mySwitchCompat, AdStats value) {
        try {
            // Looks up the status entry using the ad status that showAds placed in width.
            final FilterEntity filterEntity = defineStatusMap.get(value.width);
            final boolean currentValue = mySwitchCompat.isChecked();
            // A change is allowed only when the campaign owner id matches the current access
            // token, the status entry is enabled and the ad is not a bid ad.
            if (String.valueOf(value.label)
                .equals(UserProfileManager.getInstance().getAccessToken()) && AdRepository
                .getInstance().isFilterEnabled(filterEntity) && !value.flag) {
                // A switch now reading checked requests status 4 and an unchecked one requests 5.
                pendingStatus = (currentValue ? 4 : 5);
                showChangeStatusDialog(value.id);
            } else {
                ToastUtils.showToast(R.string.zad__mess_not_allow_change_ad_status);
                mySwitchCompat.setChecked(!currentValue);
            }
            // Both branches end with the switch back at its pre-tap state; an accepted change
            // appears only through the reload that changeStatus triggers.
            mySwitchCompat.setChecked(!currentValue);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1002) {
                try {
                    filter = data
                        .getParcelableExtra("FILTER_REPORT_TIME");
                    if (filter != null) {
                        applyFilter(filter);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onResume also runs right after onCreate, so a flag raised before this screen opened starts a
     * second load after loadInitialData's.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reload once when the shared flag was raised elsewhere.
        if (FeatureFlags.ReloadFlags.adsChanged) {
            // The flag is cleared before reloading, so one raise causes one reload even if
            // onResume repeats.
            FeatureFlags.ReloadFlags.adsChanged = false;
            this.reloadData();
        }
    }
}
