/*
 * Runs the pricing and scheduling step of ComposeAdsScreen: start and end dates and times, a
 * quantity field, a bid price field, a period list and a limit-kind picker, with a cost estimate
 * that updates as they change. Ad data comes from the host activity on attach and is read again
 * when EventBus messages arrive; initData and initDialogs fill the fields, and text watchers
 * reformat numbers and call updateEstimatePrice. Suggested prices come from
 * AdDataManager.calculatePrice on background tasks, and a shared request counter lets only the
 * latest result touch the price fields. On a submit message, validateInput checks every input,
 * writes the values into the shared CampaignDetail and posts a follow-up event.
 */
package com.ralravel.zaloads.campaign.compose;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.LimitTypeOptionAdapter;
import com.ralravel.zaloads.adapter.LimitKindAdapter;
import com.ralravel.zaloads.ui.base.EventBusFragment;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AdDetailEntity;
import com.ralravel.zaloads.entity.AudienceEstimateEntity;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.MetricConfig;
import com.ralravel.zaloads.entity.OptionItem;
import com.ralravel.zaloads.entity.TypedValue;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.ui.ComposeAdsScreen;
import com.ralravel.zaloads.uicomponent.CustomSearchView;
import com.ralravel.zaloads.uicomponent.HalfHourTimePickerDialog;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.uicomponent.ZadPickDataView;
import com.ralravel.zaloads.uicomponent.ZadTimeView;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class EstimatePriceFragment extends EventBusFragment {
    /**
     * Log tag passed to every Logger call in this class.
     */
    public final static String TAG = "b";

    /**
     * startCalendar and endCalendar hold the chosen schedule. minCalendar is today at midnight and
     * is the lower bound for both date pickers and for validateInput. All three stay null until
     * initDialogs gets past its guard, and the date listeners return early while a calendar they
     * need is still null.
     */
    private Calendar startCalendar, endCalendar, minCalendar;

    /**
     * The date views, time views and pickers below are created in initDialogs. The click listeners
     * show a picker only when it is non-null, so a tap before initDialogs has run does nothing.
     */
    private ZadPickDataView startDateView = null, endDateView = null;
    private HalfHourTimePickerDialog startTimePicker = null, endTimePicker = null;
    private DatePickerDialog startDatePicker = null, endDatePicker = null;
    private DatePickerDialog.OnDateSetListener startDateListener = null, endDateListener = null;
    private ZadTimeView startTimeView = null, endTimeView = null;
    /**
     * Product settings taken from the host's buildInfo: quality.min/max bound the quantity,
     * bidPrice.min/max bound the bid, and limitType, limitKind, startTime and endTime drive the
     * lists and the visibility of the time views.
     */
    private AdCampaign adProduct = null;
    /**
     * CampaignDetail shared with the host. validateInput writes the chosen dates, limit, bid,
     * period and limit kind into its ad.settings.price. Several methods read it from the host
     * again whenever it is null.
     */
    private CampaignDetail adBuildData = null;
    /**
     * Saved ad state from the host's adStatus. isEstimateChanged compares the fields against its
     * settings.price limit and bid, and the fetch callbacks use its bid when the price field is
     * empty.
     */
    public AdDetailEntity adInfo = null;
    private ZadEditText quantityEdit = null, priceEdit = null;
    private TextView estimatePriceView = null;
    /**
     * dataList shows the period options from listAdapter. roundList sits inside limitKindDialog
     * and shows limitKindAdapter's entries.
     */
    private RecyclerView dataList = null;
    private LimitTypeOptionAdapter listAdapter = null;
    private RecyclerView roundList = null;
    private MaterialDialog limitKindDialog = null;
    private LimitKindAdapter limitKindAdapter;
    private CustomSearchView searchView = null;

    private ZadPickDataView limitKindView = null;
    /**
     * targetingEstimate is the audience estimate last passed to onEstimateReceived, and its
     * totalAudience is the quantity sent by fetchTargetEstimatePrice. suggestEstimate is the last
     * accepted price result, and the price watcher ignores edits until it is set.
     */
    private AudienceEstimateEntity targetingEstimate = null, suggestEstimate = null;
    /**
     * Counter shared by both fetch methods. Each request increments it and keeps its own copy, and
     * onPostExecute drops a result whose copy no longer matches. Example: requests 3 and 4 are
     * launched; if 3 finishes after 4, 3 != 4 and it is ignored.
     */
    private int suggestRequestId = 0;
    /**
     * Selected limit kind. Its metricId is sent to calculatePrice, posted with code 7008 and saved
     * as settings.price.type. validateInput refuses to submit while it is null.
     */
    private MetricConfig limitKind = null;

    /**
     * Period chosen in dataList. Its optionId 2 makes updateEstimatePrice multiply by the number
     * of days, and validateInput saves optionId as settings.price.limitType when it is non-null.
     */
    private OptionItem selectedPeriod = null;

    private TextView minNumberView = null;
    private TextView minPriceView = null;
    private TextView estimateInfoView = null;
    private TextView estimateDescView = null;
    private TextView adInfoView = null;

    /**
     * Copied from the host's editMode. When true, dates, times, bid, period and limit kind are
     * loaded from adBuildData instead of defaults, and extra quantity checks use
     * adBuildData.report.
     */
    private boolean isPhone = false;
    /**
     * Set true on the first focus change of priceEdit and never cleared. Once set, fetch results
     * only raise a lower price to the suggestion and leave a higher one alone.
     */
    private boolean isPriceFocused = false;
    /**
     * Set by message 7000. While true, initData does not overwrite the quantity and price fields.
     */
    private boolean isPriceSet = false;

    /**
     * Takes buildInfo, adDetail and editMode from the host. When the host is not a
     * ComposeAdsScreen, all three fields keep their defaults and later steps log and return early.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof ComposeAdsScreen) {
            adProduct = ((ComposeAdsScreen) context).buildInfo;
            adBuildData = ((ComposeAdsScreen) getActivity()).adDetail;
            isPhone = ((ComposeAdsScreen) getActivity()).editMode;
        }
    }

    /**
     * Builds the view only once. bindViews must run before initListeners and initData, because
     * both dereference the view fields it sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.zad__fragment_estimate_price_and_time_layout, container, false);
                bindViews();
                initListeners();
                initData();
            } else {
                // A view can have only one parent, so the kept contentView is detached from its
                // old container before it is returned again.
                if (contentView.getParent() != null)
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        } catch (Exception ex) {
            // An exception during inflation or setup is logged, and whatever contentView holds,
            // possibly null, is still returned.
            Logger.error(TAG, ex);
        }
        return contentView;
    }

    /**
     * Dispatches on the message code; codes not listed here are ignored.
     */
    @Subscribe
    public void onMessageEvent(TypedValue messageEvent) {
        try {
            // A wrong value type for a code throws on the cast and is caught below, so one bad
            // message does not break later ones.
            switch (messageEvent.code) {
                case 6004:
                    submitAd();
                    break;
                case 7004:
                    Logger.error(TAG, "Render data");
                    // Code 7004 reloads host data and reruns initData through buildLoadingDialog.
                    buildLoadingDialog();
                    break;
                case 7005:
                    onEstimateReceived((AudienceEstimateEntity) messageEvent.value);
                    break;
                case 7006:
                    Logger.error(TAG, "Update price");
                    // Code 7006 refreshes adBuildData and adInfo first, then treats the value as
                    // the quantity for a suggested-price request.
                    prepareData();
                    updatePhoneTargetEstimatePrice(((Integer) messageEvent.value).intValue());
                    break;
                case 7000:
                    // Code 7000 carries a Boolean that stops initData from reseeding the quantity
                    // and price fields.
                    isPriceSet = (Boolean) messageEvent.value;
                    break;
            }
        } catch (Exception ex) {
            // Every code path ends here on failure, so an exception in any handler is only logged.
            Logger.error(TAG, ex.toString());
        }
    }

    /**
     * Requests a suggested price for the given quantity and limit kind. Offline, it shows a toast
     * and sends nothing.
     */
    private void fetchSuggestPrice(int limitKindId, int quantity) {
        try {
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of
                // queueing behind them on the serial default executor. Only the most recent price
                // request sets suggestEstimate and the price field.
                final int requestId = ++suggestRequestId;
                new AsyncTask<Void, Void, AudienceEstimateEntity>() {

                    @Override
                    protected AudienceEstimateEntity doInBackground(Void... params) {
                        AudienceEstimateEntity returnValue = null;
                        try {
                            // adBuildData.ad.type is read on the background thread. Any failure,
                            // including a null adBuildData, becomes a null result that
                            // onPostExecute only logs.
                            returnValue = AdDataManager.getInstance()
                                    .calculatePrice(quantity, limitKindId, adBuildData.ad.type);
                        } catch (Exception ex) {
                            Logger.error(TAG, "doInBackground", ex);
                        }
                        return returnValue;
                    }

                    @Override
                    protected void onPostExecute(AudienceEstimateEntity entity) {
                        super.onPostExecute(entity);
                        // Results from superseded requests are discarded here, before any field
                        // changes.
                        if (requestId != suggestRequestId)
                            return;
                        try {
                            if (entity == null) {
                                Logger.warn(TAG, "doEstimateSuggestPrice");
                                return;
                            }
                            // Stored before any setText below, because the price watcher returns
                            // early while suggestEstimate is null.
                            suggestEstimate = entity;
                            // The hint under the price shows the suggestion through
                            // formatThousands.
                            minPriceView.setText(String.format(
                                    getString(R.string.zad__hint_input_price),
                                    NumberFormatUtils.formatThousands(String.valueOf(entity.suggestPrice))));
                            // The host may have set its detail after this fragment last looked, so
                            // it is read again here.
                            if (adBuildData == null)
                                adBuildData = ((ComposeAdsScreen) getActivity()).adDetail;
                            if (adProduct.quality != null && adBuildData != null
                                    && adBuildData.ad != null
                                    && adBuildData.ad.settings != null
                                    && adBuildData.ad.settings != null) {
                                // Quantity is filled from the saved limit only when the field is
                                // empty, so a typed value survives.
                                if (quantityEdit.getText().toString().trim().length() == 0)
                                    quantityEdit.setText(String.valueOf(adBuildData.ad.settings.price.limit));
                                // The minimum-quantity hint uses a different string resource
                                // depending on isPhone, both filled with quality.min.
                                if (isPhone)
                                    minNumberView.setText(String.format(getString(R.string.zad__hint_min_price_2),
                                            NumberFormatUtils.formatThousands(String.valueOf(adProduct.quality.min))));
                                else
                                    minNumberView.setText(String.format(getString(R.string.zad__hint_video_min_price),
                                            NumberFormatUtils.formatThousands(String.valueOf(adProduct.quality.min))));
                            }

                            // With the price field touched, only a lower price is replaced.
                            // Example: field 12,000 parses as 12000; a suggestion of 15000 sets
                            // 15000, which the price watcher then reformats; a field of 20000 is
                            // left alone.
                            if (isPriceFocused) {
                                String currentPrice = priceEdit.getText().toString().trim()
                                        .replace(",", "");
                                if (Long.valueOf(
                                        currentPrice.length() == 0 ?
                                                "0" : currentPrice) >= entity.suggestPrice)
                                    return;
                                else
                                    priceEdit.setText(String.valueOf(entity.suggestPrice));
                            } else {
                                // Before focus, isPhone keeps the larger of the current value and
                                // the suggestion. An empty field falls back to the saved bid.
                                // Example: empty field, saved bid 18000, suggestion 15000 gives
                                // 18000.
                                if (isPhone) {
                                    String currentPrice = priceEdit.getText().toString().trim()
                                            .replace(",", "");
                                    long long_price = Long.valueOf(
                                            currentPrice.length() == 0 ?
                                                    "0" : currentPrice);
                                    if (long_price == 0)
                                        long_price = adInfo.settings.price.bid;
                                    if (long_price >= entity.suggestPrice)
                                        priceEdit.setText(String.valueOf(long_price));
                                    else
                                        priceEdit.setText(String.valueOf(entity.suggestPrice));
                                } else {
                                    // Outside isPhone, an untouched price field is always replaced
                                    // with the suggestion.
                                    priceEdit.setText(String.valueOf(entity.suggestPrice));
                                }
                            }
                        } catch (Exception ex) {
                            Logger.error(TAG, "doEstimateSuggestPrice", ex);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else
                ToastUtils.showToast(R.string.zad__mess_no_connection_1);
        } catch (Exception ex) {
            Logger.error(TAG, "doEstimateSuggestPrice", ex);
        }
    }

    /**
     * Same request as fetchSuggestPrice, but the quantity is targetingEstimate.totalAudience. With
     * no estimate yet it only logs. It shares suggestRequestId with fetchSuggestPrice, so a later
     * call of either one supersedes an earlier call of the other.
     */
    private void fetchTargetEstimatePrice(int limitKindId) {
        try {
            if (targetingEstimate == null) {
                Logger.warn(TAG, "Cannot get targeting user");
            } else if (NetworkUtils.isNetworkAvailable(getActivity())) {
                final int requestId = ++suggestRequestId;
                new AsyncTask<Void, Void, AudienceEstimateEntity>() {

                    @Override
                    protected AudienceEstimateEntity doInBackground(Void... params) {
                        AudienceEstimateEntity returnValue = null;
                        try {
                            returnValue = AdDataManager.getInstance()
                                    .calculatePrice(targetingEstimate.totalAudience,
                                            limitKindId, adBuildData.ad.type);
                        } catch (Exception ex) {
                            Logger.error(TAG, "doInBackground", ex);
                        }
                        return returnValue;
                    }

                    @Override
                    protected void onPostExecute(AudienceEstimateEntity entity) {
                        super.onPostExecute(entity);
                        // A stale result is dropped, as in fetchSuggestPrice.
                        if (requestId != suggestRequestId)
                            return;
                        try {
                            if (entity != null) {
                                // Set before the price setText calls below so the price watcher
                                // accepts them.
                                suggestEstimate = entity;
                                minPriceView.setText(String.format(
                                        getString(R.string.zad__hint_input_price),
                                        NumberFormatUtils.formatThousands(String.valueOf(entity.suggestPrice))));
                                if (adBuildData == null)
                                    adBuildData = ((ComposeAdsScreen) getActivity()).adDetail;
                                if (adProduct.quality != null && adBuildData != null
                                        && adBuildData.ad != null) {
                                    if (adBuildData.ad.settings != null
                                            && adBuildData.ad.settings != null) {
                                        // Quantity is seeded from the saved limit only when the
                                        // field is still empty.
                                        if (quantityEdit.getText().toString().trim().length() == 0)
                                            quantityEdit.setText(String.valueOf(adBuildData.ad.settings.price.limit));
                                        if (isPhone)
                                            minNumberView.setText(String.format(getString(R.string.zad__hint_min_price_2),
                                                    NumberFormatUtils.formatThousands(String.valueOf(adProduct.quality.min))));
                                        else
                                            minNumberView.setText(String.format(getString(R.string.zad__hint_video_min_price),
                                                    NumberFormatUtils.formatThousands(String.valueOf(adProduct.quality.min))));
                                    }
                                }
                                // The price is adjusted by the same focused, isPhone and default
                                // rules as fetchSuggestPrice.
                                if (isPriceFocused) {
                                    String currentPrice = priceEdit.getText().toString().trim()
                                            .replace(",", "");
                                    if (Long.valueOf(
                                            currentPrice.length() == 0 ?
                                                    "0" : currentPrice) >= entity.suggestPrice)
                                        return;
                                    else
                                        priceEdit.setText(String.valueOf(entity.suggestPrice));
                                } else {
                                    if (isPhone) {
                                        String currentPrice = priceEdit.getText().toString().trim()
                                                .replace(",", "");
                                        // An empty field counts as 0 and then falls back to the
                                        // saved bid in adInfo.
                                        long long_price = Long.valueOf(
                                                currentPrice.length() == 0 ?
                                                        "0" : currentPrice);
                                        if (long_price == 0)
                                            long_price = adInfo.settings.price.bid;
                                        if (long_price >= entity.suggestPrice)
                                            priceEdit.setText(String.valueOf(long_price));
                                        else
                                            priceEdit.setText(String.valueOf(entity.suggestPrice));
                                    } else {
                                        priceEdit.setText(String.valueOf(entity.suggestPrice));
                                    }
                                }
                            } else
                                Logger.warn(TAG, "doEstimateSuggestPrice");
                        } catch (Exception ex) {
                            Logger.error(TAG, "doEstimateSuggestPrice", ex);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else
                ToastUtils.showToast(R.string.zad__mess_no_connection_1);
        } catch (Exception ex) {
            Logger.error(TAG, "doEstimateSuggestPrice", ex);
        }
    }


    /**
     * Binds the view fields and seeds the lists from adProduct. Values set here reach the text
     * fields before initListeners attaches the watchers, so they are not reformatted or checked.
     */
    private void bindViews() {
        adInfoView = (TextView) contentView.findViewById(R.id.zad__fvl_tv_ad_info);
        startDateView = (ZadPickDataView) contentView.findViewById(R.id.zad__fvl_pdv_start_date);
        endDateView = (ZadPickDataView) contentView.findViewById(R.id.zad__fvl_pdv_end_date);
        startTimeView = (ZadTimeView) contentView.findViewById(R.id.zad__fvl_ztv_start_time);
        endTimeView = (ZadTimeView) contentView.findViewById(R.id.zad__fvl_ztv_end_time);
        quantityEdit = (ZadEditText) contentView.findViewById(R.id.zad__etf_et_number);
        priceEdit = (ZadEditText) contentView.findViewById(R.id.zad__etf_et_price_per_click);
        estimatePriceView = (TextView) contentView.findViewById(R.id.zad__etf_tv_estimate_price);
        dataList = (RecyclerView) contentView.findViewById(R.id.zad__etf_rv_data_list);
        // The adapter is attached before any data, and selectedPeriod takes whatever option the
        // adapter reports as selected after setData.
        listAdapter = new LimitTypeOptionAdapter(getActivity());
        dataList.setLayoutManager(new LinearLayoutManager(getActivity()));
        dataList.setHasFixedSize(true);
        dataList.setAdapter(listAdapter);
        limitKindView = (ZadPickDataView) contentView.findViewById(R.id.zad__etf_pdv_limit_kind);
        estimateDescView = (TextView) contentView.findViewById(R.id.zad__etf_tv_estimate_price_desc);
        minNumberView = (TextView) contentView.findViewById(R.id.zad__etf_tv_min_number);
        minPriceView = (TextView) contentView.findViewById(R.id.zad__etf_tv_min_price);
        estimateInfoView = (TextView) contentView.findViewById(R.id.zad__etf_tv_estimate_price_info);
        if (adProduct != null) {
            if (adProduct.limitType != null && adProduct.limitType.items != null
                    && adProduct.limitType.items.size() != 0) {
                listAdapter.setData(adProduct.limitType.items);
                selectedPeriod = listAdapter.getSelectedType();
            }
            // Each time view is shown or hidden by its product flag. When the flag object is null,
            // the layout default stays.
            if (adProduct.startTime != null) {
                if (adProduct.startTime.enabled)
                    startTimeView.setVisibility(View.VISIBLE);
                else
                    startTimeView.setVisibility(View.GONE);
            }
            if (adProduct.endTime != null) {
                if (adProduct.endTime.enabled)
                    endTimeView.setVisibility(View.VISIBLE);
                else
                    endTimeView.setVisibility(View.GONE);
            }
            if (getActivity() instanceof ComposeAdsScreen) {
                // When the host's isPaid is false, the price hint and the price field both start
                // at bidPrice.min.
                if (!((ComposeAdsScreen) getActivity()).isPaid) {
                    minPriceView.setText(String.format(getString(R.string.zad__hint_input_price),
                            NumberFormatUtils.formatThousands(String.valueOf(adProduct.bidPrice.min))));
                    priceEdit.setText(String.valueOf(adProduct.bidPrice.min));
                }
            }
        }

    }

    /**
     * Wires clicks, the two number watchers, the price focus flag and the period list. Everything
     * is in one try block, so an exception stops the remaining listeners from being attached.
     */
    private void initListeners() {
        try {
            startDateView.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
                @Override
                public void onPickDataClick(View view) {
                    if (startDatePicker != null)
                        startDatePicker.show();
                }
            });

            endDateView.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
                @Override
                public void onPickDataClick(View view) {
                    if (endDatePicker != null)
                        endDatePicker.show();
                }
            });

            startTimeView.setOnClickListener(new ZadTimeView.TimeClickListener() {
                @Override
                public void onTimeViewClick(View view) {
                    if (startTimePicker != null)
                        startTimePicker.show();
                }
            });

            endTimeView.setOnClickListener(new ZadTimeView.TimeClickListener() {
                @Override
                public void onTimeViewClick(View view) {
                    if (endTimePicker != null)
                        endTimePicker.show();
                }
            });

            quantityEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // The watcher removes itself before rewriting the field so its own setText
                        // does not re-enter it. Every exit path, including the exception handler,
                        // adds it back.
                        quantityEdit.removeTextChangedListener(this);
                        if (adProduct != null) {
                            // Commas are stripped before parsing, so a field already shown as
                            // 12,345 parses as 12345. An empty field counts as 0. Non-digit text
                            // throws in parseLong and is caught below, skipping the estimate
                            // update.
                            String text = s.toString().replace(",", "");
                            if (text.length() == 0)
                                text = "0";
                            long number = Long.parseLong(text);
                            // The hint is highlighted when the quantity is outside quality.min to
                            // quality.max. With isPhone it is also highlighted below report entry
                            // 1 plus 50. Example: report[1] = 200 highlights anything under 250.
                            // validateInput enforces the same rules.
                            if (number > adProduct.quality.max)
                                minNumberView.setTextColor(
                                        ContextCompat.getColor(getActivity(),
                                                R.color.zad__default_text_highlight_color));
                            else if (number < adProduct.quality.min)
                                minNumberView.setTextColor(
                                        ContextCompat.getColor(getActivity(),
                                                R.color.zad__default_text_highlight_color));
                            else if (isPhone
                                    && adBuildData.report != null
                                    && adBuildData.report.size() > 1
                                    && number < adBuildData.report.get(1) + 50)
                                minNumberView.setTextColor(
                                        ContextCompat.getColor(getActivity(),
                                                R.color.zad__default_text_highlight_color));
                            else
                                minNumberView.setTextColor(
                                        ContextCompat.getColor(getActivity(),
                                                R.color.zad__default_text_color));

                            quantityEdit.setText(NumberFormatUtils.formatThousands(text));
                            // Reformatting changes the length, so the cursor is moved to the end.
                            quantityEdit.setSelection(quantityEdit.getText().length());
                            updateAdInfoVisibility();
                        } else {
                            Logger.error(TAG, "Ad product entity null");
                            quantityEdit.addTextChangedListener(this);
                            return;
                        }
                        quantityEdit.addTextChangedListener(this);
                        // Runs after the watcher is back so the estimate uses the reformatted
                        // text, which updateEstimatePrice strips again.
                        updateEstimatePrice();
                    } catch (Exception ex) {
                        Logger.error(TAG, "mEtQuantity", ex);
                        quantityEdit.addTextChangedListener(this);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Any focus change sets the flag, including losing focus, and nothing resets it.
            priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!isPriceFocused)
                        isPriceFocused = true;
                }
            });

            priceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        priceEdit.removeTextChangedListener(this);
                        if (adProduct != null) {
                            // Until a price result has arrived, price edits are neither
                            // reformatted nor checked, and they do not update the estimate.
                            if (suggestEstimate == null) {
                                Logger.error(TAG, "Estimate audience entity null");
                                priceEdit.addTextChangedListener(this);
                                return;
                            }
                            String text = s.toString().replace(",", "");
                            if (text.length() == 0)
                                text = "0";
                            long number = Long.parseLong(text);
                            // The hint is highlighted above bidPrice.max or below the current
                            // suggested price. The lower bound here is the suggestion, while
                            // validateInput checks bidPrice.min.
                            if (number > adProduct.bidPrice.max)
                                minPriceView.setTextColor(
                                        ContextCompat.getColor(getActivity(),
                                                R.color.zad__default_text_highlight_color));
                            else if (number < suggestEstimate.suggestPrice)
                                minPriceView.setTextColor(
                                        ContextCompat.getColor(getActivity(),
                                                R.color.zad__default_text_highlight_color));
                            else
                                minPriceView.setTextColor(
                                        ContextCompat.getColor(getActivity(),
                                                R.color.zad__default_text_color));

                            priceEdit.setText(NumberFormatUtils.formatThousands(text));
                            priceEdit.setSelection(priceEdit.getText().length());
                            updateAdInfoVisibility();
                        } else {
                            Logger.error(TAG, "Ad product entity null");
                            priceEdit.addTextChangedListener(this);
                            return;
                        }
                        priceEdit.addTextChangedListener(this);
                        updateEstimatePrice();
                    } catch (Exception ex) {
                        Logger.error(TAG, "mEtPrice", ex);
                        priceEdit.addTextChangedListener(this);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Picking a period changes the day multiplier, so the estimate is recalculated. Null
            // items are ignored.
            listAdapter.setOnItemClickListener(new ValueChangedListener() {
                @Override
                public void onValueChanged(int position, Object item) {
                    OptionItem option = (OptionItem) item;
                    if (option != null) {
                        selectedPeriod = option;
                        updateEstimatePrice();
                    }
                }
            });

        } catch (Exception ee) {
            Logger.warn(TAG, "initListeners" + ee);
        }
    }

    /**
     * Fills fields from adBuildData and adProduct. initDialogs runs first so the calendars exist
     * before updateEstimatePrice reads them. If data is missing it returns after building the
     * dialogs; message 7004 reruns this once the host has data.
     */
    private void initData() {
        try {
            initDialogs();
            if (adBuildData == null || adBuildData.ad == null) {
                Logger.warn(TAG, "[InitData] Ad build data not ready for render data");
                return;
            }
            if (adProduct == null) {
                Logger.warn(TAG, "[InitData] Ad product build item is null");
                return;
            }
            // isPhone restores the saved period by its limitType id and locks fields according to
            // the saved status.
            if (isPhone) {
                minNumberView.setText(String.format(getString(R.string.zad__hint_min_price_2),
                        NumberFormatUtils.formatThousands(String.valueOf(adProduct.quality.min))));
                // Runs after initDialogs, so the enable states set below override the item-count
                // rule applied there.
                int limitTypeId = adBuildData.ad.settings.price.limitType;

                if (listAdapter != null) {
                    listAdapter.setSelectedById(limitTypeId);
                    selectedPeriod = listAdapter.getSelectedType();
                }

                // For a saved ad with a non-zero adId, statuses 0 and 1 lock the limit kind
                // and the period list. Statuses 4, 6 and 10 also lock the start date. Any other
                // status re-enables the start date and limit kind, but does not re-enable the
                // period list.
                if (adBuildData.ad.adId != 0) {
                    switch (adBuildData.ad.status) {
                        case 0:
                        case 1:
                            limitKindView.setViewEnable(false);
                            listAdapter.setClickable(false);
                            dataList.setBackgroundColor(
                                    ContextCompat.getColor(getActivity(), R.color.zad__divider_2));
                            break;
                        case 4:
                        case 6:
                        case 10:
                            startDateView.setViewEnable(false);
                            limitKindView.setViewEnable(false);
                            listAdapter.setClickable(false);
                            dataList.setBackgroundColor(
                                    ContextCompat.getColor(getActivity(), R.color.zad__divider_2));
                            break;
                        default:
                            startDateView.setViewEnable(true);
                            limitKindView.setViewEnable(true);
                            break;
                    }
                } else {
                    startDateView.setViewEnable(true);
                    limitKindView.setViewEnable(true);
                }
            } else {
                // Outside isPhone the limit kind is editable only for statuses -1 to 3 and only if
                // the product allows it. This overrides initDialogs: with two kinds but status 4,
                // the picker is disabled.
                minNumberView.setText(String.format(getString(R.string.zad__hint_video_min_price),
                        NumberFormatUtils.formatThousands(String.valueOf(adProduct.quality.min))));
                if ((adBuildData.ad.status == -1 || adBuildData.ad.status == 0
                        || adBuildData.ad.status == 1 || adBuildData.ad.status == 2
                        || adBuildData.ad.status == 3) && adProduct.limitKind.editable)
                    limitKindView.setViewEnable(true);
                else
                    limitKindView.setViewEnable(false);
            }
            // Seeds quantity and price unless message 7000 has said the price was already set.
            // These setText calls pass through the watchers attached in initListeners.
            if (!isPriceSet && adProduct != null) {
                quantityEdit.setText(String.valueOf(adBuildData.ad.settings.price.limit));
                minPriceView.setText(String.format(getString(R.string.zad__hint_input_price),
                        NumberFormatUtils.formatThousands(String.valueOf(adProduct.bidPrice.min))));
                // isPhone shows the saved bid; otherwise the field starts at bidPrice.min.
                if (isPhone)
                    priceEdit.setText(NumberFormatUtils.formatThousands(
                            String.valueOf(adBuildData.ad.settings.price.bid)));
                else
                    priceEdit.setText(String.valueOf(adProduct.bidPrice.min));
            }
            updateEstimatePrice();
        } catch (Exception ex) {
            Logger.warn(TAG, "initData " + ex);
        }
    }

    /**
     * Computes the estimated cost as quantity × price × days and shows it. days is 1 unless period
     * optionId 2 is chosen. Example: start on day 1 at 00:00, end on day 3 at 23:59:59.999 gives a
     * difference of 2 days and 23 hours, toDays gives 2, so days = 3; quantity 1000 at price 50
     * shows 150000.
     */
    private void updateEstimatePrice() {
        try {
            long days = 1;
            if (selectedPeriod != null) {
                switch (selectedPeriod.optionId) {
                    case 2:
                        if (startCalendar != null && endCalendar != null) {
                            long diff = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                            // toDays truncates, so a period under 24 hours adds nothing and days
                            // stays 1.
                            days += TimeUnit.MILLISECONDS.toDays(diff);
                        }
                        break;
                }
            }

            String quantity = quantityEdit.getText().toString().trim().toString().replace(",", "");
            String price = priceEdit.getText().toString().trim().toString().replace(",", "");
            // When either field is empty, only a log line is written and the previous estimate
            // text stays.
            if (quantity != null && quantity.trim().length() != 0 && price != null
                    && price.trim().length() != 0) {
                // Non-numeric text throws here and is caught at the end, leaving the old text.
                long money = Long.valueOf(quantity) * Long.valueOf(price) * days;
                // isPhone with a positive report entry 0 uses the two-value string that also shows
                // that report figure.
                if (isPhone && adBuildData.report != null
                        && adBuildData.report.size() != 0
                        && adBuildData.report.get(0) > 0) {
                    // The flags argument of Html.fromHtml exists only from API 24, so older
                    // devices use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price_1),
                                NumberFormatUtils.formatThousands(String.valueOf(money)),
                                NumberFormatUtils.formatThousands(String.valueOf(adBuildData.report.get(0)))),
                                Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price_1),
                                NumberFormatUtils.formatThousands(String.valueOf(money)),
                                NumberFormatUtils.formatThousands(String.valueOf(adBuildData.report.get(0))))));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price),
                                NumberFormatUtils.formatThousands(String.valueOf(money))),
                                Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price),
                                NumberFormatUtils.formatThousands(String.valueOf(money)))));
                    }

                }
                // Shows the over-budget notice when the cached profile budget is lower than the
                // estimate and hides it otherwise. A missing profile, a blank budget or an
                // unparsable budget leaves the visibility unchanged.
                AccountInfo profile = UserProfileManager.getInstance().getCachedUserProfile();
                if (profile != null) {
                    String budget = profile.getBudget();
                    if (budget != null && budget.trim().length() != 0) {
                        try {
                            if (Long.parseLong(budget) < money) {
                                estimateInfoView.setVisibility(View.VISIBLE);
                            } else
                                estimateInfoView.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            Logger.warn(TAG, "Budget null");
                        }
                    }
                }
            } else {
                Logger.error(TAG, "Data not ready for estimate price");
            }
        } catch (Exception ex) {
            Logger.error(TAG, "initEstimatePrice", ex);
        }
    }

    /**
     * Builds the date listeners, the calendars, both date pickers, the limit-kind dialog and both
     * time pickers. It runs from initData and from updatePhoneTargetEstimatePrice, and each run
     * replaces the calendars, so earlier picks are discarded. With no adBuildData it returns first
     * and every picker stays null.
     */
    private void initDialogs() {
        try {
            if (adBuildData == null || adBuildData.ad == null) {
                Logger.warn(TAG, "[InitDialog] Ad build data not ready for render data");
                return;
            }

            // Khởi tạo date picker để chọn thời gian

            startDateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // The new start date is compared with endCalendar, so nothing can happen until
                    // both exist.
                    if (startDateView == null || endCalendar == null)
                        return;

                    // A new calendar holds the current time, then its date is replaced with the
                    // picked one.
                    Calendar pickedDate = DateUtils.newVietnamCalendar();
                    pickedDate.set(Calendar.YEAR, year);
                    pickedDate.set(Calendar.MONTH, monthOfYear);
                    pickedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // STANDARD starts at midnight and OFFER keeps the current start hour and
                    // minute. Other ad types keep the current clock time for the comparisons.
                    if (getActivity() instanceof ComposeAdsScreen) {
                        if (startCalendar != null) {
                            switch (((ComposeAdsScreen) getActivity()).adType) {
                                case STANDARD:
                                    pickedDate.set(Calendar.HOUR_OF_DAY, 0);
                                    pickedDate.set(Calendar.MINUTE, 0);
                                    pickedDate.set(Calendar.SECOND, 0);
                                    pickedDate.set(Calendar.MILLISECOND, 0);
                                    break;
                                case OFFER:
                                    pickedDate.set(Calendar.HOUR_OF_DAY, startCalendar.get(Calendar.HOUR_OF_DAY));
                                    pickedDate.set(Calendar.MINUTE, startCalendar.get(Calendar.MINUTE));
                                    pickedDate.set(Calendar.SECOND, 0);
                                    pickedDate.set(Calendar.MILLISECOND, 0);
                                    break;
                            }
                        }
                    }

                    // Refused when before today's midnight or after the end. On success only year,
                    // month and day of startCalendar change, so its time of day is kept. Example:
                    // with today the 10th, picking the 9th shows a toast.
                    if (pickedDate.before(minCalendar))
                        ToastUtils.showToast(R.string.zad__mess_start_date_invalid);
                    else if (endCalendar.before(pickedDate))
                        ToastUtils.showToast(R.string.zad__mess_start_vs_end_date_invalid);
                    else {
                        startDateView.setText(String.format(
                                getString(R.string.zad__date_format),
                                dayOfMonth, monthOfYear + 1, year));
                        startCalendar.set(Calendar.YEAR, year);
                        startCalendar.set(Calendar.MONTH, monthOfYear);
                        startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        updateEstimatePrice();
                    }
                }
            };

            endDateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // Needs startCalendar for the comparison below.
                    if (endDateView == null || startCalendar == null)
                        return;

                    Calendar pickedDate = DateUtils.newVietnamCalendar();
                    pickedDate.set(Calendar.YEAR, year);
                    pickedDate.set(Calendar.MONTH, monthOfYear);
                    pickedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    if (getActivity() instanceof ComposeAdsScreen) {
                        if (startCalendar != null) {
                            switch (((ComposeAdsScreen) getActivity()).adType) {
                                // STANDARD ends at the last millisecond of the picked day, and
                                // OFFER keeps the current end hour and minute.
                                case STANDARD:
                                    pickedDate.set(Calendar.HOUR_OF_DAY, 23);
                                    pickedDate.set(Calendar.MINUTE, 59);
                                    pickedDate.set(Calendar.SECOND, 59);
                                    pickedDate.set(Calendar.MILLISECOND, 999);
                                    break;
                                case OFFER:
                                    pickedDate.set(Calendar.HOUR_OF_DAY, endCalendar.get(Calendar.HOUR_OF_DAY));
                                    pickedDate.set(Calendar.MINUTE, endCalendar.get(Calendar.MINUTE));
                                    pickedDate.set(Calendar.SECOND, 59);
                                    pickedDate.set(Calendar.MILLISECOND, 999);
                                    break;
                            }

                        }
                    }


                    // Refused when before today's midnight or before the start. On success only
                    // the date of endCalendar changes and the estimate is recalculated.
                    if (pickedDate.before(minCalendar)) {
                        ToastUtils.showToast(R.string.zad__mess_invalid_pick_date_range);
                    } else if (pickedDate.before(startCalendar)) {
                        ToastUtils.showToast(R.string.zad__mess_start_vs_end_date_invalid_1);
                    } else {
                        endDateView.setText(String.format(
                                getString(R.string.zad__date_format),
                                dayOfMonth, monthOfYear + 1, year));
                        endCalendar.set(Calendar.YEAR, year);
                        endCalendar.set(Calendar.MONTH, monthOfYear);
                        endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        updateEstimatePrice();
                    }
                }
            };

            // Midnight of today is the earliest allowed date and the base that the start time
            // picker compares against.
            minCalendar = DateUtils.newVietnamCalendar();
            minCalendar.set(Calendar.HOUR_OF_DAY, 0);
            minCalendar.set(Calendar.MINUTE, 0);
            minCalendar.set(Calendar.SECOND, 0);
            minCalendar.set(Calendar.MILLISECOND, 0);
            // Khởi tạo ngày
            startCalendar = DateUtils.newVietnamCalendar();
            endCalendar = DateUtils.newVietnamCalendar();
            // isPhone loads the saved dates, which are stored in seconds and are converted back to
            // seconds in validateInput. Otherwise the end starts two days after now.
            if (isPhone) {
                if (adBuildData == null || adBuildData.ad == null)
                    adBuildData = ((ComposeAdsScreen) getActivity()).adDetail;
                startCalendar = DateUtils.calendarFromMillis(adBuildData.ad.startDate * 1000L);
                endCalendar = DateUtils.calendarFromMillis(adBuildData.ad.endDate * 1000L);
            } else
                endCalendar.add(Calendar.DAY_OF_MONTH, 2);

            // The ad type fixes the time of day for both calendars, and in isPhone mode this
            // overrides the saved times.
            switch (((ComposeAdsScreen) getActivity()).adType) {
                case OFFER:
                    // Round the start minute up to the next half hour
                    int minute = startCalendar.get(Calendar.MINUTE);
                    // Example: 10:45 becomes 11:00, 10:10 becomes 10:30, and 10:00 stays. The
                    // OFFER end is then fixed at 23:30:59.999 of the end day.
                    if (minute > 30) {
                        startCalendar.add(Calendar.HOUR_OF_DAY, 1);
                        minute = 0;
                        startCalendar.set(Calendar.HOUR_OF_DAY, startCalendar.get(Calendar.HOUR_OF_DAY));
                    } else if (minute > 0 && minute <= 30) {
                        minute = 30;
                    } else if (minute == 0) {
                        minute = 0;
                    }
                    startCalendar.set(Calendar.MINUTE, minute);
                    startCalendar.set(Calendar.SECOND, 0);
                    startCalendar.set(Calendar.MILLISECOND, 0);
                    endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    endCalendar.set(Calendar.MINUTE, 30);
                    endCalendar.set(Calendar.SECOND, 59);
                    endCalendar.set(Calendar.MILLISECOND, 999);
                    break;
                default:
                    // Other types span whole days: start at midnight, end at 23:59:59.999.
                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    startCalendar.set(Calendar.MINUTE, 0);
                    startCalendar.set(Calendar.SECOND, 0);
                    startCalendar.set(Calendar.MILLISECOND, 0);
                    endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    endCalendar.set(Calendar.MINUTE, 59);
                    endCalendar.set(Calendar.SECOND, 59);
                    endCalendar.set(Calendar.MILLISECOND, 999);
                    break;
            }

            // Each picker opens on its calendar's date, and neither allows a date before today's
            // midnight.
            startDatePicker = new DatePickerDialog(
                    getActivity(),
                    startDateListener,
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH)
            );

            startDatePicker.getDatePicker().setMinDate(minCalendar.getTimeInMillis());

            endDatePicker = new DatePickerDialog(
                    getActivity(),
                    endDateListener,
                    endCalendar.get(Calendar.YEAR),
                    endCalendar.get(Calendar.MONTH),
                    endCalendar.get(Calendar.DAY_OF_MONTH)
            );
            endDatePicker.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
            // Labels show day, month plus one and year in the date_format resource.
            startDateView.setText(String.format(
                    getString(R.string.zad__date_format),
                    startCalendar.get(Calendar.DAY_OF_MONTH),
                    startCalendar.get(Calendar.MONTH) + 1,
                    startCalendar.get(Calendar.YEAR)));
            endDateView.setText(String.format(
                    getString(R.string.zad__date_format),
                    endCalendar.get(Calendar.DAY_OF_MONTH),
                    endCalendar.get(Calendar.MONTH) + 1,
                    endCalendar.get(Calendar.YEAR)));

            // The limit-kind dialog reuses a listing layout. Its search view is hidden but still
            // filters the adapter if shown.
            limitKindDialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.zad__custom_listing_dialog_layout, false)
                    .build();
            View dialogView = limitKindDialog.getCustomView();
            searchView = (CustomSearchView) dialogView.findViewById(R.id.zad__csv_search_view);
            searchView.setHint(R.string.zad__hint_input_button);
            searchView.setVisibility(View.GONE);
            roundList = (RecyclerView) dialogView.findViewById(R.id.zad__csv_rv_round_list);
            roundList.setLayoutManager(new LinearLayoutManager(getActivity()));
            roundList.addItemDecoration(
                    new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            limitKindAdapter = new LimitKindAdapter(getActivity());
            // Picking a kind updates the label and unit, closes the dialog, posts code 7008 with
            // the metricId and asks for a price for the targeted audience. That request only logs
            // if no audience estimate has arrived.
            limitKindAdapter.setOnItemClickListener(new ValueChangedListener() {
                @Override
                public void onValueChanged(int position, Object item) {
                    try {
                        MetricConfig config = (MetricConfig) item;
                        if (config != null) {
                            limitKindView.setText(config.displayName);
                            estimateDescView.setText(config.unit);
                            dismissLimitKindDialog();
                            limitKind = config;
                            EventBus.getDefault().post(new TypedValue(7008, Integer.valueOf(config.metricId)));
                            fetchTargetEstimatePrice(limitKind.metricId);
                        }
                    } catch (Exception ex) {
                        Logger.warn(TAG, "initDialog " + ex);
                    }
                }
            });
            searchView.setOnTextChangeListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    limitKindAdapter.filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            roundList.setAdapter(limitKindAdapter);
            if (adProduct != null) {
                if (adProduct.limitKind != null && adProduct.limitKind.items != null
                        && adProduct.limitKind.items.size() != 0) {
                    limitKindAdapter.setData(adProduct.limitKind.items);
                    // The first item is the default. The picker opens the dialog only when there
                    // is more than one kind.
                    limitKind = adProduct.limitKind.items.get(0);  // default price type
                    if (limitKindAdapter.getItemCount() > 1) {
                        limitKindView.setViewEnable(true);
                        limitKindView.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
                            @Override
                            public void onPickDataClick(View view) {
                                showLimitKindDialog();
                            }
                        });
                    } else {
                        limitKindView.setViewEnable(false);
                    }
                    // isPhone replaces the default with the saved price.type looked up in the
                    // adapter, so limitKind ends up as whatever findItemById returns for that id.
                    if (isPhone) {
                        if (adBuildData == null || adBuildData.ad == null
                                || adBuildData.ad.settings == null)
                            adBuildData = ((ComposeAdsScreen) getActivity()).adDetail;
                        if (adBuildData != null)
                            limitKind = limitKindAdapter.findItemById(adBuildData.ad.settings.price.type);
                        else
                            Logger.warn(TAG, "Ad build entity null");
                    }
                    // Code 7008 is posted for the starting kind only when one was resolved.
                    if (limitKind != null) {
                        limitKindView.setText(limitKind.displayName);
                        estimateDescView.setText(limitKind.unit);
                        EventBus.getDefault().post(new TypedValue(7008, Integer.valueOf(limitKind.metricId)));
                    }
                }
            }

            // isPhone formats the saved second values directly, while other modes format the
            // normalized calendars.
            if (isPhone) {
                if (adBuildData != null) {
                    startTimeView.setText(DateUtils.formatTimeOfDay(adBuildData.ad.startDate));
                    endTimeView.setText(DateUtils.formatTimeOfDay(adBuildData.ad.endDate));
                } else {
                    Logger.error(TAG, "Retry get ad build info");
                    adBuildData = ((ComposeAdsScreen) getActivity()).adDetail;
                    if (adBuildData == null)
                        Logger.error(TAG, "Retry get ad build info null");
                    else {
                        startTimeView.setText(DateUtils.formatTimeOfDay(adBuildData.ad.startDate));
                        endTimeView.setText(DateUtils.formatTimeOfDay(adBuildData.ad.endDate));
                    }
                }
            } else {
                startTimeView.setText(DateUtils.formatTime(startCalendar));
                endTimeView.setText(DateUtils.formatTime(endCalendar));
            }
            // Both time pickers open at minCalendar's hour and minute, which is 00:00, in 24-hour
            // mode.
            startTimePicker = new HalfHourTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar pickedTime = DateUtils.newVietnamCalendar();
                    // A copy of minCalendar is moved to the current time of day, so a start time
                    // earlier than now on the earliest allowed day is refused below.
                    Calendar nowCalendar = (Calendar) minCalendar.clone();
                    nowCalendar.set(Calendar.HOUR_OF_DAY, pickedTime.get(Calendar.HOUR_OF_DAY));
                    nowCalendar.set(Calendar.MINUTE, pickedTime.get(Calendar.MINUTE));
                    nowCalendar.set(Calendar.SECOND, pickedTime.get(Calendar.SECOND));
                    nowCalendar.set(Calendar.MILLISECOND, pickedTime.get(Calendar.MILLISECOND));
                    // The picked time is put on the start date, so the checks below compare full
                    // instants.
                    pickedTime.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
                    pickedTime.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
                    pickedTime.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
                    pickedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);

                    // Round the picked minute up to the next half hour
                    if (minute > 30) {
                        // Adding an hour at 23:45 moves pickedTime into the next day.
                        pickedTime.add(Calendar.HOUR_OF_DAY, 1);
                        minute = 0;
                    } else if (minute > 0 && minute <= 30) {
                        minute = 30;
                    }
                    pickedTime.set(Calendar.MINUTE, minute);
                    pickedTime.set(Calendar.SECOND, 0);
                    pickedTime.set(Calendar.MILLISECOND, 0);

                    // Needs at least 30 minutes before the end. Example: end 23:30:59.999, picking
                    // 23:10 rounds to 23:30:00, plus 30 minutes passes the end, so it is refused.
                    // The last check refuses a time before now, compared against today's date.
                    if ((pickedTime.getTimeInMillis() + 30 * 60 * 1000) > endCalendar.getTimeInMillis()) {
                        ToastUtils.showToast(R.string.zad__mess_start_vs_end_date_invalid_3);
                    } else if (endCalendar.before(pickedTime)) {
                        ToastUtils.showToast(R.string.zad__mess_start_vs_end_date_invalid);
                    } else if (pickedTime.before(nowCalendar)) {
                        ToastUtils.showToast(R.string.zad__mess_start_date_invalid_1);
                    } else {
                        // Only hour and minute are copied; startCalendar keeps its date and the
                        // zero seconds set in initDialogs.
                        startCalendar.set(Calendar.HOUR_OF_DAY, pickedTime.get(Calendar.HOUR_OF_DAY));
                        startCalendar.set(Calendar.MINUTE, minute);
                        startTimeView.setText(DateUtils.formatTime(startCalendar));
                    }
                }
            }, minCalendar.get(Calendar.HOUR_OF_DAY), minCalendar.get(Calendar.MINUTE), true);
            endTimePicker = new HalfHourTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The picked time is put on the end date and rounded up to the half hour like
                    // the start.
                    Calendar pickedTime = DateUtils.newVietnamCalendar();
                    pickedTime.set(Calendar.YEAR, endCalendar.get(Calendar.YEAR));
                    pickedTime.set(Calendar.MONTH, endCalendar.get(Calendar.MONTH));
                    pickedTime.set(Calendar.DAY_OF_MONTH, endCalendar.get(Calendar.DAY_OF_MONTH));
                    pickedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);

                    // Round the picked minute up to the next half hour
                    if (minute > 30) {
                        pickedTime.add(Calendar.HOUR_OF_DAY, 1);
                        minute = 0;
                    } else if (minute > 0 && minute <= 30) {
                        minute = 30;
                    }
                    pickedTime.set(Calendar.MINUTE, minute);
                    // An end time covers the whole picked minute, as the normalized end times do.
                    pickedTime.set(Calendar.SECOND, 59);
                    pickedTime.set(Calendar.MILLISECOND, 999);

                    // The end must be at least 30 minutes after the start. Example: start 10:00,
                    // picking 10:20 rounds to 10:30:59.999 and is accepted; picking 09:50 becomes
                    // 10:00:59.999 and is refused.
                    if (pickedTime.getTimeInMillis() < (startCalendar.getTimeInMillis() + 30 * 60 * 1000)) {
                        ToastUtils.showToast(R.string.zad__mess_start_vs_end_date_invalid_3);
                    } else if (pickedTime.before(startCalendar)) {
                        ToastUtils.showToast(R.string.zad__mess_start_vs_end_date_invalid_1);
                    } else {
                        endCalendar.set(Calendar.HOUR_OF_DAY, pickedTime.get(Calendar.HOUR_OF_DAY));
                        endCalendar.set(Calendar.MINUTE, minute);
                        endTimeView.setText(DateUtils.formatTime(endCalendar));
                    }
                }
            }, minCalendar.get(Calendar.HOUR_OF_DAY), minCalendar.get(Calendar.MINUTE), true);
        } catch (Exception e) {
            Logger.warn(TAG, "Init dialog error " + e.toString());
        }
    }

    /**
     * Returns true only when every check passes and the values are written to adBuildData. Checks
     * run in order: dates, the OFFER 30-minute gap, quantity, limit kind, bid. Each failure shows
     * one toast, except a missing product or detail, which is only logged.
     */
    private boolean validateInput() {
        boolean returnValue = false;
        try {
            // With isPhone the start-before-today check is skipped, so a saved start date in the
            // past is accepted.
            if (!isPhone && startCalendar.before(minCalendar))
                ToastUtils.showToast(R.string.zad__mess_start_date_invalid);
            else if (endCalendar.before(minCalendar))
                ToastUtils.showToast(R.string.zad__mess_invalid_pick_date_range);
            else if (endCalendar.before(startCalendar))
                ToastUtils.showToast(R.string.zad__mess_start_vs_end_date_invalid);
            else {
                switch (((ComposeAdsScreen) getActivity()).adType) {
                    case OFFER:
                        if ((endCalendar.getTimeInMillis())
                                < (startCalendar.getTimeInMillis() + 30 * 60 * 1000)) {
                            ToastUtils.showToast(R.string.zad__mess_start_vs_end_date_invalid_3);
                            return returnValue;
                        }
                        break;
                }
                String quantity = quantityEdit.getText().toString().trim().replace(",", "");
                if (adProduct != null) {
                    // An empty field counts as 0, which fails whenever quality.min is above 0.
                    long long_quantity = Long.valueOf(
                            quantity.length() == 0 ? "0" : quantity);
                    if (long_quantity > adProduct.quality.max || long_quantity < adProduct.quality.min) {
                        String msgDisplay = String.format(
                                getString(R.string.zad__mess_ad_quantity_invalid),
                                adProduct.quality.min, adProduct.quality.max);
                        ToastUtils.showToast(msgDisplay);
                    } else if (isPhone && adBuildData.report != null
                            && adBuildData.report.size() > 1
                            && long_quantity < (adBuildData.report.get(1) + 50)) {
                        String msgDisplay = String.format(
                                getString(R.string.zad__mess_ad_quantity_invalid),
                                adProduct.quality.min, adProduct.quality.max);
                        ToastUtils.showToast(msgDisplay);
                    } else if (limitKind == null) {
                        ToastUtils.showToast(R.string.zad__mess_ad_limit_kind_invalid);
                    } else {
                        String bid_price = priceEdit.getText().toString().trim().replace(",", "");
                        long long_price = Long.valueOf(
                                bid_price.length() == 0 ? "0" : bid_price);
                        // The bid is checked against bidPrice.min and max, not against the
                        // suggested price used for the hint color.
                        if (long_price > adProduct.bidPrice.max
                                || long_price < adProduct.bidPrice.min) {
                            String msgDisplay = String.format(getString(R.string.zad__mess_ad_price_invalid),
                                    NumberFormatUtils.formatThousands(String.valueOf(adProduct.bidPrice.min)),
                                    NumberFormatUtils.formatThousands(String.valueOf(adProduct.bidPrice.max)));
                            ToastUtils.showToast(msgDisplay);
                        } else {
                            if (adBuildData != null || adBuildData != null) {
                                // Dates are saved in whole seconds. Example: 1,700,000,000,500 ms
                                // is stored as 1,700,000,000.
                                adBuildData.ad.startDate = startCalendar.getTimeInMillis() / 1000;
                                adBuildData.ad.endDate = endCalendar.getTimeInMillis() / 1000;
                                adBuildData.ad.settings.price.limit = long_quantity;
                                adBuildData.ad.settings.price.bid = long_price;
                                // Without a chosen period, the saved limitType keeps its previous
                                // value.
                                if (selectedPeriod != null)
                                    adBuildData.ad.settings.price.limitType = selectedPeriod.optionId;
                                adBuildData.ad.settings.price.type = limitKind.metricId;
                                returnValue = true;
                            } else
                                Logger.error(TAG, "Ad build entity null");
                        }
                    }
                } else
                    Logger.error(TAG, "Ad product entity null");
            }
        } catch (Exception ex) {
            Logger.error(TAG, "Check Data", ex);
        }
        return returnValue;
    }

    /**
     * Show and dismiss check isShowing so repeated calls do not stack or fail.
     */
    private void showLimitKindDialog() {
        if (limitKindDialog != null && !limitKindDialog.isShowing())
            limitKindDialog.show();
    }

    private void dismissLimitKindDialog() {
        if (limitKindDialog != null && limitKindDialog.isShowing())
            limitKindDialog.dismiss();
    }

    /**
     * Called from both number watchers after each reformat, so the notice follows every edit.
     */
    private void updateAdInfoVisibility() {
        if (isEstimateChanged())
            adInfoView.setVisibility(View.VISIBLE);
        else
            adInfoView.setVisibility(View.GONE);
    }

    /**
     * True only with isPhone, saved status 4 and a quantity that differs from the saved limit, or
     * an equal quantity with a differing price. adInfo is taken from the host if still null.
     * Example: saved 1000 and 5000, fields 1,000 and 6,000 give true; an empty quantity gives
     * false.
     */
    private boolean isEstimateChanged() {
        boolean returnValue = false;
        try {
            if (isPhone) {
                if (adInfo == null) {
                    adInfo = ((ComposeAdsScreen) getActivity()).adStatus;
                    if (adInfo == null)
                        return returnValue;
                }
                if (adInfo.status == 4) {
                    String quantity = quantityEdit.getText().toString().replace(",", "");
                    if (quantity != null && quantity.trim().length() != 0) {
                        if (Long.valueOf(quantity) != adInfo.settings.price.limit) {
                            returnValue = true;
                        } else {
                            String price = priceEdit.getText().toString().replace(",", "");
                            if (price != null && price.trim().length() != 0) {
                                if (Long.valueOf(price) != adInfo.settings.price.bid) {
                                    returnValue = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
        return returnValue;
    }

    /**
     * Runs for message 7004: refreshes adBuildData, adInfo and isPhone from the host and reruns
     * initData, which rebuilds the dialogs and reseeds the fields. Without host detail it only
     * logs.
     */
    public void buildLoadingDialog() {
        try {
            if (getActivity() instanceof ComposeAdsScreen) {
                adBuildData = ((ComposeAdsScreen) getActivity()).adDetail;
                adInfo = ((ComposeAdsScreen) getActivity()).adStatus;
                isPhone = ((ComposeAdsScreen) getActivity()).editMode;
                if (adBuildData != null) {
                    initData();
                } else {
                    Logger.warn(TAG, "doRenderData");
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Resolves limitKind from the saved price.type when it is not set yet, building the dialogs
     * first if the adapter does not exist, then requests a suggested price for the given quantity.
     * If no kind is found it returns without a request.
     */
    public void updatePhoneTargetEstimatePrice(int quantity) {
        try {
            if (limitKind == null) {
                if (adBuildData == null)
                    prepareData();
                else
                    Logger.warn(TAG, "[doUpdatePhoneTargetEstimatePrice #2] Ad build entity not null");
                if (limitKindAdapter == null)
                    initDialogs();
                if (adBuildData != null && limitKindAdapter != null) {
                    Logger.warn(TAG, "[doUpdatePhoneTargetEstimatePrice #2] Price type "
                            + adBuildData.ad.settings.price.type);
                    limitKind = limitKindAdapter.findItemById(adBuildData.ad.settings.price.type);
                    if (limitKind == null) {
                        Logger.warn(TAG, "[doUpdatePhoneTargetEstimatePrice #2] Current Ad limit kind null");
                        return;
                    } else
                        Logger.warn(TAG, "[doUpdatePhoneTargetEstimatePrice #2] Current Ad limit kind size"
                                + limitKindAdapter.getItemCount());
                } else
                    Logger.warn(TAG, "[doUpdatePhoneTargetEstimatePrice #2] AdBuildEntity null");
            }
            if (limitKind != null) {
                fetchSuggestPrice(limitKind.metricId, quantity);
            } else
                Logger.warn(TAG, "[DoUpdateEstimatePrice #2] Current Ad limit kind id null");
        } catch (Exception ex) {
            Logger.warn(TAG, "[DoUpdateEstimatePrice #2] " + ex);
        }
    }

    /**
     * Stores the audience estimate and requests a price for the current limit kind or, failing
     * that, for the saved price.type. When the saved type matches nothing, the estimate is not
     * stored. When the detail or adapter is missing, the estimate is stored before the request, so
     * a later limit-kind pick still uses it. Null data is ignored.
     */
    public void onEstimateReceived(AudienceEstimateEntity data) {
        try {
            if (data != null) {
                if (limitKind != null) {
                    targetingEstimate = data;
                    fetchTargetEstimatePrice(limitKind.metricId);
                    return;
                } else {
                    if (adBuildData == null)
                        prepareData();
                    if (adBuildData != null && limitKindAdapter != null) {
                        limitKind = limitKindAdapter.findItemById(adBuildData
                                .ad.settings.price.type);
                        if (limitKind != null) {
                            targetingEstimate = data;
                            fetchTargetEstimatePrice(limitKind.metricId);
                            return;
                        } else
                            Logger.warn(TAG, "Ad limit kind null");
                    } else {
                        Logger.warn(TAG, "[DoUpdateEstimatePrice #1] AdBuildEntity null");
                        targetingEstimate = data;
                        fetchTargetEstimatePrice(limitKind.metricId);
                        return;
                    }
                }
            } else
                Logger.warn(TAG, "Estimate data null");
        } catch (Exception ex) {
            Logger.warn(TAG, "[DoUpdateEstimatePrice #1] " + ex);
        }
    }

    /**
     * Reads adDetail and adStatus from the host again, which can set either back to null. isPhone
     * is left as it is.
     */
    public void prepareData() {
        try {
            if (getActivity() instanceof ComposeAdsScreen) {
                adBuildData = ((ComposeAdsScreen) getActivity()).adDetail;
                adInfo = ((ComposeAdsScreen) getActivity()).adStatus;
                if (adBuildData != null)
                    Logger.warn(TAG, "[DoPreparingData] Ad build data ready");
                else
                    Logger.warn(TAG, "[DoPreparingData] Ad build data null");
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Posts code 6005 only after validateInput has passed and written the chosen values into
     * adBuildData, so receivers see the updated detail.
     */
    public void submitAd() {
        if (validateInput())
            EventBus.getDefault().post(new TypedValue(6005));
    }
}
