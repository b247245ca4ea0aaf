/*
 * Lets the user pick a time range, a status and a campaign filter, and returns the choice to the
 * caller through setResult. onCreate runs in a fixed order: initDialogs reads the intent extras
 * and builds the toolbar, lists and adapters; bindListeners wires the collapsible headers and the
 * custom-date entry; loadData fills the adapters off the main thread and restores the previous
 * selection. The custom time entry (id 7) shares customRange between the picker callback, which
 * writes its desc, and submitSelection, which checks and returns it. In date-only mode a single
 * time filter is returned instead of a three-item list.
 */
package com.ralravel.zaloads.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.FilterAdapter;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.dialog.DateRangePickerDialog;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.util.ViewAnimator;

import java.util.ArrayList;

/**
 * Implements DateRangeListener so the dialog created in initDialogs reports the picked range back
 * to this activity.
 */
public class CampaignFilterScreen extends BaseActivity implements DateRangePickerDialog.DateRangeListener {
    private static final String logTag = "CampaignFilterScreen";
    private ImageView arrowTime, arrowStatus, arrowCampaign;
    private Toolbar toolbar2 = null;
    private RecyclerView timeList = null;
    private RecyclerView statusList = null;
    private RecyclerView campaignList = null;

    private FilterAdapter timeAdapter = null;
    private FilterAdapter statusAdapter = null;
    private FilterAdapter campaignAdapter = null;

    private ArrayList<FilterEntity> timeItems = null;
    private ArrayList<FilterEntity> statusItems = null;
    private ArrayList<FilterEntity> campaignItems = null;
    /**
     * When it holds three entries they are ordered time, status, campaign; it is read from and
     * written back as FILTER_CAMPAIGN_DATA.
     */
    private ArrayList<FilterEntity> selectedItems = null;

    /**
     * Holds the custom range as "start,end" in desc; its id is set to 7 so it replaces the custom
     * time option on submit.
     */
    private FilterEntity customRange = new FilterEntity();
    private FilterEntity reportTimeFilter = null;
    /**
     * Set from SELECT_ONLY_DATE; it switches the result between a single FILTER_REPORT_TIME and
     * the three-item list.
     */
    private boolean selectOnlyDate = false;

    private DateRangePickerDialog datePicker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zad__activity_filter_campaign_layout);

        // initDialogs must run first because it creates the adapters that bindListeners and the
        // loader check for null.
        initDialogs();
        bindListeners();
        loadData();
    }

    private void initDialogs() {
        datePicker = DateRangePickerDialog.newInstance(this, false);

        selectedItems = new ArrayList<>();
        selectedItems.clear();
        Bundle bundle = getIntent().getExtras();
        // Views and adapters are set up only when extras are present; without extras the lists and
        // adapters stay null, which is why later code null-checks them.
        if (bundle != null) {
            selectedItems = bundle.getParcelableArrayList("FILTER_CAMPAIGN_DATA");
            reportTimeFilter = bundle.getParcelable("FILTER_REPORT_TIME");
            // A caller may pass the time filter alone as a one-item list; that item is then
            // treated as the report time.
            if (reportTimeFilter == null && selectedItems != null && selectedItems.size() == 1) {
                reportTimeFilter = selectedItems.get(0);
            }
            // Prefers the explicit report time, otherwise the first item of a full three-item
            // selection; for a custom range (id 7) its stored desc is copied so submitting again
            // without reopening the picker still passes the length check.
            FilterEntity restoredTime = reportTimeFilter != null ? reportTimeFilter
                    : (selectedItems != null && selectedItems.size() == 3 ? selectedItems.get(0) : null);
            if (restoredTime != null && restoredTime.id == 7) {
                customRange.desc = restoredTime.desc;
            }

            selectOnlyDate = bundle.getBoolean("SELECT_ONLY_DATE");
            // 7 is the "custom" time filter
            customRange.id = 7;

            // Binding Toolbar
            toolbar2 = findViewById(R.id.zad__base_toolbar);
            setSupportActionBar(toolbar2);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Filter lists
            timeList = findViewById(R.id.zad__afc_time_list);
            statusList = findViewById(R.id.zad__afc_status_list);
            campaignList = findViewById(R.id.zad__afc_type);

            // Creating Adapter
            timeAdapter = new FilterAdapter();
            statusAdapter = new FilterAdapter();
            campaignAdapter = new FilterAdapter();

            // Set Layout Manager
            timeList.setLayoutManager(new LinearLayoutManager(this));
            timeList.setHasFixedSize(true);
            // Nested scrolling is off so each list scrolls with the surrounding container rather
            // than on its own.
            timeList.setNestedScrollingEnabled(false);
            statusList.setLayoutManager(new LinearLayoutManager(this));
            statusList.setHasFixedSize(true);
            statusList.setNestedScrollingEnabled(false);
            campaignList.setLayoutManager(new LinearLayoutManager(this));
            campaignList.setHasFixedSize(true);
            campaignList.setNestedScrollingEnabled(false);

            // Set Adapter
            timeList.setAdapter(timeAdapter);
            statusList.setAdapter(statusAdapter);
            campaignList.setAdapter(campaignAdapter);

            arrowTime = findViewById(R.id.zad__afc_iv_arrow_time);
            arrowStatus = findViewById(R.id.zad__afc_iv_arrow_status);
            arrowCampaign = findViewById(R.id.zad__afc_iv_arrow_campaign);
            // In date-only mode the header groups and the status and campaign lists are hidden;
            // the time list is not touched here.
            if (selectOnlyDate) {
                findViewById(R.id.zad__afc_v_group_time).setVisibility(View.GONE);
                findViewById(R.id.zad__afc_v_group_status).setVisibility(View.GONE);
                findViewById(R.id.zad__afc_v_group_campaign).setVisibility(View.GONE);

                campaignList.setVisibility(View.GONE);
                statusList.setVisibility(View.GONE);
            } else {
                findViewById(R.id.zad__afc_v_group_time).setVisibility(View.VISIBLE);
                findViewById(R.id.zad__afc_v_group_status).setVisibility(View.VISIBLE);
                findViewById(R.id.zad__afc_v_group_campaign).setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindListeners() {
        findViewById(R.id.zad__afc_v_group_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles by current visibility: a visible list is collapsed with its arrow
                // through ViewAnimator, a hidden one is expanded.
                if (timeList != null) {
                    if (timeList.getVisibility() == View.VISIBLE)
                        ViewAnimator.collapse(timeList, arrowTime);
                    else
                        ViewAnimator.expand(timeList, arrowTime);
                }
            }
        });

        findViewById(R.id.zad__afc_v_group_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (statusList != null) {
                    if (statusList.getVisibility() == View.VISIBLE)
                        ViewAnimator.collapse(statusList, arrowStatus);
                    else
                        ViewAnimator.expand(statusList, arrowStatus);
                }
            }
        });

        findViewById(R.id.zad__afc_v_group_campaign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (campaignList != null) {
                    if (campaignList.getVisibility() == View.VISIBLE)
                        ViewAnimator.collapse(campaignList, arrowCampaign);
                    else
                        ViewAnimator.expand(campaignList, arrowCampaign);
                }
            }
        });
        // Only the custom entry (id 7) needs extra handling here: it opens the date picker, whose
        // callback fills customRange.
        if (timeAdapter != null) timeAdapter.setOnItemClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int position, Object obj) {
                if (obj instanceof FilterEntity && ((FilterEntity) obj).id == 7) {
                    showDatePicker();
                }
            }
        });

    }

    private void loadData() {
        loadLocalData();
    }

    private void loadLocalData() {
        try {
            // Raw AsyncTask: doInBackground delegates to runLoad and onPostExecute to onLoaded, so
            // the lists are built off the main thread and handed to the adapters on it.
            new AsyncTask() {
                private boolean runLoad(Void... strings) {
                    boolean result = false;

                    try {
                        result = true;
                        // Load List Filter
                        timeItems = new ArrayList<>();

                        // Seven fixed time options with ids 1 to 7; only the first is built with
                        // the last flag true. Id 7 is the custom entry checked in the click
                        // listener and submitSelection.
                        timeItems.add(new FilterEntity(1, "H\u00f4m nay", 0, true, "", "", true));
                        timeItems.add(new FilterEntity(2, "H\u00f4m qua", 0, true, "", "", false));
                        timeItems.add(new FilterEntity(3, "7 ng\u00e0y qua", 0, true, "", "", false));
                        timeItems.add(new FilterEntity(4, "30 ng\u00e0y qua", 0, true, "", "", false));
                        timeItems.add(new FilterEntity(5, "Th\u00e1ng n\u00e0y", 0, true, "", "", false));
                        timeItems.add(new FilterEntity(6, "Th\u00e1ng tr\u01b0\u1edbc", 0, true, "", "", false));
                        timeItems.add(new FilterEntity(7, "T\u00f9y ch\u1ec9nh", 0, true, "", "", false));

                        // Status and campaign options come from ConfigManager and are re-sorted
                        // with the true flag before display.
                        statusItems = ConfigManager.getInstance().getFilterStatusList();
                        statusItems = ConfigManager.getInstance().sortFilters(statusItems, true);

                        campaignItems = ConfigManager.getInstance().getFilterList();
                        campaignItems = ConfigManager.getInstance().sortFilters(campaignItems, true);

                    } catch (Exception e) {
                        // A failure is logged and reported as false, so onLoaded skips filling the
                        // adapters.
                        Logger.logError(logTag, e);
                        result = false;
                    }

                    return result;
                }

                private void onLoaded(Boolean done) {
                    super.onPostExecute(done);
                    // timeAdapter is null when the activity had no extras; the other two adapters
                    // are created together with it, so one check covers all three.
                    if (done && timeAdapter != null) {
                        timeAdapter.setFilters(timeItems);
                        statusAdapter.setFilters(statusItems);
                        campaignAdapter.setFilters(campaignItems);

                        // A three-item selection restores every group by position (time, status,
                        // campaign); otherwise only a report time, if any, restores the time list.
                        if (selectedItems != null && selectedItems.size() == 3) {
                            timeAdapter.setSelectedFilter(selectedItems.get(0));
                            statusAdapter.setSelectedFilter(selectedItems.get(1));
                            campaignAdapter.setSelectedFilter(selectedItems.get(2));
                        } else if (reportTimeFilter != null) {
                            timeAdapter.setSelectedFilter(reportTimeFilter);
                        }
                    }
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    return runLoad((Void[]) objects);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onLoaded((Boolean) o);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception ex) {
            // Catches only errors thrown while creating or starting the task; errors inside
            // runLoad are handled there.
            Logger.logError(logTag, ex);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zad__done_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void submitSelection() {
        // Returns without a result when the adapters were never built.
        if (timeAdapter == null || statusAdapter == null || campaignAdapter == null)
            return;
        FilterEntity timeFilter = timeAdapter.getSelectedFilter();

        // The custom time needs a range from the picker: desc must hold at least five characters
        // after trimming, else a toast is shown and the screen stays open. Example: "1000,2000" (9
        // characters) passes, "1,2" (3) fails.
        if (timeFilter != null && timeFilter.id == 7) {
            if (customRange == null || customRange.desc == null || customRange.desc.trim().length() < 5) {
                ToastUtils.show(R.string.zad__mess_custom_date_not_null);
                return;
            } else {
                timeFilter = customRange;
            }

        }
        Intent intent = new Intent();
        // Date-only callers receive a single FILTER_REPORT_TIME; others get FILTER_CAMPAIGN_DATA
        // in the same time, status, campaign order that initDialogs and onLoaded read back.
        if (selectOnlyDate)
            intent.putExtra("FILTER_REPORT_TIME", timeFilter);
        else {
            selectedItems = new ArrayList<>();
            selectedItems.add(timeFilter);
            selectedItems.add(statusAdapter.getSelectedFilter());
            selectedItems.add(campaignAdapter.getSelectedFilter());
            intent.putParcelableArrayListExtra("FILTER_CAMPAIGN_DATA", selectedItems);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes without calling setResult, so the caller gets no new selection; Done goes
        // through submitSelection, which may keep the screen open on incomplete custom input.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.zad__mn_done) {
            submitSelection();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the date range picker.
     */
    private void showDatePicker() {
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDateRangeSelected(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
    }

    @Override
    public void onTimeRangeSelected(long startTime, long endTime) {
        // customRange is recreated with id 7 if missing, so the custom entry still maps to it at
        // submit time.
        if (customRange == null) {
            customRange = new FilterEntity();
            customRange.id = 7;
        }
        // The two times are joined by a comma, e.g. start 1000 and end 2000 give "1000,2000", the
        // form that submitSelection checks by length.
        customRange.desc = startTime + "," + endTime;
    }
}
