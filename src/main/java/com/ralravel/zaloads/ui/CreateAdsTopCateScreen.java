/*
 * Lets the user buy a top-category ad slot by choosing a price option, a duration and a start
 * date, then shows the derived end date, estimated cost, a low-budget notice and a rendered
 * preview. onCreate runs initDialogs, bindListeners, setupRoundDialog and showInitialData in that
 * order. The date listener has to exist before setupRoundDialog passes it to the DatePickerDialog.
 * The round adapter and the calendars that the listeners use are created only in setupRoundDialog.
 * Each selection change ends in updatePriceInfo, which rereads both adapters' selections and
 * recomputes the figures from the start and end calendars that the callbacks share.
 */
package com.ralravel.zaloads.ui;

import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.PriceOptionAdapter;
import com.ralravel.zaloads.adapter.DurationUnitAdapter;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.entity.AdPlacement;
import com.ralravel.zaloads.entity.AdRequest;
import com.ralravel.zaloads.entity.AdSlot;
import com.ralravel.zaloads.entity.DurationUnit;
import com.ralravel.zaloads.entity.IntPair;
import com.ralravel.zaloads.entity.ProductItem;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.cache2.AdTemplateRenderer;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.constants.ListState;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ZadPickDataView;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.Calendar;

/**
 *  Màn hình mua quảng cáo trang chủ
 */
public class CreateAdsTopCateScreen extends BaseActivity {

    /**
     * Tag used for every log line this screen writes.
     */
    private static final String TAG = CreateAdsTopCateScreen.class.getSimpleName();

    // variables
    private Calendar todayCalendar;
    /**
     * Start of the booking, always held at 00:00:00.000; only its date fields change when the user
     * picks a day.
     */
    private Calendar startCalendar;
    /**
     * End of the booking, set to 23:59:59.999 once; later updates copy only the start's date and
     * add days, so that time of day is kept.
     */
    private Calendar endCalendar;

    /**
     * Pricing data for the top category, read once from AdDataManager; if it or its positions are
     * null, showInitialData falls back to the no-data state.
     */
    private AdPlacement budgetInfo = null;

    // views
    private RecyclerView optionList = null;
    private PriceOptionAdapter priceOptionAdapter = null; // list adapter of pricing
    /**
     * Last option read from priceOptionAdapter; updatePriceInfo and the round dialog listener
     * overwrite it from the adapter rather than trusting this copy.
     */
    private ProductItem selectedOption = null;

    private TextView priceView = null;

    private ZadPickDataView timeSelectView = null;
    private MaterialDialog roundDialog = null;
    private RecyclerView roundList = null;
    /**
     * Holds the duration choices of the currently selected price option; it is created in
     * setupRoundDialog, after the listeners that use it are bound.
     */
    private DurationUnitAdapter roundAdapter = null;

    private ZadPickDataView startDateView = null;
    private ZadPickDataView endDateView = null;

    private DatePickerDialog datePickerDialog = null;
    private DatePickerDialog.OnDateSetListener dateSetListener = null;

    private TextView estimatePriceView = null;

    private TextView estimatePriceInfoView = null;

    private AdWebView adWebView = null;

    private ScreenStateView stateView = null;
    private View mainView = null;

    /**
     * GET_DATA hides the form behind a loading view, SHOW_DATA reveals it, and any other state
     * hides it behind the no-data view.
     */
    private void updateScreenState(ListState state) {
        switch (state) {
            case GET_DATA:
                mainView.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;
            case SHOW_DATA:
                mainView.setVisibility(View.VISIBLE);
                stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                break;
            default:
                mainView.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                break;
        }
    }

    private void initDialogs() {

        try {

            // Read before the views are looked up, so setupRoundDialog and showInitialData can
            // seed the lists from it.
            budgetInfo = AdDataManager.getInstance().getTopCate();

            optionList = (RecyclerView) findViewById(R.id.zad__cta_rv_data_list);
            priceOptionAdapter = new PriceOptionAdapter(CreateAdsTopCateScreen.this);
            optionList.setLayoutManager(new LinearLayoutManager(CreateAdsTopCateScreen.this));
            optionList.setHasFixedSize(true);
            optionList.setAdapter(priceOptionAdapter);

            priceView = (TextView) findViewById(R.id.zad__cta_tv_price);

            timeSelectView = (ZadPickDataView) findViewById(R.id.zad__cta_pdv_select_time);

            startDateView = (ZadPickDataView) findViewById(R.id.zad__cta_pdv_start_date);
            endDateView = (ZadPickDataView) findViewById(R.id.zad__cta_pdv_end_date);

            estimatePriceView = (TextView) findViewById(R.id.zad__cta_tv_estimate_price);
            estimatePriceInfoView = (TextView) findViewById(R.id.zad__cta_tv_estimate_price_info);

            adWebView = (AdWebView) findViewById(R.id.zad__cta_web_view);

            stateView = (ScreenStateView) findViewById(R.id.zad__cta_ssv_state_view);
            mainView = findViewById(R.id.zad__cta_main_view);
        } catch (Exception e) {
            // A failure here leaves the remaining view fields null, and the later setup steps then
            // depend on those fields.
            Logger.logException(TAG, "init views", e);
        }

    }

    private void bindListeners() {

        // setup date callback
        dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // endCalendar is created in setupRoundDialog, so this guard ignores a date picked
                // before that step has run.
                if (startDateView != null && endCalendar != null) {
                    Calendar newSelectedCalendar = DateUtils.newVietnamCalendar();
                    newSelectedCalendar.set(Calendar.YEAR, year);
                    newSelectedCalendar.set(Calendar.MONTH, monthOfYear);
                    newSelectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // Both this date and todayCalendar are set to midnight, so picking today
                    // passes the check and only earlier days are rejected.
                    newSelectedCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    newSelectedCalendar.set(Calendar.MINUTE, 0);
                    newSelectedCalendar.set(Calendar.SECOND, 0);
                    newSelectedCalendar.set(Calendar.MILLISECOND, 0);

                    // check start date if it after today
                    if (newSelectedCalendar.before(todayCalendar)) {
                        ToastUtils.showRes(R.string.zad__mess_start_date_invalid);
                        // On rejection the stored start date and both labels keep their previous
                        // values.
                        return;
                    }

                    // Month fields are zero-based, so the displayed month is monthOfYear + 1; for
                    // example, 5 March arrives as month 2 and is shown as 3.
                    startDateView.setText(String.format(getString(R.string.zad__date_format), dayOfMonth, (monthOfYear + 1), year));
                    startCalendar.set(Calendar.YEAR, year);
                    startCalendar.set(Calendar.MONTH, monthOfYear);
                    startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // The end date is rebuilt from the new start date rather than shifted, so
                    // picking a start date again never adds the duration twice.
                    endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
                    endCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
                    endCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DATE));

                    DurationUnit format = roundAdapter.getSelectedOption();
                    if (format != null) {
                        // The end date is the start date plus unit × duration days; for example,
                        // unit 2 and duration 7 on a start of 10 March give an end of 24 March.
                        endCalendar.add(Calendar.DAY_OF_YEAR, format.unit * format.duration);

                        endDateView.setText(String.format(getString(R.string.zad__date_format),
                            endCalendar.get(Calendar.DATE),
                            endCalendar.get(Calendar.MONTH) + 1,
                            endCalendar.get(Calendar.YEAR)));
                    }
                }
            }
        };

        startDateView.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
                // show date picker screen
                showDatePicker();
            }
        });

        timeSelectView.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
                // show pick data dialog
                showRoundDialog();
            }
        });

        // when click item on price option list
        priceOptionAdapter.setListener(new ValueChangedListener() {

            @Override
            public void onValueChanged(int index, Object item) {
                try {
                    // update price
                    selectedOption = (ProductItem) item;

                    // The duration list is replaced with the new option's own choices, so a
                    // duration left over from the previous option cannot be priced against this
                    // one.
                    roundAdapter.clearOptions();
                    roundAdapter.setOptions(selectedOption.dataItems);

                    // The label shows the option's first duration; an empty list throws here and
                    // is only logged, which leaves the label and prices unchanged.
                    DurationUnit format = selectedOption.dataItems.get(0);
                    timeSelectView.setText(format.name);

                    updatePriceInfo();
                } catch (Exception e) {
                    Logger.logException(TAG, "onItemClickListener", e);
                }
            }

        });
    }

    private void setupRoundDialog() {
        // The dialog reuses a shared list layout; its search field is hidden because the duration
        // list is short.
        roundDialog = new MaterialDialog.Builder(CreateAdsTopCateScreen.this)
                .customView(R.layout.zad__custom_listing_dialog_layout, false)
                .build();

        View dialogView = roundDialog.getCustomView();
        View searchView = dialogView.findViewById(R.id.zad__csv_search_view);
        searchView.setVisibility(View.GONE);
        roundList = (RecyclerView) dialogView.findViewById(R.id.zad__csv_rv_round_list);
        roundList.setLayoutManager(new LinearLayoutManager(CreateAdsTopCateScreen.this));
        roundList.addItemDecoration(new DividerItemDecoration(CreateAdsTopCateScreen.this, DividerItemDecoration.VERTICAL));

        roundAdapter = new DurationUnitAdapter(CreateAdsTopCateScreen.this);
        roundList.setAdapter(roundAdapter);

        // The durations are seeded only when at least one price option exists; otherwise the
        // adapter stays empty and the time label is not set.
        if (budgetInfo != null &&
                budgetInfo.position != null &&
                budgetInfo.position.items != null &&
                budgetInfo.position.items.size() != 0) {

            roundAdapter.setOptions(budgetInfo.position.items.get(0).dataItems);

            DurationUnit format = budgetInfo.position.items.get(0).dataItems.get(0);
            timeSelectView.setText(format.name);
        }

        roundAdapter.setListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int index, Object item) {
                // updatePriceInfo recomputes everything first; the lines after it then rewrite the
                // price and estimate labels with plain currency formats, replacing the estimate
                // template text.
                DurationUnit rFormat = (DurationUnit) item;

                selectedOption = priceOptionAdapter.getSelected();
                timeSelectView.setText(rFormat.name);
                updatePriceInfo();

                if (selectedOption != null) {
                    priceView.setText(String.format(getString(R.string.zad__vnd_format_1), NumberFormatUtils.formatThousands(String.valueOf(selectedOption.price)), selectedOption.perUnit));
                    // Estimate = unit * price, so unit 3 at 100000 gives 300000. The end date,
                    // the low-budget notice and the preview are refreshed by updatePriceInfo above.
                    estimatePriceView.setText(String.format(getString(R.string.zad__vnd_format), NumberFormatUtils.formatThousands(String.valueOf(rFormat.unit * selectedOption.price))));
                }

                // The dialog closes only after a duration has been picked; tapping outside it
                // leaves the old selection in place.
                dismissRoundDialog();
            }
        });

        // Today at midnight is the lower bound that onDateSet checks picked start dates against.
        todayCalendar = DateUtils.newVietnamCalendar();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);

        startCalendar = DateUtils.newVietnamCalendar();
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        endCalendar = DateUtils.newVietnamCalendar();
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MILLISECOND, 999);
        // setup display

        DurationUnit format = roundAdapter.getSelectedOption();
        // If no duration is selected yet, the end date stays on today at 23:59:59.999.
        if (format != null)
            endCalendar.add(Calendar.DAY_OF_YEAR, format.unit * format.duration);

        // The picker opens on today's date, which is the initial start date, and reports picks
        // through the listener built in bindListeners.
        datePickerDialog = new DatePickerDialog(CreateAdsTopCateScreen.this, dateSetListener, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));

        // Both dates are shown day first with a one-based month, in the zad__date_format string.
        startDateView.setText(String.format(getString(R.string.zad__date_format), startCalendar.get(Calendar.DATE), startCalendar.get(Calendar.MONTH) + 1, startCalendar.get(Calendar.YEAR)));
        endDateView.setText(String.format(getString(R.string.zad__date_format), endCalendar.get(Calendar.DATE), endCalendar.get(Calendar.MONTH) + 1, endCalendar.get(Calendar.YEAR)));
    }

    private void showInitialData() {
        try {
            // A null budgetInfo or position throws here and the screen switches to the no-data
            // state; updatePriceInfo catches its own errors, so only this line can trigger that
            // fallback.
            priceOptionAdapter.setItems(budgetInfo.position.items);
            updatePriceInfo();
            updateScreenState(ListState.SHOW_DATA);
        } catch (Exception e) {
            updateScreenState(ListState.NO_DATA);
        }
    }

    private void updatePriceInfo() {
        try {
            // The selection is always reread from the adapter, so every caller sees the same
            // option whichever list changed.
            selectedOption = priceOptionAdapter.getSelected();
            if (selectedOption != null) {
                priceView.setText(String.format(getString(R.string.zad__vnd_format_1), NumberFormatUtils.formatThousands(String.valueOf(selectedOption.price)), selectedOption.perUnit));

                DurationUnit rFormat = roundAdapter.getSelectedOption();
                if (rFormat != null) {
                    // The estimate is duration unit times option price; for example, unit 2 at
                    // 150000 gives 300000.
                    long estimatePrice = rFormat.unit * selectedOption.price;
                    // From API 24 the flagged fromHtml overload is used; older devices only have
                    // the single-argument version.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price), NumberFormatUtils.formatThousands(String.valueOf(estimatePrice))), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price), NumberFormatUtils.formatThousands(String.valueOf(estimatePrice)))));
                    }

                    AccountInfo currentProfile = UserProfileManager.getInstance().getCachedUserProfile();
                    if (currentProfile != null) {
                        String budgetStr = currentProfile.getBudget();
                        // The low-budget notice depends on the cached profile's budget; with the
                        // 300000 estimate, a budget of "250000" shows it and "300000" hides it.
                        if (budgetStr != null && budgetStr.trim().length() != 0) {
                            try {
                                long userAccountMoney = Long.parseLong(budgetStr);
                                if (userAccountMoney < estimatePrice)
                                    estimatePriceInfoView.setVisibility(View.VISIBLE);
                                else
                                    estimatePriceInfoView.setVisibility(View.GONE);
                            } catch (Exception e) {
                                // A budget that is not a plain integer lands here, and the notice
                                // keeps whatever visibility it had before.
                                Logger.logInfo(TAG, "Budget null");
                            }
                        }
                    }
                }

                // As in onDateSet, the end date is first reset to the start date so that the
                // duration is added only once.
                endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
                endCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
                endCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DATE));

                if (rFormat != null) {
                    endCalendar.add(Calendar.DAY_OF_YEAR, rFormat.unit * rFormat.duration);
                    endDateView.setText(String.format(getString(R.string.zad__date_format),
                        endCalendar.get(Calendar.DATE),
                        endCalendar.get(Calendar.MONTH) + 1,
                        endCalendar.get(Calendar.YEAR)));
                }


                // The preview template is looked up by the selected option's item id; the slot's
                // width and height size the web view.
                AdSlot adSlot = AdRepository.getInstance().getTopCatViewTemplate(selectedOption.itemId);

                IntPair adSize = new IntPair();
                adSize.first = adSlot.width;
                adSize.second = adSlot.height;

                AdRequest adRequest = new AdRequest();
                adRequest.title = adSlot.title;
                adRequest.subtitle = adSlot.name;
                adRequest.templatePath = adSlot.template;

                String html = AdTemplateRenderer.getInstance().buildTemplate(adRequest);
                // The rendered HTML is loaded only when it is non-blank and contains the end
                // marker; otherwise the previous preview stays.
                if (html != null && html.trim().length() != 0 && html.contains("zaloads-end")) {
                    adWebView.setAdSize(adSize);
                    adWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }

            }
        } catch (Exception e) {
            // An exception at any step is logged and the steps after it are skipped, so some
            // labels can stay out of date.
            Logger.logError(TAG, e);
        }
    }

    private void showRoundDialog() {
        // Both show helpers do nothing when the dialog has not been built yet or is already
        // visible.
        if (roundDialog != null && !roundDialog.isShowing()) {
            roundDialog.show();
        }
    }

    private void dismissRoundDialog() {
        if (roundDialog != null && roundDialog.isShowing()) {
            roundDialog.dismiss();
        }
    }

    private void showDatePicker() {
        if (datePickerDialog != null && !datePickerDialog.isShowing()) {
            datePickerDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.zad__pt_create_ads);

        // The layout has to be attached before initDialogs, because every view lookup depends on
        // it.
        addChildLayout(R.layout.zad__activity_create_ads_top_cate_screen);

        initDialogs();

        bindListeners();

        setupRoundDialog();

        showInitialData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.zad__done_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.zad__mn_done) {
            // The done action only shows a fixed toast; no booking is submitted from this screen.
            ToastUtils.show("Hello create");
        }

        // Every item, including done, is also passed to BaseActivity, which decides the return
        // value.
        return super.onOptionsItemSelected(item);
    }
}
