/*
 * Shows one advertising campaign: a header with its name, date range, colored status text and
 * avatar, a two-tab report pager, a switch for changing its status, a button for creating an ad
 * and a link to its ad list. onCreate finds the views, builds the confirm dialog, attaches
 * listeners and then loads data, in that order. fetchCampaignDetail loads the detail, reports and
 * selectors on a background thread, then builds the pager and fills the header through
 * updateViews. A status change goes from the switch to toggleStatus, then the dialog, then
 * changeCampaignStatus, which refreshes the header and sets a global reload flag that onResume
 * checks. The campaign, detail and selector fields are shared between these background tasks and
 * the UI-thread code.
 */
package com.ralravel.zaloads.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.TabPagerAdapter;
import com.ralravel.zaloads.adview.CampaignReportFragment;
import com.ralravel.zaloads.adview.CampaignGenderReportFragment;
import com.ralravel.zaloads.constants.AdConstants.AdType;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.entity.CampaignDetailEntity;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.analytics.AnalyticsTracker;
import com.ralravel.zaloads.ui.baseui.NotificationActivity;
import com.ralravel.zaloads.uicomponent.CircleImageView;
import com.ralravel.zaloads.uicomponent.ControlSwipeViewPager;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CampaignDetailScreen extends NotificationActivity {
    public static final String TAG = "CampaignDetailScreen";
    private TabLayout tabLayout = null;
    private ControlSwipeViewPager viewPager = null;
    private TabPagerAdapter pagerAdapter = null;
    /**
     * Tab icon drawables by tab index, with 0 for the amount tab and 1 for the views tab. The same
     * index order is used in both lists, and both are handed to the pager adapter in
     * setupViewPager.
     */
    private ArrayList<Integer> normalIcons = null;
    private ArrayList<Integer> activeIcons = null;
    private TextView tvCampaignName = null;
    private TextView tvDate = null;
    private TextView tvStatus = null;
    private CircleImageView avatarView = null;

    private CampaignEntity campaign = null;
    /**
     * Map keyed by campaign.filterId whose entries give the header avatar. It is re-read from
     * ConfigManager on every updateViews.
     */
    private HashMap<Integer, FilterEntity> filters = null;
    /**
     * Map keyed by campaign.status that gives color, name, desc and the active flag. toggleStatus
     * reads it, so it is null until updateViews has run once.
     */
    private HashMap<Integer, FilterEntity> statusDefinitions = null;
    private CampaignDetailEntity campaignDetail = null;
    private CampaignReportFragment amountFragment = null;
    private CampaignGenderReportFragment viewsFragment = null;
    /**
     * Copy of the report list from the last fetch that succeeded. It is saved and restored across
     * recreation and is exposed through getReports.
     */
    private ArrayList<ReportEntity> reports = null;
    private View reportView = null;

    private ScreenStateView stateView = null;
    public AdType adType;

    private SwitchCompat statusSwitch = null;
    private TextView adInfoView = null;
    private MaterialDialog confirmDialog3 = null;
    private View infoView = null;

    /**
     * Target status sent to the server: 1 when the switch was turned on, 0 when it was turned off.
     * toggleStatus sets it before the dialog opens, and changeCampaignStatus reads it for both
     * logging and the server call.
     */
    private int campaignStatus;

    /**
     * Selector whose id equals campaign.filterId. The create-ad button is shown only when this is
     * set, and it is passed on to the create screens.
     */
    private CampaignSelectorEntity selectedSelector = null;
    private ArrayList<CampaignSelectorEntity> campaignSelectors;
    private FloatingActionButton fab = null;


    /**
     * Switches between the report area and the state view. A state with no case of its own falls
     * into the LOADING branch. NO_CONNECTION is shown with the same message and NO_DATA view state
     * as NO_DATA.
     */
    private void showState(ScreenStateView.ScreenState state) {
        switch (state) {
            case LOADING:
            default:
                reportView.setVisibility(View.INVISIBLE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;

            case NO_DATA:
                reportView.setVisibility(View.INVISIBLE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setIconVisible(View.GONE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                break;

            case NO_CONNECTION:
                reportView.setVisibility(View.INVISIBLE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                break;

            case GET_FINISH:
                reportView.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                break;
        }
    }

    /**
     * Chịu trách nhiệm thực hiện duy nhất 1 thao tác gọi lên server để chuyển đổi trạng thái của chiến dịch.
     * */
    private void changeCampaignStatus(final String campaignId) {
        // Without a network no task starts; only a toast is shown and the screen state is left as
        // it was.
        if (NetworkUtils.isNetworkAvailable(this)) {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Logs whether the requested status is the active one, which is value 1.
                    AnalyticsTracker.getInstance(CampaignDetailScreen.this).logCampaignState(campaignStatus == 1);
                    showState(ScreenStateView.ScreenState.LOADING);
                }

                @Override
                protected Integer doInBackground(Void... voids) {
                    // -1 means the server call failed. onPostExecute then only ends the loading
                    // state, and the campaign keeps its old status.
                    int status = -1;

                    try {
                        // campaignStatus holds the value toggleStatus chose before the dialog was
                        // confirmed.
                        status = CampaignManager.getInstance().changeStatus(campaignId, campaignStatus);
                    } catch (Exception ex) {
                        Logger.logError(TAG, "doInBackground", ex);
                    }

                    return status;
                }

                @Override
                protected void onPostExecute(Integer status) {
                    super.onPostExecute(status);

                    try {
                        // A failed call (-1) only ends the loading state. On success the server's
                        // returned status replaces the local one.
                        if (campaign != null && status != -1) {
                            campaign.status = status;

                            // Raises the global reload flag so that onResume triggers a fresh
                            // fetch while the flag stays true.
                            FeatureFlags.ReloadFlags.campaignsChanged = true;
                            // updateViews looks the new status up again, so the text color, label
                            // and switch all follow the server's value.
                            updateViews();


                            showState(ScreenStateView.ScreenState.GET_FINISH);
                        } else {
                            showState(ScreenStateView.ScreenState.GET_FINISH);
                        }
                    } catch (Exception ex) {
                        Logger.logError(TAG, ex);
                        // An exception while refreshing the header leaves the screen in the
                        // no-data state.
                        showState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.showMessage(R.string.zad__mess_no_connection_1);
        }
    }

    private void initViews() {
        try {
            // CAMPAIGN_DATA carries a full parcelable campaign and CAMPAIGN_ID only an id. With
            // only the id, a stub campaign holding just that id is used until fetchCampaignDetail
            // replaces it.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                campaign = bundle.getParcelable("CAMPAIGN_DATA");
                adType = (AdType) bundle.getSerializable("AD_TYPE");
                String campaignId = bundle.getString("CAMPAIGN_ID");
                // The notification flag read from the extras is passed on to the base activity.
                setReturnToCampaignList(bundle.getBoolean("START_FROM_NOTIFICATION", false));
                if (campaign == null) {
                    campaign = new CampaignEntity();
                    campaign.id = campaignId;
                }

                fab = (FloatingActionButton) findViewById(R.id.zad__cda_fab_create_ad);
                // The button stays hidden until a fetch decides whether creating an ad is allowed.
                fab.hide();

                tvCampaignName = (TextView) findViewById(R.id.zad__cda_tv_campaign_name);
                avatarView = (CircleImageView) findViewById(R.id.zad__acd_iv_avatar);
                tvDate = (TextView) findViewById(R.id.zad__acd_tv_date);
                tvStatus = (TextView) findViewById(R.id.zad__acd_tv_status);

                statusSwitch = (SwitchCompat) findViewById(R.id.zad__acd_sc_status);
                adInfoView = (TextView) findViewById(R.id.zad__acd_tv_ad_info);

                normalIcons = new ArrayList<>();
                normalIcons.add(R.drawable.zad__ic_amount_normal);
                normalIcons.add(R.drawable.zad__ic_view_normal);

                activeIcons = new ArrayList<>();
                activeIcons.add(R.drawable.zad__ic_amount_active);
                activeIcons.add(R.drawable.zad__ic_view_active);

                tabLayout = (TabLayout) findViewById(R.id.zad__acd_tab_layout);
                viewPager = (ControlSwipeViewPager) findViewById(R.id.zad__acd_view_pager);
                // Swiping between pages is turned off, so the page changes only through the tabs.
                viewPager.setPagingEnabled(false);

                reportView = findViewById(R.id.zad__acd_report_view);

                stateView = (ScreenStateView) findViewById(R.id.zad__acd_ssv);

                // setNestedScrollingEnabled is called only on Lollipop or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewPager.setNestedScrollingEnabled(true);
                }
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    /**
     * Replaces every tab's custom view with one built by the adapter, marking only
     * selectedPosition as selected. For example, selectTab(0) with two tabs gives tab 0 the active
     * view and tab 1 the normal view.
     */
    private void selectTab(int selectedPosition) {
        try {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tabtabLayout = tabLayout.getTabAt(i);

                View view;
                if (i == selectedPosition) {
                    view = pagerAdapter.createTabView(i, true);
                    //selected
                    view.setSelected(true);
                } else {
                    //normal
                    view = pagerAdapter.createTabView(i, false);
                }
                tabtabLayout.setCustomView(view);
            }
        } catch (Exception ex) {
            Logger.logWarning(TAG, ex.toString());
        }
    }

    private void setupStatusDialog() {
        // Built once and reused for every status change. The positive button starts the server
        // call and the negative button just closes the dialog.
        confirmDialog3 = new MaterialDialog.Builder(this)
                .title(R.string.zad__dl_info)
                .customView(R.layout.zad__confirm_change_status_dialog_layout, false)
                .positiveText(R.string.zad__btn_ok)
                .negativeText(R.string.zad__btn_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (NetworkUtils.isNetworkAvailable(CampaignDetailScreen.this)) {
                            // The network is checked here for its own message, and
                            // changeCampaignStatus checks it again before starting.
                            changeCampaignStatus(String.valueOf(campaign.id));

                        } else {
                            ToastUtils.showMessage(R.string.zad__mess_no_connection);
                        }
                    }
                })
                .build();

        infoView = confirmDialog3.getCustomView().findViewById(R.id.zad__ccd_v_info);
        // Sets a starting visibility only; showStatusDialog sets it again from campaignStatus
        // before each show.
        infoView.setVisibility(campaignStatus == 0 ? View.GONE : View.VISIBLE);
    }

    private void setupListeners() {
        findViewById(R.id.zad__acd_ads_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CampaignDetailScreen.this, AdListingScreen.class);
                intent.putExtra("CAMPAIGN_DATA", campaign);
                intent.putExtra("AD_TYPE", adType);
                startActivity(intent);
            }
        });

        // Tab selection redraws the chosen tab with its active icon and the old tab with its
        // normal icon through the adapter.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pagerAdapter.updateTabView(tab, tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                pagerAdapter.updateTabView(tab, tab.getPosition(), false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Tapping the state view retries the fetch, or shows no-data when there is no campaign.
        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                if (campaign != null) {
                    fetchCampaignDetail();
                } else {
                    showState(ScreenStateView.ScreenState.NO_DATA);
                }
            }
        });

        statusSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No selectors means the create screens cannot be given a selector, so the tap is
                // ignored.
                if (campaignSelectors == null || campaignSelectors.size() == 0) {
                    Logger.logWarning(TAG, "Campaign selector list null");
                    return;
                }

                if (selectedSelector != null) {
                    final Intent intent;

                    // The create screen depends on adType, and any other type leaves the intent
                    // null so that nothing starts. The top-category screen gets only the type and
                    // campaign id.
                    switch (adType) {
                        case VIDEO:
                            intent = new Intent(CampaignDetailScreen.this, ComposeAdsScreen.class);
                            intent.putExtra("AD_TYPE", AdType.VIDEO);
                            break;

                        case OFFER:
                            intent = new Intent(CampaignDetailScreen.this, CreateAdsScreen.class);
                            intent.putExtra("AD_TYPE", AdType.OFFER);
                            break;

                        case STANDARD:
                            intent = new Intent(CampaignDetailScreen.this, CreateAdsScreen.class);
                            intent.putExtra("AD_TYPE", AdType.STANDARD);
                            break;

                        case TOP_CATE:
                            intent = new Intent(CampaignDetailScreen.this, CreateAdsTopCateScreen.class);
                            intent.putExtra("AD_TYPE", AdType.TOP_CATE);
                            intent.putExtra("CAMPAIGN_ID", campaign.id);
                            break;

                        default:
                            intent = null;
                            break;
                    }


                    if (intent != null) {
                        // top-category ads only get the type and campaign id
                        if (adType != AdType.TOP_CATE) {
                            intent.putExtra("AD_NAME", campaign.name);
                            intent.putExtra("CAMPAIGN_ID", campaign.id);
                            intent.putExtra("CAMPAIGN_SELECTOR_ITEM", selectedSelector);
                        }
                        startActivity(intent);
                        // This screen closes once the create screen has been started.
                        finish();
                    }
                } else {
                    Logger.logWarning(TAG, "Campaign selector null");
                }
            }
        });
    }

    /**
     * A status change is allowed only when the current status has a definition,
     * CampaignManager.isCampaignMatched accepts that definition for this campaign, and viewType is
     * not "shared"; otherwise a toast explains it.
     */
    private void toggleStatus() {
        try {
            FilterEntity entity = statusDefinitions.get(campaign.status);
            boolean isSwitchActive = statusSwitch.isChecked();
            if (entity == null || !CampaignManager.getInstance().isCampaignMatched(entity, campaign) || campaign.viewType.equals("shared")) {
                ToastUtils.showMessage(R.string.zad__mess_not_allow_change_campaign_status);

            } else {
                campaignStatus = isSwitchActive ? 1 : 0;
                showStatusDialog();
            }
            // Both branches put the switch back to its state before the tap, so it moves only when
            // updateViews runs after a successful change. For example, with an active campaign a
            // tap unchecks the switch, campaignStatus becomes 0, the dialog opens and the switch
            // is checked again.
            statusSwitch.setChecked(!isSwitchActive);
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    /**
     * With no campaign there is nothing to fetch, so the no-data state is shown.
     */
    private void loadData() {
        if (campaign != null) {
            fetchCampaignDetail();
        } else {
            showState(ScreenStateView.ScreenState.NO_DATA);
        }
    }

    /**
     * Fills the header from campaign and campaignDetail, and is called after each fetch and each
     * status change. Any exception is logged and stops the remaining steps.
     */
    private void updateViews() {
        try {
            filters = ConfigManager.getInstance().getDefineStatusMap();
            statusDefinitions = ConfigManager.getInstance().getFilterMap("CAMPAIGN_DEFINE_STATUS");

            tvCampaignName.setText(campaign.name);
            tvDate.setText(DateFormatter.formatRange(campaign.startDate, campaign.endDate, false));

            if (campaignDetail != null) {
                // The ad count comes from campaignDetail, so it is set only after a fetch has
                // filled that field.
                adInfoView.setText(String.format(getString(R.string.zad__ads_listing),
                        String.valueOf(campaignDetail.ads.size())));
            }

            if (statusDefinitions != null && filters != null) {
                // The avatar is looked up by the campaign's type id in the type map. No image is
                // loaded when there is no entry.
                if (filters.get(campaign.filterId) != null) {
                    Picasso.get().load(filters.get(campaign.filterId).avatar).into(avatarView);
                }

                FilterEntity entity = statusDefinitions.get(campaign.status);
                if (entity != null) {
                    // The definition's color has no '#', so one is added before parsing. For
                    // example, "FF0000" becomes "#FF0000".
                    tvStatus.setTextColor(Color.parseColor("#" + entity.color));
                    tvStatus.setText(DateFormatter.format(entity.name, entity.desc));

                    // The switch mirrors the definition's active flag rather than the raw status
                    // number.
                    statusSwitch.setChecked(entity.active);
                }
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    /**
     * Creates new fragments and a new adapter on every call, and it is called after each
     * successful fetch, so a refetch rebuilds both tabs.
     */
    private void setupViewPager() {
        amountFragment = new CampaignReportFragment();
        viewsFragment = new CampaignGenderReportFragment();

        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());

        pagerAdapter.addFragment(amountFragment, getString(R.string.zad__tab_amount));
        pagerAdapter.addFragment(viewsFragment, getString(R.string.zad__tab_views));
        pagerAdapter.addIcons(normalIcons, activeIcons);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Runs after setupWithViewPager because the tabs it styles only exist after that call.
        selectTab(0);
    }

    /**
     * Does nothing if the dialog was never built or is already showing. The info view is shown
     * only when the target status is 0.
     */
    private void showStatusDialog() {
        if (confirmDialog3 != null && !confirmDialog3.isShowing()) {
            infoView.setVisibility(campaignStatus == 0 ? View.VISIBLE : View.GONE);
            confirmDialog3.show();
        }
    }

    private void fetchCampaignDetail() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new AsyncTask<Void, Void, ArrayList<ReportEntity>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showState(ScreenStateView.ScreenState.LOADING);
                }

                @Override
                protected ArrayList<ReportEntity> doInBackground(Void... voids) {
                    ArrayList<ReportEntity> arrReports = null;

                    try {
                        // These fields are written on the background thread and read later by
                        // onPostExecute and by the listeners on the UI thread.
                        campaignDetail = CampaignManager.getInstance().getCampaignDetail(campaign.id);
                        if (campaignDetail != null) {
                            // The server copy replaces the current campaign, so a stub holding
                            // only an id becomes a full campaign.
                            campaign = campaignDetail.campaign;
                            arrReports = CampaignManager.getInstance().getCampaignReports(campaign.id);
                            campaignSelectors = AdDataManager.getInstance().getCampaignSelectors();
                        }


                    } catch (Exception ex) {
                        Logger.logError(TAG, "doInBackground", ex);
                    }

                    // A null result, from a missing detail or an exception, makes onPostExecute
                    // show no-data.
                    return arrReports;
                }

                @Override
                protected void onPostExecute(ArrayList<ReportEntity> arrReports) {
                    super.onPostExecute(arrReports);

                    try {
                        if (campaignSelectors != null) {
                            // Keeps the last selector whose id matches filterId. If none matches,
                            // selectedSelector keeps its earlier value, which onNewIntent clears
                            // when it switches campaigns.
                            for (int i = 0; i < campaignSelectors.size(); i++) {
                                if (campaignSelectors.get(i).id == campaign.filterId) {
                                    selectedSelector = campaignSelectors.get(i);
                                }
                            }
                        }

                        // The create-ad button is hidden when no selector matched, when the
                        // campaign is shared, or when lockFlag is 1.
                        if (selectedSelector == null ||
                                campaign.viewType.equals("shared") ||
                                campaign.lockFlag == 1) {
                            fab.hide();
                        } else {
                            fab.show();
                        }

                        if (arrReports != null) {
                            reports = new ArrayList<>();
                            reports.clear();
                            reports.addAll(arrReports);

                            // The pager is built before the header is updated, and the report area
                            // is shown only after both are ready.
                            setupViewPager();
                            updateViews();
                            showState(ScreenStateView.ScreenState.GET_FINISH);
                        } else {
                            showState(ScreenStateView.ScreenState.NO_DATA);
                            Logger.logError(TAG, "Empty data");
                        }
                    } catch (Exception ex) {
                        Logger.logError(TAG, ex);
                        showState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.showMessage(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Returns null until a fetch succeeds or a saved list is restored.
     */
    public ArrayList<ReportEntity> getReports() {
        if (reports == null) {
            return null;
        }

        return reports;
    }

    public CampaignEntity getCampaign() {
        return campaign;
    }

    /**
     * Uses displayName, which is not the name shown in the header, and returns an empty string
     * when there is no campaign.
     */
    public String getCampaignName() {
        return campaign != null ? campaign.displayName : "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are forwarded, and only to the first CampaignReportFragment found
        // in the fragment manager.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof CampaignReportFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be added before initViews looks up its views, and setupListeners uses
        // the views initViews found, so the order of these calls matters.
        setToolbarTitle(R.string.zad__pt_campaign_detail);
        addChildLayout(R.layout.zad__activity_campaign_detail);

        initViews();
        setupStatusDialog();
        setupListeners();
        loadData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            // Replaces the current campaign only when none is loaded or CAMPAIGN_ID names another
            // one. For example, with campaign "A" open, an intent for "B" makes a stub for "B" and
            // clears the selector. An intent with no id refetches "A".
            showState(ScreenStateView.ScreenState.LOADING);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // CAMPAIGN_ID is used when no campaign is loaded yet or when it names a different
                // campaign. Otherwise the current campaign is fetched again.
                String campaignId = bundle.getString("CAMPAIGN_ID");
                setReturnToCampaignList(bundle.getBoolean("START_FROM_NOTIFICATION", false));
                if (campaign == null || (campaignId != null && !campaignId.equals(campaign.id))) {
                    selectedSelector = null;
                    campaign = new CampaignEntity();
                    campaign.id = campaignId;
                }
            }

            loadData();
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Fills only the fields that are still null, so values already set in onCreate are kept.
        if (campaign == null) {
            campaign = savedInstanceState.getParcelable("CAMPAIGN_DATA");
        }
        if (reports == null) {
            reports = savedInstanceState.getParcelableArrayList("ARR_REPORT_DATA");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the campaign again while the global reload flag is set, for example after a
        // status change.
        if (FeatureFlags.ReloadFlags.campaignsChanged) {
            fetchCampaignDetail();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The report list is saved only when a campaign exists, and it may itself be null.
        if (campaign != null) {
            outState.putParcelable("CAMPAIGN_DATA", campaign);
            outState.putParcelableArrayList("ARR_REPORT_DATA", reports);
        }
    }
}
