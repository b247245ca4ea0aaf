/*
 * Shows the advertiser's own campaigns in a paged list with totals and lets the user filter, sort
 * and open them. On first view creation the fields are bound, listeners attached and a default
 * 30-day range loaded. Every fetch goes through loadPage, which pulls one page for the current
 * status, campaign and time filters on a background thread. It merges the report totals into that
 * page and updates the adapter and the state view on the main thread. Sorting reorders only the
 * rows already loaded, while filter changes, pull-to-refresh and the state view's retry all
 * restart from page one.
 */
package com.ralravel.zaloads.adview;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.CampaignAdapter;
import com.ralravel.zaloads.ui.base.LoadingFragment;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.enums.Currency;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.listener.ActionListener;
import com.ralravel.zaloads.listener.ProgressCallback;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.analytics.AnalyticsTracker;
import com.ralravel.zaloads.ui.CampaignDetailScreen;
import com.ralravel.zaloads.ui.CampaignFilterScreen;
import com.ralravel.zaloads.ui.CampaignSelectorScreen;
import com.ralravel.zaloads.ui.TopAdListingScreen;
import com.ralravel.zaloads.uicomponent.FilterItemView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.SortHeaderView;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CampaignListFragment extends LoadingFragment {
    /**
     * Tag passed to Logger for every error this fragment catches.
     */
    private final static String TAG = "f";

    private SwipeRefreshLayout refreshLayout = null;

    private TextView clicksText = null;
    private TextView priceText = null;

    private RecyclerView recyclerView = null;
    private CampaignAdapter adapter = null;
    private CardView filterCard = null;
    private ScreenStateView stateView = null;
    /**
     * One-based page number sent with each fetch; reset to 1 before any fresh load and raised only
     * by loadNextPage.
     */
    private int pageIndex = 1;
    /**
     * -1 means no campaign filter; otherwise holds the id of the campaign chosen on the filter
     * screen.
     */
    private int campaignNameFilter = -1;
    /**
     * -1 means no status filter, the same convention as the campaign filter; when both are -1 the
     * status chip shows the default text.
     */
    private int campaignStatusFilter = -1;

    private SortHeaderView campaignNameHeader = null;
    private SortHeaderView campaignPriceHeader = null;
    private FilterItemView timeFilterView = null;
    private FilterItemView statusFilterView = null;
    private FilterItemView campaignFilterView = null;

    /**
     * Filter choices kept in the order time, status, campaign and handed back to the filter screen
     * so it can show the current selection; setDefaultFilter fills only the time entry.
     */
    private ArrayList<FilterEntity> filterList = null;
    /**
     * Both bounds are epoch milliseconds, inclusive; loadPage divides them by 1000 before sending.
     */
    private Long startTime;
    private Long endTime;
    private FloatingActionButton addButton = null;

    public static CampaignListFragment newInstance() {
        return new CampaignListFragment();
    }

    /**
     * Toggles between the state view and the swipe list so that exactly one of them is visible.
     */
    private void setScreenState(ScreenStateView.ScreenState state) {
        switch (state) {
            case NO_CONNECTION: {
                stateView.setVisibility(View.VISIBLE);

                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);

                refreshLayout.setVisibility(View.GONE);
            }
            break;

            case GET_FINISH: {
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);

                refreshLayout.setVisibility(View.VISIBLE);
            }
            break;

            case NO_DATA: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);

                refreshLayout.setVisibility(View.GONE);
            }
            break;

            // LOADING and REFRESH_DATA return early, so they skip the shared setRefreshing(false)
            // at the end; REFRESH_DATA is the only state that leaves the swipe spinner running.
            case LOADING: {
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);

                return;
            }

            case REFRESH_DATA: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);

                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(true);

                return;
            }

            default: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);

                refreshLayout.setVisibility(View.GONE);
                break;
            }
        }
        // Reached only by NO_CONNECTION, GET_FINISH, NO_DATA and unlisted states, and it stops any
        // swipe spinner left over from a pull-to-refresh.
        refreshLayout.setRefreshing(false);
    }

    /**
     * ham apply filter master
     */
    private void applyFilters(ArrayList<FilterEntity> filterList) {
        // A list that is not exactly three entries long is ignored, leaving the old filters in
        // place. Any exception, including a bad custom range, is logged and leaves the list
        // untouched.
        try {
            if (filterList != null && filterList.size() == 3) {
                this.filterList.clear();
                this.filterList.addAll(filterList);

                // The work is nested: the status entry is read only when the time entry is
                // present, and reloadList runs only when all three entries are non-null.
                FilterEntity timeEntity = filterList.get(0);
                if (timeEntity != null) {
                    Calendar cal = DateUtils.newVietnamCalendar();
                    // The calendar starts at today 23:59:59.999, which is the end bound for every
                    // preset except yesterday and last month.
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);
                    Long defaultEndTime = cal.getTimeInMillis();

                    switch (timeEntity.id) {
                        case 1: { // today
                            endTime = defaultEndTime;
                            // The day runs from the end time plus 1 ms minus one day. For example,
                            // 23:59:59.999 + 1 gives the next midnight, and subtracting 86,400,000
                            // ms gives today's 00:00:00.000.
                            startTime = endTime + 1 - 86400000L;
                        }
                        break;

                        case 2: { // yesterday
                            // Moving the end-of-day calendar back one day gives yesterday
                            // 23:59:59.999 as the end, and the same plus-1-minus-a-day step gives
                            // yesterday 00:00.
                            cal.add(Calendar.DAY_OF_YEAR, -1);
                            endTime = cal.getTimeInMillis();
                            startTime = cal.getTimeInMillis() + 1 - 86400000L;
                        }
                        break;

                        case 3: { // last 7 days
                            endTime = defaultEndTime;
                            // Stepping back 6 days and then subtracting one more day through the
                            // 86,400,000 term gives a start six days before today at 00:00. That
                            // covers 7 calendar days including today.
                            cal.add(Calendar.DAY_OF_YEAR, -6);
                            startTime = cal.getTimeInMillis() + 1 - 86400000L;
                        }
                        break;

                        case 4: { // last 30 days
                            endTime = defaultEndTime;
                            // Same pattern as the 7-day case: 29 days back plus the day term gives
                            // 00:00 of the day 29 days before today, 30 days in total.
                            cal.add(Calendar.DAY_OF_YEAR, -29);
                            startTime = cal.getTimeInMillis() + 1 - 86400000L;
                        }
                        break;

                        case 5: { // this month
                            endTime = defaultEndTime;
                            Calendar cal2 = DateUtils.newVietnamCalendar();
                            cal2.set(Calendar.HOUR_OF_DAY, 0);
                            cal2.set(Calendar.MINUTE, 0);
                            cal2.set(Calendar.SECOND, 0);
                            cal2.set(Calendar.MILLISECOND, 0);

                            // A fresh calendar at midnight is set to day 1, so the range runs from
                            // the 1st of this month at 00:00 to today's end.
                            cal2.set(Calendar.DAY_OF_MONTH, 1);
                            startTime = cal2.getTimeInMillis();
                        }
                        break;

                        case 6: // last month

                            // This case is not wrapped in braces, so cal3 shares the switch's
                            // scope; no other case declares that name.
                            Calendar cal3 = DateUtils.newVietnamCalendar();
                            cal3.add(Calendar.MONTH, -1);
                            // Setting the day to the month's actual maximum handles 28-, 29-, 30-
                            // and 31-day months, so the end is the last day of last month at
                            // 23:59:59.999.
                            cal3.set(Calendar.DAY_OF_MONTH, cal3.getActualMaximum(Calendar.DAY_OF_MONTH));
                            cal3.set(Calendar.HOUR_OF_DAY, 23);
                            cal3.set(Calendar.MINUTE, 59);
                            cal3.set(Calendar.SECOND, 59);
                            cal3.set(Calendar.MILLISECOND, 999);
                            endTime = cal3.getTimeInMillis();

                            cal3.set(Calendar.DAY_OF_MONTH, 1);
                            // The time fields are still 23:59:59.999 here, so plus 1 ms minus a
                            // day lands on the 1st at 00:00:00.000.
                            startTime = cal3.getTimeInMillis() + 1 - 86400000L;

                            break;

                        case 7: { // custom range "start,end"
                            if (timeEntity.desc != null && timeEntity.desc.trim().length() != 0) {
                                String[] dateParts = timeEntity.desc.split(",");
                                // The description must split into exactly two comma-separated
                                // longs, taken as start then end. Any other shape keeps the
                                // previous range. A non-numeric part throws and is caught by the
                                // outer handler, which skips the rest of the update.
                                if (dateParts != null && dateParts.length == 2) {
                                    startTime = Long.valueOf(dateParts[0]);
                                    endTime = Long.valueOf(dateParts[1]);
                                }
                            }
                        }
                        break;
                    }

                    // An id with no matching case, such as 0, falls through the switch and keeps
                    // the previous start and end, which are shown again here.
                    timeFilterView.setText(DateFormatter.formatRange(startTime, endTime, true));

                    FilterEntity statusEntity = filterList.get(1);
                    if (statusEntity != null) {
                        this.campaignStatusFilter = statusEntity.id;
                        statusFilterView.setText(String.format(getString(R.string.zad__tv_filter_campaign_status), statusEntity.name));

                        FilterEntity campaignEntity = filterList.get(2);
                        if (campaignEntity != null) {
                            this.campaignNameFilter = campaignEntity.id;

                            campaignFilterView.setText(String.format(getString(R.string.zad__tv_filter_campaign_name), campaignEntity.name));

                            // With neither filter set, the status chip becomes the only visible
                            // chip and shows the default text. Otherwise the campaign chip is
                            // always shown, and the status chip only when a status was picked.
                            if (campaignStatusFilter == -1 && campaignNameFilter == -1) {
                                statusFilterView.setDefaultStyle(true);
                                statusFilterView.setVisibility(View.VISIBLE);
                                campaignFilterView.setVisibility(View.GONE);
                                statusFilterView.setText(R.string.zad__tv_filter_default);
                            } else {
                                statusFilterView.setDefaultStyle(false);
                                campaignFilterView.setDefaultStyle(false);

                                if (statusEntity.id != -1) {
                                    statusFilterView.setVisibility(View.VISIBLE);
                                } else {
                                    statusFilterView.setVisibility(View.GONE);
                                }
                                campaignFilterView.setVisibility(View.VISIBLE);
                            }

                            // Clears the rows and fetches page one with the new range and filters.
                            reloadList();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logged only; the screen keeps whatever state it had before the update.
            Logger.error(TAG, e);
        }
    }

    /**
     * ham load campaign theo name
     */
    private void loadCampaigns(final boolean ascending) {
        // Skipped while a load-more is in progress so that a sort does not replace rows the
        // pending page is about to extend.
        try {
            if (adapter.isLoading()) {
                return;
            }
            // Re-sorts the rows already in the adapter by name without contacting the server.
            // Pages not yet loaded are not included.
            AsyncTask<Void, Void, ArrayList<CampaignEntity>> task = new AsyncTask<Void, Void, ArrayList<CampaignEntity>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setScreenState(ScreenStateView.ScreenState.LOADING);
                }

                @Override
                protected ArrayList<CampaignEntity> doInBackground(Void... params) {
                    return runInBackground(params);
                }

                @Override
                protected void onPostExecute(ArrayList<CampaignEntity> entityArrayList) {
                    showResult(entityArrayList);
                }

                protected ArrayList<CampaignEntity> runInBackground(Void... params) {
                    ArrayList<CampaignEntity> entityArrayList = new ArrayList<>();
                    // Copies the items so that the sort works on its own list while the adapter's
                    // list stays as it is until showResult.
                    entityArrayList.addAll(adapter.getItems());
                    ArrayList<CampaignEntity> arrayResult = CampaignManager.getInstance().sortCampaignsByName(entityArrayList, ascending);
                    return arrayResult;
                }

                // Called on the main thread from onPostExecute; the super call there does nothing
                // because the base AsyncTask's onPostExecute is empty.
                protected void showResult(ArrayList<CampaignEntity> entities) {
                    super.onPostExecute(entities);
                    adapter.setItems(entities);
                    setScreenState(ScreenStateView.ScreenState.GET_FINISH);
                }
            };

            // Runs on the shared thread pool, unlike loadCampaignsByPrice, which also checks the
            // API level.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * load danh sach campaign theo chi so
     */
    private void loadCampaignsByPrice(final boolean ascending) {
        // Same flow as loadCampaigns, but the sort goes by CampaignManager.sortCampaignsByValue;
        // the price header triggers it.
        try {
            if (adapter.isLoading()) {
                return;
            }
            AsyncTask<Void, Void, ArrayList<CampaignEntity>> task = new AsyncTask<Void, Void, ArrayList<CampaignEntity>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    setScreenState(ScreenStateView.ScreenState.LOADING);
                }

                @Override
                protected ArrayList<CampaignEntity> doInBackground(Void... params) {
                    return runInBackground(params);
                }

                @Override
                protected void onPostExecute(ArrayList<CampaignEntity> entityArrayList) {
                    showResult(entityArrayList);
                }

                protected ArrayList<CampaignEntity> runInBackground(Void... params) {
                    ArrayList<CampaignEntity> arrayInput = new ArrayList<>();
                    arrayInput.addAll(adapter.getItems());

                    // Sorts the snapshot copied from the adapter, so rows appended later by a
                    // load-more keep their server order.
                    ArrayList<CampaignEntity> arrayResult = CampaignManager.getInstance().sortCampaignsByValue(arrayInput, ascending);
                    return arrayResult;
                }

                protected void showResult(ArrayList<CampaignEntity> entities) {
                    super.onPostExecute(entities);
                    adapter.setItems(entities);
                    setScreenState(ScreenStateView.ScreenState.GET_FINISH);
                }
            };

            // The executor overload exists only from HONEYCOMB onward, and older devices use plain
            // execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Must run before setListeners and setDefaultFilter, which both use these fields; contentView
     * must already be inflated.
     */
    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.zad__thf_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);

        clicksText = (TextView) contentView.findViewById(R.id.zad__thf_tv_click);
        priceText = (TextView) contentView.findViewById(R.id.zad__thf_tv_price);

        filterCard = (CardView) contentView.findViewById(R.id.zad__thf_cv_filter);
        campaignNameHeader = (SortHeaderView) contentView.findViewById(R.id.zad__thf_shv_campaign_name);
        campaignPriceHeader = (SortHeaderView) contentView.findViewById(R.id.zad__thf_shv_campaign_price);

        timeFilterView = (FilterItemView) contentView.findViewById(R.id.zad__thf_fiv_report_time);
        statusFilterView = (FilterItemView) contentView.findViewById(R.id.zad__thf_fiv_report_status);
        // The status chip starts in the default style with the placeholder text, meaning no status
        // filter; the campaign chip's visibility is decided later by applyFilters or its own click
        // handler.
        statusFilterView.setDefaultStyle(true);

        statusFilterView.initialize();
        campaignFilterView = (FilterItemView) contentView.findViewById(R.id.zad__thf_fiv_report_campaign);
        campaignFilterView.initialize();

        stateView = (ScreenStateView) contentView.findViewById(R.id.zad__thf_v_state_view);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.zad__thf_rv_campaign_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the RecyclerView, and its load-more and status callbacks are wired
        // in setListeners.
        adapter = new CampaignAdapter(getActivity(), recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Wires all user actions to the loading methods. Swipe goes to refreshList, scroll-to-end to
     * loadNextPage, and retry or chip clicks to reloadList.
     */
    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        adapter.setLoadMoreListener(new ActionListener() {
            @Override
            public void onActionPerformed() {
                loadNextPage();
            }
        });
        // The adapter reports the row count plus total clicks and spend, which fill the header
        // title and the two summary text views.
        adapter.setStatusListener(new ProgressCallback() {
            @Override
            public void onBytesUpdated(int totalNumber, long clicks, long spend) {
                campaignNameHeader.setTitle(String.format(getString(R.string.zad__campaign_number), String.valueOf(totalNumber)));
                clicksText.setText(NumberFormatUtils.formatOrDash(String.valueOf(clicks)));
                priceText.setText(NumberFormatUtils.formatWithUnit(String.valueOf(spend), Currency.DEFAULT));
            }
        });
        // The add button lives in contentView and is bound here, not in initViews.
        addButton = (FloatingActionButton) contentView.findViewById(R.id.zad__ic_add_ads);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CampaignSelectorScreen.class));
            }
        });

        // Item clicks deliver the tapped CampaignEntity as info, which is routed to a screen by
        // substring tests on its tag.
        adapter.setListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int status, Object info) {
                if (info != null) {
                    try {
                        CampaignEntity entity = (CampaignEntity) info;
                        if (entity != null) {
                            // The click is logged with the tag before routing, so it is counted
                            // even when no branch matches and nothing opens.
                            AnalyticsTracker.getInstance(getActivity()).logClickEvent(entity.tag, "click");

                            // The checks run in order and the first substring found wins.
                            // Standard, offer and video all open the detail screen by id with
                            // their own ad type, while topcate passes the whole entity to the
                            // listing screen.
                            if (entity.tag.contains("zads_standard")) {
                                Intent adDetailIntent = new Intent(getActivity(), CampaignDetailScreen.class);
                                adDetailIntent.putExtra("CAMPAIGN_ID", entity.id);
                                adDetailIntent.putExtra("AD_TYPE", AdConstants.AdType.STANDARD);
                                getActivity().startActivity(adDetailIntent);

                            } else if (entity.tag.contains("zads_topcate")) {
                                Intent browserIntent = new Intent(getActivity(), TopAdListingScreen.class);
                                browserIntent.putExtra("CAMPAIGN_DATA", entity);
                                browserIntent.putExtra("AD_TYPE", AdConstants.AdType.TOP_CATE);

                                getActivity().startActivity(browserIntent);
                            } else if (entity.tag.contains("zads_offer")) {
                                Intent adDetailIntent = new Intent(getActivity(), CampaignDetailScreen.class);
                                adDetailIntent.putExtra("CAMPAIGN_ID", entity.id);
                                adDetailIntent.putExtra("AD_TYPE", AdConstants.AdType.OFFER);
                                getActivity().startActivity(adDetailIntent);
                            } else if (entity.tag.contains("zads_video")) {
                                Intent adDetailIntent = new Intent(getActivity(), CampaignDetailScreen.class);
                                adDetailIntent.putExtra("CAMPAIGN_ID", entity.id);
                                adDetailIntent.putExtra("AD_TYPE", AdConstants.AdType.VIDEO);
                                getActivity().startActivity(adDetailIntent);
                            }
                        }
                    } catch (Exception e) {
                        // A cast failure or a tag with no match ends here without opening any
                        // screen.
                        Logger.error(TAG, e);
                    }
                }
            }
        });

        filterCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CampaignFilterScreen.class);
                intent.putParcelableArrayListExtra("FILTER_CAMPAIGN_DATA", filterList);
                // Request code 1002 is the value onActivityResult checks for.
                getActivity().startActivityForResult(intent, 1002);
            }
        });

        // A DEFAULT order is ignored. Any other order resets the price header so that only one
        // column shows a direction.
        campaignNameHeader.setOnItemClickListener(new SortHeaderView.SortHeaderClickListener() {
            @Override
            public void onSortClick(View v, SortHeaderView.SortOrder order) {
                if (adapter == null || order == SortHeaderView.SortOrder.DEFAULT) {
                    return;
                }

                campaignPriceHeader.reset();
                int size = adapter.getItemCount();
                // With 0 or 1 rows the order cannot change, so no sort task is started.
                if (size <= 1) {
                    return;
                } else {
                    loadCampaigns(order == SortHeaderView.SortOrder.ASCENDING);
                }
            }
        });

        campaignPriceHeader.setOnItemClickListener(new SortHeaderView.SortHeaderClickListener() {
            @Override
            public void onSortClick(View v, SortHeaderView.SortOrder order) {
                if (adapter == null || order == SortHeaderView.SortOrder.DEFAULT) {
                    return;
                }

                // Mirrors the name header: resets the other column and sorts only when there are
                // at least two rows.
                campaignNameHeader.reset();
                int size = adapter.getItemCount();
                if (size <= 1) {
                    return;
                } else {
                    loadCampaignsByPrice(order == SortHeaderView.SortOrder.ASCENDING);
                }
            }
        });

        // The state view acts as a retry button for the loading, no-data and no-connection states.
        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                reloadList();
            }
        });

        // Tapping the status chip clears the status filter.
        statusFilterView.setOnItemClickListener(new FilterItemView.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                campaignStatusFilter = -1;

                // When the campaign chip is showing, the status chip simply hides. Otherwise it
                // stays as the only chip and reverts to the default placeholder.
                if (campaignFilterView.getVisibility() == View.VISIBLE) {
                    statusFilterView.setVisibility(View.GONE);
                } else {
                    statusFilterView.setDefaultStyle(true);
                    statusFilterView.setText(R.string.zad__tv_filter_default);
                }

                resetSortHeaders();
                reloadList();
            }
        });

        // Tapping the campaign chip clears the campaign filter and hides that chip.
        campaignFilterView.setOnItemClickListener(new FilterItemView.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                campaignNameFilter = -1;
                campaignFilterView.setVisibility(View.GONE);

                // If the status chip was already hidden, it comes back as the default placeholder
                // so at least one chip stays visible.
                if (statusFilterView.getVisibility() == View.GONE) {
                    statusFilterView.setVisibility(View.VISIBLE);

                    statusFilterView.setDefaultStyle(true);
                    statusFilterView.setText(R.string.zad__tv_filter_default);
                }

                resetSortHeaders();
                reloadList();
            }
        });
    }

    /**
     * ham refresh loi
     */
    private void refreshList() {
        // Unlike reloadList, this also resets both sort headers and clears CampaignManager's cache
        // before fetching page one.
        try {
            if (adapter != null) {
                adapter.clearItems();
            }

            pageIndex = 1;
            campaignNameHeader.reset();
            campaignPriceHeader.reset();
            CampaignManager.getInstance().clearCache();

            reloadList();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * ham load them
     */
    private void loadNextPage() {
        // Paging only starts from the GET_FINISH state, so it cannot stack on a first load or run
        // after NO_DATA or NO_CONNECTION.
        if (adapter != null && stateView.getCurrentState() == ScreenStateView.ScreenState.GET_FINISH) {
            pageIndex++;
            adapter.addLoadingItem();
            // The insertion notice is posted so that it runs after the current RecyclerView pass
            // rather than inside the adapter's load-more callback.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                }
            });
            // pageIndex is already raised, so this fetches the next page, and the adapter's
            // loading flag routes the result to the append branch.
            loadPage();
        }
    }

    /**
     * ham load lai data
     */
    private void reloadList() {
        // Does nothing before initViews has created the adapter. Sort headers are left as they
        // are, so callers reset them when needed.
        if (adapter != null) {
            adapter.clearItems();
            pageIndex = 1;
            loadPage();
        }
    }

    /**
     * ham load default filter
     */
    private void setDefaultFilter() {
        // Sets up the same range as preset 4 (last 30 days): end today 23:59:59.999, start 00:00
        // of the day 29 days back.
        Calendar cal = DateUtils.newVietnamCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        endTime = cal.getTimeInMillis();

        cal.add(Calendar.DAY_OF_YEAR, -29);
        // With the status and campaign filters still at -1, the first fetch covers every campaign
        // in this range.
        startTime = cal.getTimeInMillis() + 1 - 86400000L;

        // set time cho o filer time
        timeFilterView.setText(String.format("%s - %s", DateUtils.formatDate(String.valueOf(startTime)), DateUtils.formatDate(String.valueOf(endTime))));
        // tao arraylist filter default
        filterList = new ArrayList<>();
        FilterEntity entity = new FilterEntity();
        entity.id = 4;
        entity.name = getString(R.string.zad__tv_last_30_days);
        entity.index = 0;
        entity.visible = true;
        // The default list holds only the time entry with id 4, matching the last-30-days preset.
        filterList.add(0, entity);

        // Loads page 1 directly, because the adapter is new and pageIndex still has its initial
        // value.
        loadPage();
    }

    /**
     * ham load data
     */
    private void loadPage() {
        // Without a network connection, no task runs and the screen switches to NO_CONNECTION.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            AsyncTask<Void, Void, ArrayList<CampaignEntity>> task = new AsyncTask<Void, Void, ArrayList<CampaignEntity>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // During a load-more, the existing rows and the adapter's loading row stay on
                    // screen instead of the full loading state.
                    if (!adapter.isLoading()) {
                        setScreenState(ScreenStateView.ScreenState.LOADING);
                    }
                }

                @Override
                protected ArrayList<CampaignEntity> doInBackground(Void... params) {
                    return runInBackground(params);
                }

                @Override
                protected void onPostExecute(ArrayList<CampaignEntity> finalResult) {
                    showResult(finalResult);
                }

                protected ArrayList<CampaignEntity> runInBackground(Void... params) {
                    ArrayList<CampaignEntity> finalResult = null;
                    try {
                        // The range is sent in seconds. For example, an end of 1,700,000,000,999
                        // ms becomes 1,700,000,000.
                        ArrayList<CampaignEntity> entityArrayList = CampaignManager.getInstance().getOwnedCampaigns(campaignStatusFilter, campaignNameFilter, startTime / 1000L, endTime / 1000L, pageIndex);
                        // Null means either an empty page or a failed fetch; on the first page both
                        // end in NO_DATA.
                        if (entityArrayList == null || entityArrayList.size() == 0) {
                            return finalResult;
                        }
                        // The totals are fetched for this page's campaign ids only and merged into
                        // the same entities before they reach the adapter.
                        String campaignIds = CampaignManager.getInstance().getCampaignIds(entityArrayList);
                        HashMap<String, ReportEntity> reportEntityHashMap = CampaignManager.getInstance().getTotalReport(campaignIds, startTime / 1000L, endTime / 1000L);
                        finalResult = CampaignManager.getInstance().mixCampaignWithReport(entityArrayList, reportEntityHashMap);
                    } catch (Exception e) {
                        // On any failure finalResult stays null, and showResult treats that like
                        // an empty page.
                        Logger.error(TAG, "doInBackground", e);
                    }
                    return finalResult;
                }

                protected void showResult(ArrayList<CampaignEntity> finalResult) {
                    super.onPostExecute(finalResult);
                    try {
                        // An empty result during load-more stops further paging. An empty result
                        // otherwise shows NO_DATA. A non-empty one is appended during load-more or
                        // replaces the list.
                        if ((finalResult == null || finalResult.size() == 0) && adapter != null && adapter.isLoading()) {
                            // An empty later page only ends loading-more and keeps the rows.
                            adapter.onLoadMoreFinished();
                            adapter.setHasMore(false);
                        } else if (finalResult == null || finalResult.size() == 0) {
                            setScreenState(ScreenStateView.ScreenState.NO_DATA);
                        } else {
                            if (adapter != null && adapter.isLoading()) {
                                adapter.onLoadMoreFinished();
                                adapter.appendItems(finalResult);
                            } else {
                                adapter.setItems(finalResult);
                            }

                            // A page of fewer than 1000 rows is treated as the last one. For
                            // example, 250 rows turn load-more off, while exactly 1000 leave it
                            // on.
                            if (finalResult != null && finalResult.size() < 1000) {
                                adapter.setHasMore(false);
                            } else {
                                adapter.setHasMore(true);
                            }

                            setScreenState(ScreenStateView.ScreenState.GET_FINISH);
                        }
                    } catch (Exception e) {
                        // A failure while updating the adapter also falls back to the no-data
                        // screen.
                        Logger.error(TAG, e);
                        setScreenState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }
            };

            // Same executor choice as loadCampaignsByPrice: the thread pool from HONEYCOMB onward
            // and execute() below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            setScreenState(ScreenStateView.ScreenState.NO_CONNECTION);
        }
    }

    /**
     * ham reset header
     */
    private void resetSortHeaders() {
        // Both headers are checked because the filter chips and onActivityResult can call this.
        if (campaignNameHeader != null && campaignPriceHeader != null) {
            campaignNameHeader.reset();
            campaignPriceHeader.reset();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the filter screen's result. A null data intent throws, and the error is
        // logged and ignored.
        if (requestCode == 1002) {
            try {
                ArrayList<FilterEntity> filterList = data.getParcelableArrayListExtra("FILTER_CAMPAIGN_DATA");
                // A missing or empty list, for example when the filter screen returns nothing,
                // keeps the current filters and rows.
                if (filterList == null || filterList.size() == 0) {
                    return;
                }

                // Headers are reset before the new list loads, because applyFilters reloads in
                // server order.
                resetSortHeaders();
                applyFilters(filterList);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so setup and the default load run only
        // the first time.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_campaign_list, container, false);
            initViews();
            setListeners();
            setDefaultFilter();
        } else {
            // A view can have only one parent, so a reused contentView is detached from its old
            // container before it is returned again.
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is cleared before refreshing, so one change triggers only one refresh.
        if (FeatureFlags.ReloadFlags.campaignsChanged) {
            // Clearing the flag first means a refresh that throws will not repeat on every resume.
            FeatureFlags.ReloadFlags.campaignsChanged = false;
            refreshList();
        }
    }
}
