/*
 * Shows the custom audiences that an ad being built in CreateAdsScreen can target, lets the user
 * pick or create one, and fetches an audience-size estimate for the pick. The host activity drives
 * it: onAttach registers the fragment as the activity's loadingListener, the activity calls
 * onLoadStart once campaignDetail and adConfig are ready, and onLoadEnd when the step should be
 * closed, which writes the chosen audience's targeting back into campaignDetail. Estimates run on
 * a background AsyncTask and reach the FragmentNavigator through onAdSelected, while stored sizes
 * go through onItemSelected. Choosing a type in the dialog opens CreateNewAudienceScreen, and a
 * returned audience is put at the top of the list and selected. mAudience, mIsEstimating and
 * mea_audience_id are the state these paths share.
 */
package com.ralravel.zaloads.adview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.LocationTypeAdapter;
import com.ralravel.zaloads.adapter.TargetingAdapter;
import com.ralravel.zaloads.ui.base.LoadingFragment;
import com.ralravel.zaloads.callback.FragmentNavigator;
import com.ralravel.zaloads.callback.LoadingListener;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AudienceEstimateEntity;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.entity.LocationEntity;
import com.ralravel.zaloads.entity.MediaFolder;
import com.ralravel.zaloads.entity.Tag;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.notification.NotificationRepository;
import com.ralravel.zaloads.ui.CreateAdsScreen;
import com.ralravel.zaloads.ui.CreateNewAudienceScreen;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;

/**
 * Implements LoadingListener so the host can call onLoadStart and onLoadEnd, and reuses the
 * contentView field from LoadingFragment so its views outlive view recreation.
 */
public class TargetUserFragment extends LoadingFragment implements LoadingListener {

    /**
     * Log tag passed to every Logger call in this class.
     */
    public static final String TAG = "e";

    private ScreenStateView mStateView = null;

    private SwipeRefreshLayout mRefreshLayout = null;

    private RecyclerView mListData = null;

    /**
     * Holds the main list and its selection; onLoadEnd reads the selection back through
     * getSelectedEntity rather than trusting mAudience.
     */
    private TargetingAdapter mAdapter = null;

    /**
     * The host activity, cast in onAttach; every call on it is guarded by a null check.
     */
    private FragmentNavigator mNavigator = null;

    /**
     * Copied from the host in onLoadStart and null until then, so onLoadEnd returns early before
     * the first load.
     */
    private CampaignDetail mCampaignDetail = null;

    // UI components
    private View mLoadingView = null;

    /**
     * mLoadingView and mResultView are toggled by setLoadingVisible so that only one of them shows
     * at a time.
     */
    private View mResultView = null;

    private TextView mTxtResult = null;

    // Estimating
    private boolean mIsEstimating = false;

    /**
     * Audience currently treated as chosen; set from adapter callbacks, onLoadStart and
     * onActivityResult, and replaced by the adapter's selection in onLoadEnd.
     */
    private CustomAudienceEntity mAudience = null;

    // Campaign information
    public AdCampaign adInfo = null;
    /**
     * Stays true until onLoadStart copies isPublished; it decides whether the estimate info view
     * shows and whether onLoadEnd demands a selection.
     */
    public boolean hasOa = true;

    // add audience
    private long mea_audience_id = 0L;

    /**
     * Copied from the host's isEditMode in onLoadStart; only when true can the creation entry be
     * added to the list.
     */
    private boolean canCreateAudience = false;

    private RecyclerView audience_select_list = null;

    /**
     * Built once in setupAudienceDialog and reused; showAudienceDialog and dismissAudienceDialog
     * only toggle it.
     */
    private MaterialDialog dl_select_audience = null;

    /**
     * Adapter of the dialog list; its listener reacts only to Tag values.
     */
    private LocationTypeAdapter adp_audience = null;

    // Estimate info
    private View mInfoView = null;

    /**
     * Returns a fresh instance with no arguments; all data arrives later from the host in
     * onLoadStart.
     */
    public static Fragment buildLoadingDialog() {
        return new TargetUserFragment();
    }

    /**
     * Must run before setupListeners, which attaches a listener to adp_audience and would fail on
     * a null adapter.
     */
    private void setupAudienceDialog() {
        dl_select_audience = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.zad__listing_dialog_layout, false)
                .title(R.string.zad__dl_select_target)
                .build();

        audience_select_list = (RecyclerView) dl_select_audience.getCustomView().findViewById(R.id.zad__csv_rv_data_list);
        audience_select_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adp_audience = new LocationTypeAdapter(getActivity());
        audience_select_list.setAdapter(adp_audience);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and wired only once; on later calls the kept view is detached from
        // its old parent first, since Android throws when a view that already has a parent is
        // added again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_target_user_layout, container, false);

            // Bind UI
            bindViews();

            // Setup dialog
            setupAudienceDialog();

            // Runs last because it touches mStateView, mRefreshLayout, mAdapter and adp_audience,
            // which the two calls above create.
            setupListeners();

        } else {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }
        return contentView;
    }

    private void bindViews() {
        mStateView = (ScreenStateView) contentView.findViewById(R.id.zad__tuf_screen_state_view);

        mRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.zad__tuf_swipe_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
        // The swipe gesture starts disabled, and every state in setScreenState also sets it
        // disabled.
        mRefreshLayout.setEnabled(false);

        mListData = (RecyclerView) contentView.findViewById(R.id.zad__tuf_rv_data_list);
        mListData.setHasFixedSize(true);
        mListData.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListData.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        mAdapter = new TargetingAdapter(getActivity());
        mListData.setAdapter(mAdapter);

        // The list stays in the loading state until the host calls onLoadStart.
        setScreenState(ScreenStateView.ScreenState.LOADING);

        // UI components
        mInfoView = contentView.findViewById(R.id.zad__tuf_v_estimate_info);
        mLoadingView = contentView.findViewById(R.id.zad__tuf_v_loading);
        mResultView = contentView.findViewById(R.id.zad__tuf_v_info);
        mTxtResult = (TextView) contentView.findViewById(R.id.zad__tuf_tv_info);
    }

    private void setupListeners() {
        // Tapping the state view, for example on the no-data screen, clears the
        // NotificationRepository cache and asks the host to reload, which ends in onLoadStart
        // again.
        mStateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                NotificationRepository.getInstance().clearCache();
                setScreenState(ScreenStateView.ScreenState.LOADING);
                requestAudiences();
            }
        });

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        mAdapter.setListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int type, Object value) {
                // Type codes from TargetingAdapter: 0 opens the creation dialog, 1 estimates the
                // given audience, and any other code goes to showAudience, which then branches on
                // the audience's own type.
                if (type == 0) {
                    // Add audience
                    showAudienceDialog();

                } else if (type == 1) {
                    // Estimate the chosen audience
                    mAudience = (CustomAudienceEntity) value;

                    // A null value leaves mAudience null and starts no estimate.
                    if (mAudience == null) {
                        return;
                    }

                    estimateTargetingUsers(mAudience);

                } else {
                    // Select audience
                    showAudience((CustomAudienceEntity) value);
                }
            }
        });

        adp_audience.setListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int type, Object value) {
                // Passes the ad type, the host's tag and publish flag, and the tag id as the
                // targeting type to the creation screen.
                if (value instanceof Tag) {
                    dismissAudienceDialog();
                    Tag tag = (Tag) value;
                    Intent intent = new Intent(getActivity(), CreateNewAudienceScreen.class);
                    intent.putExtra("AD_TYPE", mCampaignDetail.ad.type);
                    intent.putExtra("AD_TAG", ((CreateAdsScreen) getActivity()).campaignSelector.tag);
                    intent.putExtra("HAS_OA", ((CreateAdsScreen) getActivity()).isPublished);
                    intent.putExtra("TARGETING_TYPE", tag.getId());
                    // Started from the activity, so the result reaches the activity first; the
                    // request code is the one onActivityResult checks.
                    getActivity().startActivityForResult(intent, ID_CREATE_AUDIENCE_REQUEST);
                }
            }
        });

    }

    /**
     * Empties the list and the NotificationRepository cache, shows the refreshing state, then asks
     * the host for fresh data.
     */
    private void refreshData() {
        if (mAdapter != null) {
            mAdapter.clearEntities();
        }
        NotificationRepository.getInstance().clearCache();
        setScreenState(ScreenStateView.ScreenState.REFRESH_DATA);
        requestAudiences();
    }

    private void requestAudiences() {
        if (getActivity() instanceof CreateAdsScreen) {
            // This LOADING state replaces any REFRESH_DATA state set just before by refreshData,
            // hiding the refresh layout again; hosts other than CreateAdsScreen get no reload.
            setScreenState(ScreenStateView.ScreenState.LOADING);
            ((CreateAdsScreen) getActivity()).loadAdBuildInfo(this);
        }
    }

    /**
     * Switches between the list container and the full-screen state view; LOADING changes neither
     * the state view's visibility nor the refreshing flag.
     */
    private void setScreenState(ScreenStateView.ScreenState state) {
        switch (state) {
            case NO_CONNECTION:
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayout.setRefreshing(false);
                mRefreshLayout.setEnabled(false);
                mStateView.setVisibility(View.VISIBLE);
                mStateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
                break;
            case NO_DATA:
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayout.setRefreshing(false);
                mRefreshLayout.setEnabled(false);
                mStateView.setVisibility(View.VISIBLE);
                mStateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                break;
            case LOADING:
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayout.setEnabled(false);
                mStateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;
            case REFRESH_DATA:
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayout.setRefreshing(true);
                mRefreshLayout.setEnabled(false);
                mStateView.setVisibility(View.GONE);
                mStateView.setViewState(ScreenStateView.ScreenState.REFRESH_DATA);
                break;
            case GET_FINISH:
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayout.setRefreshing(false);
                mRefreshLayout.setEnabled(false);
                mStateView.setVisibility(View.GONE);
                mStateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                break;
        }
    }

    private void showAudienceDialog() {
        // The isShowing checks keep the dialog from being shown twice or dismissed when it is not
        // open.
        if (dl_select_audience != null && !dl_select_audience.isShowing()) {
            dl_select_audience.show();
        }
    }

    private void dismissAudienceDialog() {
        if (dl_select_audience != null && dl_select_audience.isShowing()) {
            dl_select_audience.dismiss();
        }
    }

    /**
     * Type 1 triggers a network estimate. Type 3 shows the size already stored in total and
     * reports it to the navigator. Other types do nothing beyond updating mAudience.
     */
    private void showAudience(CustomAudienceEntity audience) {
        mAudience = audience;

        if (mAudience == null) {
            return;
        }

        int type = mAudience.type;

        switch (type) {
            case 1:
                // Auto submit to estimate
                if (getActivity() instanceof CreateAdsScreen) {
                    estimateTargetingUsers(mAudience);
                }

                break;
            case 3:
                // Audience size is already known, show it directly
                MediaFolder folder = new MediaFolder();
                if (mAudience != null && mAudience.targeting != null) {
                    folder.path = mAudience.targeting.path;
                    folder.name = mAudience.targeting.name;
                    // the total is used as the folder total, and the same value is displayed as
                    // the audience size and passed to onItemSelected.
                    folder.total = mAudience.targeting.total;
                    folder.zaloId = String.valueOf(mAudience.targeting.zaloId);
                    boolean exists = false;
                    for (Object item : mAudience.targeting.targeting.phoneList) {
                        if (item instanceof MediaFolder && folder.zaloId.equals(((MediaFolder) item).zaloId)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        mAudience.targeting.targeting.phoneList.add(folder);
                    }
                }

                // The stored total is formatted into the same hint string the network estimate
                // uses, and the loading view gives way to the result.
                mTxtResult.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience), String.valueOf(mAudience.targeting.total)));
                setLoadingVisible(false);

                if (mNavigator != null) {
                    // The total is widened to long for the navigator.
                    mNavigator.onItemSelected((long) mAudience.targeting.total, this);
                }

                break;
        }

    }

    /**
     * Estimates only type 1 audiences with nested targeting, and needs a network connection,
     * otherwise a toast shows and nothing runs.
     */
    private void estimateTargetingUsers(final CustomAudienceEntity audience) {
        try {
            if (audience == null || audience.type != 1) {
                Logger.debug(TAG, "doGetEstimateTargetingUser: custom audience null");
                return;
            }
            if (audience.targeting == null || audience.targeting.targeting == null || audience.targeting.targeting == null) {
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                ToastUtils.show(R.string.zad__mess_no_connection_1);
                return;
            }

            new AsyncTask<Void, Void, AudienceEstimateEntity>() {

                @Override
                protected AudienceEstimateEntity doInBackground(Void... params) {
                    AudienceEstimateEntity response = null;

                    try {
                        // Any exception from the request is logged and handled as a null result in
                        // onPostExecute.
                        response = AdDataManager.getInstance().estimateAudienceByLocation(audience.targeting.targeting, mCampaignDetail.ad.type);
                    } catch (Exception ex) {
                        Logger.error(TAG, "doInBackground", ex);
                    }

                    return response;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    mResultView.setVisibility(View.VISIBLE);
                    setLoadingVisible(true);

                    // Set on the UI thread before the request starts; onLoadEnd refuses to finish
                    // while it is true.
                    mIsEstimating = true;
                }

                @Override
                protected void onPostExecute(AudienceEstimateEntity estimate) {
                    super.onPostExecute(estimate);

                    try {
                        mIsEstimating = false;
                        // A null estimate shows "0" and does not notify the navigator.
                        if (estimate != null) {
                            setLoadingVisible(false);
                            // The estimate's message text is put into the hint string as it is.
                            mTxtResult.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience), estimate.message));

                            if (mNavigator != null) {
                                mNavigator.onAdSelected(estimate, TargetUserFragment.this);
                            }
                        } else {
                            mTxtResult.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience), "0"));
                            setLoadingVisible(false);
                        }
                    } catch (Exception e) {
                        // UI errors here are logged; for example getString throws once the
                        // fragment is detached.
                        Logger.error(TAG, e);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Exactly one of mLoadingView and mResultView is visible after each call.
     */
    private void setLoadingVisible(boolean show) {
        View displayView = null;
        View hideView = null;

        if (show) {
            displayView = mLoadingView;
            hideView = mResultView;
        } else {
            displayView = mResultView;
            hideView = mLoadingView;
        }

        displayView.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadStart() {
        if (getActivity() instanceof CreateAdsScreen) {
            // Takes a snapshot of the host's campaign, ad config, publish flag and edit flag;
            // later changes on the host are seen only after the next load.
            mCampaignDetail = ((CreateAdsScreen) getActivity()).campaignDetail;
            adInfo = ((CreateAdsScreen) getActivity()).adConfig;
            hasOa = ((CreateAdsScreen) getActivity()).isPublished;
            canCreateAudience = ((CreateAdsScreen) getActivity()).isEditMode;
            // Check hasOa and show hidden for estimate information view
            if (hasOa) {
                mInfoView.setVisibility(View.VISIBLE);
            } else {
                mInfoView.setVisibility(View.GONE);
            }

            // With no campaign detail or no audience list, the no-data state is shown and the list
            // stays empty.
            if (mCampaignDetail == null || mCampaignDetail.viewData.customAudiences == null) {
                setScreenState(ScreenStateView.ScreenState.NO_DATA);

            } else {
                // Add selection item
                CustomAudienceEntity selection = adInfo.audienceTarget;
                // The ad's own audienceTarget becomes the selection entry and is forced to type 1,
                // so it is estimated from its location targeting.
                selection.type = 1;
                mAudience = selection;

                // Map to audience to data list
                ArrayList<CustomAudienceEntity> audiences = AdRepository.getInstance().sortCustomAudiences(mCampaignDetail.viewData.customAudiences, false);

                // Offer audience creation when allowed and no audience is chosen yet
                if (canCreateAudience) {
                    // A customAudienceId of 0 means the campaign has no audience yet. Only then is the
                    // creation entry put at index 0 of the list.
                    if (mCampaignDetail.ad.settings.targeting.customAudienceId == 0L) {
                        // Add audience creation
                        CustomAudienceEntity create = AdRepository.getInstance().buildCustomAudience(getActivity(), mCampaignDetail);
                        if (audiences != null && create != null) {
                            audiences.add(0, create);
                        }
                    }
                }

                Logger.debug(TAG, "Website has OA " + hasOa);
                // The selection entry, the ad config and the sorted list are handed to the adapter
                // together.
                mAdapter.setData(selection, adInfo, audiences, hasOa);

                // If has new audience
                if (mea_audience_id != 0) {
                    mAdapter.selectById(mea_audience_id);
                    mAudience = mAdapter.getSelectedEntity();
                } else {
                    mAdapter.selectById(mCampaignDetail.ad.settings.targeting.customAudienceId);
                }

                setScreenState(ScreenStateView.ScreenState.GET_FINISH);

                // Without an OA the selection's location is reset to a new LocationEntity before
                // the automatic estimate in showAudience.
                if (getActivity() instanceof CreateAdsScreen) {
                    // If website don't have OA
                    if (!hasOa) {
                        selection.targeting.targeting.location = new LocationEntity();
                    }

                    // Auto submit to estimate
                    showAudience(mAdapter.getSelectedEntity());
                }
            }
        }
    }

    @Override
    public void onLoadEnd() {
        // Refuses to finish while an estimate is running; the toast text depends on whether the
        // info view is showing.
        if (mIsEstimating) {
            ToastUtils.show(mInfoView.getVisibility() == View.VISIBLE ? R.string.zad__mess_estimating_targeting_user : R.string.zad__mess_estimating_price);
            return;
        }

        // When the site has an OA, an audience must be chosen; without one this check is skipped.
        if (hasOa && mAudience == null) {
            ToastUtils.show(R.string.zad__mess_select_audience_targeting);
            return;
        }

        // Before the first onLoadStart there is nothing to write back, so it returns without
        // notifying the navigator.
        if (mCampaignDetail == null) {
            return;
        }

        // The adapter's selection is the final answer here and replaces whatever mAudience held.
        mAudience = mAdapter.getSelectedEntity();

        // Type 1 replaces the whole targeting object, type 3 only replaces its phoneList, and
        // other types keep the campaign's targeting.
        switch (mAudience.type) {
            case 1:
                mCampaignDetail.ad.settings.targeting = mAudience.targeting.targeting;
                break;
            case 3:
                mCampaignDetail.ad.settings.targeting.phoneList = mAudience.targeting.targeting.phoneList;
                break;
        }

        // The audience id is copied for every type, after the targeting object above may have been
        // swapped.
        mCampaignDetail.ad.settings.targeting.customAudienceId = mAudience.customAudienceId;

        if (mNavigator != null) {
            // Tells the navigator the step is done, with an empty string as the second argument.
            mNavigator.onResult(this, "");
        }
    }

    /**
     * Request code shared by the startActivityForResult call and the check in onActivityResult.
     */
    private static final int ID_CREATE_AUDIENCE_REQUEST = 1009;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the creation request is handled; the new audience comes as the
        // "AUDIENCE_DATA" parcelable.
        if ((resultCode == Activity.RESULT_OK && requestCode == ID_CREATE_AUDIENCE_REQUEST)) {
            try {
                CustomAudienceEntity entity = data.getExtras().getParcelable("AUDIENCE_DATA");
                entity.type = 1;

                if (entity != null) {
                    // Remembered so that the next onLoadStart selects this audience again.
                    mea_audience_id = entity.customAudienceId;
                    if (mCampaignDetail != null && mCampaignDetail.viewData != null && mCampaignDetail.viewData.customAudiences != null) {
                        // Put first in both the campaign's list and the adapter, then estimated
                        // and selected.
                        mCampaignDetail.viewData.customAudiences.add(0, entity);

                        if (mAdapter != null) {
                            mAdapter.insertEntity(entity);
                            estimateTargetingUsers(entity);

                            mAdapter.selectById(entity.customAudienceId);
                            mAudience = entity;
                        }
                    }
                }

            } catch (Exception ex) {
                // Failures such as missing extras are only logged, and the list stays as it was.
                Logger.error(TAG, ex);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentNavigator, or this cast throws a ClassCastException.
        mNavigator = (FragmentNavigator) context;
        // Set interface
        if (getActivity() instanceof CreateAdsScreen) {
            ((CreateAdsScreen) context).loadingListener = this;
        }
    }

}
