/*
 * Shows a list from which the user picks a kind of ad to create, or opens an ad package's detail
 * page. fetchData reads campaign selectors and ad packages from AdDataManager on a background
 * thread and merges them into one list for CampaignSelectorAdapter. applyViewState moves between
 * the swipe-refresh list and ScreenStateView for the loading, refreshing, offline, empty and
 * finished states. A retry tap or a pull-to-refresh clears AdDataManager before fetching again.
 * Picking a selector starts the matching creation screen and closes this one.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.CampaignSelectorAdapter;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.entity.AdPackageEntity;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;

import java.util.ArrayList;

public class CampaignSelectorScreen extends BaseActivity {
    private static final String TAG = CampaignSelectorScreen.class.getSimpleName();
    /**
     * Variables
     */
    private ScreenStateView screenStateView = null;
    private SwipeRefreshLayout swipeRefresh = null;
    private RecyclerView recyclerView = null;

    private CampaignSelectorAdapter adapter = null;
    /**
     * Holds the last state passed to applyViewState.
     */
    private ScreenStateView.ScreenState viewState;


    private void applyViewState(final ScreenStateView.ScreenState state) {
        this.viewState = state;
        // Disabled first for every state, and only GET_FINISH turns it back on, so pull-to-refresh
        // works only after a list has loaded.
        swipeRefresh.setEnabled(false);
        switch (state) {
            case LOADING: {
                // LOADING hides the list and sets only the state of ScreenStateView, leaving its
                // visibility as it was.
                swipeRefresh.setVisibility(View.GONE);
                swipeRefresh.setEnabled(false);
                screenStateView.setViewState(ScreenStateView.ScreenState.LOADING);
            }
            break;

            case REFRESH_DATA: {
                swipeRefresh.setVisibility(View.VISIBLE);
                // REFRESH_DATA keeps the list visible with the spinner running and hides the state
                // view.
                swipeRefresh.setRefreshing(true);
                swipeRefresh.setEnabled(false);
                screenStateView.setVisibility(View.GONE);
                screenStateView.setViewState(ScreenStateView.ScreenState.REFRESH_DATA);
            }
            break;

            case NO_CONNECTION: {
                swipeRefresh.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(false);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
            }
            break;

            case GET_FINISH: {
                swipeRefresh.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                // The only state that enables pull-to-refresh.
                swipeRefresh.setEnabled(true);
                screenStateView.setVisibility(View.GONE);
                screenStateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
            }
            break;

            case NO_DATA: {
                swipeRefresh.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(false);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
            }
            break;
        }
    }

    private void openPackageDetail(String packageId) {
        // Builds the detail page address from packageId and opens it in WapActivity under the bid
        // screen title.
        Intent bidScreen = new Intent(CampaignSelectorScreen.this, WapActivity.class);
        bidScreen.putExtra("PAGE_TITLE", getString(R.string.zad__pt_bid_screen));
        bidScreen.putExtra("SOURCE_NAME", "https://portal.example/WebClient/AdsPackage/Detail/" + packageId + "#inapp");
        startActivity(bidScreen);
    }

    private void initDialogs() {
        screenStateView = (ScreenStateView) findViewById(R.id.zad__ca_screen_state_view);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.zad__ca_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.zad__colorPrimary);

        recyclerView = (RecyclerView) findViewById(R.id.zad__ca_rv_data_list);
        // Tells the RecyclerView that its size does not depend on the adapter contents, so item
        // changes do not force a relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        adapter = new CampaignSelectorAdapter(this);
        recyclerView.setAdapter(adapter);
        // Stays in LOADING until fetchData reports a result or a lack of connection.
        applyViewState(ScreenStateView.ScreenState.LOADING);
    }

    private void setListeners() {
        screenStateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                // A retry from the state view clears AdDataManager and shows LOADING before
                // fetching again.
                AdDataManager.getInstance().clear();
                applyViewState(ScreenStateView.ScreenState.LOADING);
                fetchData();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        adapter.setListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int code, Object content) {
                // Only the type of content decides the action; the code argument is not read.
                if (content == null) {
                    return;
                }
                if (content instanceof AdPackageEntity) {
                    //mo trang chi tiet packge
                    String packageId = ((AdPackageEntity) content).bidPackageId;
                    openPackageDetail(packageId);

                } else if (content instanceof CampaignSelectorEntity) {
                    CampaignSelectorEntity campaignSelectorEntity = (CampaignSelectorEntity) content;
                    if (campaignSelectorEntity == null) {
                        return;
                    }

                    Intent intent = null;

                    // The product, website and zoa tags open CreateAdsScreen as STANDARD with the
                    // selector; offer opens it as OFFER; topcate opens CreateAdsTopCateScreen
                    // without the selector; video opens ComposeAdsScreen. Any other tag leaves
                    // intent null, so nothing starts and this screen stays open.
                    switch (campaignSelectorEntity.tag) {
                        case "zads_product": {
                            intent = new Intent(CampaignSelectorScreen.this, CreateAdsScreen.class);
                            intent.putExtra("AD_TYPE", AdConstants.AdType.STANDARD);
                            intent.putExtra("CAMPAIGN_SELECTOR_ITEM", campaignSelectorEntity);
                        }
                        break;

                        case "zads_website": {
                            intent = new Intent(CampaignSelectorScreen.this, CreateAdsScreen.class);
                            intent.putExtra("AD_TYPE", AdConstants.AdType.STANDARD);
                            intent.putExtra("CAMPAIGN_SELECTOR_ITEM", campaignSelectorEntity);
                        }
                        break;

                        case "zads_zoa": {
                            intent = new Intent(CampaignSelectorScreen.this, CreateAdsScreen.class);
                            intent.putExtra("AD_TYPE", AdConstants.AdType.STANDARD);
                            intent.putExtra("CAMPAIGN_SELECTOR_ITEM", campaignSelectorEntity);
                        }
                        break;

                        case "zads_offer": {
                            intent = new Intent(CampaignSelectorScreen.this, CreateAdsScreen.class);
                            intent.putExtra("AD_TYPE", AdConstants.AdType.OFFER);
                            intent.putExtra("CAMPAIGN_SELECTOR_ITEM", campaignSelectorEntity);
                        }
                        break;

                        case "zads_topcate": {
                            intent = new Intent(CampaignSelectorScreen.this, CreateAdsTopCateScreen.class);
                            intent.putExtra("AD_TYPE", AdConstants.AdType.TOP_CATE);
                        }
                        break;

                        case "zads_video": {
                            intent = new Intent(CampaignSelectorScreen.this, ComposeAdsScreen.class);
                            intent.putExtra("AD_TYPE", AdConstants.AdType.VIDEO);
                            intent.putExtra("CAMPAIGN_SELECTOR_ITEM", campaignSelectorEntity);
                        }
                        break;
                    }

                    if (intent != null) {
                        startActivity(intent);
                        // Finishing here removes this screen once a creation screen starts, so
                        // going back from that screen does not return here.
                        finish();
                    }
                }
            }
        });
    }

    private void loadData() {
        fetchData();
    }


    private void refreshData() {
        if (adapter != null) {
            // Empties the adapter first so the old rows are gone while the spinner shows.
            adapter.clearItems();
        }
        AdDataManager.getInstance().clear();
        applyViewState(ScreenStateView.ScreenState.REFRESH_DATA);
        fetchData();
    }

    private void fetchData() {
        // Checks for a connection before any background work; when offline the screen shows
        // NO_CONNECTION and waits for a retry tap.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            applyViewState(ScreenStateView.ScreenState.NO_CONNECTION);
            return;
        }
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
        // instead of queueing on the serial default executor.
        new AsyncTask<Void, Void, ArrayList<CampaignSelectorEntity>>() {
            @Override
            protected void onPostExecute(ArrayList<CampaignSelectorEntity> entities) {
                super.onPostExecute(entities);

                try {
                    // A null or empty list gives NO_DATA, and an exception from the adapter also
                    // falls back to NO_DATA.
                    if (entities == null || entities.size() == 0) {
                        applyViewState(ScreenStateView.ScreenState.NO_DATA);
                    } else {
                        adapter.setItems(entities);
                        applyViewState(ScreenStateView.ScreenState.GET_FINISH);
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, e);
                    applyViewState(ScreenStateView.ScreenState.NO_DATA);
                }
                // The options menu is refreshed after every result, success or not.
                invalidateOptionsMenu();
            }

            @Override
            protected ArrayList<CampaignSelectorEntity> doInBackground(Void... voids) {
                // holds both campaign selectors and ad packages
                ArrayList rs = null;
                // rs is a raw ArrayList, so AdPackageEntity items can sit beside
                // CampaignSelectorEntity items in the list returned as
                // ArrayList<CampaignSelectorEntity>; the click listener tells the two apart with
                // instanceof.
                try {
                    rs = new ArrayList<>();

                    //campaign selector list
                    ArrayList<CampaignSelectorEntity> list = AdDataManager.getInstance().getCampaignSelectors();
                    if (list != null && list.size() != 0) {
                        // Selectors are added first and packages after them, so the adapter
                        // receives them in that order.
                        rs.addAll(list);
                    }

                    //package list
                    ArrayList<AdPackageEntity> packageEntityArrayList = AdDataManager.getInstance().getAdPackages();
                    if (packageEntityArrayList != null && packageEntityArrayList.size() != 0) {
                        rs.addAll(packageEntityArrayList);
                    }

                } catch (Exception e) {
                    // If either read throws, the partial list built so far is still returned.
                    Logger.logError(TAG, "doInBackground", e);
                }
                return rs;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addChildLayout must come before initDialogs, which finds views inside that layout;
        // setListeners needs those views and the adapter, and loadData runs last.
        setToolbarTitle(R.string.zad__pt_create_ads);
        addChildLayout(R.layout.zad__activity_select_ads);

        initDialogs();
        setListeners();
        loadData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Stops the adapter's timers once the base onDestroy has run.
            adapter.cancelAllTimers();
        }
    }
}
