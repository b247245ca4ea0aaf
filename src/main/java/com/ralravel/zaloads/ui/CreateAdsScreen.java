/*
 * Runs a four-step wizard for creating or editing an ad. A paging-disabled view pager holds the
 * campaign, audience, price-estimate and preview fragments, and a step indicator and toolbar menu
 * items move between them. The launching intent supplies the campaign selector, ad type, ad id and
 * edit flag, and setupSteps builds the pages and chooses the ad config. Fragments report back
 * through the FragmentNavigator callbacks; the activity drives them through four public listener
 * fields, and public fields such as campaignDetail, adId and audienceId hold the state shared
 * across steps. Saving runs through a chain of non-cancelable dialogs that ends in saveAd, which
 * updates the ad and opens its details page.
 */
package com.ralravel.zaloads.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import com.ralravel.zaloads.callback.AdActionListener;
import com.ralravel.zaloads.callback.FragmentNavigator;
import com.ralravel.zaloads.callback.LoadingListener;
import com.ralravel.zaloads.callback.PagingListener;
import com.ralravel.zaloads.callback.ProgressListener;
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
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.analytics.AnalyticsTracker;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity and its fragments exchange results through the FragmentNavigator callbacks.
 * currentStep is the one position that the pager, the step indicator and the menu items are all
 * kept in line with.
 */
public class CreateAdsScreen extends BaseActivity implements FragmentNavigator {
    private static final String TAG = CreateAdsScreen.class.getSimpleName();
    private StepIndicator stepIndicator = null;
    /**
     * Zero-based index into fragments. previousStep and nextStep keep it within 0 to adapter count
     * minus one, and a step-indicator click can only lower it.
     */
    private int currentStep = 0;
    /**
     * Pager pages in step order. setupSteps fills four pages for the zads_product, zads_website,
     * zads_zoa and zads_offer tags and leaves the list empty for any other tag.
     */
    private List<Fragment> fragments = new ArrayList<>();
    public CampaignSelectorEntity campaignSelector = null;
    private List<Integer> stepIcons = new ArrayList<>();
    private FragmentTabAdapter adapter = null;
    private ControlSwipeViewPager viewPager = null;
    /**
     * These three stay null until onCreateOptionsMenu finds them, and updateMenuState does nothing
     * until all three are set.
     */
    private MenuItem previousItem = null;
    private MenuItem nextItem = null;
    private MenuItem createItem = null;

    /**
     * Id of the ad being built. A non-empty value on step 0 makes Next advance at once instead of
     * asking pagingListener. createAdFromCampaign clears it before its request and stores it again
     * only after a successful load.
     */
    public String adId = null;
    /**
     * Ad under construction. createAdFromCampaign and, in edit mode, loadAdBuildInfo replace it
     * from background threads, and saveAd sends it to AdRepository.updateAd.
     */
    public CampaignDetail campaignDetail = null;
    /**
     * Set only in edit mode, by round-tripping the loaded ad through JSON. onRetry reads its
     * status.
     */
    public AdDetailEntity adEntity = null;
    /**
     * Last audience total reported by TargetUserFragment. saveAd passes it to updateAd.
     */
    public long audienceId = 0;

    /**
     * Chosen per tag in setupSteps. Any load that finds a page id of zero or below replaces it
     * with the website NZOA config.
     */
    public AdCampaign adConfig = null;
    public AccountInfo accountInfo = null;
    public String coverUrl = "";
    public String categoriesJson = "";
    public String campaignId = "";
    public String adName = "";


    /**
     * Set from outside this class. Every call site checks for null first, so a step whose listener
     * is missing is skipped without error.
     */
    public PagingListener pagingListener;
    public LoadingListener loadingListener;

    public AdActionListener adActionListener;
    public ProgressListener progressListener;

    /**
     * The dialogs are built once in initDialogs. showUpdateInfoDialog rebuilds updateInfoDialog
     * from its builder so that a new message takes effect.
     */
    private MaterialDialog submitDialog = null;
    private MaterialDialog updateInfoDialog = null;
    private MaterialDialog approveDialog = null;

    private MaterialDialog.Builder submitBuilder = null;
    private MaterialDialog.Builder updateInfoBuilder = null;
    private MaterialDialog.Builder approveBuilder = null;

    public boolean isEditMode = false;
    /**
     * Starts true and is recomputed from the loaded ad's page id after each successful load.
     */
    public boolean isPublished = true;
    /**
     * Read from the intent first. setupSteps then overwrites it for each tag it knows, so the
     * extra only remains for unknown tags.
     */
    public AdConstants.AdType adType;

    /**
     * Rows inside the approve dialog's custom view. initDialogs finds them once, and
     * showApproveDialog refills them every time the dialog is shown.
     */
    private InfoTextView timeView;
    private InfoTextView numberView;
    private InfoTextView priceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child layout must be added before initViews calls findViewById. setListeners runs
        // last because it needs the pager and the indicator found by initViews.
        setToolbarTitle(R.string.zad__pt_create_ads);
        addChildLayout(R.layout.zad__activity_create_ads_screen);
        initViews();
        initDialogs();
        setListeners();
    }

    private void initViews() {
        categoriesJson = "";
        viewPager = (ControlSwipeViewPager) findViewById(R.id.zad__ca_view_pager);
        // Swiping is off, so a page can only change through the menu or the indicator, both of
        // which pass through the step checks. An offscreen limit of 3 keeps all four pages alive
        // while moving between them.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(3);
        stepIndicator = (StepIndicator) findViewById(R.id.zad__ca_step_indicator);
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            campaignSelector = bundle.getParcelable("CAMPAIGN_SELECTOR_ITEM");

            // Without a selector nothing else is read and no steps are set up, so the pager has no
            // adapter. onBackPressed then skips the cancel analytics.
            if (campaignSelector == null) {
                return;
            }

            adName = bundle.getString("AD_NAME", "");
            campaignId = bundle.getString("CAMPAIGN_ID");

            if (campaignId != null) {
                Logger.info(TAG, "Campaign id: " + campaignId);
            }


            // Can be null if the extra is absent. setupSteps replaces it for every tag it
            // recognises.
            adType = (AdConstants.AdType) bundle.getSerializable("AD_TYPE");
            isEditMode = bundle.getBoolean("IS_EDIT_MODE", false);

            if (isEditMode) {
                // The start event is tagged with the selector's tag and split between modify and
                // create by the edit flag.
                AnalyticsTracker.getInstance(CreateAdsScreen.this).logModifyEvent(campaignSelector.tag, "start");
            } else {
                AnalyticsTracker.getInstance(CreateAdsScreen.this).logCreateEvent(campaignSelector.tag, "start");
            }

            adId = bundle.getString("AD_ID");
            // Called last because applyEditMode, reached from setupSteps, depends on isEditMode
            // and adId already being read.
            setupSteps();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zad__create_ad_menu, menu);
        nextItem = menu.findItem(R.id.zad__mn_next_step);
        previousItem = menu.findItem(R.id.zad__mn_previous_step);
        createItem = menu.findItem(R.id.zad__mn_create_ad);
        // Applies the current step's visibility as soon as the items exist; calls made before this
        // point return early.
        updateMenuState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.zad__mn_next_step) {
            // On step 0 with an ad id already set, the campaign step was completed earlier, so
            // Next moves on directly. In every other case the current page's listener is asked,
            // and the move forward happens later when onResult or a load callback calls nextStep.
            if (adId != null && adId.trim().length() != 0 && currentStep == 0) {
                nextStep();
            } else {
                // Step 3 and beyond have no case, since Next is hidden on the last step.
                switch (currentStep) {
                    case 0:
                        if (pagingListener != null) {
                            pagingListener.onNextPage();
                        }
                        break;
                    case 1:
                        if (loadingListener != null) {
                            loadingListener.onLoadEnd();
                        }
                        break;
                    case 2:
                        if (adActionListener != null) {
                            adActionListener.onAdShown();
                        }

                        // For offer ads, step 2 also switches progressListener off before the
                        // preview step.
                        if (adType == AdConstants.AdType.OFFER && progressListener != null) {
                            progressListener.onToggle(false);
                        }

                        break;
                }
            }
        } else if (itemId == R.id.zad__mn_previous_step) {
            previousStep();
        } else if (itemId == R.id.zad__mn_create_ad) {
            if (progressListener != null) {
                progressListener.submit();
            }
        } else if (itemId == android.R.id.home) {
            // The home button never leaves directly. It asks for confirmation with a message that
            // depends on edit mode.
            showConfirmDialog(getString(isEditMode ? R.string.zad__mess_confirm_cancel_edit_dialog : R.string.zad__mess_confirm_cancel_create_dialog));
        }

        // Returns false for every item, including those handled above.
        return false;
    }

    private void setListeners() {
        stepIndicator.setOnClickListener(new StepIndicator.OnStepClickListener() {
            @Override
            public void onStepClick(int position) {
                // Only steps already passed can be reopened
                if (position < currentStep) {
                    currentStep = position;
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
                // Selecting a page hides the soft keyboard from whatever view holds focus.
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

    private void previousStep() {
        // Moves back only from steps 1 up to the last page. On step 0 nothing changes, but the
        // menu is still refreshed.
        if (adapter != null && adapter.getCount() > 0
                && stepIndicator != null
                && currentStep > 0
                && currentStep < adapter.getCount()) {

            currentStep--;
            viewPager.setCurrentItem(currentStep);
        }

        updateMenuState();
    }

    private void nextStep() {
        // The upper bound is count minus one. With four pages, steps 0 to 2 advance and step 3
        // stays put. The loading dialog is hidden before the page changes.
        if (adapter != null
                && adapter.getCount() > 0
                && stepIndicator != null
                && currentStep >= 0
                && currentStep < adapter.getCount() - 1) {
            hideLoadingDialog();
            currentStep++;
            viewPager.setCurrentItem(currentStep);
        }

        updateMenuState();
    }


    @Override
    public void onResult(Fragment fragment, Object object) {
        try {
            if (fragment instanceof CreateCampaignFragment) {
                String campaignId = (String) object;
                if (campaignId == null || campaignId.trim().length() == 0) {
                    ToastUtils.show(R.string.zad__mess_unknown_error);
                    return;
                }
                createAdFromCampaign(campaignId);
            } else if (fragment instanceof TargetUserFragment) {
                nextStep();
            } else if (fragment instanceof EstimatePriceFragment) {
                nextStep();
            } else if (fragment instanceof AdViewFragment) {

            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * type 0 comes from the submit dialog's Save button and type 1 from the approve dialog's OK.
     * It selects the success toast and is passed to updateAd. Without network only a toast is
     * shown and no task starts.
     */
    public void saveAd(final int type) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new AsyncTask<Void, Void, Boolean>() {
                // Runs on a worker thread. Any exception from updateAd is logged and reported as
                // false.
                protected Boolean saveInBackground(Void... params) {
                    Boolean result = false;
                    try {

                        result = AdRepository.getInstance().updateAd(campaignDetail, type, audienceId);
                    } catch (Exception ex) {
                        Logger.error(TAG, "doInBackground", ex);
                    }

                    return result;
                }

                // Runs on the main thread through onPostExecute, so toasts, analytics and the
                // activity switch happen on the UI thread.
                protected void onSaved(Boolean result) {
                    super.onPostExecute(result);
                    try {
                        if (result) {
                            // A type other than 0 or 1 shows no toast but still completes the
                            // success path.
                            switch (type) {
                                case 0:
                                    ToastUtils.show(R.string.zad__mess_create_ad_success);
                                    break;
                                case 1:
                                    ToastUtils.show(R.string.zad__mess_create_ad_success_1);
                                    break;
                            }

                            if (isEditMode) {
                                AnalyticsTracker.getInstance(CreateAdsScreen.this).logModifyEvent(campaignSelector.tag, "done");
                            } else {
                                AnalyticsTracker.getInstance(CreateAdsScreen.this).logCreateEvent(campaignSelector.tag, "done");
                            }

                            // On success the cached storage is invalidated, the campaign lists are
                            // flagged to reload, and the details page for the saved ad's id is
                            // opened before this activity finishes.
                            StorageManager.getInstance().clearCache();
                            FeatureFlags.ReloadFlags.campaignsChanged = true;
                            Intent intent = new Intent(CreateAdsScreen.this, WapActivity.class);
                            intent.putExtra("PAGE_TITLE", getString(R.string.zad__pt_ads_detail));
                            intent.putExtra("SOURCE_NAME", "https://ads.example/WebClient/Ad/Details/" + campaignDetail.ad.adId + "#inapp");
                            startActivity(intent);
                            finish();
                        } else {
                            // A false result, including one caused by an exception, logs a failed
                            // event and keeps the wizard open for another try.
                            if (isEditMode) {
                                AnalyticsTracker.getInstance(CreateAdsScreen.this).logModifyEvent(campaignSelector.tag, "failed");
                            } else {
                                AnalyticsTracker.getInstance(CreateAdsScreen.this).logCreateEvent(campaignSelector.tag, "failed");
                            }

                            ToastUtils.show(R.string.zad__mess_create_ad_fail);
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    try {
                        // Copies the campaign id from the intent into the ad before the background
                        // update, so the saved ad carries it. A non-numeric id throws
                        // NumberFormatException, which is logged, and the previous value is kept.
                        if (campaignId != null
                                && campaignId.trim().length() != 0
                                && campaignDetail != null
                                && campaignDetail.ad != null) {
                            campaignDetail.ad.campaignId = Long.valueOf(campaignId);
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    return saveInBackground(params);
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    onSaved(aBoolean);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Creates an ad under the given campaign, then loads its builder details, the cached profile
     * and the cover image on a worker thread. The task returns the new ad id, or null when the
     * first call fails.
     */
    private void createAdFromCampaign(final String campaignId) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                protected String loadAd(Void... params) {
                    String adId = null;
                    try {
                        // addCampaign's returned id is the key for getAdBuilder. If either call
                        // throws, the exception is logged and whatever id was obtained is still
                        // returned.
                        adId = CampaignManager.getInstance().addCampaign(campaignId);
                        campaignDetail = AdRepository.getInstance().getAdBuilder(adId);
                        accountInfo = UserProfileManager.getInstance().getCachedUserProfile();
                        // The cover and categories are fetched only when the category list exists.
                        // The image path inside settings is read without its own null checks, so a
                        // missing part throws and is logged by the inner catch.
                        if (campaignDetail != null
                                && campaignDetail.ad != null
                                && campaignDetail.ad.settings != null
                                && campaignDetail.ad.settings.adInfo != null
                                && campaignDetail.ad.settings.adInfo.zaloAdCategories != null) {
                            try {
                                coverUrl = AdDataManager.getInstance().downloadImage(campaignDetail.ad.settings.image.landscapeCoverUrl);
                                categoriesJson = campaignDetail.ad.settings.adInfo.categoriesToJsonArray().toString();
                            } catch (Exception exx) {
                                Logger.error(TAG, "Can not download cover ", exx);
                            }
                        }


                    } catch (Exception ex) {
                        Logger.error(TAG, "doInBackground", ex);
                    }
                    return adId;
                }

                // Called from onPostExecute on the main thread. The loading dialog is hidden
                // first, so each early return below leaves the screen usable.
                protected void onLoaded(String adId) {
                    super.onPostExecute(adId);
                    try {
                        hideLoadingDialog();
                        if (adId == null || adId.trim().length() == 0) {
                            ToastUtils.show(R.string.zad__mess_create_ad_error);
                            return;
                        }

                        // adId is stored only once campaignDetail has loaded, so a later Next on
                        // step 0 does not advance without it.
                        if (campaignDetail == null) {
                            ToastUtils.show(R.string.zad__mess_create_ad_error);
                            return;
                        }
                        CreateAdsScreen.this.adId = adId;

                        // An ad with a page id greater than 0 counts as published. Otherwise
                        // adConfig is replaced by the unpublished config, whatever setupSteps
                        // chose.
                        if (campaignDetail != null && campaignDetail.ad.zaloPageId > 0) {
                            isPublished = true;
                        } else {
                            isPublished = false;
                            adConfig = AdDataManager.getInstance().getWebsiteNzoaConfig();

                        }

                        if (loadingListener != null && campaignDetail != null) {
                            loadingListener.onLoadStart();
                        }

                        if (!isPublished && adActionListener != null) {
                            adActionListener.onAdHidden();
                        }

                        // progressListener refreshes and is switched on here, which is the reverse
                        // of the off toggle sent for offer ads on step 2.
                        if (progressListener != null) {
                            progressListener.updateView();
                            progressListener.onToggle(true);
                        }

                        // The campaign id is copied and the wizard moves from step 0 to step 1
                        // only when pagingListener is set.
                        if (pagingListener != null) {
                            if (CreateAdsScreen.this.campaignId != null && CreateAdsScreen.this.campaignId.trim().length() != 0) {
                                campaignDetail.ad.campaignId = Long.valueOf(CreateAdsScreen.this.campaignId);
                            }
                            pagingListener.onPrevPage();
                            nextStep();

                        }

                    } catch (Exception ex) {
                        Logger.error(TAG, "", ex);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Clears the activity's ad id before the request, so a Next on step 0 during
                    // loading goes back through pagingListener instead of skipping ahead.
                    adId = null;
                    showLoadingDialog();
                }

                @Override
                protected String doInBackground(Void... params) {
                    return loadAd(params);
                }

                @Override
                protected void onPostExecute(String o) {
                    onLoaded(o);

                }
            };

            // From API level 11 the task runs on the thread pool. Older versions use plain
            // execute.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Needs a non-empty adId; otherwise it shows an error and starts nothing. In edit mode it
     * reloads campaignDetail, adEntity and categoriesJson. In create mode it fetches the builder
     * only as the task result.
     */
    public void loadAdBuildInfo(final Fragment requestFragment) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (adId == null || adId.trim().length() == 0) {
                ToastUtils.show(R.string.zad__mess_unknown_error);
                return;
            }

            AsyncTask<Void, Void, CampaignDetail> task = new AsyncTask<Void, Void, CampaignDetail>() {
                protected CampaignDetail loadDetail(Void... params) {
                    CampaignDetail result = null;
                    try {
                        accountInfo = UserProfileManager.getInstance().getCachedUserProfile();
                        if (adId == null || adId.trim().length() == 0) {
                            Logger.info(TAG, "Ad id is null");
                        }

                        if (isEditMode) {
                            // The detail is dereferenced right after this call, so a null result
                            // throws here, is logged, and the task returns null.
                            campaignDetail = AdRepository.getInstance().getAdBuilder(adId);
                            Logger.info(TAG, campaignDetail.ad.adName + "---------------------");
                            adEntity = AdDetailEntity.fromJson(campaignDetail.ad.toJson());
                            if (campaignDetail.ad != null
                                    && campaignDetail.ad.settings != null
                                    && campaignDetail.ad.settings.adInfo != null
                                    && campaignDetail.ad.settings.adInfo.zaloAdCategories != null) {

                                categoriesJson = campaignDetail.ad.settings.adInfo.categoriesToJsonArray().toString();
                            }
                            result = campaignDetail;
                        } else {
                            // In create mode the fetched detail is returned without being stored
                            // in campaignDetail. The cover download and the published check both
                            // read the field.
                            result = AdRepository.getInstance().getAdBuilder(adId);
                        }

                        try {
                            // A failed cover download is logged on its own, leaving coverUrl
                            // unchanged and the result intact.
                            coverUrl = AdDataManager.getInstance().downloadImage(campaignDetail.ad.settings.image.landscapeCoverUrl);
                        } catch (Exception exx) {
                            Logger.error(TAG, "Can not download cover ", exx);
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, "doInBackground", ex);
                    }
                    return result;
                }


                protected void onDetailLoaded(CampaignDetail result) {
                    super.onPostExecute(result);

                    try {
                        hideLoadingDialog();
                        // A null result shows an error in edit mode and otherwise only logs, and
                        // the loading dialog is already hidden. In edit mode every step's listener
                        // is told to reload. In create mode only a request from TargetUserFragment
                        // triggers a reload.
                        if (result != null) {
                            // Same published rule as createAdFromCampaign: a page id above zero
                            // counts as published, and otherwise the unpublished config replaces
                            // adConfig.
                            if (campaignDetail != null && campaignDetail.ad.zaloPageId > 0) {
                                isPublished = true;
                            } else {
                                isPublished = false;
                                adConfig = AdDataManager.getInstance().getWebsiteNzoaConfig();
                            }

                            // In edit mode every step's listener is told to reload from the new
                            // detail. In create mode only a request made by TargetUserFragment
                            // restarts loadingListener.
                            if (isEditMode) {
                                if (pagingListener != null) {
                                    pagingListener.onReload();
                                }

                                if (loadingListener != null) {
                                    loadingListener.onLoadStart();
                                }

                                if (adActionListener != null) {
                                    adActionListener.onAdHidden();
                                }

                                if (progressListener != null) {
                                    progressListener.updateView();
                                    progressListener.onToggle(true);
                                }
                            } else {
                                if (requestFragment instanceof TargetUserFragment) {
                                    if (loadingListener != null) {
                                        loadingListener.onLoadStart();
                                    }
                                }
                            }
                        } else {
                            Logger.info(TAG, "doGetAdBuildInfo");
                            // A null result shows an error only in edit mode. In create mode it is
                            // only logged.
                            if (isEditMode) {
                                ToastUtils.show(R.string.zad__mess_unknown_error);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadingDialog();
                }

                @Override
                protected CampaignDetail doInBackground(Void... params) {
                    return loadDetail(params);
                }

                @Override
                protected void onPostExecute(CampaignDetail campaignDetail) {
                    onDetailLoaded(campaignDetail);
                }
            };

            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }


    /**
     * Does nothing while the dialog is showing. A blank message keeps whatever content the builder
     * last had, which starts as the initial update text.
     */
    public void showUpdateInfoDialog(String message) {
        if (updateInfoDialog != null
                && updateInfoBuilder != null
                && !updateInfoDialog.isShowing()) {

            if (message != null && message.trim().length() != 0) {
                updateInfoBuilder.content(message);
            }

            updateInfoDialog = updateInfoBuilder.build();
            updateInfoDialog.show();
        }

    }

    public void showSubmitDialog() {
        // The isShowing checks here and in the other show and dismiss methods make repeated calls
        // harmless.
        if (submitDialog != null && !submitDialog.isShowing()) {
            submitDialog.show();
        }
    }

    public void dismissSubmitDialog() {
        if (submitDialog != null && submitDialog.isShowing()) {
            submitDialog.dismiss();
        }
    }

    public void dismissUpdateInfoDialog() {
        if (updateInfoDialog != null && updateInfoDialog.isShowing()) {
            updateInfoDialog.dismiss();
        }
    }

    /**
     * Fills the three rows from the ad's price and the config maps, then shows the dialog. An ad
     * with no price opens the submit dialog instead. A null campaignDetail or settings throws and
     * is logged.
     */
    public void showApproveDialog() {
        try {
            if (approveDialog != null
                    && !approveDialog.isShowing()) {
                AdPriceEntity adPrice = campaignDetail.ad.settings.price;
                if (adPrice != null) {
                    HashMap<Integer, OptionItem> limitTypeMap = ConfigManager.getInstance().getLimitTypeMap();
                    HashMap<Integer, MetricConfig> limitKindMap = ConfigManager.getInstance().getLimitKindMap();

                    if (limitKindMap != null && limitTypeMap != null) {
                        // limitType keys the option map and type keys the metric map. If either
                        // lookup misses, the number and price rows keep their earlier values, but
                        // the time row is still set and the dialog still shown.
                        OptionItem item = limitTypeMap.get(adPrice.limitType);
                        MetricConfig kind = limitKindMap.get(adPrice.type);
                        if (kind != null && item != null) {
                            numberView.setValue(String.format(getString(R.string.zad__click_format),
                                    NumberFormatUtils.formatThousands(String.valueOf(adPrice.limit)),
                                    String.valueOf(kind.displayName),
                                    String.valueOf(item.display)));

                            priceView.setValue(String.format(getString(R.string.zad__vnd_format_2),
                                    NumberFormatUtils.formatThousands(String.valueOf(adPrice.bid))));

                            // Highlight a price outside the allowed range
                            if (adPrice.bid >= kind.warnMin && kind.warnMax >= adPrice.bid) {
                                priceView.setValueColor(R.color.zad__default_text_color);
                            } else {
                                priceView.setValueColor(R.color.zad__default_text_highlight_color);
                            }
                        }
                    }

                    // The date range is formatted from the ad's start and end dates with a false
                    // flag.
                    timeView.setValue(DateFormatter.formatRange(campaignDetail.ad.startDate, campaignDetail.ad.endDate, false));
                    approveDialog.show();

                } else {
                    showSubmitDialog();
                }
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

    }

    public void dismissApproveDialog() {
        if (approveDialog != null && approveDialog.isShowing()) {
            approveDialog.dismiss();
        }
    }

    @Override
    public void onRetry() {
        try {
            if (campaignDetail != null && adEntity != null) {
                StringBuilder sb = new StringBuilder();
                if (adEntity.status == 4) {
                    sb.append(getString(R.string.zad__mess_update_ad_info_1));
                    showUpdateInfoDialog(sb.toString());
                    return;
                }
            }

            showSubmitDialog();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

    }

    /**
     * Builds the dialog chain. In the submit dialog, Save calls saveAd(0) and Save and submit
     * opens the approve dialog, whose OK calls saveAd(1). The update-info dialog's OK opens the
     * submit dialog. None can be cancelled, so only their buttons close them.
     */
    private void initDialogs() {
        submitBuilder = new MaterialDialog.Builder(this)
                .content(R.string.zad__mess_update_ad_info);
        submitBuilder.cancelable(false);

        submitBuilder.positiveText(R.string.zad__btn_save_and_submit);
        submitBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dismissSubmitDialog();
                showApproveDialog();
            }
        });

        submitBuilder.negativeText(R.string.zad__btn_save);
        submitBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dismissSubmitDialog();
                saveAd(0);
            }
        });

        submitDialog = submitBuilder.build();

        updateInfoBuilder = new MaterialDialog.Builder(this)
                .content(R.string.zad__mess_update_ad_info_1);
        updateInfoBuilder.cancelable(false);

        updateInfoBuilder.positiveText(R.string.zad__btn_ok);
        updateInfoBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dismissUpdateInfoDialog();
                showSubmitDialog();
            }
        });

        updateInfoBuilder.negativeText(R.string.zad__btn_cancel);
        updateInfoBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dismissUpdateInfoDialog();
            }
        });

        updateInfoDialog = updateInfoBuilder.build();

        approveBuilder = new MaterialDialog.Builder(this);
        approveBuilder.title(R.string.zad__dl_approve_ad_info);
        approveBuilder.customView(R.layout.zad__confirm_approve_ad_dialog_layout, false);
        approveBuilder.cancelable(false);

        approveBuilder.positiveText(R.string.zad__btn_ok);
        approveBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dismissApproveDialog();
                saveAd(1);
            }
        });

        approveBuilder.negativeText(R.string.zad__btn_cancel);
        approveBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dismissApproveDialog();
            }
        });

        approveDialog = approveBuilder.build();
        // The custom view exists once the dialog is built, so the info rows are found here and
        // reused each time the dialog is shown.
        View view = approveDialog.getCustomView();

        timeView = (InfoTextView) view.findViewById(R.id.zad__cad_itv_time);
        numberView = (InfoTextView) view.findViewById(R.id.zad__cad_itv_number);
        priceView = (InfoTextView) view.findViewById(R.id.zad__cad_itv_price);
    }


    /**
     * Edit mode changes the title and loads the ad's build details with no requesting fragment. In
     * create mode no load happens until the campaign step reports a campaign id.
     */
    private void applyEditMode() {
        try {
            if (isEditMode) {
                setToolbarTitle(R.string.zad__pt_edit_ads);
                loadAdBuildInfo(null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "", ex);
        }
    }

    /**
     * The four known tags get the same four icons and pages and differ only in config and adType.
     * zads_topcate and unknown tags leave the lists empty, so the zero-count check throws. The
     * exception is caught and logged, leaving the pager without an adapter and skipping
     * applyEditMode.
     */
    private void setupSteps() {
        try {
            stepIcons.clear();
            fragments.clear();
            // A null tag throws NullPointerException in the string switch, which the outer catch
            // logs.
            switch (campaignSelector.tag) {
                case "zads_product":
                    stepIcons.add(R.drawable.zad__ic_step_1);
                    stepIcons.add(R.drawable.zad__ic_step_2);
                    stepIcons.add(R.drawable.zad__ic_step_3);
                    stepIcons.add(R.drawable.zad__ic_step_4);
                    fragments.add(CreateCampaignFragment.newInstance(campaignSelector));
                    fragments.add(TargetUserFragment.buildLoadingDialog());
                    fragments.add(EstimatePriceFragment.buildLoadingDialog());
                    fragments.add(AdViewFragment.newInstance());
                    adConfig = AdDataManager.getInstance().getProductConfig();
                    adType = AdConstants.AdType.STANDARD;
                    break;
                case "zads_website":
                    stepIcons.add(R.drawable.zad__ic_step_1);
                    stepIcons.add(R.drawable.zad__ic_step_2);
                    stepIcons.add(R.drawable.zad__ic_step_3);
                    stepIcons.add(R.drawable.zad__ic_step_4);
                    fragments.add(CreateCampaignFragment.newInstance(campaignSelector));
                    fragments.add(TargetUserFragment.buildLoadingDialog());
                    fragments.add(EstimatePriceFragment.buildLoadingDialog());
                    fragments.add(AdViewFragment.newInstance());
                    adConfig = AdDataManager.getInstance().getWebsiteConfig();
                    adType = AdConstants.AdType.STANDARD;
                    break;
                case "zads_zoa":
                    stepIcons.add(R.drawable.zad__ic_step_1);
                    stepIcons.add(R.drawable.zad__ic_step_2);
                    stepIcons.add(R.drawable.zad__ic_step_3);
                    stepIcons.add(R.drawable.zad__ic_step_4);
                    fragments.add(CreateCampaignFragment.newInstance(campaignSelector));
                    fragments.add(TargetUserFragment.buildLoadingDialog());
                    fragments.add(EstimatePriceFragment.buildLoadingDialog());
                    fragments.add(AdViewFragment.newInstance());
                    adConfig = AdDataManager.getInstance().getZoaConfig();
                    adType = AdConstants.AdType.STANDARD;
                    break;
                case "zads_offer":
                    stepIcons.add(R.drawable.zad__ic_step_1);
                    stepIcons.add(R.drawable.zad__ic_step_2);
                    stepIcons.add(R.drawable.zad__ic_step_3);
                    stepIcons.add(R.drawable.zad__ic_step_4);
                    fragments.add(CreateCampaignFragment.newInstance(campaignSelector));
                    fragments.add(TargetUserFragment.buildLoadingDialog());
                    fragments.add(EstimatePriceFragment.buildLoadingDialog());
                    fragments.add(AdViewFragment.newInstance());
                    adConfig = AdDataManager.getInstance().getOfferConfig();
                    adType = AdConstants.AdType.OFFER;
                    break;
                case "zads_topcate":
                    adType = AdConstants.AdType.TOP_CATE;
                    break;
                default:
                    break;
            }

            adapter = new FragmentTabAdapter(this, fragments, getSupportFragmentManager());
            if (adapter == null || adapter.getCount() == 0) {
                throw new IllegalArgumentException("Adapter is null");
            }

            if (stepIcons == null
                    || stepIcons.size() == 0
                    || fragments == null
                    || fragments.size() == 0) {
                stepIndicator.setVisibility(View.GONE);
            } else {
                stepIndicator.setVisibility(View.VISIBLE);
                // The adapter is set before the indicator is tied to the pager, and the indicator
                // then starts at the current step, which is 0 on first setup.
                viewPager.setAdapter(adapter);
                stepIndicator.setStepsCount(adapter.getCount());
                stepIndicator.setStepIndicatorIcon(stepIcons);
                stepIndicator.setupWithViewPager(viewPager);
                stepIndicator.setCurrentStepPosition(currentStep);
            }

            applyEditMode();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

    }

    /**
     * Shows Next alone on step 0, Previous and Create on the last step, and Next and Previous in
     * between. With four steps: step 0 shows Next, steps 1 and 2 show Next and Previous, and step
     * 3 shows Previous and Create. An out-of-range step or missing items leave visibility as it
     * was.
     */
    private void updateMenuState() {
        try {
            Logger.debug(TAG, "Step:" + currentStep);
            if (nextItem == null
                    || previousItem == null
                    || createItem == null
                    || adapter == null
                    || currentStep < 0
                    || currentStep >= adapter.getCount()) {
                return;
            }

            if (currentStep == 0) {
                nextItem.setVisible(true);
                previousItem.setVisible(false);
                createItem.setVisible(false);

            } else if (currentStep == adapter.getCount() - 1) {
                nextItem.setVisible(false);
                previousItem.setVisible(true);
                createItem.setVisible(true);
            } else {
                nextItem.setVisible(true);
                previousItem.setVisible(true);
                createItem.setVisible(false);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    @Override
    public void onTabSelected(int position, Fragment fragment) {
        if (fragment instanceof EstimatePriceFragment) {
            if (progressListener != null) {
                progressListener.onProgress(position);
            }
        }
    }

    @Override
    public void onItemSelected(long id, Fragment fragment) {
        // The id is used both as audienceId and as the total audience of a new entity sent to the
        // preview listener. audienceId is stored even when no listener is set.
        if (fragment instanceof TargetUserFragment) {
            audienceId = id;
            if (adActionListener != null) {
                AudienceEstimateEntity audienceEstimateEntity = new AudienceEstimateEntity();
                audienceEstimateEntity.totalAudience = id;

                adActionListener.onAdClicked(audienceEstimateEntity);
            }
        }

    }

    @Override
    public void onAdSelected(AudienceEstimateEntity audienceEstimateEntity, Fragment fragment) {
        if (fragment instanceof TargetUserFragment) {
            audienceId = audienceEstimateEntity.totalAudience;
            if (adActionListener != null) {
                adActionListener.onAdClicked(audienceEstimateEntity);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Results other than OK are dropped for every request code, so the fragments never receive
        // them either.
        if (resultCode != RESULT_OK) {
            return;
        }

        try {

            // Request code 1006 carries a JSON string that updates the ad's categories and file
            // id. Nothing changes if the string is blank or no ad is loaded.
            if (requestCode == 1006) {
                String result = resultData.getStringExtra("MORE_INFO_DATA");
                if (result != null && result.trim().length() != 0) {
                    JSONObject more = new JSONObject(result);
                    if (campaignDetail != null) {
                        JSONArray contentArr = more.optJSONArray("ZaloAdCategories");
                        // A missing or empty "ZaloAdCategories" array clears the existing
                        // categories and categoriesJson instead of keeping them.
                        if (contentArr != null && contentArr.length() != 0) {
                            categoriesJson = contentArr.toString();
                            campaignDetail.ad.settings.adInfo.zaloAdCategories = ContentEntity.longListFromJson(contentArr);
                        } else {
                            categoriesJson = "";
                            if (campaignDetail.ad.settings.adInfo.zaloAdCategories != null) {
                                campaignDetail.ad.settings.adInfo.zaloAdCategories.clear();
                            }
                        }

                        // Falls back to "-1" when the JSON has no FileId.
                        campaignDetail.ad.settings.adInfo.fileId = more.optString("FileId", "-1");

                    }
                }
            } else {
                // fragment-related task
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof TargetUserFragment) {
                        fragment.onActivityResult(requestCode, resultCode, resultData);
                    }

                    if (fragment instanceof AdViewFragment) {
                        fragment.onActivityResult(requestCode, resultCode, resultData);
                    }
                }
            }


        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    @Override
    public void onBackPressed() {
        if (campaignSelector == null) {
            super.onBackPressed();
            return;
        }

        if (isEditMode) {
            AnalyticsTracker.getInstance(CreateAdsScreen.this).logModifyEvent(campaignSelector.tag, "cancelled");
        } else {
            AnalyticsTracker.getInstance(CreateAdsScreen.this).logCreateEvent(campaignSelector.tag, "cancelled");
        }

        super.onBackPressed();
    }
}
