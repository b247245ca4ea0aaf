/*
 * Shows one video ad in detail: reads the ad id and type from the launching intent, then on a pool
 * thread fetches the ad entity, its builder detail and a local copy of its video, and fills the
 * name, dates, targeting, pricing, status and an HTML preview. showScreenState swaps between a
 * ScreenStateView and the SwipeRefreshLayout and records the current state, which other handlers
 * check. Flipping the status switch opens a confirmation dialog; confirming sends the pending
 * status to the repository, sets the shared reload flags and fetches again. A TextureVideoView
 * plays the downloaded file, applyPlayerState switches it among play, pause, resume, completion
 * and idle, and a CountDownTimer moves the seek bar and current-time label.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.state.VideoState;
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
import com.ralravel.zaloads.listener.EntityCallback;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.cache2.AdTemplateRenderer;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.analytics.AnalyticsTracker;
import com.ralravel.zaloads.ui.baseui.NotificationActivity;
import com.ralravel.zaloads.uicomponent.ActionDialog;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.uicomponent.CircleImageView;
import com.ralravel.zaloads.uicomponent.InfoTextView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.uicomponent.VideoAdPreviewView;
import com.ralravel.zaloads.uicomponent.VideoPlayerView;
import com.ralravel.zaloads.uicomponent.scalablevideoview.TextureVideoView;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.StorageManager;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.viewcontructors.BidAdInfoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Most state is in instance fields written on the UI thread. The exceptions are adDetail and
 * videoPath, which the fetch task writes from a pool thread before its result is posted back.
 */
public class VideoAdDetailScreen extends NotificationActivity {

    private static final String TAG = VideoAdDetailScreen.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout = null;
    private ScreenStateView stateView = null;

    /**
     * Zero means no ad was supplied; bindViews and onNewIntent show NO_DATA when they read it.
     */
    private long adId = 0L;
    /**
     * Status code sent on confirmation: 4 when the switch was turned on, 5 when it was turned off.
     * toggleAdStatus sets it before the dialog opens, showStatusDialogView shows the extra info
     * block only for 5, and changeAdStatus reads it on a pool thread.
     */
    private int pendingStatus;
    /**
     * The last ad shown; refresh sets it back to null before fetching again, and a successful
     * status change writes the new status into it.
     */
    private AdEntity adEntity = null;
    /**
     * Read from the intent extras; bindAdDetails switches on it, so it has to be non-null by the
     * time details are bound.
     */
    private AdConstants.AdType adType;
    /**
     * Keyed by ad type; bindStatus takes the avatar image for the header from the matching entry.
     */
    private HashMap<Integer, FilterEntity> filterById = null;
    /**
     * Keyed by status id; each entry supplies the colour, label, active flag and enable check for
     * that status.
     */
    private HashMap<Integer, FilterEntity> statusFilters = null;
    /**
     * Keyed by the campaign status and ad status joined with an underscore; a match forces a
     * different status to be displayed.
     */
    private HashMap<String, AdsStatus> dependFilters = null;
    /**
     * Keyed by the ad's action; the entry's name becomes the call-to-action text of the preview.
     */
    private HashMap<Integer, LimitKindItem> groupById = null;
    private AdWebView webView = null;
    private InfoTextView ageRangeView = null;
    private InfoTextView genderView = null;
    private InfoTextView locationView = null;
    private InfoTextView platformView = null;
    private InfoTextView campaignView = null;
    private InfoTextView impressionView = null;
    private InfoTextView priceView = null;
    private InfoTextView fileNameView = null;
    private InfoTextView phoneCountView = null;
    private InfoTextView estimatePriceView = null;
    private InfoTextView fileView = null;
    private InfoTextView categoryView = null;
    private SwitchCompat statusSwitch = null;
    private TextView messageView = null;
    /**
     * Looked up from the ad's extendType after each fetch; the edit entry of the action sheet only
     * starts the compose screen when it is non-null.
     */
    private CampaignSelectorEntity campaignSelector;
    private View normalTargetingView = null;
    private View phoneTargetingView = null;
    private View sourceLinkContainer = null;
    private TextView adNameView;
    /**
     * Written on the worker thread in fetchAdDetails and read later by bindAdDetails on the UI
     * thread; null when the builder call failed.
     */
    private CampaignDetail adDetail = null;
    private TextView statusView;
    private CircleImageView avatarView;
    private TextView dateView;
    private TextView sourceLinkView;
    /**
     * The last state passed to showScreenState; the edit action refuses to run while it is null or
     * LOADING.
     */
    private ScreenState screenState;
    /**
     * Rebuilt every time bindStatus finds a status entry, so the dialog and action sheet always
     * match the status currently shown.
     */
    private MaterialDialog statusDialog = null;
    private View dialogInfoView = null;
    private VideoPlayerView playerView = null;
    private TextureVideoView videoView = null;
    private ImageView frameView = null;
    private ImageView playButton = null;
    private VideoAdPreviewView previewView = null;
    /**
     * The last state requested; PLAY and RESUME both leave it at PLAY, which is what the player
     * click uses to decide between pausing and resuming.
     */
    private VideoState playerState = null;
    private SeekBar seekBar = null;
    /**
     * The running progress timer, if any; it is cancelled on pause, completion and failure.
     */
    private CountDownTimer progressTimer = null;
    /**
     * Set when the user drags the seek bar; the next RESUME consumes it and seeks to
     * currentPosition before starting.
     */
    private boolean seekPending = false;
    private boolean seeking = false;
    /**
     * Local path returned by the video download, written on the worker thread; onPrepared clears
     * it when the file proves unusable.
     */
    private String videoPath = "";
    /**
     * Set only once prepareVideo accepts the file, so a click with both paths non-blank means the
     * player was prepared with a non-empty file.
     */
    private String validVideoPath = "";
    private MetricConfig adPriceUnit;
    /**
     * Playback position in milliseconds, updated by the timer, by pausing and by a user drag.
     */
    private int currentPosition = 0;
    private int duration = 0;
    /**
     * Kept from onPrepared so prepareVideo can read the duration.
     */
    private MediaPlayer mediaPlayer = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private ActionDialog actionSheet = null;
    /**
     * Null until onCreateOptionsMenu runs, which is why every visibility change checks it first.
     */
    private MenuItem menuItem = null;
    private View basicInfoView = null;
    private BidAdInfoView bidInfoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.zad__pt_ads_detail);
        addChildLayout(R.layout.zad__activity_video_ad_detail);
        // bindViews has to come first: it fills the view fields that setListeners dereferences and
        // sets adId and adType, which loadData and bindAdDetails read.
        bindViews();
        setListeners();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared StorageManager instance when the screen is destroyed.
        StorageManager.getInstance().release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // LOADING hides the previous ad's content while the new extras are read and fetched.
            showScreenState(ScreenState.LOADING);
            Bundle extras = intent.getExtras();
            if (extras == null) {
                showScreenState(ScreenState.NO_DATA);
                return;
            }
            // Same extras as bindViews reads in onCreate; the views are already bound, so only the
            // ids change before the fetch.
            adId = extras.getLong("AD_ID", 0L);
            adType = (AdConstants.AdType) extras.getSerializable("AD_TYPE");

            // Passes the notification flag on to the base screen.
            setReturnToCampaignList(extras.getBoolean("START_FROM_NOTIFICATION", false));

            if (adId == 0L) {
                showScreenState(ScreenState.NO_DATA);
                return;
            }

            loadData();
        } catch (Exception ex) {
            // Any failure here is only logged at debug level, and the screen stays in whatever
            // state was last shown.
            Logger.debug(TAG, ex.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // PAUSE stores the position and stops the timer only if the video is actually playing;
        // otherwise it just shows the play button.
        applyPlayerState(VideoState.PAUSE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10001 is matched in onOptionsItemSelected. It starts hidden; fetchAdDetails and
        // then showStatusDialog set its visibility once an ad has loaded.
        menuItem = menu.add(Menu.NONE, 10001, Menu.NONE, "");
        menuItem.setIcon(R.drawable.zad__ic_more);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10001:
                // The action sheet is built by showStatusDialog, so a tap before any status has
                // been bound does nothing.
                if (actionSheet != null) {
                    actionSheet.show();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ad id and type are read from the intent. With no extras, or an adId of 0, the screen
     * shows NO_DATA once the views are bound.
     */
    private void bindViews() {
        // Any exception while binding or reading extras ends in NO_DATA.
        try {
            bidInfoView = findViewById(R.id.zad__aov_v_bid_info_view);
            basicInfoView = findViewById(R.id.zad__aov_v_basic_ad_info);
            refreshLayout = findViewById(R.id.zad__aov_swipe_refresh_view);
            refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
            stateView = findViewById(R.id.zad__aov_ssv);
            sourceLinkContainer = findViewById(R.id.zad__aov_v_source_link);

            adNameView = findViewById(R.id.zad__aov_tv_ad_name);
            avatarView = findViewById(R.id.zad__aov_iv_avatar);
            sourceLinkView = findViewById(R.id.zad__aov_tv_source_link);
            dateView = findViewById(R.id.zad__aov_tv_date);
            statusView = findViewById(R.id.zad__aov_tv_status);
            statusSwitch = findViewById(R.id.zad__aov_sc_status);
            messageView = findViewById(R.id.zad__aov_tv_message);

            // The configuration maps are read once here; bindStatus returns early if any of them
            // is null, leaving the header unstyled.
            filterById = ConfigManager.getInstance().getAdsTypeMap();
            statusFilters = ConfigManager.getInstance().getFilterMapByName("ADS_DEFINE_STATUS");
            dependFilters = ConfigManager.getInstance().getAdsDependMap("ADS_DEFINE_DEPEND");
            groupById = ConfigManager.getInstance().getCtaDefineMap();

            estimatePriceView = findViewById(R.id.zad__aov_itv_estimate_price);
            ageRangeView = findViewById(R.id.zad__aov_itv_age_range);
            genderView = findViewById(R.id.zad__aov_itv_gender);
            locationView = findViewById(R.id.zad__aov_itv_location);
            platformView = findViewById(R.id.zad__aov_itv_platform);
            campaignView = findViewById(R.id.zad__aov_itv_campaign);
            impressionView = findViewById(R.id.zad__aov_itv_impression);
            priceView = findViewById(R.id.zad__aov_itv_price);
            fileNameView = findViewById(R.id.zad__aov_itv_file_name);
            phoneCountView = findViewById(R.id.zad__aov_itv_phone_list_count);
            fileView = findViewById(R.id.zad__aov_itv_file);
            categoryView = findViewById(R.id.zad__aov_itv_category);
            normalTargetingView = findViewById(R.id.zad__aov_v_normal_targeting);
            phoneTargetingView = findViewById(R.id.zad__aov_v_phone_targeting);
            previewView = findViewById(R.id.zad__aov_v_ad_preview);
            playerView = findViewById(R.id.zad__aov_vav_view);
            seekBar = findViewById(R.id.zad__aov_seek_bar);
            videoView = findViewById(R.id.zad__aov_vv_video);

            frameView = findViewById(R.id.zad__aov_iv_video_frame);
            playButton = findViewById(R.id.zad__aov_iv_play);
            webView = findViewById(R.id.zad__aos_web_view);
            currentTimeView = findViewById(R.id.zad__aov_tv_current_time);
            totalTimeView = findViewById(R.id.zad__aov_tv_total_time);

            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                showScreenState(ScreenState.NO_DATA);
                return;
            }
            adId = extras.getLong("AD_ID", 0L);
            adType = (AdConstants.AdType) extras.getSerializable("AD_TYPE");

            setReturnToCampaignList(extras.getBoolean("START_FROM_NOTIFICATION", false));

            if (adId == 0L) {
                showScreenState(ScreenState.NO_DATA);
                return;
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
            showScreenState(ScreenState.NO_DATA);
        }
    }

    private void setListeners() {
        // A swipe and a tap on the state view both lead to refresh, which fetches again when the
        // network is available.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View view) {
                refresh();
            }
        });
        // A click listener rather than a checked-change listener, so the setChecked calls in
        // bindStatus and toggleAdStatus do not trigger a status change.
        statusSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAdStatus();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are recorded; the timer's own setProgress calls pass fromUser
                // false and are ignored. The seek itself waits for RESUME.
                if (fromUser) {
                    seekPending = true;
                    currentPosition = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses while the thumb is held so the timer does not pull the bar away from the
                // finger.
                applyPlayerState(VideoState.PAUSE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // RESUME sees seekPending and jumps to the dragged position before starting again.
                applyPlayerState(VideoState.RESUME);
            }
        });
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both paths have to be non-blank; validVideoPath is only filled after onPrepared
                // has checked the file, so a tap before preparation shows a toast.
                if (videoPath == null || videoPath.trim().length() == 0
                        || validVideoPath == null || validVideoPath.trim().length() == 0) {
                    ToastUtils.showToast(R.string.zad__mess_select_video);
                    return;
                }

                // Toggles: a playing video is paused, any other state resumes.
                applyPlayerState(playerState == VideoState.PLAY ? VideoState.PAUSE : VideoState.RESUME);
            }
        });
        frameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPath == null || videoPath.trim().length() == 0
                        || validVideoPath == null || validVideoPath.trim().length() == 0) {
                    ToastUtils.showToast(R.string.zad__mess_select_video);
                    return;
                }

                // The frame tap uses PLAY, which reads the duration and starts from the current
                // position.
                applyPlayerState(VideoState.PLAY);
            }
        });
    }

    /**
     * statusId is the id of the status being displayed (the forced one when a dependent rule
     * matched), not necessarily the ad's raw status.
     */
    private void showStatusDialog(final int statusId) {
        statusDialog = new MaterialDialog.Builder(this)
                .title(R.string.zad__dl_info)
                .customView(R.layout.zad__confirm_change_ad_status_dialog_layout, false)
                .positiveText(R.string.zad__btn_ok)
                .negativeText(R.string.zad__btn_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (NetworkUtils.isNetworkAvailable(VideoAdDetailScreen.this)) {
                            // Uses the id stored on the fetched entity, not the adId field.
                            changeAdStatus(String.valueOf(adEntity.adId));
                        } else {
                            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
                        }
                    }
                }).build();
        View customView = statusDialog.getCustomView();
        // The info block inside the custom view is shown or hidden each time the dialog opens.
        dialogInfoView = customView.findViewById(R.id.zad__ccd_v_info);

        actionSheet = new ActionDialog(this).build();

        actionSheet.setSearchVisible(false);
        ArrayList<IndexedText> items = new ArrayList<>();

        // The survey entry is offered only when the member id equals the value from
        // getAccessToken, the ad has a booking (adtimaBookingId > 0) and the displayed status is 6.
        if (adEntity != null && String.valueOf(adEntity.memberId).equals(UserProfileManager.getInstance().getAccessToken())) {
            if (adEntity.adtimaBookingId > 0 && statusId == 6) {
                items.add(new IndexedText(110002, getString(R.string.zad__tv_survey_ad)));
            }
        }

        // bindStatus runs after fetchAdDetails has set the menu item, so this line decides its
        // final visibility: shown only when the sheet has at least one entry.
        if (menuItem != null) {
            menuItem.setVisible(items.size() != 0);
        }
        actionSheet.setItems(items);
        actionSheet.setSortOption(new EntityCallback() {
            @Override
            public void onEntityLoaded(IndexedText entity) {
                Intent intent;
                // 110001 opens the compose screen in edit mode and 110002 opens the feedback page
                // in the link preview screen.
                switch (entity.index) {
                    case 110001:
                        // Editing is refused while data is still loading so that campaignSelector
                        // and the ad reflect the latest fetch.
                        if (screenState != null && screenState != ScreenState.LOADING) {
                            if (campaignSelector != null) {
                                showLoadingDialog();
                                intent = new Intent(VideoAdDetailScreen.this, ComposeAdsScreen.class);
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
                        intent = new Intent(VideoAdDetailScreen.this, ZaloAdsLinkPreviewScreen.class);
                        // The feedback page address ends with this screen's ad id.
                        intent.putExtra("PREVIEW_LINK_DATA", "https://ads.example/WebClient/Feedback/Detail/" + adId);
                        intent.putExtra("SOURCE_NAME", "AD_DETAIL_SCREEN");
                        intent.putExtra("PAGE_TITLE", getString(R.string.zad__pt_feedback_ad));
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                // The sheet is dismissed whichever entry was picked.
                actionSheet.dismiss();
            }
        });
    }

    private void showStatusDialogView() {
        if (statusDialog != null && !statusDialog.isShowing()) {
            // The extra info block shows only when the pending change is 5, the switch being
            // turned off.
            dialogInfoView.setVisibility(pendingStatus == 5 ? View.VISIBLE : View.GONE);
            statusDialog.show();
        }
    }

    private void toggleAdStatus() {
        try {
            // Looks up the ad's raw status, not the forced status that bindStatus may be
            // displaying.
            FilterEntity assetEntity = statusFilters.get(adEntity.status);
            boolean selected = statusSwitch.isChecked();
            // A change is allowed only when the repository accepts that status entry, the ad's
            // view type is not "shared" and it is not a bid ad.
            if (AdRepository.getInstance().isFilterEnabled(assetEntity) && !adEntity.viewType.equals("shared") && !adEntity.isBidAd) {
                // isChecked already reflects the click, so a switch that is now on asks for status
                // 4, and one now off asks for 5.
                pendingStatus = selected ? 4 : 5;
                showStatusDialogView();
            } else {
                ToastUtils.showToast(R.string.zad__mess_not_allow_change_ad_status);
                statusSwitch.setChecked(!selected);
            }
            // The switch keeps its old state until the change is confirmed and reloaded
            statusSwitch.setChecked(!selected);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private void changeAdStatus(final String id) {
        // The network is checked again here because the dialog may have stayed open while the
        // connection dropped.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... p) {
                // -1 marks failure, both when the repository returns it and when the call throws.
                int result = -1;
                try {
                    result = AdRepository.getInstance().changeAdStatus(id, pendingStatus);
                } catch (Exception ex) {
                    Logger.error(TAG, "doInBackground", ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                try {
                    // On success the new status is stored, the shared reload flags ask other
                    // screens to reload ads and campaigns, and refresh fetches this ad again.
                    if (adEntity != null && result != -1) {
                        adEntity.status = result;
                        FeatureFlags.ReloadFlags.adsChanged = true;
                        FeatureFlags.ReloadFlags.campaignsChanged = true;
                        refresh();
                    } else {
                        // On failure GET_FINISH brings back the content unchanged; the switch was
                        // never moved, so it still shows the old status.
                        showScreenState(ScreenState.GET_FINISH);
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                    showScreenState(ScreenState.NO_DATA);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showScreenState(ScreenState.LOADING);
                // Logs true when the change turns the ad on (status 4) and false when it turns it
                // off.
                AnalyticsTracker.getInstance(VideoAdDetailScreen.this).logCampaignState(pendingStatus == 4);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fetchAdDetails() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // NO_CONNECTION shows the same message as NO_DATA, and a tap on the state view retries
            // through refresh.
            showScreenState(ScreenState.NO_CONNECTION);
            return;
        }
        new AsyncTask<Void, Void, AdEntity>() {
            @Override
            protected AdEntity doInBackground(Void... p) {
                // This local shadows the field; the field is only replaced in onPostExecute on the
                // UI thread.
                AdEntity adEntity = null;
                try {
                    adEntity = AdRepository.getInstance().getAdById(adId);
                    // adDetail and videoPath are assigned directly from the worker thread. An
                    // exception in either call is logged, and the ad fetched before it is still
                    // returned, so the details show without a video.
                    adDetail = AdRepository.getInstance().getAdBuilder(String.valueOf(adId));
                    if (adDetail != null) {
                        videoPath = AdDataManager.getInstance().downloadVideo(adDetail.ad.settings.image.videoUrl);
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, "doInBackground", ex);
                }
                return adEntity;
            }

            @Override
            protected void onPostExecute(AdEntity result) {
                super.onPostExecute(result);
                try {
                    if (result != null) {
                        if (menuItem != null) {
                            // Statuses 8 and 9 hide the item here; the checks below and
                            // showStatusDialog then set it again.
                            switch (result.status) {
                                case 8:
                                case 9:
                                    menuItem.setVisible(false);
                                    break;
                                default:
                                    menuItem.setVisible(true);
                                    break;
                            }
                        }

                        adEntity = result;
                        campaignSelector = AdDataManager.getInstance().findCampaignSelector(adEntity.extendType);

                        // The item becomes visible when a campaign selector exists and the ad is
                        // not shared; showStatusDialog later sets it again from the size of its
                        // action list.
                        if (menuItem != null && campaignSelector != null && !adEntity.viewType.equals("shared")) {
                            menuItem.setVisible(true);
                        } else if (menuItem != null) {
                            menuItem.setVisible(false);
                        }

                        // The player is only given a path when the download produced one;
                        // otherwise the frame stays and taps show a toast.
                        if (videoPath != null && videoPath.trim().length() != 0) {
                            Logger.debug(TAG, "Video path " + videoPath);
                            videoView.setVideoPath(videoPath);
                            // Listeners are attached after the path is set; preparation finishes
                            // asynchronously, so onPrepared still reaches them.
                            setupPlayerListeners();
                        }

                        switch (result.viewType) {
                            // Shared ads hide both price rows.
                            case "shared":
                                priceView.setVisibility(View.GONE);
                                estimatePriceView.setVisibility(View.GONE);
                                break;
                            default:
                                priceView.setVisibility(View.VISIBLE);
                                estimatePriceView.setVisibility(View.VISIBLE);
                                break;
                        }

                        // A bid ad with extras uses the bid info view instead of the basic block.
                        if (result.isBidAd && result.extras != null) {
                            bidInfoView.setVisibility(View.VISIBLE);
                            basicInfoView.setVisibility(View.GONE);
                            bidInfoView.setData(result);
                        } else {
                            bidInfoView.setVisibility(View.GONE);
                            basicInfoView.setVisibility(View.VISIBLE);
                        }

                        // Rows are filled before GET_FINISH makes the content visible.
                        bindAdDetails();
                        showScreenState(ScreenState.GET_FINISH);
                    } else {
                        showScreenState(ScreenState.NO_DATA);
                        Logger.error(TAG, "Empty data");
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                    showScreenState(ScreenState.NO_DATA);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // When the screen is already in REFRESH_DATA the full-screen loader is skipped and
                // the swipe spinner stays.
                if (screenState != ScreenState.REFRESH_DATA) {
                    showScreenState(ScreenState.LOADING);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadData() {
        fetchAdDetails();
    }

    private void refresh() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Clearing the entity first means the status dialog callback and the toggle cannot act
            // on the old ad while the new one loads.
            adEntity = null;
            fetchAdDetails();
        } else {
            // Without a connection the swipe spinner is stopped at once, because no GET_FINISH
            // will follow.
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
        }
    }

    private void bindAdDetails() {
        try {
            if (adEntity == null) {
                showScreenState(ScreenState.NO_DATA);
                return;
            }
            // Blank content hides the message row instead of showing white space.
            if (adEntity.content != null && adEntity.content.trim().length() != 0) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(adEntity.content.trim());
            } else {
                messageView.setVisibility(View.GONE);
            }
            adNameView.setText(adEntity.adName);

            String visualFormatDate = DateFormatter.formatRange(adEntity.startDate, adEntity.endDate, false);
            dateView.setText(visualFormatDate);

            // The status header is bound before the targeting and pricing rows.
            bindStatus();

            TargetingEntity targeting = adEntity.targeting;
            if (targeting != null) {
                // Phone-list targeting replaces the normal rows; only the first file's name and
                // total are shown.
                if (targeting.phoneList != null && targeting.phoneList.size() > 0) {
                    normalTargetingView.setVisibility(View.GONE);
                    phoneTargetingView.setVisibility(View.VISIBLE);
                    MediaFile mediaFile = targeting.phoneList.get(0);
                    fileNameView.setValue(mediaFile.name);
                    phoneCountView.setValue(String.valueOf(mediaFile.total));
                } else {
                    normalTargetingView.setVisibility(View.VISIBLE);
                    phoneTargetingView.setVisibility(View.GONE);
                    ageRangeView.setValue(adEntity.targeting.ageRangeText);
                    genderView.setValue(adEntity.targeting.genderText);
                    locationView.setValue(adEntity.targeting.locationText);
                    platformView.setValue(adEntity.targeting.osText);
                }
            }

            if (adDetail != null && adDetail.ad != null && adDetail.ad.settings != null && adDetail.ad.settings.adInfo != null) {
                StringBuilder stringBuilder;
                String fileId = adDetail.ad.settings.adInfo.fileId;
                if (fileId == null || fileId.trim().length() == 0) {
                    fileView.setVisibility(View.GONE);
                } else {
                    fileView.setVisibility(View.VISIBLE);
                    // A fileId that is not a number throws NumberFormatException, which the outer
                    // catch logs, so the rows after this one are not filled.
                    long attachFileId = Long.valueOf(adDetail.ad.settings.adInfo.fileId);
                    // 0 and -1 both mean no attached file.
                    if (attachFileId == 0L || attachFileId == -1L) {
                        fileView.setVisibility(View.GONE);
                    } else {
                        if (adDetail.viewData != null) {
                            ArrayList<UserFileEntity> userFileEntityList = adDetail.viewData.userFiles;
                            if (userFileEntityList != null && userFileEntityList.size() != 0) {
                                // Linear search for the matching file; when none matches, the row
                                // stays visible with whatever value it had before.
                                for (int i = 0; i < userFileEntityList.size(); i++) {
                                    if (userFileEntityList.get(i).fileId == attachFileId) {
                                        fileView.setValue(userFileEntityList.get(i).fileName);
                                        break;
                                    }
                                }
                            }
                        } else {
                            fileView.setVisibility(View.GONE);
                        }
                    }
                }
                ArrayList<Long> ids = adDetail.ad.settings.adInfo.zaloAdCategories;
                if (adDetail.viewData != null && adDetail.viewData.adCategories != null) {
                    // Category labels are built from the ad's category ids and the category list
                    // in the view data; a null or blank result hides the row.
                    stringBuilder = AdRepository.getInstance().getReportLabels(ids, adDetail.viewData.adCategories);

                    if (stringBuilder != null) {
                        categoryView.setVisibility(View.VISIBLE);
                        String tagNames = stringBuilder.toString();
                        if (tagNames == null || tagNames.trim().length() == 0) {
                            categoryView.setVisibility(View.GONE);
                        } else {
                            categoryView.setValue("\n" + tagNames);
                        }
                    } else {
                        categoryView.setVisibility(View.GONE);
                    }
                }
                // The whole "more info" block is hidden only when both its rows are hidden.
                if (fileView.getVisibility() == View.GONE && categoryView.getVisibility() == View.GONE) {
                    findViewById(R.id.zad__aov_v_more_info).setVisibility(View.GONE);
                }

                String sourceLink = adDetail.ad.settings.adInfo.targetUrl;
                // The source link row appears only for campaigns of type 6 that have a non-blank
                // link.
                if (adDetail.campaign != null && adDetail.campaign.type == 6
                        && sourceLink != null && sourceLink.trim().length() != 0) {
                    sourceLinkContainer.setVisibility(View.VISIBLE);
                    sourceLinkView.setText(sourceLink);
                } else {
                    sourceLinkContainer.setVisibility(View.GONE);
                }
            }

            // Collects the fields the template renderer needs to build the preview HTML.
            AdRequest request = new AdRequest();

            // Only OFFER ads fill the countdown timer; STANDARD and VIDEO just show the date
            // range.
            switch (adType) {
                case STANDARD:
                case VIDEO:
                    campaignView.setValue(DateFormatter.formatRange(adEntity.startDate, adEntity.endDate, false));
                    break;
                case OFFER:
                    String visualFormatRange = DateFormatter.formatRange(adEntity.startDate, adEntity.endDate, false);
                    campaignView.setValue(visualFormatRange);

                    String timeRemaining = "";
                    // The literal "zads_completed" marks an ended offer.
                    if (adEntity.extraText.equals("zads_completed")) {
                        timeRemaining = String.valueOf(0);
                    } else {
                        // endDate is compared in seconds since the epoch, so an end 3600 s from
                        // now yields "3600". An end in the past is clamped to "0", and a completed
                        // ad always gives "0".
                        long timestamp = System.currentTimeMillis() / 1000;
                        long timeRemainingInSeconds = adEntity.endDate - timestamp;
                        timeRemaining = String.valueOf(timeRemainingInSeconds <= 0 ? 0 : timeRemainingInSeconds);
                    }
                    request.timer = timeRemaining;
                    break;
            }

            AdPriceEntity adPriceEntity = adEntity.price;
            if (adPriceEntity != null) {
                HashMap<Integer, OptionItem> limitTypeMap = ConfigManager.getInstance().getLimitTypeMap();
                HashMap<Integer, MetricConfig> limitKindMap = ConfigManager.getInstance().getLimitKindMap();
                if (limitKindMap != null && limitTypeMap != null) {
                    // The impression text joins the formatted limit, the unit name for the price
                    // type and the display text for the limit type; it is set only when both map
                    // entries exist.
                    OptionItem item = limitTypeMap.get(adPriceEntity.limitType);
                    adPriceUnit = limitKindMap.get(adPriceEntity.type);
                    if (adPriceUnit != null && item != null) {
                        String impressionText = String.format(getString(R.string.zad__click_format_1),
                                NumberFormatUtils.formatThousands(String.valueOf(adPriceEntity.limit)),
                                String.valueOf(adPriceUnit.name), String.valueOf(item.display));
                        impressionView.setValue(impressionText);
                    }
                }
                // The bid goes through the same thousands formatting and currency format whether
                // or not the limit rows were found.
                String costText = String.format(getString(R.string.zad__vnd_format_2),
                        NumberFormatUtils.formatThousands(String.valueOf(adPriceEntity.bid)));
                priceView.setValue(costText);
            }

            // A null total leaves the estimate row untouched.
            String totalCost = AdRepository.getInstance().calculateTotalCost(adDetail);
            if (totalCost != null) {
                totalCost = String.format(getString(R.string.zad__vnd_format_2), totalCost);
                estimatePriceView.setValue(totalCost);
            }

            // The template gives the preview size and the path of the template file; the
            // repository is asked by the ad's type.
            AdTemplate template = AdRepository.getInstance().getAdViewTemplate(adEntity.type);
            IntPair templateSize = new IntPair();
            templateSize.first = template.width;
            templateSize.second = template.height;

            request.title = adEntity.title;
            request.desc = adEntity.description;
            request.landCoverUrl = adEntity.landscapeCoverUrl;
            request.avatar = adEntity.videoUrl;
            request.templatePath = template.template;

            if (groupById != null) {
                // The call-to-action text is set only when the action maps to a group with a name.
                LimitKindItem group = groupById.get(adEntity.action);
                if (group != null && group.name != null) {
                    request.cta = group.name;
                }
            }

            // adDetail and its settings image must be non-null here; otherwise the catch skips the
            // preview and the player reset below.
            Picasso.get().load(adDetail.ad.settings.image.landscapeCoverUrl).into(frameView);

            String templateRaw = AdTemplateRenderer.getInstance().buildTemplate(request);
            // The preview is loaded only when the rendered HTML is non-blank and contains the
            // "zaloads-end" marker.
            if (templateRaw != null && templateRaw.trim().length() != 0 && templateRaw.contains("zaloads-end")) {
                previewView.setVideoAd(templateSize);
                playerView.adjustAspectRatio();
                // Loaded as inline HTML with no base URL.
                webView.loadDataWithBaseURL(null, templateRaw, "text/html", "UTF-8", null);
            }

            // Shows the cover frame and play button and hides the seek bar until the user starts
            // playback.
            applyPlayerState(VideoState.READY_TO_PLAY);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private void showScreenState(ScreenState state) {
        // The state is recorded before the views change, so handlers that check screenState see
        // the new value.
        screenState = state;
        switch (state) {
            case NO_DATA:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setIconVisible(View.GONE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                // NO_DATA and NO_CONNECTION look the same: content hidden, icon hidden and the
                // same message.
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                break;
            case GET_FINISH:
                refreshLayout.setVisibility(View.VISIBLE);
                // Finishing also stops any swipe spinner left from a pull to refresh.
                refreshLayout.setRefreshing(false);
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                break;
            case REFRESH_DATA:
                refreshLayout.setVisibility(View.VISIBLE);
                // REFRESH_DATA keeps the content visible with the spinner and also shows the state
                // view in its loading look.
                refreshLayout.setRefreshing(true);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;
            case NO_CONNECTION:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                break;
            case LOADING:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;
            default:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;
        }
    }


    private void applyPlayerState(VideoState state) {
        try {
            // Stored first so the click toggle sees the new state even if a branch below throws.
            playerState = state;
            switch (state) {
                case PLAY:
                    playerState = VideoState.PLAY;
                    if (videoView != null) {
                        // The seek bar's maximum is the duration in milliseconds, the same unit
                        // the timer writes with setProgress.
                        duration = videoView.getDuration();
                        seekBar.setMax(duration);
                        videoView.start();
                        startProgressTimer();
                    }
                    frameView.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                    break;
                // Reached from the completion listener: rewinds to 0, stops the timer and restores
                // the cover frame.
                case PLAY_SUCCESS:
                    // Reset all position to start state
                    if (videoView != null) {
                        videoView.seekTo(0);
                        seekBar.setProgress(0);
                    }
                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    currentPosition = 0;
                    frameView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    break;
                case PAUSE:
                    // The position is saved only when the video is actually playing, so a second
                    // PAUSE keeps the earlier value.
                    if (videoView != null && videoView.isPlaying()) {
                        currentPosition = videoView.getCurrentPosition();
                        videoView.pause();
                        if (progressTimer != null) {
                            progressTimer.cancel();
                        }
                    }
                    playButton.setVisibility(View.VISIBLE);
                    break;
                case RESUME:
                    playerState = VideoState.PLAY;
                    if (videoView != null) {
                        if (seekPending) {
                            seekPending = false;
                            // Seeks 200 ms past the dragged position; a drag to 5000 ms resumes at
                            // 5200 ms.
                            videoView.seekTo(currentPosition + 200);
                        }
                        videoView.start();
                        // The duration is read again on every resume, keeping the seek bar's range
                        // in line with the loaded video.
                        duration = videoView.getDuration();
                        seekBar.setMax(duration);
                        startProgressTimer();
                    }
                    playButton.setVisibility(View.GONE);
                    break;
                case PLAY_FAILED:
                    videoView.stopPlayback();
                    frameView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    break;
                case NO_SOURCE:
                    frameView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    break;
                // Same view set as NO_SOURCE: cover frame and play button shown, seek bar hidden.
                case READY_TO_PLAY:
                    frameView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private void startProgressTimer() {
        // Each call makes a new timer spanning the whole duration with 100 ms ticks, so a 30000 ms
        // video gives about 300 ticks. The tick reads the real position from the view, so the bar
        // follows playback whatever time the timer has left.
        progressTimer = new CountDownTimer(videoView.getDuration(), 100) {
            @Override
            public void onTick(long millis) {
                currentPosition = videoView.getCurrentPosition();
                currentTimeView.setText(DateUtils.formatDuration(currentPosition));
                seekBar.setProgress(currentPosition);
            }

            @Override
            public void onFinish() {
                // When the timer runs out the bar returns to the start; the completion listener
                // handles rewinding the video.
                seekBar.setProgress(0);
            }
        };
        progressTimer.start();
    }

    private void bindStatus() {
        try {
            if (adEntity == null || statusFilters == null) {
                return;
            }

            // Any missing map or header view leaves the status header as it was.
            if (filterById == null || avatarView == null || statusView == null) {
                return;
            }

            // The type filter only gives the avatar; the status label comes from statusFilters.
            FilterEntity assetFilter = filterById.get(adEntity.type);

            if (assetFilter == null) return;

            if (assetFilter.avatar != null && assetFilter.avatar.trim().length() != 0) {
                Picasso.get().load(assetFilter.avatar).into(avatarView);
            }

            FilterEntity entity = null;
            AdsStatus adsStatus = null;
            // -2 means no dependent status overrides the ad's own status
            int applyId = -2;
            if (dependFilters != null && dependFilters.size() != 0) {
                // The key joins campaign status and ad status, so campaign status 3 with ad status
                // 6 gives "3_6". A match replaces the displayed status with its adsStatusForce.
                adsStatus = dependFilters.get(adEntity.extendStatus + "_" + adEntity.status);
                if (adsStatus != null) applyId = adsStatus.adsStatusForce;
            }
            // Uses the forced status when a dependent rule matched and the ad's own status
            // otherwise.
            entity = statusFilters.get(applyId == -2 ? adEntity.status : applyId);
            if (entity != null) {
                // The stored colour lacks the leading '#'; an invalid value makes parseColor
                // throw, which the catch logs before the label is set.
                statusView.setTextColor(Color.parseColor("#" + entity.color));

                // The label is built from the entry's name and description through
                // DateFormatter.format.
                String status = DateFormatter.format(entity.name, entity.desc);
                statusView.setText(status);
                // The switch follows the status entry's active flag; setChecked does not fire the
                // click listener.
                statusSwitch.setChecked(entity.active);

                // The dialog and action sheet are rebuilt from the displayed status id, which
                // decides whether the survey entry appears.
                showStatusDialog(entity.id);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private void setupPlayerListeners() {
        try {
            // Called after each fetch that produced a path, so the listeners always refer to the
            // current ad.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Video stream is ready to play
                    Logger.debug(TAG, "========= onPrepared =============");
                    // Stored before prepareVideo, which reads the duration from it.
                    mediaPlayer = mp;

                    if (prepareVideo()) {
                        totalTimeView.setText(DateUtils.formatDuration(mp.getDuration()));
                    } else {
                        // A rejected file clears both paths, so later taps on the player show the
                        // select-video toast.
                        videoPath = "";
                        validVideoPath = "";
                    }
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion rewinds and shows the cover again through PLAY_SUCCESS.
                    applyPlayerState(VideoState.PLAY_SUCCESS);
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int errorCode, int arg2) {
                    Logger.debug(TAG, "Error code: " + errorCode);
                    // Errors are only logged; returning false reports them as not handled.
                    return false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean prepareVideo() {
        boolean isOk = false;
        try {
            // With no path the user sees a toast and the player stays unprepared.
            if (videoPath == null || videoPath.trim().length() == 0) {
                ToastUtils.showToast(R.string.zad__mess_select_video);
                return isOk;
            }
            // The path is accepted provisionally and cleared again below if the file is empty.
            validVideoPath = videoPath;

            File videoFile = new File(validVideoPath);
            // File.length returns 0 both for an empty file and for one that does not exist, so
            // either case is rejected here.
            long fileSize = videoFile.length();

            if (fileSize == 0) {
                validVideoPath = "";
                ToastUtils.showToast(R.string.zad__mess_video_invalid);
            } else {
                // The duration comes from the prepared MediaPlayer; PLAY and RESUME read it again
                // from the view before setting the seek bar.
                duration = mediaPlayer.getDuration();
                isOk = true;
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
        return isOk;
    }

}
