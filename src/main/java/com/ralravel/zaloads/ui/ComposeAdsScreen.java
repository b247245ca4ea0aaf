/*
 * Activity that runs a four-step ad composition wizard in a ViewPager that cannot be swiped, with
 * a StepIndicator and toolbar items for previous, next and create. The campaign selector's tag,
 * read from the intent, picks the step fragments, the starting config and the ad type. The
 * activity and the steps exchange TypedValue codes over EventBus: Next posts a code to the current
 * step, and the steps post codes back that make the activity create and load the ad, move forward,
 * or start submitting. Background AsyncTasks fill the public ad-state fields, then post refresh
 * codes on the UI thread. Submitting goes through an optional confirmation, then a save dialog,
 * and either saves directly or shows a price dialog before submitting.
 */
package com.ralravel.zaloads.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.FragmentTabAdapter;
import com.ralravel.zaloads.adview.AdViewFragment;
import com.ralravel.zaloads.adview.CreateCampaignFragment;
import com.ralravel.zaloads.adview.EstimatePriceFragment;
import com.ralravel.zaloads.adview.TargetUserFragment;
import com.ralravel.zaloads.campaign.compose.ComposeCampaignFragment;
import com.ralravel.zaloads.campaign.compose.VideoAdFragment;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AdDetailEntity;
import com.ralravel.zaloads.entity.AdPriceEntity;
import com.ralravel.zaloads.entity.AudienceEstimateEntity;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.entity.ContentEntity;
import com.ralravel.zaloads.entity.MetricConfig;
import com.ralravel.zaloads.entity.OptionItem;
import com.ralravel.zaloads.entity.TypedValue;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.ControlSwipeViewPager;
import com.ralravel.zaloads.uicomponent.InfoTextView;
import com.ralravel.zaloads.uicomponent.stepindicator.StepIndicator;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.StorageManager;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity registers with EventBus in onCreate and unregisters in onDestroy, so it receives
 * step events only while it exists.
 */
public class ComposeAdsScreen extends BaseActivity {

    private static final String TAG = ComposeAdsScreen.class.getSimpleName();

    /**
     * Kept equal to the pager's current item by goNextStep, goPreviousStep and the indicator click
     * listener.
     */
    private StepIndicator stepIndicator = null;
    /**
     * Zero-based index of the visible step; the pager starts at page 0.
     */
    private int currentStep = 0;

    /**
     * Pages built by setupSteps, which clears the list and refills it; the adapter is built on
     * this list.
     */
    private List<Fragment> stepFragments = new ArrayList<>();
    /**
     * Set from the CAMPAIGN_SELECTOR_ITEM extra; its tag chooses the steps in setupSteps and the
     * alternate configs used for unpaid ads.
     */
    public CampaignSelectorEntity campaignSelector = null;

    /**
     * One drawable per step, added in the same order as stepFragments.
     */
    private List<Integer> stepIcons = new ArrayList<>();
    private FragmentTabAdapter stepAdapter = null;
    private ControlSwipeViewPager viewPager = null;
    /**
     * The three menu items stay null until onCreateOptionsMenu, and updateMenuState does nothing
     * until all three are set.
     */
    private MenuItem previousMenuItem = null;
    private MenuItem nextMenuItem = null;
    private MenuItem createMenuItem = null;

    /**
     * Comes from the AD_ID extra or from a successful loadAdDetail; a non-blank value on step 0
     * lets Next advance without asking the step to validate, and any non-null value makes Home ask
     * for confirmation.
     */
    public String adId = null;
    /**
     * Filled on a worker thread by loadAdDetail or onRetry; submitAd sends this object and
     * showPriceDialog reads its price and dates.
     */
    public CampaignDetail adDetail = null;
    /**
     * Set only by onRetry in edit mode; checkAndSubmit reads its status.
     */
    public AdDetailEntity adStatus = null;
    /**
     * Passed as the third argument of updateAd; event codes 7005 and 7006 overwrite it.
     */
    public long updateTime = 0;
    /**
     * Set per tag in setupSteps; an unpaid video or website ad gets the alternate config once its
     * detail loads.
     */
    public AdCampaign buildInfo = null;
    public AccountInfo userInfo = null;
    /**
     * Taken from the AD_TYPE extra, then overwritten by every tag that setupSteps handles;
     * submitAd opens the details page only for VIDEO.
     */
    public AdConstants.AdType adType;
    /**
     * The three URL fields hold whatever the AdDataManager downloads return; each stays empty when
     * its download is skipped or fails.
     */
    public String coverUrl = "";
    public String logoUrl = "";
    public String videoUrl = "";
    /**
     * JSON text of the ad's category list; readIntentExtras resets it and onActivityResult
     * replaces or clears it.
     */
    public String categoriesJson = "";

    /**
     * Parsed with Long.valueOf into the ad's campaignId before submitting; a non-numeric value
     * throws NumberFormatException, which the surrounding catch blocks log.
     */
    public String campaignId = "";
    public String adName = "";

    /**
     * The dialogs are built once in buildDialogs; showConfirmDialog2 rebuilds cancelDialog from
     * its builder so that new content takes effect.
     */
    private MaterialDialog saveDialog = null;
    private MaterialDialog cancelDialog = null;
    private MaterialDialog priceDialog = null;

    private MaterialDialog.Builder saveDialogBuilder = null;
    private MaterialDialog.Builder cancelDialogBuilder = null;
    private MaterialDialog.Builder priceDialogBuilder = null;

    /**
     * From IS_EDIT_MODE; when true, handleEditMode changes the title and reloads the existing ad
     * through onRetry.
     */
    public boolean editMode = false;
    /**
     * True when the loaded ad has a zaloPageId above zero; the value is posted with code 7000.
     */
    public boolean isPaid = true;

    /**
     * Rows of the price dialog's custom view, found once in buildDialogs and filled by
     * showPriceDialog.
     */
    private InfoTextView timeView;
    private InfoTextView numberView;
    private InfoTextView priceView;

    /**
     * Creates an ad from the id a step posted, loads its detail and cached profile on a worker
     * thread, then on the UI thread decides paid state, posts refresh codes and moves to step 1.
     */
    private void loadAdDetail(final String id) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    // This local shadows the field; the field is written only in onPostExecute,
                    // once the detail is known.
                    String adId = null;
                    try {
                        // If any call in this block throws, the method returns null (or the id if
                        // only later calls fail) and the error is logged.
                        adId = CampaignManager.getInstance().addCampaign(id);
                        adDetail = AdRepository.getInstance().getAdBuilder(adId);
                        userInfo = UserProfileManager.getInstance().getCachedUserProfile();

                        // The cover download and category serialization need the whole settings
                        // chain and a non-null category list; a failure here is logged, and the id
                        // is still returned.
                        if (adDetail != null) {
                            try {
                                if (adDetail.ad != null && adDetail.ad.settings != null && adDetail.ad.settings.adInfo != null) {
                                    if (adDetail.ad.settings.adInfo.zaloAdCategories != null) {
                                        coverUrl = AdDataManager.getInstance().downloadImage(adDetail.ad.settings.image.landscapeCoverUrl);
                                        categoriesJson = adDetail.ad.settings.adInfo.categoriesToJsonArray().toString();
                                    }
                                }
                            } catch (Exception downloadEx) {
                                Logger.e(TAG, "Can not download cover ", downloadEx);
                            }
                        }
                    } catch (Exception er) {
                        Logger.e(TAG, "doInBackground", er);
                    }
                    return adId;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try {
                        hideLoadingDialog();
                        // A null or blank id shows the error toast and leaves the step unchanged.
                        if (result == null || result.trim().length() == 0) {
                            ToastUtils.showToast(R.string.zad__mess_create_ad_error);
                        } else {
                            // adId is stored only once the detail has loaded, so a later Next on
                            // step 0 does not advance without it.
                            if (adDetail == null) {
                                ToastUtils.showToast(R.string.zad__mess_create_ad_error);
                                return;
                            }
                            adId = result;

                            // A zaloPageId above zero marks the ad paid; otherwise the tag may
                            // swap in the unpaid config.
                            if (adDetail != null && adDetail.ad.zaloPageId > 0) {
                                isPaid = true;
                            } else {
                                isPaid = false;
                                // Tags other than video and website have no case here, so they
                                // keep the config chosen in setupSteps.
                                switch (campaignSelector.tag) {
                                    case "zads_video":
                                        buildInfo = AdDataManager.getInstance().getVideoNzoaConfig();
                                        break;
                                    case "zads_website":
                                        buildInfo = AdDataManager.getInstance().getWebsiteNzoaConfig();
                                        break;
                                }
                            }

                            // The paid flag is posted before the campaign id is copied and before
                            // the refresh codes are posted; the move to step 1 comes last.
                            EventBus.getDefault().post(new TypedValue(7000, isPaid));
                            // For example, campaignId "123" sets the ad's campaignId to 123; a
                            // blank value keeps the id the ad already has.
                            if (ComposeAdsScreen.this.campaignId != null && ComposeAdsScreen.this.campaignId.trim().length() != 0) {
                                adDetail.ad.campaignId = Long.valueOf(ComposeAdsScreen.this.campaignId);
                            }

                            EventBus.getDefault().post(new TypedValue(7001));
                            EventBus.getDefault().post(new TypedValue(7003));
                            EventBus.getDefault().post(new TypedValue(7004));
                            EventBus.getDefault().post(new TypedValue(7007));

                            // With four steps this moves from step 0 to step 1; goNextStep also
                            // hides the loading dialog.
                            goNextStep();
                        }
                    } catch (Exception pe) {
                        Logger.e(TAG, "", pe);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the UI thread before the request and clears the field, so a failed
                    // load leaves adId null and Next on step 0 keeps posting the validation code.
                    adId = null;
                    showLoadingDialog();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline: only a toast, and no task is started.
            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Besides reading the extras, this binds the pager and indicator; setupSteps needs both, so
     * the view lookups must come first.
     */
    private void readIntentExtras() {
        categoriesJson = "";
        viewPager = (ControlSwipeViewPager) findViewById(R.id.zad__ca_view_pager);
        // Swiping is off, so only the menu and backward indicator clicks change pages.
        viewPager.setPagingEnabled(false);
        // A limit of 3 on each side keeps all four step pages attached, so their state survives
        // moving between steps.
        viewPager.setOffscreenPageLimit(3);

        stepIndicator = (StepIndicator) findViewById(R.id.zad__ca_step_indicator);
        Bundle bundle = getIntent().getExtras();
        // With no extras or no selector, setupSteps never runs, stepAdapter stays null, and the
        // navigation methods change nothing.
        if (bundle != null) {
            campaignSelector = (CampaignSelectorEntity) bundle.getParcelable("CAMPAIGN_SELECTOR_ITEM");
            if (campaignSelector == null) {
                return;
            }

            // AD_NAME defaults to empty; CAMPAIGN_ID may be null.
            adName = bundle.getString("AD_NAME", "");
            campaignId = bundle.getString("CAMPAIGN_ID");

            if (campaignId != null) {
                Logger.d(TAG, "Campaign id: " + campaignId);
            }
            // This value is kept only for a tag that setupSteps does not handle.
            adType = (AdConstants.AdType) bundle.getSerializable("AD_TYPE");
            editMode = bundle.getBoolean("IS_EDIT_MODE", false);
            adId = bundle.getString("AD_ID");

            setupSteps();
        }
    }

    private void setupListeners() {

        // Only backward jumps are allowed: from step 2, clicking 0 or 1 jumps there, and clicking
        // 3 is ignored, so the only way forward is Next and its step check.
        stepIndicator.setOnClickListener(new StepIndicator.OnStepClickListener() {
            @Override
            public void onStepClick(int clickedPosition) {
                if (clickedPosition < currentStep) {
                    currentStep = clickedPosition;
                    stepIndicator.setCurrentStepPosition(currentStep);
                    viewPager.setCurrentItem(currentStep);
                    updateMenuState();
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Hides the soft keyboard on every page change if a view has focus.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Moves back only when currentStep is between 1 and count-1; the menu is refreshed either way.
     */
    private void goPreviousStep() {
        if (currentStep > 0) {
            if (stepAdapter != null && stepAdapter.getCount() > 0) {
                if (stepIndicator != null) {
                    if (currentStep < stepAdapter.getCount()) {
                        currentStep--;
                        viewPager.setCurrentItem(currentStep);
                    }
                }
            }
        }
        updateMenuState();
    }

    /**
     * Moves forward while currentStep is below count-1; with four steps, steps 0 to 2 advance and
     * step 3 stays put.
     */
    private void goNextStep() {
        if (currentStep >= 0) {
            if (stepAdapter != null && stepAdapter.getCount() > 0) {
                if (stepIndicator != null) {
                    if (currentStep < stepAdapter.getCount() - 1) {
                        // Advancing closes the loading dialog that loadAdDetail left open.
                        hideLoadingDialog();
                        currentStep++;
                        viewPager.setCurrentItem(currentStep);
                    }
                }
            }
        }
        updateMenuState();
    }

    /**
     * Edit mode reloads the ad named by the AD_ID extra; any exception is logged and the screen
     * stays in create mode apart from the title.
     */
    private void handleEditMode() {
        try {
            if (editMode) {
                setToolbarTitle(R.string.zad__pt_edit_ads);
                onRetry();
            }
        } catch (Exception ed) {
            Logger.e(TAG, "", ed);
        }
    }

    /**
     * Each of the five handled tags adds four icons and four fragments and picks a config;
     * zads_topcate only sets adType and adds no steps.
     */
    private void setupSteps() {
        try {
            stepIcons.clear();
            stepFragments.clear();

            switch (campaignSelector.tag) {
                case "zads_product":
                    stepIcons.add(R.drawable.zad__ic_step_1);
                    stepIcons.add(R.drawable.zad__ic_step_2);
                    stepIcons.add(R.drawable.zad__ic_step_3);
                    stepIcons.add(R.drawable.zad__ic_step_4);

                    stepFragments.add(CreateCampaignFragment.newInstance(campaignSelector));
                    stepFragments.add(TargetUserFragment.buildLoadingDialog());
                    stepFragments.add(EstimatePriceFragment.buildLoadingDialog());
                    stepFragments.add(AdViewFragment.newInstance());

                    buildInfo = AdDataManager.getInstance().getProductConfig();
                    adType = AdConstants.AdType.STANDARD;
                    break;
                case "zads_website":
                    stepIcons.add(R.drawable.zad__ic_step_1);
                    stepIcons.add(R.drawable.zad__ic_step_2);
                    stepIcons.add(R.drawable.zad__ic_step_3);
                    stepIcons.add(R.drawable.zad__ic_step_4);

                    stepFragments.add(CreateCampaignFragment.newInstance(campaignSelector));
                    stepFragments.add(TargetUserFragment.buildLoadingDialog());
                    stepFragments.add(EstimatePriceFragment.buildLoadingDialog());
                    stepFragments.add(AdViewFragment.newInstance());

                    buildInfo = AdDataManager.getInstance().getWebsiteConfig();
                    adType = AdConstants.AdType.STANDARD;
                    break;
                case "zads_offer":
                    stepIcons.add(R.drawable.zad__ic_step_1);
                    stepIcons.add(R.drawable.zad__ic_step_2);
                    stepIcons.add(R.drawable.zad__ic_step_3);
                    stepIcons.add(R.drawable.zad__ic_step_4);

                    stepFragments.add(CreateCampaignFragment.newInstance(campaignSelector));
                    stepFragments.add(TargetUserFragment.buildLoadingDialog());
                    stepFragments.add(EstimatePriceFragment.buildLoadingDialog());
                    stepFragments.add(AdViewFragment.newInstance());

                    buildInfo = AdDataManager.getInstance().getOfferConfig();
                    adType = AdConstants.AdType.OFFER;
                    break;
                case "zads_zoa":
                    stepIcons.add(R.drawable.zad__ic_step_1);
                    stepIcons.add(R.drawable.zad__ic_step_2);
                    stepIcons.add(R.drawable.zad__ic_step_3);
                    stepIcons.add(R.drawable.zad__ic_step_4);

                    stepFragments.add(CreateCampaignFragment.newInstance(campaignSelector));
                    stepFragments.add(TargetUserFragment.buildLoadingDialog());
                    stepFragments.add(EstimatePriceFragment.buildLoadingDialog());
                    stepFragments.add(AdViewFragment.newInstance());

                    buildInfo = AdDataManager.getInstance().getZoaConfig();
                    adType = AdConstants.AdType.STANDARD;
                    break;
                case "zads_video":
                    stepIcons.add(R.drawable.zad__ic_step_1);
                    stepIcons.add(R.drawable.zad__ic_step_2);
                    stepIcons.add(R.drawable.zad__ic_step_3);
                    stepIcons.add(R.drawable.zad__ic_step_4);

                    // Video ads use fragments from the compose and target-user packages instead of
                    // the adview ones.
                    stepFragments.add(new ComposeCampaignFragment());
                    stepFragments.add(new com.ralravel.zaloads.targetuser.TargetUserFragment());
                    stepFragments.add(new com.ralravel.zaloads.campaign.compose.EstimatePriceFragment());
                    stepFragments.add(VideoAdFragment.buildLoadingDialog());

                    buildInfo = AdDataManager.getInstance().getVideoConfig();
                    adType = AdConstants.AdType.VIDEO;
                    break;
                case "zads_topcate":

                    adType = AdConstants.AdType.TOP_CATE;
                    break;
            }

            // If the adapter reports no pages, the exception below is caught and logged, and the
            // indicator and pager setup is skipped.
            stepAdapter = new FragmentTabAdapter(this, stepFragments, getSupportFragmentManager());
            if (stepAdapter == null || stepAdapter.getCount() == 0) {
                throw new IllegalArgumentException("Adapter is null");
            }

            // The pager gets its adapter only in the branch where both lists have entries.
            if (stepIcons == null || stepIcons.size() == 0 || stepFragments == null || stepFragments.size() == 0) {
                //Hide step indicator
                stepIndicator.setVisibility(View.GONE);
            } else {
                //Show step indicator
                stepIndicator.setVisibility(View.VISIBLE);
                viewPager.setAdapter(stepAdapter);

                stepIndicator.setStepsCount(stepAdapter.getCount());
                stepIndicator.setStepIndicatorIcon(stepIcons);
                stepIndicator.setupWithViewPager(viewPager);
                // Syncs the indicator with currentStep, which is 0 on the first setup.
                stepIndicator.setCurrentStepPosition(currentStep);
            }
        } catch (Exception er) {
            Logger.e(TAG, er);
        }
    }

    /**
     * Sets menu visibility from the step: with four steps, step 0 shows Next only, steps 1 and 2
     * show Next and Previous, and step 3 shows Previous and Create.
     */
    private void updateMenuState() {
        try {
            Logger.i(TAG, "Step:" + currentStep);
            // Called before the menu exists from goNextStep and the other navigation paths; the
            // call in onCreateOptionsMenu applies the state later.
            if (nextMenuItem == null || previousMenuItem == null || createMenuItem == null) return;
            // An out-of-range step or a missing adapter leaves visibility unchanged.
            if (stepAdapter == null || currentStep < 0 || currentStep >= stepAdapter.getCount()) {
                return;
            }

            if (currentStep == 0) {
                nextMenuItem.setVisible(true);
                previousMenuItem.setVisible(false);
                createMenuItem.setVisible(false);

            } else if (currentStep == stepAdapter.getCount() - 1) {
                nextMenuItem.setVisible(false);
                previousMenuItem.setVisible(true);
                createMenuItem.setVisible(true);
            } else {
                nextMenuItem.setVisible(true);
                previousMenuItem.setVisible(true);
                createMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            Logger.e(TAG, ex);
        }
    }

    /**
     * Builds three dialogs that cannot be cancelled: save (submit at once or go to price review),
     * confirmation (OK goes on to the save dialog), and price review (OK submits).
     */
    private void buildDialogs() {
        // Save dialog: the positive button goes to the price dialog and submits with type 1 there;
        // the negative button submits with type 0.
        saveDialogBuilder = new MaterialDialog.Builder(this).content(R.string.zad__mess_update_ad_info);
        saveDialogBuilder.cancelable(false);
        saveDialogBuilder.positiveText(R.string.zad__btn_save_and_submit);
        saveDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                hideSaveDialog();
                showPriceDialog();
            }
        });
        saveDialogBuilder.negativeText(R.string.zad__btn_save);
        saveDialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                hideSaveDialog();
                submitAd(0);
            }
        });
        saveDialog = saveDialogBuilder.build();

        // Its content may be replaced by showConfirmDialog2 before it is shown.
        cancelDialogBuilder = new MaterialDialog.Builder(this).content(R.string.zad__mess_update_ad_info_1);
        cancelDialogBuilder.cancelable(false);
        cancelDialogBuilder.positiveText(R.string.zad__btn_ok);
        cancelDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                hideConfirmDialog2();
                initDialogs();
            }
        });
        cancelDialogBuilder.negativeText(R.string.zad__btn_cancel);
        cancelDialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                hideConfirmDialog2();
            }
        });
        cancelDialog = cancelDialogBuilder.build();

        priceDialogBuilder = new MaterialDialog.Builder(this);
        priceDialogBuilder.title(R.string.zad__dl_approve_ad_info);
        priceDialogBuilder.customView(R.layout.zad__confirm_approve_ad_dialog_layout, false);
        priceDialogBuilder.cancelable(false);
        priceDialogBuilder.positiveText(R.string.zad__btn_ok);
        priceDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                hidePriceDialog();
                submitAd(1);
            }
        });
        priceDialogBuilder.negativeText(R.string.zad__btn_cancel);
        priceDialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                hidePriceDialog();
            }
        });
        priceDialog = priceDialogBuilder.build();

        // The rows are looked up once here; showPriceDialog sets their values each time it shows
        // the dialog.
        View dialogView = priceDialog.getCustomView();
        timeView = (InfoTextView) dialogView.findViewById(R.id.zad__cad_itv_time);
        numberView = (InfoTextView) dialogView.findViewById(R.id.zad__cad_itv_number);
        priceView = (InfoTextView) dialogView.findViewById(R.id.zad__cad_itv_price);
    }

    /**
     * Reloads the ad named by adId on a worker thread, then on the UI thread decides paid state
     * and posts refresh codes, without changing the step.
     */
    public void onRetry() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // A blank adId shows the unknown-error toast and starts no task.
            if (adId == null || adId.trim().length() == 0) {
                ToastUtils.showToast(R.string.zad__mess_unknown_error);
            } else {
                new AsyncTask<Void, Void, CampaignDetail>() {

                    @Override
                    protected CampaignDetail doInBackground(Void... voids) {
                        CampaignDetail detail = null;
                        try {
                            userInfo = UserProfileManager.getInstance().getCachedUserProfile();
                            if (adId == null || adId.trim().length() == 0) {
                                Logger.d(TAG, "Ad id is null");
                            }

                            // Edit mode tries to load the detail up to three times and stops at
                            // the first non-null result; after three nulls the task returns null.
                            if (editMode) {
                                // Try loading the ad up to three times
                                for (int i = 0; i < 3; i++) {
                                    Logger.d(TAG, "Checking data loop #" + i + "1");
                                    adDetail = AdRepository.getInstance().getAdBuilder(adId);
                                    if (adDetail != null) break;
                                }
                                if (adDetail == null) return null;

                                Logger.d(TAG, adDetail.ad.adName + "---------------------");
                                // The status snapshot is parsed from the ad's own JSON;
                                // checkAndSubmit uses it.
                                adStatus = AdDetailEntity.fromJson(adDetail.ad.toJson());
                                if (adDetail.ad != null && adDetail.ad.settings != null) {
                                    if (adDetail.ad.settings.adInfo != null && adDetail.ad.settings.adInfo.zaloAdCategories != null) {
                                        categoriesJson = adDetail.ad.settings.adInfo.categoriesToJsonArray().toString();
                                    }
                                }

                                detail = adDetail;
                            } else {
                                // Outside edit mode the returned detail is not stored in adDetail,
                                // and the downloads below read the field.
                                detail = AdRepository.getInstance().getAdBuilder(adId);
                            }

                            // The three downloads share one try block, so the first failure skips
                            // the rest; the detail is still returned.
                            try {
                                videoUrl = AdDataManager.getInstance().downloadVideo(adDetail.ad.settings.image.videoUrl);
                                coverUrl = AdDataManager.getInstance().downloadImage(adDetail.ad.settings.image.landscapeCoverUrl);
                                logoUrl = AdDataManager.getInstance().downloadImage(adDetail.ad.settings.image.logoUrl);
                            } catch (Exception downloadEx) {
                                Logger.e(TAG, "Can not download cover | logo | video", downloadEx);
                            }
                        } catch (Exception er) {
                            Logger.e(TAG, "doInBackground", er);
                        }

                        return detail;
                    }

                    @Override
                    protected void onPostExecute(CampaignDetail info) {
                        super.onPostExecute(info);
                        try {
                            hideLoadingDialog();

                            if (info != null) {
                                // The paid check reads the adDetail field, not the returned info.
                                if (adDetail != null && adDetail.ad.zaloPageId > 0) {
                                    isPaid = true;
                                } else {
                                    isPaid = false;

                                    // As in loadAdDetail, unpaid video and website ads swap in
                                    // their alternate configs; other tags keep theirs.
                                    switch (campaignSelector.tag) {
                                        case "zads_video":
                                            buildInfo = AdDataManager.getInstance().getVideoNzoaConfig();
                                            break;
                                        case "zads_website":
                                            buildInfo = AdDataManager.getInstance().getWebsiteNzoaConfig();
                                            break;
                                    }
                                }

                                // The codes differ from loadAdDetail: 7002 instead of 7001, and
                                // 7003 carries an empty string value.
                                EventBus.getDefault().post(new TypedValue(7000, isPaid));
                                EventBus.getDefault().post(new TypedValue(7002));
                                EventBus.getDefault().post(new TypedValue(7003, ""));
                                EventBus.getDefault().post(new TypedValue(7004));
                                EventBus.getDefault().post(new TypedValue(7007));
                            } else {
                                Logger.d(TAG, "doGetAdBuildInfo");
                                // A null result, whether from the retries or an exception, shows
                                // the unknown-error toast.
                                ToastUtils.showToast(R.string.zad__mess_unknown_error);
                            }
                        } catch (Exception er) {
                            Logger.e(TAG, er);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showLoadingDialog();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Sends adDetail with the given type and updateTime through updateAd; the save button passes 0
     * and the price confirmation passes 1.
     */
    public void submitAd(final int type) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    boolean result = false;
                    try {
                        // Any exception leaves result false, which leads to the failure toast.
                        result = AdRepository.getInstance().updateAd(adDetail, type, updateTime);
                    } catch (Exception er) {
                        Logger.e(TAG, "doInBackground", er);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    try {
                        // The task returns a boxed primitive boolean, so unboxing here cannot meet
                        // null.
                        if (result) {
                            // Each type has its own success toast; other types show none but still
                            // finish.
                            switch (type) {
                                case 0:
                                    ToastUtils.showToast(R.string.zad__mess_create_ad_success);
                                    break;
                                case 1:
                                    ToastUtils.showToast(R.string.zad__mess_create_ad_success_1);
                                    break;
                            }

                            // On success the cache is cleared and the campaigns-changed flag is
                            // set before the screen closes.
                            StorageManager.getInstance().clearCache();
                            FeatureFlags.ReloadFlags.campaignsChanged = true;
                            Intent intent = null;
                            // Only VIDEO builds an intent, which opens the ad's details page in
                            // WapActivity; other types just finish.
                            switch (adType) {
                                case VIDEO:
                                    intent = new Intent(ComposeAdsScreen.this, WapActivity.class);
                                    intent.putExtra("PAGE_TITLE", ComposeAdsScreen.this.getString(R.string.zad__pt_ads_detail));
                                    intent.putExtra("SOURCE_NAME", "https://ads.example/WebClient/Ad/Details/" + adDetail.ad.adId + "#inapp");
                                    break;
                            }

                            if (intent != null) {
                                intent.putExtra("AD_ID", adDetail.ad.adId);
                                startActivity(intent);
                            }
                            // Closes the wizard after any successful update.
                            finish();
                        } else {
                            ToastUtils.showToast(R.string.zad__mess_create_ad_fail);
                        }
                    } catch (Exception er) {
                        Logger.e(TAG, er);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    try {
                        // Runs on the UI thread before doInBackground, so the update carries the
                        // campaign id; a parse failure is logged and the submit still goes ahead.
                        if (campaignId != null && campaignId.trim().length() != 0) {
                            if (adDetail != null && adDetail.ad != null) {
                                adDetail.ad.campaignId = Long.valueOf(campaignId);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(TAG, ex);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.showToast(R.string.zad__mess_no_connection_1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            // Request 1006 returns a JSON string in MORE_INFO_DATA; it is applied only when the
            // string is non-blank and an ad is loaded.
            if (requestCode == 1006) {
                String moreInfoData = data.getStringExtra("MORE_INFO_DATA");
                if (moreInfoData != null && moreInfoData.trim().length() != 0) {
                    JSONObject jsonObject = new JSONObject(moreInfoData);
                    if (adDetail != null) {
                        JSONArray categories = jsonObject.optJSONArray("ZaloAdCategories");
                        // An absent or empty categories array clears the ad's list and
                        // categoriesJson.
                        if (categories == null || categories.length() == 0) {
                            categoriesJson = "";
                            if (adDetail.ad.settings.adInfo.zaloAdCategories != null) {
                                adDetail.ad.settings.adInfo.zaloAdCategories.clear();
                            }
                        } else {
                            categoriesJson = categories.toString();
                            // A non-empty array replaces the ad's list and sets categoriesJson to
                            // the array text.
                            adDetail.ad.settings.adInfo.zaloAdCategories = ContentEntity.longListFromJson(categories);
                        }
                        // A missing FileId stores "-1".
                        adDetail.ad.settings.adInfo.fileId = jsonObject.optString("FileId", "-1");
                    }
                }
            } else {
                // Other request codes are passed to each attached target-user fragment and video
                // ad fragment.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    if (f instanceof com.ralravel.zaloads.targetuser.TargetUserFragment)
                        f.onActivityResult(requestCode, resultCode, data);
                    if (f instanceof VideoAdFragment)
                        f.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception pe) {
            Logger.e(TAG, pe);
        }
    }

    /**
     * Order matters: registering first lets step events arrive, the layout must exist before
     * readIntentExtras finds views, and the dialogs and listeners are set up before an edit-mode
     * reload can show them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        setToolbarTitle(R.string.zad__pt_create_ads);

        addChildLayout(R.layout.zad__activity_create_ads_screen);

        readIntentExtras();
        buildDialogs();
        setupListeners();
        handleEditMode();
    }

    /**
     * The menu items are kept for updateMenuState, and the first visibility state is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zad__create_ad_menu, menu);

        nextMenuItem = menu.findItem(R.id.zad__mn_next_step);
        previousMenuItem = menu.findItem(R.id.zad__mn_previous_step);
        createMenuItem = menu.findItem(R.id.zad__mn_create_ad);
        updateMenuState();

        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so that no event arrives after the views are cleared.
        EventBus.getDefault().unregister(this);

        viewPager = null;
        stepIndicator = null;
        stepAdapter = null;

        // The storage cache is cleared whenever the screen is destroyed, including after a
        // successful submit.
        StorageManager.getInstance().clearCache();
        super.onDestroy();
    }

    /**
     * Always returns false, even for handled items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.zad__mn_previous_step:
                goPreviousStep();
                break;
            case R.id.zad__mn_next_step:
                // Once the ad exists, Next on step 0 advances at once; otherwise it posts the
                // current step's validation code (0: 5001, 1: 6002, 2: 6004) and waits for that
                // step to post back.
                if (adId != null && adId.trim().length() != 0 && currentStep == 0) {
                    goNextStep();
                } else {
                    switch (currentStep) {
                        case 0:
                            EventBus.getDefault().post(new TypedValue(5001));
                            break;
                        case 1:
                            EventBus.getDefault().post(new TypedValue(6002));
                            break;
                        case 2:
                            EventBus.getDefault().post(new TypedValue(6004));
                            break;
                    }
                }
                break;
            case android.R.id.home:
                // A non-null adId asks for confirmation, with a message that depends on edit mode;
                // without an ad the screen closes at once.
                if (adId != null) {
                    showConfirmDialog(editMode ? getString(R.string.zad__mess_confirm_cancel_edit_dialog) : getString(R.string.zad__mess_confirm_cancel_create_dialog));
                } else {
                    finish();
                }
                break;
            case R.id.zad__mn_create_ad:
                // Create posts 6006; a reply of 6007 starts checkAndSubmit.
                EventBus.getDefault().post(new TypedValue(6006));
                break;
        }
        return false;
    }

    /**
     * Receives every TypedValue posted while the activity is registered, including its own; the
     * codes it posts itself (7000 to 7004 and 7007) match no case and are ignored.
     */
    @Subscribe
    public void onReceiveDataFromSteps(TypedValue typedValue) {
        if (typedValue == null) return;
        try {
            switch (typedValue.code) {
                case 6001:
                    // This local shadows the field; a blank or null id shows the error toast and
                    // starts nothing.
                    String adId = (String) typedValue.value;
                    if (adId == null || adId.trim().length() == 0) {
                        ToastUtils.showToast(R.string.zad__mess_unknown_error);
                        return;
                    }

                    loadAdDetail(adId);
                    break;
                case 6003:
                // Both codes move one step forward.
                case 6005:
                    goNextStep();
                    break;
                case 6007:
                    checkAndSubmit();
                    break;
                case 7005:
                    // Both 7005 and 7006 write updateTime; a value of another type throws
                    // ClassCastException, which is logged below.
                    updateTime = ((AudienceEstimateEntity) typedValue.value).totalAudience;
                    break;
                case 7006:
                    updateTime = (Integer) typedValue.value;
                    break;
            }
        } catch (Exception pe) {
            Logger.e(TAG, pe);
        }
    }

    /**
     * Does nothing while the dialog is already showing; a non-blank message replaces the content,
     * and the dialog is rebuilt so the new content appears.
     */
    public void showConfirmDialog2(final String message) {
        if (this.cancelDialog == null || this.cancelDialogBuilder == null || this.cancelDialog.isShowing())
            return;

        if (message != null && message.trim().length() != 0) {
            cancelDialogBuilder.content(message);
        }

        cancelDialog = cancelDialogBuilder.build();
        cancelDialog.show();
    }

    /**
     * Shows the save dialog unless it is already showing.
     */
    public void initDialogs() {
        if (saveDialog != null && !saveDialog.isShowing()) {
            saveDialog.show();
        }
    }

    public void hideSaveDialog() {
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismiss();
        }
    }

    public void hideConfirmDialog2() {
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
    }

    /**
     * Shows price review only if the ad has price info; otherwise it reopens the save dialog, and
     * any exception is logged.
     */
    public void showPriceDialog() {
        try {
            if (this.priceDialog != null && !this.priceDialog.isShowing()) {
                // The dialog is shown only when the ad has price info; without it the save dialog
                // is shown again. Its rows are filled only when both config maps exist.
                AdPriceEntity priceEntity = adDetail.ad.settings.price;
                if (priceEntity != null) {
                    HashMap<Integer, OptionItem> limitTypeMap = ConfigManager.getInstance().getLimitTypeMap();
                    HashMap<Integer, MetricConfig> limitKindMap = ConfigManager.getInstance().getLimitKindMap();
                    if (limitKindMap != null && limitTypeMap != null) {
                        OptionItem typeOptionItem = limitTypeMap.get(priceEntity.limitType);
                        MetricConfig unitOptionItem = limitKindMap.get(priceEntity.type);
                        if (unitOptionItem != null && typeOptionItem != null) {
                            // For example, limit 10000 becomes "10,000" (or the locale's
                            // grouping), followed by the metric's name and the limit type's
                            // display text.
                            numberView.setValue(String.format(getString(R.string.zad__click_format_1), NumberFormatUtils.formatThousands(String.valueOf(priceEntity.limit)),
                                    String.valueOf(unitOptionItem.displayName),
                                    String.valueOf(typeOptionItem.display)));

                            priceView.setValue(String.format(getString(R.string.zad__vnd_format_2), NumberFormatUtils.formatThousands(String.valueOf(priceEntity.bid))));
                            // The bid keeps the default color when warnMin <= bid <= warnMax; with
                            // warnMin 1000 and warnMax 5000, a bid of 800 or 6000 is highlighted.
                            if (priceEntity.bid >= unitOptionItem.warnMin && unitOptionItem.warnMax >= priceEntity.bid) {
                                priceView.setValueColor(R.color.zad__default_text_color);
                            } else {
                                priceView.setValueColor(R.color.zad__default_text_highlight_color);
                            }
                        }

                        // The date range is set whenever both maps exist, even if either lookup
                        // missed and left the other rows unfilled.
                        timeView.setValue(DateFormatter.formatRange(adDetail.ad.startDate, adDetail.ad.endDate, false));

                    }

                    // The dialog is shown even when the config maps are missing and the rows keep
                    // their earlier values.
                    priceDialog.show();
                } else {
                    initDialogs();
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG, ex);
        }

    }

    public void hidePriceDialog() {
        if (priceDialog != null && priceDialog.isShowing()) {
            priceDialog.dismiss();
        }
    }


    /**
     * adStatus is set only in edit mode, so a new ad always goes straight to the save dialog.
     */
    public void checkAndSubmit() {
        try {
            if (adDetail != null && adStatus != null) {
                StringBuilder message = new StringBuilder();
                // Status 4 asks for confirmation before the save dialog
                if (adStatus.status == 4) {
                    message.append(getString(R.string.zad__mess_update_ad_info_1));
                    showConfirmDialog2(message.toString());
                    return;
                }
            }

            initDialogs();
        } catch (Exception ed) {
            Logger.e(TAG, ed);
        }
    }
}
