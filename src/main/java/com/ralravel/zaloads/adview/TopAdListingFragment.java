/*
 * Shows one ad campaign's header (name, date range, category avatar, status text and an on/off
 * switch) above a list of its top ads merged with report figures for the campaign's date range.
 * onCreateView inflates the layout once and runs initViews, setListeners and loadData in that
 * order. initViews reads the campaign from the activity intent, and loadData binds the header and
 * starts a background load whose result drives updateViewState. The campaign field is shared by
 * that load, the header binding and the status flow: a switch tap goes through toggleStatus, a
 * confirmation dialog and updateCampaignStatus, which writes the new status back and rebinds.
 * Swipe-to-refresh and taps on the state view both call reloadData.
 */
package com.ralravel.zaloads.adview;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.TopAdsAdapter;
import com.ralravel.zaloads.ui.base.LoadingFragment;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.entity.CampaignDetailEntity;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.entity.TopAdEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.TopAdDetailScreen;
import com.ralravel.zaloads.uicomponent.CircleImageView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TopAdListingFragment extends LoadingFragment {

    private static final String TAG = "j";

    // view component
    private SwipeRefreshLayout refreshLayout = null;
    private TextView campaignName = null;
    private CircleImageView avatar = null;
    private TextView date = null;
    private TextView status = null;
    private SwitchCompat statusSwitch = null;
    private TopAdsAdapter adapter = null;
    private RecyclerView recyclerView = null;
    private ScreenStateView stateView = null;

    /**
     * Set once in initViews and later replaced by the full campaign from getCampaignDetail or
     * changed in status by updateCampaignStatus; when null, loadData shows NO_DATA and nothing is
     * fetched.
     */
    private CampaignEntity campaign = null;
    /**
     * True while campaign is a placeholder holding only an id; loadTopAds clears it only once the
     * detail fetch returns a campaign.
     */
    private boolean fillCampaign = false;
    /**
     * Both maps are reloaded on every bindCampaignInfo call; categoryMap is keyed by
     * campaign.filterId and statusMap by campaign.status, and toggleStatus reads statusMap, so it
     * relies on an earlier bind.
     */
    private HashMap<Integer, FilterEntity> categoryMap = null;
    private HashMap<Integer, FilterEntity> statusMap = null;

    /**
     * Without a network the state view shows NO_CONNECTION and no task is started; otherwise
     * LOADING is shown before the background work begins.
     */
    private void loadTopAds() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            final AsyncTask<Void, Void, ArrayList<TopAdEntity>> loadTrackTask = new AsyncTask<Void, Void, ArrayList<TopAdEntity>>() {
                @Override
                protected ArrayList<TopAdEntity> doInBackground(final Void... params) {
                    ArrayList<TopAdEntity> ads = null;
                    try {
                        // Fills a placeholder first, so the ads query below always gets a complete
                        // campaign, including the start and end dates used for reports.
                        if (campaign != null && fillCampaign) {
                            CampaignDetailEntity detail = CampaignManager.getInstance().getCampaignDetail(campaign.id);
                            if (detail != null) {
                                campaign = detail.campaign;
                                fillCampaign = false;
                            }
                        }
                        // If the detail fetch returned null or threw, fillCampaign is still true,
                        // ads stays null and onPostExecute shows NO_DATA; e.g. an id with no
                        // detail on the server ends there.
                        if (campaign != null && !fillCampaign) {
                            ads = AdRepository.getInstance().getTopAdsByCampaign(campaign.id);
                            // Reports are fetched only for a non-empty ad list, so an empty list
                            // skips the second network call.
                            if (ads != null && ads.size() != 0) {
                                HashMap<String, ReportEntity> reportMap =
                                        CampaignManager.getInstance().getReportsByCampaign(campaign.id, campaign.startDate, campaign.endDate);
                                ads = AdRepository.getInstance().mixTopAdWithReport(ads, reportMap);
                            }
                        }

                    } catch (final Exception e) {
                        Logger.logError(TAG, "doInBackground", e);
                    }
                    // Null covers both a failure logged above and a placeholder that could not be
                    // filled.
                    return ads;
                }

                @Override
                protected void onPostExecute(final ArrayList<TopAdEntity> value) {
                    super.onPostExecute(value);
                    try {
                        // Null and empty results are treated alike and lead to NO_DATA.
                        if (value == null || value.size() <= 0) {
                            updateViewState(ScreenStateView.ScreenState.NO_DATA);
                            Logger.logMessage(TAG, "Empty data");
                        }
                        else {
                            // Rebinds the header because doInBackground may have replaced a
                            // placeholder campaign with the full one.
                            bindCampaignInfo();
                            adapter.setItems(value);
                            updateViewState(ScreenStateView.ScreenState.GET_FINISH);
                        }
                    } catch (final Exception e) {
                        Logger.logException(TAG, e);
                        updateViewState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    updateViewState(ScreenStateView.ScreenState.LOADING);
                }
            };
            // From API level 11 the task runs on the shared thread pool, so it runs in parallel
            // with other AsyncTasks instead of waiting in the serial queue that execute() uses
            // there.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                loadTrackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                loadTrackTask.execute();
            }
        } else {
            updateViewState(ScreenStateView.ScreenState.NO_CONNECTION);
        }
    }

    /**
     * Sends the status change in the background; status is the value chosen in toggleStatus, 1 for
     * on and 0 for off.
     */
    private void updateCampaignStatus(final String campaignId, final int status) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            final AsyncTask<Void, Void, Integer> loadTrackTask = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(final Void... params) {
                    // -1 marks failure; it stays -1 when changeStatus throws, and onPostExecute
                    // then leaves the campaign unchanged.
                    int st = -1;
                    try {
                        st = CampaignManager.getInstance().changeStatus(campaignId, status);
                    } catch (final Exception e) {
                        Logger.logError(TAG, "doInBackground", e);
                    }
                    return st;
                }

                @Override
                protected void onPostExecute(final Integer value) {
                    super.onPostExecute(value);
                    try {
                        // On -1 or a null campaign the status is not updated here. The list is
                        // shown again with the previous status.
                        if (campaign != null && value != -1) {
                            campaign.status = value;
                            // Flags that the campaign data changed; this fragment only sets it
                            // here.
                            FeatureFlags.ReloadFlags.campaignsChanged = true;
                            bindCampaignInfo();
                            // Rebinding sets the switch from the new status's active flag, which
                            // is the point where the change becomes visible.
                            updateViewState(ScreenStateView.ScreenState.GET_FINISH);
                        } else {
                            updateViewState(ScreenStateView.ScreenState.GET_FINISH);
                        }
                    } catch (final Exception e) {
                        Logger.logException(TAG, e);
                        updateViewState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    updateViewState(ScreenStateView.ScreenState.LOADING);
                }
            };
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                loadTrackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                loadTrackTask.execute();
            }
        } else {
            ToastUtils.showToast(R.string.zad__mess_no_connection);
        }
    }

    /**
     * LOADING and REFRESH_DATA return early and skip the final setRefreshing(false), so
     * REFRESH_DATA keeps the swipe spinner running; every other state falls through and stops it.
     */
    private void updateViewState (final ScreenStateView.ScreenState state) {
        switch (state) {
            case LOADING: {
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
            }
            return;

            case NO_DATA: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                // NO_DATA and NO_CONNECTION hide the state icon, while LOADING and the default
                // case leave it as it was.
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                refreshLayout.setVisibility(View.GONE);
            }
            break;

            case NO_CONNECTION: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
                refreshLayout.setVisibility(View.GONE);
            }
            break;

            case REFRESH_DATA: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(true);
            }
            return;

            case GET_FINISH: {
                // GET_FINISH is the only state that shows the list and hides the state view.
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                refreshLayout.setVisibility(View.VISIBLE);
            }
            break;

            default: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                refreshLayout.setVisibility(View.GONE);
            }
            break;
        }

        refreshLayout.setRefreshing(false);
    }

    private void initViews() {
        // The extras come from the hosting activity's intent, so this fragment depends on that
        // activity having been started with CAMPAIGN_DATA or CAMPAIGN_ID.
        final Bundle bundle = getActivity().getIntent().getExtras();
        // The campaign is set only when the activity intent carries extras. setListeners and
        // loadData use these fields right after this.
        if (bundle != null) {
            campaign = (CampaignEntity) bundle.getParcelable("CAMPAIGN_DATA");
            // Without the parcel (opened from a notification) a placeholder holding only
            // CAMPAIGN_ID is built, and loadTopAds fills in the rest from the server.
            if (campaign == null && bundle.getString("CAMPAIGN_ID") != null) {
                campaign = new CampaignEntity();
                campaign.id = bundle.getString("CAMPAIGN_ID");
                fillCampaign = true;
            }
        }
        // contentView must already be inflated; onCreateView inflates it right before calling
        // this.
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.zad__tads_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
        campaignName = (TextView) contentView.findViewById(R.id.zad__tads_tv_campaign_name);
        avatar = (CircleImageView) contentView.findViewById(R.id.zad__tads_iv_avatar);
        statusSwitch = (SwitchCompat) contentView.findViewById(R.id.zad__tads_sc_status);
        date = (TextView) contentView.findViewById(R.id.zad__tads_tv_date);
        status = (TextView) contentView.findViewById(R.id.zad__tads_tv_status);
        statusSwitch = (SwitchCompat) contentView.findViewById(R.id.zad__tads_sc_status);
        stateView = (ScreenStateView) contentView.findViewById(R.id.zad__tads_v_state_view);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.zad__tads_rv_campaign_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new TopAdsAdapter(getActivity());
        // The list keeps a fixed size while items change, and each row gets a vertical divider.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe clears the list and reloads both the campaign and its ads.
                reloadData();
            }
        });

        adapter.setClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(final int pos, final Object object) {
                // The adapter passes the tapped item as an Object; a non-null one is cast to
                // TopAdEntity and its adId is sent to the detail screen as AD_ID.
                if (object != null) {
                    final TopAdEntity ad = (TopAdEntity) object;
                    if (ad != null) {
                        final Intent intent = new Intent(getActivity(), TopAdDetailScreen.class);
                        intent.putExtra("AD_ID", ad.adId);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });

        // A click listener is used rather than a checked-change listener, so setChecked calls made
        // in code, such as in bindCampaignInfo or toggleStatus, do not start a status change.
        statusSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStatus();
            }
        });

        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                // A tap on the state view, for example on NO_CONNECTION, retries the same way a
                // swipe does.
                reloadData();
            }
        });

    }

    /**
     * The request is sent only from the positive button; cancelling or dismissing the dialog does
     * nothing, and the switch keeps the state toggleStatus restored.
     */
    private void confirmStatusChange(final int status) {
        try {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.zad__dl_info)
                    .content(R.string.zad__dc_confirm_change_campaign_status)
                    .positiveText(R.string.zad__btn_ok)
                    .negativeText(R.string.zad__btn_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The network is checked again at confirm time because the connection
                            // may have dropped while the dialog was open.
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                updateCampaignStatus(String.valueOf(campaign.id), status);
                            } else {
                                ToastUtils.showToast(R.string.zad__mess_no_connection);
                            }
                        }
                    }).build().show();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * By the time the click listener runs the switch has already flipped, so isChecked is the
     * requested state; e.g. a tap on a switch that was off gives isChecked true and asks to
     * confirm status 1.
     */
    private void toggleStatus() {
        try {
            FilterEntity filter = statusMap.get(campaign.status);
            boolean isChecked = statusSwitch.isChecked();
            // The change is allowed only when the campaign matches its current status filter; a
            // null filter, or a null statusMap that throws here, ends in the toast or the logged
            // exception.
            boolean isMatch = CampaignManager.getInstance().isCampaignMatched(filter, campaign);
            if (isMatch) {
                confirmStatusChange(isChecked ? 1 : 0);
            } else {
                ToastUtils.showToast(R.string.zad__mess_not_allow_change_campaign_status);
            }
            // keep the previous state until the server confirms the change
            statusSwitch.setChecked(isChecked ? false : true);
        } catch (final Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Clears the list and the repository cache before loading again, so a refresh starts from
     * empty.
     */
    private void reloadData() {
        try {
            if (adapter != null) {
                adapter.clearItems();
            }
            AdRepository.getInstance().clearCache();
            loadData();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    private void loadData() {
        // Binds the header before the load so name and dates show while ads are loading; for a
        // placeholder campaign they are filled on the second bind in onPostExecute.
        if (campaign != null) {
            bindCampaignInfo();
            loadTopAds();
        } else {
            updateViewState(ScreenStateView.ScreenState.NO_DATA);
        }
    }

    /**
     * Any failure here, such as a null campaign or a bad colour, is logged and leaves the header
     * partly bound.
     */
    private void bindCampaignInfo() {
        try {
            categoryMap =  ConfigManager.getInstance().getDefineStatusMap();
            statusMap = ConfigManager.getInstance().getFilterMap("CAMPAIGN_TOP_CATE_DEFINE_STATUS");
            campaignName.setText(campaign.name);
            date.setText(DateFormatter.formatRange(campaign.startDate, campaign.endDate, false));

            // Avatar, status text and switch are set only when both maps were loaded; name and
            // dates are set regardless.
            if (statusMap != null && categoryMap != null) {
                FilterEntity category = categoryMap.get(campaign.filterId);
                if (category != null) {
                    Picasso.get()
                            .load(categoryMap.get(campaign.filterId).avatar)
                            .into(avatar);
                }

                FilterEntity status = statusMap.get(campaign.status);
                if (status != null) {
                    // The stored colour has no leading hash, so e.g. "3F51B5" becomes "#3F51B5"; a
                    // value Color.parseColor rejects throws and is caught below.
                    this.status.setTextColor(Color.parseColor("#" + status.color));
                    this.status.setText(DateFormatter.format(status.name, status.desc));
                    // The switch reflects the status's active flag, not a raw on/off value of
                    // campaign.status.
                    statusSwitch.setChecked(status.active);
                }
            }
        } catch (final Exception e) {
            Logger.logException(TAG, e);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so views, listeners and the first load
        // are set up only once.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_top_ads_listing, container, false);
            initViews();
            setListeners();
            loadData();
        } else {
            // A reused view may still be attached to its old container, and adding a view that
            // already has a parent throws, so it is detached first.
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }

        return contentView;
    }
}
