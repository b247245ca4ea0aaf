/*
 * Shows a paged transaction history for a chosen time range, with totals, a date-range filter,
 * swipe-to-refresh and two sortable column headers. onCreateView builds the views once, wires the
 * listeners and calls setupDateRange, which sets a default 30-day range and loads page 1. loadPage
 * fetches the current page for startMillis to endMillis on an AsyncTask, then either replaces the
 * adapter's rows or appends them under the load-more placeholder. The page field is shared by
 * refresh, reloadList, loadMore and onTimeRangeSelected, which each reset or advance it before
 * calling loadPage. Sorting copies the adapter's rows, sorts them in the background and puts them
 * back, while updateViewState swaps between the list and the ScreenStateView.
 */
package com.ralravel.zaloads.adview;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.HistoryAdapter;
import com.ralravel.zaloads.ui.base.LoadingFragment;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.data.FileRepository;
import com.ralravel.zaloads.dialog.DateRangePickerDialog;
import com.ralravel.zaloads.entity.Transaction;
import com.ralravel.zaloads.listener.ActionListener;
import com.ralravel.zaloads.listener.TimeListener;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.uicomponent.FilterItemView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.uicomponent.SortHeaderView;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TransactionHistoryFragment extends LoadingFragment implements DateRangePickerDialog.DateRangeListener {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "k";
    private SwipeRefreshLayout refreshLayout = null;
    private TextView transactionText = null;
    private TextView depositText = null;
    private RecyclerView recyclerView = null;
    private HistoryAdapter adapter = null;
    private CardView filterCard = null;
    private ScreenStateView stateView = null;
    /**
     * One-based page number read by loadPage's task; set back to 1 whenever the list is rebuilt
     * and advanced by loadMore.
     */
    private int page = 1;
    private SortHeaderView transactionHeader = null;
    private SortHeaderView depositHeader = null;
    private FilterItemView reportTimeText = null;
    private DateRangePickerDialog datePicker = null;
    /**
     * Range bounds in epoch milliseconds; loadPage divides them by 1000 before fetching. Both are
     * null until setupDateRange or onTimeRangeSelected sets them, and loadPage unboxes them, so
     * they must be set before any load.
     */
    private Long startMillis;
    private Long endMillis;

    public static TransactionHistoryFragment newInstance() {
        return new TransactionHistoryFragment();
    }

    /**
     * update view state
     *
     * @param state new state
     */
    private void updateViewState(ScreenState state) {
        // LOADING and REFRESH_DATA return early and so skip the setRefreshing(false) at the end;
        // every other state stops the swipe spinner there.
        switch (state) {
            case LOADING: {
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);
                return;
            }
            case GET_FINISH: {
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenState.GET_FINISH);
                refreshLayout.setVisibility(View.VISIBLE);
                break;
            }
            case NO_CONNECTION: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenState.NO_CONNECTION);
                refreshLayout.setVisibility(View.GONE);
                break;
            }
            case NO_DATA: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenState.NO_DATA);
                refreshLayout.setVisibility(View.GONE);
                break;
            }
            // Shows the full-screen loading view but keeps the swipe spinner running.
            case REFRESH_DATA: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(true);
                return;
            }
            default: {
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);
                refreshLayout.setVisibility(View.GONE);
                break;
            }
        }
        refreshLayout.setRefreshing(false);
    }

    private void sortByDate(final boolean ascending) {
        try {
            // Rows are copied on the UI thread before the task starts, so the background sort
            // never reads the adapter's own list while it may change.
            final ArrayList<Transaction> rows = new ArrayList<>(adapter.getItems());
            new AsyncTask<Void, Void, ArrayList<Transaction>>() {
                @Override
                protected ArrayList<Transaction> doInBackground(Void... params) {
                    return sortInBackground(params);
                }

                private ArrayList<Transaction> sortInBackground(Void... params) {
                    ArrayList<Transaction> data = new ArrayList<>();
                    data.addAll(rows);
                    // The sorter gets a further copy, and the list it returns replaces the
                    // adapter's rows in handleResult.
                    return FileRepository.getInstance().sortByTime(data, ascending);
                }

                @Override
                protected void onPostExecute(ArrayList<Transaction> arrayList) {
                    handleResult(arrayList);
                }

                private void handleResult(ArrayList<Transaction> arrayList) {
                    super.onPostExecute(arrayList);
                    adapter.setItems(arrayList);
                    updateViewState(ScreenState.GET_FINISH);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Hides the list while sorting; the GET_FINISH in handleResult brings it back.
                    updateViewState(ScreenState.LOADING);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception ex) {
            // Only failures while setting up and starting the task land here, and the view state
            // is left as it was.
            Logger.logException(TAG, ex);
        }
    }

    private void sortByDeposit(final boolean ascending) {
        try {
            // Same copy-then-sort flow as sortByDate, ordered by sortByKey instead of sortByTime.
            final ArrayList<Transaction> rows = new ArrayList<>(adapter.getItems());
            new AsyncTask<Void, Void, ArrayList<Transaction>>() {
                @Override
                protected ArrayList<Transaction> doInBackground(Void... params) {
                    return sortInBackground(params);
                }

                private ArrayList<Transaction> sortInBackground(Void... params) {
                    ArrayList<Transaction> data = new ArrayList<>();
                    data.addAll(rows);
                    return FileRepository.getInstance().sortByKey(data, ascending);
                }

                @Override
                protected void onPostExecute(ArrayList<Transaction> arrayList) {
                    handleResult(arrayList);
                }

                private void handleResult(ArrayList<Transaction> arrayList) {
                    super.onPostExecute(arrayList);
                    adapter.setItems(arrayList);
                    updateViewState(ScreenState.GET_FINISH);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    updateViewState(ScreenState.LOADING);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * init views
     */
    private void initViews() {
        // The dialog gets this fragment as its DateRangeListener, so a picked range comes back
        // through onTimeRangeSelected or onDateRangeSelected.
        datePicker = DateRangePickerDialog.newInstance(this, false);
        refreshLayout = contentView.findViewById(R.id.zad__thf_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
        transactionText = contentView.findViewById(R.id.zad__thf_tv_transaction);
        depositText = contentView.findViewById(R.id.zad__thf_tv_total_deposit);
        filterCard = contentView.findViewById(R.id.zad__thf_cv_filter);
        transactionHeader = contentView.findViewById(R.id.zad__thf_shv_transaction_date);
        depositHeader = contentView.findViewById(R.id.zad__thf_shv_deposit);
        reportTimeText = contentView.findViewById(R.id.zad__thf_fiv_report_time);
        stateView = contentView.findViewById(R.id.zad__thf_v_state_view);
        recyclerView = contentView.findViewById(R.id.zad__thf_rv_campaign_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new HistoryAdapter(getActivity(), recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * bind listeners
     */
    private void bindListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // The adapter calls this when it wants more rows; loadMore decides whether a page is
        // actually fetched.
        adapter.setLoadMoreListener(new ActionListener() {
            @Override
            public void onActionPerformed() {
                loadMore();
            }
        });
        // The adapter reports the totals. The count is shown with thousands separators, and the
        // deposit is also formatted with separators and then placed inside the zad__vnd_format
        // string.
        adapter.setSummaryListener(new TimeListener() {
            @Override
            public void onTimeUpdated(int totalTransaction, long totalDeposit) {
                transactionText.setText(NumberFormatUtils.formatThousands(String.valueOf(totalTransaction)));
                depositText.setText(String.format(getString(R.string.zad__vnd_format), NumberFormatUtils.formatThousands(String.valueOf(totalDeposit))));
            }
        });
        adapter.setClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int idx, Object data) {
            }
        });

        filterCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        transactionHeader.setOnItemClickListener(new SortHeaderView.SortHeaderClickListener() {
            @Override
            public void onSortClick(View view, SortHeaderView.SortOrder action) {
                // A DEFAULT order starts no sort and leaves the other header as it is.
                if (adapter == null || action == SortHeaderView.SortOrder.DEFAULT) {
                    return;
                }
                // Resetting the other header means at most one header shows a sort order at a
                // time.
                depositHeader.reset();
                // Sorting needs at least two rows, and is skipped while the adapter is loading a
                // page so the rows are not replaced in the middle of that load.
                if (adapter.getItemCount() > 1 && !adapter.isLoading()) {
                    sortByDate(action == SortHeaderView.SortOrder.ASCENDING);
                }
            }
        });

        depositHeader.setOnItemClickListener(new SortHeaderView.SortHeaderClickListener() {
            @Override
            public void onSortClick(View view, SortHeaderView.SortOrder action) {
                if (adapter == null || action == SortHeaderView.SortOrder.DEFAULT) {
                    return;
                }
                transactionHeader.reset();
                if (adapter.getItemCount() > 1 && !adapter.isLoading()) {
                    sortByDeposit(action == SortHeaderView.SortOrder.ASCENDING);
                }
            }
        });

        // Tapping the state view, for example after a failed or offline load, retries page 1 with
        // the current range.
        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                reloadList();
            }
        });
    }

    private void refresh() {
        // Swipe-to-refresh clears the rows, the page and both header orders, and clears
        // CampaignManager's cache before fetching page 1 again through reloadList.
        try {
            if (adapter != null) {
                adapter.clearItems();
            }
            page = 1;
            transactionHeader.reset();
            depositHeader.reset();
            CampaignManager.getInstance().clearCache();
            reloadList();
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    private void loadMore() {
        if (adapter == null) {
            return;
        }
        // Fetches only while the list is shown in GET_FINISH, so nothing happens during a
        // full-screen load, a sort, or an empty or offline state. While a page is appended the
        // state stays GET_FINISH, because loadPage's onPreExecute skips LOADING when the adapter
        // is loading.
        if (stateView.getCurrentState() == ScreenState.GET_FINISH) {
            // Advanced before loadPage, whose task reads page when it runs.
            page++;
            adapter.addLoadingItem();
            // The insert notice is posted so it runs after the current RecyclerView pass, not
            // inside the adapter callback that called loadMore. It uses the placeholder's index,
            // the last one after the placeholder was added.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                }
            });
            loadPage();
        }
    }

    /**
     * Without an adapter nothing is reset or loaded.
     */
    private void reloadList() {
        if (adapter != null) {
            adapter.clearItems();
            page = 1;
            loadPage();
        }
    }

    private void setupDateRange() {
        Calendar c = DateUtils.newVietnamCalendar();
        // Moves the end to the last millisecond of the current day in that calendar.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        endMillis = c.getTimeInMillis();
        int day = -29;
        c.add(Calendar.DAY_OF_YEAR, day);
        // Example with today as D: adding -29 days gives D-29 at 23:59:59.999, adding 1 ms gives
        // D-28 at 00:00:00.000, and subtracting 24 * 3600 * 1000 = 86,400,000 ms (which fits in an
        // int) gives D-29 at 00:00:00.000. The default range therefore covers 30 whole days ending
        // today.
        startMillis = c.getTimeInMillis() + 1 - 24 * 3600 * 1000;
        // DateUtils.formatDate takes the millisecond value as a string.
        reportTimeText.setText(String.format("%s - %s", DateUtils.formatDate(String.valueOf(startMillis)), DateUtils.formatDate(String.valueOf(endMillis))));
        // First load of the list; onCreateView calls this once, when the view is first built.
        loadPage();
    }

    /**
     * load page
     */
    private void loadPage() {

        // Offline, no task starts and the no-connection state is shown.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            updateViewState(ScreenState.NO_CONNECTION);
            return;
        }

        new AsyncTask<Void, Void, ArrayList<Transaction>>() {
            @Override
            protected ArrayList<Transaction> doInBackground(Void... params) {
                return fetchInBackground(params);
            }

            private ArrayList<Transaction> fetchInBackground(Void... params) {
                ArrayList<Transaction> data = null;
                try {
                    // The bounds go to the fetch in seconds. page is read here when the task runs,
                    // not when the task was created.
                    data = FileRepository.getInstance().getTransactionHistory(startMillis / 1000, endMillis / 1000, page);
                } catch (Exception e) {
                    Logger.logError(TAG, "doInBackground", e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(ArrayList<Transaction> transactions) {
                handleResult(transactions);
            }

            private void handleResult(ArrayList<Transaction> transactions) {
                super.onPostExecute(transactions);
                try {
                    // A null result (a failed fetch) or an empty one shows NO_DATA on the first
                    // page; on a later page it only ends loading-more and keeps the rows.
                    if (transactions != null && transactions.size() != 0) {
                        // isLoading marks a load-more in progress, so its placeholder is removed
                        // and the new rows are appended; otherwise the page replaces the whole
                        // list.
                        if (adapter != null && adapter.isLoading()) {
                            adapter.removeLoadingItem();
                            adapter.appendItems(transactions);
                        } else {
                            adapter.setItems(transactions);
                        }
                        // A page of fewer than 20 rows (the page size FileRepository asks for) is
                        // taken as the last page. A full page keeps load-more enabled.
                        if (transactions != null && transactions.size() < 20) {
                            adapter.setHasMore(false);
                        } else {
                            adapter.setHasMore(true);
                        }
                        updateViewState(ScreenState.GET_FINISH);
                    } else if (adapter != null && adapter.isLoading()) {
                        adapter.removeLoadingItem();
                        adapter.setHasMore(false);
                    } else {
                        updateViewState(ScreenState.NO_DATA);
                    }

                } catch (Exception ex) {
                    // Any failure while applying the result falls back to the no-data state.
                    Logger.logException(TAG, ex);
                    updateViewState(ScreenState.NO_DATA);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A load-more keeps the list on screen under its placeholder; only a fresh load
                // switches to the full-screen loading view.
                if (!adapter.isLoading()) {
                    updateViewState(ScreenState.LOADING);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showDatePicker() {
        // Setting this fragment as target lets the dialog reach it through getTargetFragment.
        datePicker.setTargetFragment(this, 0);
        datePicker.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDateRangeSelected(int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay) {
    }

    @Override
    public void onTimeRangeSelected(long fromTime, final long toTime) {
        // The new range replaces the old one and the list restarts at page 1 with both header
        // orders cleared, since rows sorted for the previous range are dropped.
        startMillis = fromTime;
        endMillis = toTime;
        this.startMillis = fromTime;
        this.endMillis = toTime;
        reportTimeText.setText(String.format("%s - %s", DateUtils.formatDate(String.valueOf(startMillis)), DateUtils.formatDate(String.valueOf(endMillis))));
        adapter.clearItems();
        page = 1;
        transactionHeader.reset();
        depositHeader.reset();
        loadPage();
    }

    /*-------------------------------------------------------------------------------------*/
    /*                                                                                     */
    /* Override functions                                                                  */
    /*                                                                                     */
    /*-------------------------------------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The built view is kept when the view is created again. On a later call only its old
        // parent is removed, because a view can have just one parent and adding it again would
        // throw.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_transaction_history, container, false);
            initViews();
            bindListeners();
            setupDateRange();
        } else if (contentView.getParent() != null) {
            ViewGroup p = (ViewGroup) contentView.getParent();
            p.removeView(contentView);
        }

        return contentView;
    }

}
