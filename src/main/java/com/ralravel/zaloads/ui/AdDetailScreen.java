/*
 * Shows one ad's details in an activity: it reads the ad id and type from the launching intent,
 * loads the ad and its campaign detail on a background task, and fills in status, targeting,
 * pricing, file, category and a rendered web preview. fetchAdDetail sets the ad and adDetail
 * fields, then calls bindAdDetail. bindAdDetail calls bindStatusInfo, which calls showAdActions to
 * rebuild the confirm dialog and the overflow action list. A click on the status switch goes
 * through toggleAdStatus to a confirm dialog and then changeAdStatus, which reloads the whole ad
 * on success. setScreenState swaps between the state view and the content and records viewState,
 * which the load and edit paths read. Views are looked up in initDialogs, which must run before
 * listeners are bound or data arrives.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.entity.AdEntity;
import com.ralravel.zaloads.entity.AdPriceEntity;
import com.ralravel.zaloads.entity.AdRequest;
import com.ralravel.zaloads.entity.AdTemplate;
import com.ralravel.zaloads.entity.AdsStatus;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.IndexedText;
import com.ralravel.zaloads.entity.IntPair;
import com.ralravel.zaloads.entity.LimitKindItem;
import com.ralravel.zaloads.entity.MediaFile;
import com.ralravel.zaloads.entity.MetricConfig;
import com.ralravel.zaloads.entity.OptionItem;
import com.ralravel.zaloads.entity.TargetingEntity;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.listener.EntityCallback;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.cache2.AdTemplateRenderer;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.ui.baseui.NotificationActivity;
import com.ralravel.zaloads.uicomponent.ActionDialog;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.uicomponent.CircleImageView;
import com.ralravel.zaloads.uicomponent.InfoTextView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.viewcontructors.BidAdInfoView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdDetailScreen extends NotificationActivity {
    private final static String TAG = AdDetailScreen.class.getSimpleName();

    // region Field

    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * Overlay that shows loading, empty and no-connection states in place of the content, and
     * reloads the ad when tapped.
     */
    private ScreenStateView screenStateView = null;

    /**
     * Id of the ad being shown, read from the "AD_ID" extra. Zero means no ad was given, and the
     * screen shows the no-data state.
     */
    private long adId = 0;
    /**
     * Ad kind from the "AD_TYPE" extra. bindAdDetail switches on it, and only STANDARD and OFFER
     * fill the campaign row.
     */
    private AdConstants.AdType adType = null;
    /**
     * Ad last loaded by fetchAdDetail. reloadAd sets it to null, so it stays null while a reload
     * is in flight or after one fails.
     */
    private AdEntity ad = null;
    /**
     * State last passed to setScreenState. fetchAdDetail reads it to keep the pull-to-refresh
     * spinner, and the edit action reads it to refuse while still loading.
     */
    private ScreenState viewState;

    /**
     * Ad-type filters from ConfigManager, keyed by ad.type. bindStatusInfo takes the avatar image
     * from them.
     */
    private HashMap<Integer, FilterEntity> adTypeFilters = null;
    /**
     * Status filters keyed by status id. They give the colour, label and switch state, and tell
     * toggleAdStatus whether the current status may be changed.
     */
    private HashMap<Integer, FilterEntity> statusFilters = null;
    /**
     * Status overrides keyed by "extendStatus_status". For example, extendStatus 1 and status 3
     * give the key "1_3".
     */
    private HashMap<String, AdsStatus> dependMap = null;
    /**
     * Call-to-action entries keyed by ad.action. The entry name becomes the CTA text of the
     * rendered preview.
     */
    private HashMap<Integer, LimitKindItem> sourceMap = null;

    private AdWebView webView = null;

    private SwitchCompat statusSwitch = null;
    private TextView messageView = null;

    private MenuItem moreMenuItem = null;

    /**
     * Campaign detail fetched together with the ad. It supplies the file id, categories, target
     * URL, campaign type and the modified flag that decides whether editing is offered.
     */
    private CampaignDetail adDetail = null;

    /**
     * Confirm dialog for a status change. showAdActions rebuilds it on each status bind, and
     * showConfirmDialog shows it.
     */
    private MaterialDialog confirmDialog2 = null;
    /**
     * Info block inside the confirm dialog. showConfirmDialog shows it only when newStatus is 5.
     */
    private View dialogInfoView = null;

    /**
     * Overflow action list, rebuilt in showAdActions and opened from the more menu item.
     */
    private ActionDialog actionDialog = null;

    // endregion

    private MetricConfig priceTier;
    /**
     * Selector found for ad.extendType. It must be non-null for the edit action to open
     * CreateAdsScreen, and it also decides whether the more menu item is shown.
     */
    private CampaignSelectorEntity campaignSelector;

    //Ui
    private View basicInfoView = null;
    private InfoTextView ageRangeView = null;
    private InfoTextView genderView = null;
    private InfoTextView locationView = null;
    private InfoTextView platformView = null;

    private TextView adNameView;
    private TextView dateView;
    private TextView statusView;
    private CircleImageView avatarView;

    private InfoTextView campaignView = null;
    private InfoTextView impressionView = null;
    private InfoTextView priceView = null;
    private InfoTextView fileNameView = null;
    private InfoTextView phoneListCountView = null;
    private InfoTextView estimatePriceView = null;
    private InfoTextView fileView = null;
    private InfoTextView categoryView = null;
    private View normalTargetingView = null;
    private View phoneTargetingView = null;
    private TextView sourceLinkView;
    private View sourceLinkContainer = null;

    /**
     * Bid-specific info panel. It replaces basicInfoView when the ad is a bid ad that has extras.
     */
    private BidAdInfoView bidInfoView = null;


    // region Construction
    private void setScreenState(ScreenState screenState) {
        // Stores the state first so later code can read it, then shows either the content
        // (GET_FINISH, REFRESH_DATA) or the state overlay. REFRESH_DATA keeps the list visible
        // with the swipe spinner running, while LOADING hides it. NO_CONNECTION uses the same
        // message and view state as NO_DATA, and the default branch behaves like LOADING.
        viewState = screenState;
        switch (screenState) {
            case LOADING:
                swipeRefresh.setVisibility(View.GONE);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setMessage("");
                screenStateView.setViewState(ScreenState.LOADING);
                break;
            case GET_FINISH:
                swipeRefresh.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                screenStateView.setVisibility(View.GONE);
                screenStateView.setViewState(ScreenState.GET_FINISH);
                break;
            case REFRESH_DATA:
                swipeRefresh.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(true);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setMessage("");
                screenStateView.setViewState(ScreenState.LOADING);
                break;
            case NO_DATA:
                swipeRefresh.setVisibility(View.GONE);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setIconVisible(View.GONE);
                screenStateView.setMessage(R.string.zad__mess_no_campaign);
                screenStateView.setViewState(ScreenState.NO_DATA);
                break;
            case NO_CONNECTION:
                swipeRefresh.setVisibility(View.GONE);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setMessage(R.string.zad__mess_no_campaign);
                screenStateView.setIconVisible(View.GONE);
                screenStateView.setViewState(ScreenState.NO_DATA);
                break;
            default:
                swipeRefresh.setVisibility(View.GONE);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setMessage("");
                screenStateView.setViewState(ScreenState.LOADING);
                break;
        }
    }

    /**
     * Sends newStatus for the given ad id on a thread-pool task. The id is passed as text because
     * the repository call takes a string.
     */
    private void changeAdStatus(final String adId) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The result is a status id, with -1 meaning the request threw. On -1 onPostExecute
            // ends the loading state without changing the ad.
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... voids) {
                    int result = -1;
                    try {
                        // newStatus is read on the background thread. It holds the value
                        // toggleAdStatus picked before the confirm dialog was shown.
                        result = AdRepository.getInstance().changeAdStatus(adId, newStatus);
                    } catch (Exception e) {
                        Logger.error(TAG, "doInBackground", e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Integer statusId) {
                    super.onPostExecute(statusId);
                    try {
                        // On success the status is stored locally and both reload flags are
                        // raised, then reloadAd fetches fresh data so the label, colour and switch
                        // come from the server. reloadAd clears ad, so the local status assignment
                        // does not outlive that reload.
                        if (ad != null && statusId != -1) {
                            ad.status = statusId;
                            FeatureFlags.ReloadFlags.adsChanged = true;
                            FeatureFlags.ReloadFlags.campaignsChanged = true;
                            reloadAd();
                        } else {
                            // A failed request leaves the ad unchanged and only ends the loading
                            // state. If no ad was loaded, the screen falls back to the no-data
                            // state.
                            setScreenState(ad != null ? ScreenState.GET_FINISH : ScreenState.NO_DATA);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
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
            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Status chosen by toggleAdStatus and sent by changeAdStatus once the user confirms. It is 5
     * when the switch was turned off and 4 when it was turned on.
     */
    private int newStatus;

    private void initDialogs() {
        try {

            // Swipe, state and switch views are found before the extras are checked, so
            // setScreenState and bindListeners can use them even when the screen ends in the
            // no-data state.
            swipeRefresh = findViewById(R.id.zad__ada_swipe_refresh_view);
            swipeRefresh.setColorSchemeResources(R.color.zad__colorPrimary);
            screenStateView = findViewById(R.id.zad__ada_ssv);
            statusSwitch = findViewById(R.id.zad__ada_sc_status);

            Bundle bundle = getIntent().getExtras();

            if (bundle == null) {
                setScreenState(ScreenState.NO_DATA);
                return;
            }

            // A missing "AD_ID" reads as 0 and is caught just below. A missing "AD_TYPE" leaves
            // adType null.
            adId = bundle.getLong("AD_ID");
            adType = (AdConstants.AdType) bundle.getSerializable("AD_TYPE");
            // Tells the base activity whether to return to the campaign list, based on whether the
            // screen was opened from a notification.
            boolean fromNoti = bundle.getBoolean("START_FROM_NOTIFICATION", false);
            setReturnToCampaignList(fromNoti);

            // Returning here skips the remaining view lookups and config maps, so those fields
            // stay null for an intent without an ad id.
            if (adId == 0) {
                setScreenState(ScreenState.NO_DATA);
                return;
            }

            // region findViewById
            sourceLinkContainer = findViewById(R.id.zad__ada_v_source_link);
            basicInfoView = findViewById(R.id.zad__ada_v_basic_ad_info);
            bidInfoView = findViewById(R.id.zad__ada_v_bid_info_view);

            adNameView = findViewById(R.id.zad__ada_tv_ad_name);
            avatarView = findViewById(R.id.zad__ada_iv_avatar);
            sourceLinkView = findViewById(R.id.zad__ada_tv_source_link);
            dateView = findViewById(R.id.zad__ada_tv_date);
            statusView = findViewById(R.id.zad__ada_tv_status);
            messageView = findViewById(R.id.zad__ada_tv_message);

            // The four config maps are read once per activity instance. onNewIntent reuses them
            // without reading them again.
            adTypeFilters = ConfigManager.getInstance().getAdsTypeMap();
            statusFilters = ConfigManager.getInstance().getFilterMapByName("ADS_DEFINE_STATUS");
            dependMap = ConfigManager.getInstance().getAdsDependMap("ADS_DEFINE_DEPEND");
            sourceMap = ConfigManager.getInstance().getCtaDefineMap();

            webView = findViewById(R.id.zad__ada_web_view);
            estimatePriceView = findViewById(R.id.zad__ada_itv_estimate_price);
            ageRangeView = findViewById(R.id.zad__ada_itv_age_range);
            genderView = findViewById(R.id.zad__ada_itv_gender);
            locationView = findViewById(R.id.zad__ada_itv_location);
            platformView = findViewById(R.id.zad__ada_itv_platform);
            campaignView = findViewById(R.id.zad__ada_itv_campaign);
            impressionView = findViewById(R.id.zad__ada_itv_impression);
            priceView = findViewById(R.id.zad__ada_itv_price);
            fileNameView = findViewById(R.id.zad__ada_itv_file_name);
            phoneListCountView = findViewById(R.id.zad__ada_itv_phone_list_count);
            fileView = findViewById(R.id.zad__ada_itv_file);
            categoryView = findViewById(R.id.zad__ada_itv_category);
            normalTargetingView = findViewById(R.id.zad__ada_v_normal_targeting);
            phoneTargetingView = findViewById(R.id.zad__ada_v_phone_targeting);

            // endregion
        } catch (Exception ex) {
            Logger.error(TAG, ex);
            setScreenState(ScreenState.NO_DATA);
        }
    }

    private void bindListeners() {
        // With no network, the spinner is stopped here and reloadAd then shows the no-connection
        // toast. With a network, the REFRESH_DATA state stops fetchAdDetail from switching to the
        // full loading overlay.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetworkUtils.isNetworkAvailable(AdDetailScreen.this)) {
                    setScreenState(ScreenState.REFRESH_DATA);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
                reloadAd();
            }
        });

        screenStateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                reloadAd();
            }
        });

        // A click, not a checked-change listener, so the setChecked calls during binding and in
        // toggleAdStatus do not trigger a status change.
        statusSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAdStatus();
            }
        });
    }

    private void toggleAdStatus() {
        try {
            // Throws, and is logged by the catch, when ad is null, for example during a reload.
            // The switch then keeps the value the click gave it.
            FilterEntity filterEntity = statusFilters.get(ad.status);
            boolean checked = statusSwitch.isChecked();

            // A change is offered only when the ad's member id, as text, equals the stored access
            // token, the current status filter is enabled, and the ad is not a bid ad.
            if (String.valueOf(ad.memberId).equals(UserProfileManager.getInstance().getAccessToken())
                    && AdRepository.getInstance().isFilterEnabled(filterEntity) && !ad.isBidAd) {
                // The switch has already flipped by the time of the click, so checked is the
                // requested state. Off maps to 5 and on maps to 4.
                if (!checked) {
                    newStatus = 5;
                } else {
                    newStatus = 4;
                }
                showConfirmDialog();
            } else {
                ToastUtils.showToast(R.string.zad__mess_not_allow_change_ad_status);
                statusSwitch.setChecked(!checked);
            }
            // Sets the switch back to its value before the click in both branches, so it shows the
            // real status until a confirmed change reloads the ad.
            statusSwitch.setChecked(!checked);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Builds the confirm dialog and the action list from the current ad and adDetail. index is the
     * status filter index: only index 6, together with an owned ad that has a positive booking id,
     * adds the survey action.
     */
    private void showAdActions(int index) {
        confirmDialog2 = new MaterialDialog.Builder(this)
                .title(R.string.zad__dl_info)
                .customView(R.layout.zad__confirm_change_ad_status_dialog_layout, false)
                .positiveText(R.string.zad__btn_ok)
                .negativeText(R.string.zad__btn_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        if (NetworkUtils.isNetworkAvailable(AdDetailScreen.this)) {
                            changeAdStatus(String.valueOf(ad.adId));
                        } else {
                            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
                        }
                    }
                })
                .build();

        // The info block is looked up now so showConfirmDialog can toggle it without searching the
        // dialog's layout each time.
        dialogInfoView = confirmDialog2.getCustomView().findViewById(R.id.zad__ccd_v_info);

        actionDialog = new ActionDialog(this).build();
        actionDialog.setSearchVisible(false);
        ArrayList<IndexedText> indexes = new ArrayList<>();
        if (ad != null && String.valueOf(ad.memberId).equals(UserProfileManager.getInstance().getAccessToken()) && ad.adtimaBookingId > 0 && index == 6) {
            indexes.add(new IndexedText(110002, getString(R.string.zad__tv_survey_ad)));
        }

        // Editing is offered only to the owner of a non-bid ad whose detail has been loaded and
        // whose modified flag is not 1.
        if (ad != null && String.valueOf(ad.memberId).equals(UserProfileManager.getInstance().getAccessToken()) && !ad.isBidAd) {
            if (adDetail != null && adDetail.ad != null && adDetail.ad.modified != 1) {
                indexes.add(new IndexedText(110001, getString(R.string.zad__pt_edit_ads)));
            }
        }

        // The more menu item is shown exactly when at least one action was added. This is the last
        // visibility decision in a load pass.
        if (moreMenuItem != null && indexes.size() != 0) {
            moreMenuItem.setVisible(true);
        } else if (moreMenuItem != null) {
            moreMenuItem.setVisible(false);
        }

        actionDialog.setItems(indexes);

        actionDialog.setSortOption(new EntityCallback() {
            @Override
            public void onEntityLoaded(IndexedText data) {
                // 110001 and 110002 are the action ids assigned above. Any other id just closes
                // the dialog.
                switch (data.index) {
                    case 110001:
                        // Editing needs the screen to have finished loading. Without a campaign
                        // selector nothing happens, not even a toast.
                        if (viewState != null && viewState != ScreenState.LOADING) {
                            if (campaignSelector != null) {
                                // onPause dismisses the loading dialog once the edit screen
                                // starts.
                                showLoadingDialog();
                                Intent intent = new Intent(AdDetailScreen.this, CreateAdsScreen.class);
                                intent.putExtra("AD_TYPE", AdConstants.AdType.STANDARD);
                                intent.putExtra("AD_ID", String.valueOf(adId));
                                intent.putExtra("IS_EDIT_MODE", true);
                                intent.putExtra("CAMPAIGN_SELECTOR_ITEM", campaignSelector);
                                startActivity(intent);
                            }
                        } else {
                            ToastUtils.showToast(R.string.zad__mess_preparing_data);
                        }
                        break;
                    case 110002:
                        // Opens the feedback page for this ad in the link preview screen. The page
                        // address ends with adId.
                        Intent intent = new Intent(AdDetailScreen.this, ZaloAdsLinkPreviewScreen.class);
                        intent.putExtra("PREVIEW_LINK_DATA", "https://ads.portal.example/WebClient/Feedback/Detail/" + adId);
                        intent.putExtra("SOURCE_NAME", "AD_DETAIL_SCREEN");
                        intent.putExtra("PAGE_TITLE", getString(R.string.zad__pt_feedback_ad));
                        startActivity(intent);
                        break;
                }

                actionDialog.dismiss();
            }
        });
    }
    // endregion

    // region MainLogic

    private void loadAd() {
        // The first load needs no network check here because fetchAdDetail checks it and shows the
        // no-connection state.
        fetchAdDetail();
    }

    private void reloadAd() {
        // Clearing ad before fetching means a failed fetch ends in the no-data state instead of
        // showing the old ad.
        if (NetworkUtils.isNetworkAvailable(this)) {
            ad = null;
            fetchAdDetail();
        } else {
            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
        }
    }

    private void bindAdDetail() {
        try {

            // Every branch below reads ad. Any exception in this method is logged, and the views
            // not yet bound keep their previous values.
            if (ad == null) {
                setScreenState(ScreenState.NO_DATA);
                return;
            }

            if (ad.content == null || ad.content.trim().length() == 0) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(ad.content.trim());
            }

            adNameView.setText(ad.adName);
            dateView.setText(DateFormatter.formatRange(ad.startDate, ad.endDate, false));

            bindStatusInfo();


            TargetingEntity targeting = ad.targeting;

            // A phone-list targeting replaces the normal view. Only the first file's name and
            // total are shown, so a list of several files shows the first one.
            if (targeting != null) {
                if (targeting.phoneList != null && targeting.phoneList.size() > 0) {
                    normalTargetingView.setVisibility(View.GONE);
                    phoneTargetingView.setVisibility(View.VISIBLE);
                    MediaFile file = targeting.phoneList.get(0);
                    fileNameView.setValue(file.name);
                    phoneListCountView.setValue(String.valueOf(file.total));
                } else {
                    normalTargetingView.setVisibility(View.VISIBLE);
                    phoneTargetingView.setVisibility(View.GONE);

                    ageRangeView.setValue(ad.targeting.ageRangeText);
                    genderView.setValue(ad.targeting.genderText);
                    locationView.setValue(ad.targeting.locationText);
                    platformView.setValue(ad.targeting.osText);
                }
            }


            // The file, category and source-link rows are filled only when the full settings chain
            // exists. Otherwise they keep their layout defaults.
            if (adDetail != null && adDetail.ad != null && adDetail.ad.settings != null && adDetail.ad.settings.adInfo != null) {
                String fileId = adDetail.ad.settings.adInfo.fileId;
                if (fileId == null || fileId.trim().length() == 0) {
                    fileView.setVisibility(View.GONE);
                } else {
                    fileView.setVisibility(View.VISIBLE);
                    // A non-numeric fileId throws here. The outer catch logs it, and none of the
                    // later rows are bound in that pass.
                    long id = Long.valueOf(adDetail.ad.settings.adInfo.fileId);
                    // An id of 0 or -1 hides the row. When no user file matches the id, the row
                    // stays visible with its previous value.
                    if (id == 0 || id == -1) {
                        fileView.setVisibility(View.GONE);
                    } else if (adDetail.viewData != null) {
                        ArrayList<UserFileEntity> userFiles = adDetail.viewData.userFiles;
                        if (userFiles != null && userFiles.size() != 0) {
                            for (int i = 0; i < userFiles.size(); i++) {
                                if (userFiles.get(i).fileId == id) {
                                    fileView.setValue(userFiles.get(i).fileName);
                                    break;
                                }
                            }
                        }
                    } else {
                        fileView.setVisibility(View.GONE);
                    }
                }


                ArrayList<Long> tagIds = adDetail.ad.settings.adInfo.zaloAdCategories;

                if (adDetail.viewData != null && adDetail.viewData.adCategories != null) {
                    // The repository turns the category ids into one label string, using the
                    // category table in viewData.
                    StringBuilder categoryBuilder = AdRepository.getInstance().getReportLabels(tagIds, adDetail.viewData.adCategories);

                    if (categoryBuilder != null) {
                        categoryView.setVisibility(View.VISIBLE);
                        String name = categoryBuilder.toString();
                        if (name == null || name.trim().length() == 0) {
                            categoryView.setVisibility(View.GONE);
                        } else {
                            // The leading newline starts the list of labels on its own line under
                            // the row title.
                            categoryView.setValue("\n" + name);
                        }
                    } else {
                        categoryView.setVisibility(View.GONE);
                    }
                }

                // hide the extra info block when neither file nor category is shown
                if (fileView.getVisibility() == View.GONE && categoryView.getVisibility() == View.GONE) {
                    findViewById(R.id.zad__ada_v_more_info).setVisibility(View.GONE);
                }



                String sourceLink = adDetail.ad.settings.adInfo.targetUrl;

                // The target URL is shown only for campaign type 6 with a non-blank link.
                if (adDetail.campaign != null && adDetail.campaign.type == 6
                        && sourceLink != null && sourceLink.trim().length() != 0) {
                    sourceLinkContainer.setVisibility(View.VISIBLE);
                    sourceLinkView.setText(sourceLink);
                } else {
                    sourceLinkContainer.setVisibility(View.GONE);
                }
            }

            // The request collects everything the preview template needs. The OFFER branch adds a
            // countdown timer to it.
            AdRequest request = new AdRequest();

            switch (adType) {
                case STANDARD: {
                    campaignView.setValue(DateFormatter.formatRange(ad.startDate, ad.endDate, false));
                    break;
                }
                case OFFER: {
                    campaignView.setValue(DateFormatter.formatRange(ad.startDate, ad.endDate, false));
                    // extraText "zads_completed" gives a timer of 0. Otherwise the timer is the
                    // seconds left until endDate, which is compared with the clock in seconds. For
                    // example, endDate 1,000,600 at a current time of 1,000,000 gives "600", and a
                    // past endDate gives "0".
                    String duration = ad.extraText;
                    if (duration.equals("zads_completed")) {
                        request.timer = String.valueOf(0);
                    } else {
                        long current = System.currentTimeMillis() / 1000L;
                        long value = ad.endDate - current;
                        request.timer = String.valueOf(value > 0 ? value : 0);
                    }

                    break;
                }
                default:
                    break;
            }

            AdPriceEntity price = ad.price;

            if (price != null) {
                // The impression text needs both the limit-type option and the price metric. If
                // either lookup misses, the row keeps its previous value.
                HashMap<Integer, OptionItem> ltypes = ConfigManager.getInstance().getLimitTypeMap();

                HashMap<Integer, MetricConfig> metrics = ConfigManager.getInstance().getLimitKindMap();
                if (metrics != null && ltypes != null) {
                    OptionItem type = ltypes.get(price.limitType);
                    priceTier = metrics.get(price.type);

                    if (priceTier != null && type != null) {
                        impressionView.setValue(String.format(getString(R.string.zad__click_format),
                                NumberFormatUtils.formatThousands(String.valueOf(price.limit)),
                                String.valueOf(priceTier.displayName),
                                String.valueOf(type.display)));
                    }
                }

                priceView.setValue(String.format(getString(R.string.zad__vnd_format_2),
                        NumberFormatUtils.formatThousands(String.valueOf(price.bid))));
            }

            // The estimate is computed from adDetail, not from ad.price, and the row is left
            // untouched when the repository returns null.
            String price2 = AdRepository.getInstance().calculateTotalCost(adDetail);
            if (price2 != null) {
                estimatePriceView.setValue(String.format(getString(R.string.zad__vnd_format_2), price2));
            }

            // The template for ad.type gives the preview width and height as well as the template
            // path.
            AdTemplate tmp = AdRepository.getInstance().getAdViewTemplate(ad.type);
            IntPair size = new IntPair();
            size.first = tmp.width;
            size.second = tmp.height;

            request.avatar = ad.logoUrl;
            request.title = ad.title;
            // A caption that is present but blank is replaced by targetDisplayText. A null caption
            // is passed through as null.
            request.subtitle = (ad.caption != null && ad.caption.trim().length() == 0) ? ad.targetDisplayText : ad.caption;
            request.landCoverUrl = ad.landscapeCoverUrl;
            // The description falls back to shortDescription, and then to targetDisplayText when
            // both are blank or null.
            request.desc = (ad.description == null || ad.description.trim().length() == 0) ? ad.shortDescription : ad.description;
            if (request.desc == null || request.desc.trim().length() == 0) {
                request.desc = ad.targetDisplayText;
            }
            // When the caption is present but blank, the title is used as info. Otherwise
            // shortDescription is used.
            request.info = (ad.caption != null && ad.caption.trim().length() == 0) ? ad.title : ad.shortDescription;
            request.templatePath = tmp.template;

            if (sourceMap != null) {
                // The CTA text is set only when the action id maps to a named entry. Otherwise
                // request.cta keeps its default.
                LimitKindItem item = sourceMap.get(ad.action);
                if (item != null && item.name != null) {
                    request.cta = item.name;
                }
            }

            String content = AdTemplateRenderer.getInstance().buildTemplate(request);
            // The web view is loaded only when the rendered text is non-blank and contains
            // "zaloads-end". Otherwise the previous preview stays.
            if (content != null && content.trim().length() != 0 && content.contains("zaloads-end")) {
                webView.setAdSize(size);
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            }


        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private void bindStatusInfo() {
        try {
            // All four lookups and views are required. If any is null, the status area is skipped
            // and showAdActions is not called, so the action list is not rebuilt.
            if (ad != null && statusFilters != null && adTypeFilters != null && avatarView != null && statusView != null) {
                FilterEntity ftype = adTypeFilters.get(ad.type);
                if (ftype != null) {
                    if (ftype.avatar != null && ftype.avatar.trim().length() != 0) {
                        Picasso.get().load(ftype.avatar).into(avatarView);
                    }

                    // -2 means no override was found. The raw ad.status is then used as the filter
                    // key.
                    int statusValue = -2;

                    if (dependMap != null && dependMap.size() != 0) {
                        // An override in dependMap forces the displayed status. For example, key
                        // "1_3" with adsStatusForce 2 makes the screen look up status filter 2
                        // instead of 3.
                        AdsStatus adsDepend = dependMap.get(ad.extendStatus + "_" + ad.status);
                        if (adsDepend != null) {
                            statusValue = adsDepend.adsStatusForce;
                        }
                    }

                    FilterEntity entity = statusFilters.get((statusValue == -2) ? ad.status : statusValue);
                    if (entity != null) {
                        // entity.color is stored without a leading '#'. A colour that parseColor
                        // rejects throws, is logged, and stops the rest of the status binding.
                        statusView.setTextColor(Color.parseColor("#" + entity.color));
                        statusView.setText(DateFormatter.format(entity.name, entity.desc));
                        // The switch shows the filter's active flag. This is the value
                        // toggleAdStatus later treats as the current state.
                        statusSwitch.setChecked(entity.active);

                        showAdActions(entity.index);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Loads the ad and its detail on a thread-pool task. Without a network it switches to the
     * no-connection state and starts nothing.
     */
    private void fetchAdDetail() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new AsyncTask<Void, Void, AdEntity>() {
                @Override
                protected AdEntity doInBackground(Void... voids) {
                    AdEntity adEntity = null;
                    try {
                        // adDetail is written on the background thread and read by bindAdDetail in
                        // onPostExecute. If getAdById throws, adDetail keeps its previous value.
                        adEntity = AdRepository.getInstance().getAdById(adId);
                        adDetail = AdRepository.getInstance().getAdBuilder(String.valueOf(adId));
                    } catch (Exception e) {
                        Logger.error(TAG, "doInBackground", e);
                    }
                    return adEntity;
                }

                @Override
                protected void onPostExecute(AdEntity adEntity) {
                    super.onPostExecute(adEntity);
                    try {
                        if (adEntity != null) {
                            if (moreMenuItem != null) {
                                // Status 8 and 9 hide the more item. In the same pass, the
                                // selector check below and then showAdActions can set its
                                // visibility again.
                                switch (adEntity.status) {
                                    case 8:
                                    case 9:
                                        moreMenuItem.setVisible(false);
                                        break;
                                    default:
                                        moreMenuItem.setVisible(true);
                                        break;
                                }
                            }

                            ad = adEntity;

                            // The selector has to be looked up before the visibility check below
                            // and before the edit action, which needs it.
                            campaignSelector = AdDataManager.getInstance().findCampaignSelector(ad.extendType);

                            if (moreMenuItem != null && campaignSelector != null && !ad.viewType.equals("shared")) {
                                moreMenuItem.setVisible(true);
                            } else if (moreMenuItem != null) {
                                moreMenuItem.setVisible(false);
                            }

                            // Shared ads hide both price rows, and other view types show them
                            // again. A reused screen therefore does not keep the previous ad's
                            // setting.
                            switch (adEntity.viewType) {
                                case "shared": {
                                    priceView.setVisibility(View.GONE);
                                    estimatePriceView.setVisibility(View.GONE);
                                    break;
                                }
                                default: {
                                    priceView.setVisibility(View.VISIBLE);
                                    estimatePriceView.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }

                            // The bid panel needs both the bid flag and extras. Otherwise the
                            // basic info block is shown.
                            if (adEntity.isBidAd && adEntity.extras != null) {
                                bidInfoView.setVisibility(View.VISIBLE);
                                basicInfoView.setVisibility(View.GONE);
                                bidInfoView.setData(adEntity);
                            } else {
                                bidInfoView.setVisibility(View.GONE);
                                basicInfoView.setVisibility(View.VISIBLE);
                            }

                            // Views are bound before the state switch, so the content is filled in
                            // when it becomes visible.
                            bindAdDetail();
                            setScreenState(ScreenState.GET_FINISH);
                        } else {
                            setScreenState(ScreenState.NO_DATA);
                            Logger.debug(TAG, "Empty data");
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                        setScreenState(ScreenState.NO_DATA);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // During a pull-to-refresh the list stays visible with its spinner instead of
                    // being replaced by the loading overlay.
                    if (viewState != ScreenState.REFRESH_DATA) {
                        setScreenState(ScreenState.LOADING);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setScreenState(ScreenState.NO_CONNECTION);
        }
    }

    // endregion

    // region Utility
    private void showConfirmDialog() {
        // Nothing is shown until showAdActions has built the dialog, and a dialog that is already
        // showing is not shown again.
        if (confirmDialog2 != null) {
            if (!confirmDialog2.isShowing()) {
                if (newStatus == 5) {
                    dialogInfoView.setVisibility(View.VISIBLE);
                } else {
                    dialogInfoView.setVisibility(View.GONE);
                }

                confirmDialog2.show();
            }
        }
    }

    // endregion

    // region Override method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initDialogs must run before bindListeners, which attaches to the views it finds. loadAd
        // then starts the first fetch.
        super.onCreate(savedInstanceState);
        // update title toolbar
        setToolbarTitle(R.string.zad__pt_ads_detail);
        addChildLayout(R.layout.zad__activity_ad_detail);

        initDialogs();
        bindListeners();
        loadAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 10001 is the id that onOptionsItemSelected checks. The item starts hidden until a load
        // shows it, and the load code null-checks it in case the menu is created after the data
        // arrives.
        moreMenuItem = menu.add(Menu.NONE, 10001, Menu.NONE, "");
        moreMenuItem.setIcon(R.drawable.zad__ic_more);
        moreMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        moreMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses this activity for a new ad. Only the ids and the return flag are replaced, and
        // the views and config maps from onCreate are kept.
        super.onNewIntent(intent);
        try {

            setScreenState(ScreenState.LOADING);
            Bundle bundle = intent.getExtras();

            if (bundle == null) {
                setScreenState(ScreenState.NO_DATA);
                return;
            }

            // As in initDialogs, a missing "AD_ID" reads as 0 and ends in the no-data state
            // without a fetch.
            adId = bundle.getLong("AD_ID");
            adType = (AdConstants.AdType) bundle.getSerializable("AD_TYPE");

            setReturnToCampaignList(bundle.getBoolean("START_FROM_NOTIFICATION", false));

            if (adId == 0) {
                setScreenState(ScreenState.NO_DATA);
                return;
            }

            loadAd();

        } catch (Exception ex) {
            // Failures here are logged at info level, and the screen stays in the state it was
            // last set to.
            Logger.info(TAG, ex.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 10001) {
            // actionDialog is null until a status bind has called showAdActions, so the more item
            // does nothing before then.
            if (actionDialog != null) {
                actionDialog.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissLoadingDialog();
    }
    // endregion
}
