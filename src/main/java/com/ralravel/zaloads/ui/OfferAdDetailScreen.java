/*
 * Shows the details of one ad whose id arrives as the long extra "AD_ID". onCreate adds the
 * layout, initViews reads the extras and finds the views, setListeners wires refresh gestures, and
 * loadAdIfNeeded starts fetchAd. fetchAd loads the ad on an AsyncTask, and on the UI thread
 * bindAdData fills the info rows and renders an HTML template into the web view. The viewState
 * field is shared between setViewState and the task's onPreExecute so a user refresh is not
 * replaced by the full-screen loading state. onNewIntent repeats the extras parsing when the
 * running activity receives a new ad id.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.AdEntity;
import com.ralravel.zaloads.entity.AdPriceEntity;
import com.ralravel.zaloads.entity.AdRequest;
import com.ralravel.zaloads.entity.AdTemplate;
import com.ralravel.zaloads.entity.AdsStatus;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.IntPair;
import com.ralravel.zaloads.entity.LimitKindItem;
import com.ralravel.zaloads.entity.MetricConfig;
import com.ralravel.zaloads.entity.OptionItem;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.cache2.AdTemplateRenderer;
import com.ralravel.zaloads.ui.baseui.NotificationActivity;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.uicomponent.InfoTextView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.HashMap;

public class OfferAdDetailScreen extends NotificationActivity {

    private static final String LOG_TAG = OfferAdDetailScreen.class.getSimpleName();


    private SwipeRefreshLayout refreshLayout = null;

    private ScreenStateView stateView = null;

    /**
     * Zero means no ad to show: initViews and onNewIntent both switch to NO_DATA when the extra is
     * missing or zero.
     */
    private long adId = 0L;
    private AdEntity adEntity = null;

    /**
     * Last state passed to setViewState; onPreExecute reads it to tell a swipe refresh from a
     * first load.
     */
    private ScreenState viewState;

    private HashMap<Integer, FilterEntity> statusFilters = null;
    private HashMap<Integer, FilterEntity> definedStatusFilters = null;
    private HashMap<String, AdsStatus> dependencies = null;
    /**
     * Maps an action code to an item whose name becomes the call-to-action text in bindAdData;
     * null if the config returns null, in which case no CTA is set.
     */
    private HashMap<Integer, LimitKindItem> products = null;

    private AdWebView webView = null;

    private InfoTextView ageRangeView = null;
    private InfoTextView genderView = null;
    private InfoTextView locationView = null;
    private InfoTextView platformView = null;
    private InfoTextView campaignView = null;
    private InfoTextView impressionView = null;
    private InfoTextView priceView = null;
    private TextView messageView = null;

    /**
     * Toggles between the swipe layout holding the content and the full-screen state view; each
     * case ends in break, so the position of default among the labels has no effect.
     */
    private void setViewState(ScreenState state) {
        viewState = state;
        switch (state) {
            case NO_DATA:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setIconVisible(View.GONE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setViewState(ScreenState.NO_DATA);
                break;
            // Offline shows the same message and NO_DATA look as an empty result; the toast for a
            // lost connection comes only from refresh.
            case NO_CONNECTION:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenState.NO_DATA);
                break;

            // Covers LOADING and any other state: the content is hidden and the state view shows a
            // spinner with no message.
            default:
                refreshLayout.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);
                break;
            // Keeps the content visible with the swipe spinner running, while the state view also
            // shows its loading look.
            case REFRESH_DATA:
                refreshLayout.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(true);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);
                break;
            // Message text is left as it was, since the state view is hidden here.
            case GET_FINISH:
                refreshLayout.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenState.GET_FINISH);
                break;
        }
    }

    /**
     * On the early returns below, the message view, web view and info rows are never looked up and
     * stay null.
     */
    private void initViews() {
        try {
            // The swipe layout and state view are found before the extras are checked because
            // setViewState needs both on every path.
            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.zad__ada_swipe_refresh_view);
            refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
            stateView = (ScreenStateView) findViewById(R.id.zad__ada_ssv);
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                setViewState(ScreenState.NO_DATA);
                return;
            }

            // Bundle.getLong returns 0 when the key is absent, so a missing id falls into the zero
            // check below.
            adId = bundle.getLong("AD_ID");
            setReturnToCampaignList(bundle.getBoolean("START_FROM_NOTIFICATION", false));

            if (adId == 0L) {
                setViewState(ScreenState.NO_DATA);
                return;
            }
            messageView = (TextView) findViewById(R.id.zad__ada_tv_message);
            statusFilters = ConfigManager.getInstance().getAdsTypeMap();
            definedStatusFilters = ConfigManager.getInstance().getFilterMapByName("ADS_DEFINE_STATUS");
            dependencies = ConfigManager.getInstance().getAdsDependMap("ADS_DEFINE_DEPEND");
            products = ConfigManager.getInstance().getCtaDefineMap();
            webView = (AdWebView) findViewById(R.id.zad__aos_web_view);

            ageRangeView = (InfoTextView) findViewById(R.id.zad__aov_itv_age_range);
            genderView = (InfoTextView) findViewById(R.id.zad__aov_itv_gender);
            locationView = (InfoTextView) findViewById(R.id.zad__aov_itv_location);
            platformView = (InfoTextView) findViewById(R.id.zad__aov_itv_platform);
            campaignView = (InfoTextView) findViewById(R.id.zad__aov_itv_campaign);
            impressionView = (InfoTextView) findViewById(R.id.zad__aov_itv_impression);
            priceView = (InfoTextView) findViewById(R.id.zad__aov_itv_price);

        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
            setViewState(ScreenState.NO_DATA);
        }
    }

    /**
     * Both a swipe and a tap on the state view go through refresh, so both get the same offline
     * handling.
     */
    private void setListeners() {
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
    }

    /**
     * Fetches unconditionally; there is no cached-ad check in this path.
     */
    private void loadAdIfNeeded() {
        fetchAd();
    }

    /**
     * Setting REFRESH_DATA before fetchAd matters: onPreExecute sees it and does not hide the
     * content behind the loading screen. Offline, only the spinner is stopped and a toast shown,
     * so the current content stays on screen.
     */
    private void refresh() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            adEntity = null;
            setViewState(ScreenState.REFRESH_DATA);
            fetchAd();
        } else {
            refreshLayout.setRefreshing(false);
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Only fields that have data are written, so rows whose source is null keep their earlier
     * text.
     */
    private void bindAdData() {
        try {
            if (adEntity == null) {
                setViewState(ScreenState.NO_DATA);
                return;
            }
            // A whitespace-only message hides the row instead of showing an empty line.
            if (adEntity.content != null && adEntity.content.trim().length() != 0) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(adEntity.content.trim());
            } else {
                messageView.setVisibility(View.GONE);
            }
            if (adEntity.targeting != null) {
                ageRangeView.setValue(adEntity.targeting.ageRangeText);
                genderView.setValue(adEntity.targeting.genderText);
                locationView.setValue(adEntity.targeting.locationText);
                platformView.setValue(adEntity.targeting.osText);
            }
            campaignView.setValue(DateFormatter.formatRange(adEntity.startDate, adEntity.endDate, false));
            AdPriceEntity price = adEntity.price;
            // The impression row needs both config maps and both lookups to succeed; the price row
            // is set whenever a price exists. For example, with limitType 2 missing from the type
            // map, only the bid line is updated.
            if (price != null) {
                HashMap<Integer, OptionItem> limitTypeMap = ConfigManager.getInstance().getLimitTypeMap();
                HashMap<Integer, MetricConfig> limitKindMap = ConfigManager.getInstance().getLimitKindMap();
                if (limitKindMap != null && limitTypeMap != null) {
                    OptionItem limitType = limitTypeMap.get(price.limitType);
                    MetricConfig limitKind = limitKindMap.get(price.type);
                    if (limitKind != null && limitType != null) {
                        impressionView.setValue(String.format(getString(R.string.zad__click_format),
                                NumberFormatUtils.formatThousands(String.valueOf(price.limit)),
                                String.valueOf(limitKind.displayName), String.valueOf(limitType.display)));
                    }
                }
                priceView.setValue(String.format(getString(R.string.zad__vnd_format_2), NumberFormatUtils.formatThousands(String.valueOf(price.bid))));
            }
            // If this lookup yields null, reading its width throws, the catch below logs it, and
            // no HTML is loaded.
            AdTemplate template = AdRepository.getInstance().getAdViewTemplate(adEntity.type);
            IntPair adSize = new IntPair();
            adSize.first = template.width;
            adSize.second = template.height;

            AdRequest adRequest = new AdRequest();
            adRequest.avatar = adEntity.logoUrl;
            adRequest.title = adEntity.title;
            // The caption falls back to targetDisplayText only when it is non-null but blank, for
            // example " "; a null caption is kept as null.
            adRequest.subtitle = adEntity.caption == null || adEntity.caption.trim().length() != 0 ? adEntity.caption : adEntity.targetDisplayText;
            adRequest.landCoverUrl = adEntity.landscapeCoverUrl;
            // The short description is used unless it is blank; a blank result from either field
            // then falls back to targetDisplayText on the next line.
            adRequest.desc = (adEntity.shortDescription == null || adEntity.shortDescription.trim().length() != 0) ? adEntity.shortDescription : adEntity.description;
            if (adRequest.desc == null || adRequest.desc.trim().length() == 0) adRequest.desc = adEntity.targetDisplayText;
            // Info pairs with the caption rule: a null or non-blank caption gives description,
            // while a blank caption, already replaced by targetDisplayText as subtitle, gives the
            // title. With caption " ", subtitle is targetDisplayText and info is title.
            adRequest.info = adEntity.caption == null || adEntity.caption.trim().length() != 0 ? adEntity.description : adEntity.title;
            adRequest.templatePath = template.template;

            // The CTA is left unset when the map, the entry for this action or its name is null.
            if (products != null) {
                LimitKindItem product = products.get(adEntity.action);
                if (product != null && product.name != null) {
                    adRequest.cta = product.name;
                }
            }

            String templateHtml = AdTemplateRenderer.getInstance().buildTemplate(adRequest);
            // The rendered HTML is loaded only when it is non-blank and contains "zaloads-end";
            // otherwise the web view keeps whatever it showed before.
            if (templateHtml != null && templateHtml.trim().length() != 0 && templateHtml.contains("zaloads-end")) {
                webView.setAdSize(adSize);
                // The size is set before loading so the view can apply it to this content; a null
                // base URL loads the string as standalone UTF-8 HTML.
                webView.loadDataWithBaseURL(null, templateHtml, "text/html", "UTF-8", null);
            }

        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
    }

    /**
     * The network check happens before the task is created; offline, no task runs and
     * NO_CONNECTION is shown.
     */
    private void fetchAd() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            AsyncTask<Void, Void, AdEntity> task = new AsyncTask<Void, Void, AdEntity>() {

                // Runs on a worker thread; any repository exception is logged and turned into a
                // null result, which the UI side treats as no data.
                protected AdEntity loadAd(Void... v) {
                    AdEntity entity;
                    try {
                        entity = AdRepository.getInstance().getAdById(adId);
                    } catch (Exception e) {
                        entity = null;
                        Logger.error(LOG_TAG, "doInBackground", e);
                    }
                    return entity;
                }

                // Runs on the UI thread via onPostExecute; the result is stored before bindAdData,
                // which reads the field rather than the argument.
                protected void onAdLoaded(AdEntity result) {
                    super.onPostExecute(result);
                    try {
                        if (result != null) {
                            adEntity = result;
                            // Binding comes before GET_FINISH so the content is filled in before
                            // it is made visible.
                            bindAdData();
                            setViewState(ScreenState.GET_FINISH);
                        } else {
                            setViewState(ScreenState.NO_DATA);
                            Logger.error(LOG_TAG, "Empty data");
                        }
                    } catch (Exception ex) {
                        Logger.error(LOG_TAG, ex);
                        setViewState(ScreenState.NO_DATA);
                    }
                }

                @Override
                protected AdEntity doInBackground(Void... v) {
                    return loadAd(v);
                }

                @Override
                protected void onPostExecute(AdEntity result) {
                    onAdLoaded(result);
                }

                // Runs on the UI thread before the background work starts.
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (viewState != ScreenState.REFRESH_DATA) {
                        setViewState(ScreenState.LOADING);
                    }
                }
            };
            // From API 11 plain execute() runs tasks one at a time, so the thread-pool executor
            // lets this load run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            setViewState(ScreenState.NO_CONNECTION);
        }
    }

    /**
     * The child layout must be added before initViews looks up its views, and listeners are set
     * before the first load starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.zad__pt_ads_detail);
        addChildLayout(R.layout.zad__activity_offer_ad_detail);
        initViews();
        setListeners();
        loadAdIfNeeded();
    }

    /**
     * A new intent replaces the ad id in place; the loading state is shown first, and failures are
     * only logged as warnings without changing the screen state.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            setViewState(ScreenState.LOADING);
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                setViewState(ScreenState.NO_DATA);
                return;
            }

            adId = bundle.getLong("AD_ID");
            setReturnToCampaignList(bundle.getBoolean("START_FROM_NOTIFICATION", false));

            // With a valid new id the fetch runs again, and its result replaces the previous ad
            // through onAdLoaded.
            if (adId == 0L) {
                setViewState(ScreenState.NO_DATA);
                return;
            }
            loadAdIfNeeded();
        } catch (Exception e) {
            Logger.warn(LOG_TAG, e.toString());
        }
    }
}
