/*
 * Lets the user set an ad's run dates and times, a quantity and a per-unit price, shows a running
 * cost estimate, and fetches a suggested minimum price from AdDataManager. The host
 * CreateAdsScreen supplies the product config, campaign detail and mode in onAttach and
 * onAdHidden. onCreateView binds the views, attaches the listeners and then runs initData, which
 * rebuilds the calendars, the date and time dialogs and the metric listing dialog before computing
 * the estimate. Audience data arrives through onAdClicked and starts a background suggestion
 * request whose result sets the price hint and may raise the price. onAdShown validates with
 * checkData, writes the values back into the shared campaign detail and reports through the
 * FragmentNavigator callback.
 */
package com.ralravel.zaloads.adview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.ui.base.LoadingFragment;
import com.ralravel.zaloads.callback.AdActionListener;
import com.ralravel.zaloads.callback.FragmentNavigator;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AdDetailEntity;
import com.ralravel.zaloads.entity.AudienceEstimateEntity;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.MetricConfig;
import com.ralravel.zaloads.entity.OptionItem;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.CreateAdsScreen;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.uicomponent.CustomSearchView;
import com.ralravel.zaloads.uicomponent.HalfHourTimePickerDialog;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.uicomponent.ZadPickDataView;
import com.ralravel.zaloads.uicomponent.ZadTimeView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class EstimatePriceFragment extends LoadingFragment implements AdActionListener {
  public static final String TAG = "h";

  /**
   * Backs the searchable listing dialog of MetricConfig items; picking one sets selectedLimitKind
   * and asks for a new suggested price.
   */
  private LimitKindAdapter listingAdapter;

  private ZadPickDataView startDatePicker = null;

  private ZadPickDataView endDatePicker = null;

  private HalfHourTimePickerDialog startTimePicker = null;

  private HalfHourTimePickerDialog endTimePicker = null;

  private DatePickerDialog startDateDialog = null;

  private DatePickerDialog endDateDialog = null;

  private DatePickerDialog.OnDateSetListener startDateListener = null;

  private DatePickerDialog.OnDateSetListener endDateListener = null;

  private ZadTimeView startTimeView = null;

  private ZadTimeView endTimeView = null;

  /**
   * Chosen start of the run; checkData writes it into the ad as whole seconds, so sub-second parts
   * are dropped.
   */
  private Calendar startCalendar;

  /**
   * Chosen end of the run, normally kept at second 59 and millisecond 999 of its minute so the end
   * minute is included.
   */
  private Calendar endCalendar;

  /**
   * Midnight at the start of the current day, rebuilt on every initDialogs call; it is the lower
   * bound for both date pickers and for every start and end value accepted.
   */
  private Calendar minCalendar;

  private AdCampaign productEntity = null;

  private FragmentNavigator callback = null;

  private CampaignDetail buildEntity = null;

  /**
   * Public so the host can read it; shouldShowAdInfo lazily fills it from the activity's adEntity,
   * and the offer branch of the suggestion result reads its stored bid when the price field is
   * empty.
   */
  public AdDetailEntity adBuildInfo = null;

  private ZadEditText quantityEdit = null;

  private ZadEditText priceEdit = null;

  private TextView estimatePriceView = null;

  private RecyclerView limitKindList = null;

  private LimitTypeOptionAdapter limitKindAdapter = null;

  private RecyclerView listingRecycler = null;

  private MaterialDialog listingDialog = null;

  private CustomSearchView listingSearchView = null;

  private ZadPickDataView limitKindPicker = null;

  /**
   * Audience data from the last onAdClicked; estimateSuggestPrice does nothing until this is set
   * because its totalAudience is sent with the price request.
   */
  private AudienceEstimateEntity estimateResult = null;

  /**
   * Last suggestion that passed the stale-request check. Until it is set, the price watcher does
   * not reformat or recolour typed input, and checkData falls back to the product minimum price.
   */
  private AudienceEstimateEntity suggestedEstimate = null;

  /**
   * Incremented for each suggestion request; a result whose captured id no longer matches is
   * dropped, so only the newest response is applied.
   */
  private int suggestRequestId = 0;

  /**
   * Metric chosen in the listing dialog or restored from the stored price type; checkData refuses
   * to continue while it is null.
   */
  private MetricConfig selectedLimitKind = null;

  /**
   * Option chosen in the inline limit-type list; optionId 2 makes the estimate multiply by the
   * number of run days, and checkData stores its id as the ad's limit type.
   */
  private OptionItem selectedTarget = null;

  private TextView minQuantityView = null;

  private TextView minPriceView = null;

  private TextView budgetWarningView = null;

  private TextView estimateDescView = null;

  private TextView adInfoView = null;

  /**
   * Copied from the host's isEditMode. When true, dates, quantity and price start from the stored
   * ad instead of defaults, and extra checks read buildEntity.report.
   */
  private boolean isOfferMode = false;

  /**
   * Becomes true on the first focus change of the price field, gained or lost. From then on a
   * suggestion only raises a lower price and never lowers one the user set.
   */
  private boolean isPriceEdited = false;

  /**
   * Returns a fresh instance with no arguments. All state is taken from the host activity in
   * onAttach and onAdHidden, so the host must be a CreateAdsScreen that also implements
   * FragmentNavigator.
   */
  public static Fragment buildLoadingDialog() {
    return new EstimatePriceFragment();
  }

  /**
   * Requests a suggested price for the given metric id. It needs estimateResult from onAdClicked
   * and a campaign detail, pulling the detail from the activity if the field is still null.
   * Offline it only shows a toast. The network call runs in the background task, and the result is
   * applied on the main thread in onPostExecute.
   */
  private void estimateSuggestPrice(int optionId) {
    try {
      if (estimateResult == null) {
        Logger.warn(TAG, "Cannot get targeting user");
        return;
      }
      if (buildEntity == null) {
        buildEntity = ((CreateAdsScreen) getActivity()).campaignDetail;
        if (buildEntity == null) {
          Logger.warn(TAG, "Cannot get ad build data");
          return;
        }
      }

      if (NetworkUtils.isNetworkAvailable(getActivity())) {
        // The task runs on THREAD_POOL_EXECUTOR, so overlapping requests run in parallel instead
        // of queueing. Only the most recent request sets suggestedEstimate and the price field.
        final int requestId = ++suggestRequestId;
        new AsyncTask<Void, Void, AudienceEstimateEntity>() {

          @Override
          protected void onPreExecute() {
            super.onPreExecute();
          }

          @Override
          protected AudienceEstimateEntity doInBackground(Void... param) {
            AudienceEstimateEntity response = null;
            try {
              // Any exception from the call is logged and turned into a null response, which
              // onPostExecute logs without touching the views.
              response = AdDataManager.getInstance().calculatePrice(estimateResult.totalAudience, optionId,
                  buildEntity.ad.type);
            } catch (Exception ex) {
              Logger.error(TAG, "doInBackground", ex);
            }
            return response;
          }

          @Override
          protected void onPostExecute(AudienceEstimateEntity response) {
            super.onPostExecute(response);
            if (requestId != suggestRequestId) {
              return;
            }
            try {
              if (response == null) {
                Logger.warn(TAG, "doEstimateSuggestPrice");
              } else {
                suggestedEstimate = response;
                minPriceView.setText(String.format(getString(R.string.zad__hint_input_price),
                    NumberFormatUtils.formatThousands(String.valueOf(response.suggestPrice))));
                // Re-reads the campaign detail because the field may have been cleared or replaced
                // while the request was running.
                if (buildEntity == null) {
                  buildEntity = ((CreateAdsScreen) getActivity()).campaignDetail;
                }
                if (productEntity.quality != null && buildEntity != null && buildEntity.ad != null
                    && buildEntity.ad.settings.price != null && buildEntity.ad.settings.price != null) {
                  // Fills the quantity with the stored limit only when the field is empty, so a
                  // quantity the user typed survives later suggestions.
                  if (quantityEdit.getText().toString().trim().length() == 0) {
                    quantityEdit.setText(String.valueOf(buildEntity.ad.settings.price.limit));
                  }
                  // Offer mode and the default mode use different hint strings for the same
                  // product minimum quantity.
                  if (isOfferMode) {
                    minQuantityView.setText(String.format(getString(R.string.zad__hint_min_price_1),
                        NumberFormatUtils.formatThousands(String.valueOf(productEntity.quality.min))));
                  } else {
                    minQuantityView.setText(String.format(getString(R.string.zad__hint_min_price),
                        NumberFormatUtils.formatThousands(String.valueOf(productEntity.quality.min))));
                  }
                }
                // Price policy has three branches. Once the user has touched the field, the price
                // is raised only when it is below the suggestion. In offer mode an empty or zero
                // field first falls back to the stored bid, then the larger of that and the
                // suggestion is shown. Example: a stored bid of 800 with a suggestion of 1000
                // shows 1000, and a stored bid of 1200 keeps 1200. Otherwise the suggestion always
                // replaces the field.
                if (isPriceEdited) {
                  // Commas are stripped so text already formatted by the price watcher parses back
                  // to a number; an empty field counts as 0.
                  String originString = priceEdit.getText().toString().trim().replace(",", "");
                  if (originString.length() == 0) {
                    originString = "0";
                  }
                  Long originPrice = Long.valueOf(originString);
                  if (originPrice < response.suggestPrice) {
                    priceEdit.setText(String.valueOf(response.suggestPrice));
                  }
                } else if (isOfferMode) {
                  String originString = priceEdit.getText().toString().trim().replace(",", "");
                  if (originString.length() == 0) {
                    originString = "0";
                  }
                  Long originPrice = Long.valueOf(originString);
                  if (originPrice == 0) {
                    originPrice = adBuildInfo.settings.price.bid;
                  }
                  if (originPrice < response.suggestPrice) {
                    priceEdit.setText(String.valueOf(response.suggestPrice));
                  } else {
                    priceEdit.setText(String.valueOf(originPrice));
                  }
                } else {
                  // Setting the text fires the price watcher, which reformats the value and
                  // recomputes the estimate.
                  priceEdit.setText(String.valueOf(response.suggestPrice));
                }
              }
            } catch (Exception ex) {
              Logger.error(TAG, "doEstimateSuggestPrice", ex);
            }
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        ToastUtils.show(R.string.zad__mess_no_connection_1);
      }
    } catch (Exception ex) {
      Logger.error(TAG, "doEstimateSuggestPrice", ex);
    }
  }

  /**
   * Looks up every view in contentView, so it must run after inflation and before initListeners
   * and initData, which use these fields without null checks on the views.
   */
  private void bindViews() {
    adInfoView = (TextView) contentView.findViewById(R.id.zad__fvl_tv_ad_info);
    startDatePicker =
        (ZadPickDataView) contentView.findViewById(R.id.zad__fvl_pdv_start_date);
    endDatePicker =
        (ZadPickDataView) contentView.findViewById(R.id.zad__fvl_pdv_end_date);
    startTimeView =
        (ZadTimeView) contentView.findViewById(R.id.zad__fvl_ztv_start_time);
    endTimeView =
        (ZadTimeView) contentView.findViewById(R.id.zad__fvl_ztv_end_time);

    quantityEdit = (ZadEditText) contentView.findViewById(R.id.zad__etf_et_number);
    priceEdit = (ZadEditText) contentView.findViewById(R.id.zad__etf_et_price_per_click);
    estimatePriceView = (TextView) contentView.findViewById(R.id.zad__etf_tv_estimate_price);
    limitKindList = (RecyclerView) contentView.findViewById(R.id.zad__etf_rv_data_list);
    // The inline limit-type list gets its adapter here, before initListeners registers the click
    // listener on it.
    limitKindAdapter = new LimitTypeOptionAdapter(getActivity());
    limitKindList.setLayoutManager(new LinearLayoutManager(getActivity()));
    limitKindList.setHasFixedSize(true);
    limitKindList.setAdapter(limitKindAdapter);
    limitKindPicker = (ZadPickDataView) contentView.findViewById(R.id.zad__etf_pdv_limit_kind);
    estimateDescView =
        (TextView) contentView.findViewById(R.id.zad__etf_tv_estimate_price_desc);
    minQuantityView =
        (TextView) contentView.findViewById(R.id.zad__etf_tv_min_number);
    minPriceView =
        (TextView) contentView.findViewById(R.id.zad__etf_tv_min_price);
    budgetWarningView =
        (TextView) contentView.findViewById(R.id.zad__etf_tv_estimate_price_info);
    if (productEntity != null) {
      if (productEntity.limitType != null &&
          productEntity.limitType.items != null && productEntity.limitType.items.size() != 0) {
        // Seeds the options from the product config and takes the adapter's initial selection, so
        // refreshEstimatePrice knows whether to count days before the user picks anything.
        limitKindAdapter.setData(productEntity.limitType.items);
        selectedTarget = limitKindAdapter.getSelectedType();
      }
      // The start and end time views are shown or hidden only when the product config describes
      // them; otherwise the layout's visibility stays.
      if (productEntity.startTime != null) {
        if (productEntity.startTime.enabled) {
          startTimeView.setVisibility(View.VISIBLE);
        } else {
          startTimeView.setVisibility(View.GONE);
        }
      }
      if (productEntity.endTime != null) {
        if (productEntity.endTime.enabled) {
          endTimeView.setVisibility(View.VISIBLE);
        } else {
          endTimeView.setVisibility(View.GONE);
        }
      }
      if (getActivity() instanceof CreateAdsScreen) {
        // When the host's isPublished flag is false, the price starts at the product minimum bid
        // and the hint shows that same minimum.
        if (!((CreateAdsScreen) getActivity()).isPublished) {
          minPriceView.setText(String.format(getString(R.string.zad__hint_input_price),
              NumberFormatUtils.formatThousands(String.valueOf(productEntity.bidPrice.min))));
          priceEdit.setText(String.valueOf(productEntity.bidPrice.min));
        }
      }
    }
  }

  /**
   * Wires clicks and text edits to the dialogs and the estimate. The date and time dialogs are
   * built later by initDialogs, so every click handler checks for null and does nothing if
   * building failed.
   */
  private void initListeners() {
    try {
      startDatePicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
        @Override
        public void onPickDataClick(View view) {
          if (startDateDialog != null) {
            startDateDialog.show();
          }
        }
      });
      endDatePicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
        @Override
        public void onPickDataClick(View view) {
          if (endDateDialog != null) {
            endDateDialog.show();
          }
        }
      });
      startTimeView.setOnClickListener(new ZadTimeView.TimeClickListener() {
        @Override
        public void onTimeViewClick(View view) {
          if (startTimePicker != null) {
            startTimePicker.show();
          }
        }
      });
      endTimeView.setOnClickListener(new ZadTimeView.TimeClickListener() {
        @Override
        public void onTimeViewClick(View view) {
          if (endTimePicker != null) {
            endTimePicker.show();
          }
        }
      });
      // Reformats the quantity as it is typed, colours the minimum-quantity hint when the value is
      // out of range, and recomputes the estimate.
      quantityEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          try {
            // The watcher detaches itself before calling setText and reattaches on every exit
            // path; otherwise the setText below would re-enter onTextChanged without end.
            quantityEdit.removeTextChangedListener(this);
            if (productEntity == null) {
              Logger.error(TAG, "Ad product entity null");
              quantityEdit.addTextChangedListener(this);
              return;
            }
            String data = s.toString().replace(",", "");
            if (data.length() == 0) {
              data = "0";
            }
            // A non-numeric value throws here; the catch logs it and reattaches the watcher,
            // leaving the text unformatted.
            Long inputData = Long.parseLong(data);
            if (inputData > productEntity.quality.max) {
              minQuantityView.setTextColor(ContextCompat.getColor(getActivity(),
                  R.color.zad__default_text_highlight_color));
            } else if (inputData < productEntity.quality.min) {
              minQuantityView.setTextColor(ContextCompat.getColor(getActivity(),
                  R.color.zad__default_text_highlight_color));
            } else if (isOfferMode && buildEntity.report != null && buildEntity.report.size() > 1) {
              if (inputData < (50 + buildEntity.report.get(1))) {
                minQuantityView.setTextColor(ContextCompat.getColor(getActivity(),
                    R.color.zad__default_text_highlight_color));
              } else {
                minQuantityView.setTextColor(ContextCompat.getColor(getActivity(),
                    R.color.zad__default_text_color));
              }
            } else {
              minQuantityView.setTextColor(ContextCompat.getColor(getActivity(),
                  R.color.zad__default_text_color));
            }
            quantityEdit.setText(NumberFormatUtils.formatThousands(data));
            // Moves the cursor to the end because replacing the text with the formatted value
            // would otherwise reset the cursor position.
            quantityEdit.setSelection(quantityEdit.getText().length());
            // Runs while the watcher is still detached, so reading the field inside it causes no
            // re-entry.
            updateAdInfoVisibility();
            quantityEdit.addTextChangedListener(this);
            refreshEstimatePrice();
          } catch (Exception ex) {
            Logger.error(TAG, "mEtQuantity", ex);
            quantityEdit.addTextChangedListener(this);
          }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
      });
      priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (!isPriceEdited) {
            isPriceEdited = true;
          }
        }
      });
      // Same pattern as the quantity watcher, checking the price against the product maximum and
      // the latest suggestion rather than the product minimum.
      priceEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          try {
            priceEdit.removeTextChangedListener(this);
            if (productEntity == null) {
              Logger.error(TAG, "Ad product entity null");
              priceEdit.addTextChangedListener(this);
              return;
            }
            // Before any suggestion has arrived, typed prices are neither reformatted nor checked,
            // and the estimate is not refreshed from this watcher.
            if (suggestedEstimate == null) {
              Logger.error(TAG, "Estimate audience entity null");
              priceEdit.addTextChangedListener(this);
              return;
            }
            String data = s.toString().replace(",", "");
            if (data.length() == 0) {
              data = "0";
            }
            Long inputData = Long.parseLong(data);
            if (inputData > productEntity.bidPrice.max) {
              minPriceView.setTextColor(ContextCompat.getColor(getActivity(),
                  R.color.zad__default_text_highlight_color));
            } else if (inputData < suggestedEstimate.suggestPrice) {
              minPriceView.setTextColor(ContextCompat.getColor(getActivity(),
                  R.color.zad__default_text_highlight_color));
            } else {
              minPriceView.setTextColor(ContextCompat.getColor(getActivity(),
                  R.color.zad__default_text_color));
            }
            priceEdit.setText(NumberFormatUtils.formatThousands(data));
            priceEdit.setSelection(priceEdit.getText().length());
            updateAdInfoVisibility();
            priceEdit.addTextChangedListener(this);
            refreshEstimatePrice();
          } catch (Exception ex) {
            Logger.error(TAG, "mEtPrice", ex);
            priceEdit.addTextChangedListener(this);
          }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
      });
      // A new option can change whether the run length counts, so the estimate is recomputed at
      // once.
      limitKindAdapter.setOnItemClickListener(new ValueChangedListener() {
        @Override
        public void onValueChanged(int position, Object data) {
          OptionItem item = (OptionItem) data;
          if (item != null) {
            selectedTarget = item;
            refreshEstimatePrice();
          }
        }
      });
    } catch (Exception ex) {
      Logger.warn(TAG, "initListeners" + ex);
    }
  }

  /**
   * Rebuilds the calendars and dialogs through initDialogs and then applies the mode-specific
   * hints, control locks and starting values. It runs from onCreateView, from onAdHidden and from
   * onAdClicked when the campaign detail is missing. Each call resets dates, quantity and price to
   * their stored or default values, so edits not yet saved by checkData are replaced.
   */
  private void initData() {
    try {
      initDialogs();
      if (productEntity == null) {
        Logger.warn(TAG, "Ad product build item is null");
        return;
      }
      // Offer mode reads buildEntity.ad directly, so a missing campaign detail throws here and the
      // catch ends initData before the estimate is computed.
      if (isOfferMode) {
        minQuantityView.setText(String.format(getString(R.string.zad__hint_min_price_1),
            NumberFormatUtils.formatThousands(String.valueOf(productEntity.quality.min))));
        // update ad limit kind
        int optimizeId = buildEntity.ad.settings.price.limitType;
        if (limitKindAdapter != null) {
          // Restores the limit type saved on the ad, so the inline list shows the stored choice
          // instead of the adapter's default.
          limitKindAdapter.setSelectedById(optimizeId);
          selectedTarget = limitKindAdapter.getSelectedType();
        }

        // Locking applies only to an ad that already has a non-zero id. Each listed status
        // disables the limit-kind picker and list, and some of them also lock the start date. Any
        // other status re-enables the start date and the picker.
        if (buildEntity.ad.adId != 0) {
          switch (buildEntity.ad.status) {
            case 6:
            case 4:
            case 10:
              startDatePicker.setViewEnable(false);
              limitKindPicker.setViewEnable(false);
              limitKindAdapter.setClickable(false);
              limitKindList.setBackgroundColor(
                  ContextCompat.getColor(getActivity(), R.color.zad__divider_2));
              break;
            case 1:
            case 0:
              limitKindPicker.setViewEnable(false);
              limitKindAdapter.setClickable(false);
              limitKindList.setBackgroundColor(
                  ContextCompat.getColor(getActivity(), R.color.zad__divider_2));
              break;
            default:
              startDatePicker.setViewEnable(true);
              limitKindPicker.setViewEnable(true);
              break;
          }
        } else {
          startDatePicker.setViewEnable(true);
          limitKindPicker.setViewEnable(true);
        }

      } else {
        minQuantityView.setText(String.format(getString(R.string.zad__hint_min_price),
            NumberFormatUtils.formatThousands(String.valueOf(productEntity.quality.min))));
        // Outside offer mode the limit-kind picker is usable only for the listed statuses and only
        // when the product marks the limit kind editable. This runs after initDialogs, so it
        // overrides the enable state that initDialogs set from the item count.
        if ((buildEntity.ad.status == -1 || buildEntity.ad.status == 0 || buildEntity.ad.status == 1
            || buildEntity.ad.status == 2 || buildEntity.ad.status == 3)
            && productEntity.limitKind.editable) {
          limitKindPicker.setViewEnable(true);
        } else {
          limitKindPicker.setViewEnable(false);
        }
      }
      // When isPublished is false, the stored quantity and bid (offer mode) or the product minimum
      // bid fill the fields. Each setText fires its watcher, which can reformat the value and
      // recompute the estimate.
      if (!((CreateAdsScreen) getActivity()).isPublished && productEntity != null) {
        quantityEdit.setText(String.valueOf(buildEntity.ad.settings.price.limit));
        minPriceView.setText(String.format(getString(R.string.zad__hint_input_price),
            NumberFormatUtils.formatThousands(String.valueOf(productEntity.bidPrice.min))));
        if (isOfferMode) {
          priceEdit.setText(
              NumberFormatUtils.formatThousands(String.valueOf(buildEntity.ad.settings.price.bid)));
        } else {
          priceEdit.setText(String.valueOf(productEntity.bidPrice.min));
        }
      }
      // Runs once more at the end so the estimate reflects the final calendars and fields even if
      // no watcher fired.
      refreshEstimatePrice();
    } catch (Exception ex) {
      Logger.warn(TAG, "initData " + ex);
    }
  }

  /**
   * Shows quantity × price × days, where days is 1 unless the selected option id is 2. In that
   * case it is one plus the whole days between start and end. Example: start at 00:00 on day 1 and
   * end at 23:59:59.999 on day 3 gives 2 whole days, so days is 3, and a quantity of 1000 at a
   * price of 500 estimates 1,500,000. It also toggles the budget warning.
   */
  private void refreshEstimatePrice() {
    try {
      long days = 1;

      if (selectedTarget != null) {
        switch (selectedTarget.optionId) {
          case 2: {
            if (startCalendar != null && endCalendar != null) {
              long diff = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
              days = 1 + TimeUnit.MILLISECONDS.toDays(diff);
            }
            break;
          }
        }
      }
      String quantity = quantityEdit.getText().toString().trim().toString().replace(",", "");
      String price = priceEdit.getText().toString().trim().toString().replace(",", "");
      // Either field being empty leaves the previous estimate text on screen instead of showing
      // zero.
      if (quantity == null || quantity.trim().length() == 0 || price == null
          || price.trim().length() == 0) {
        Logger.error(TAG, "Data not ready for estimate price");
        return;
      }
      Long estimatePrice = Long.valueOf(quantity) * Long.valueOf(price) * days;
      // In offer mode, when the first report entry is positive, that entry is shown next to the
      // estimate through a two-argument string.
      if (isOfferMode
          && buildEntity.report != null
          && buildEntity.report.size() != 0
          && buildEntity.report.get(0) > 0) {
        // Html.fromHtml with a flags argument exists only from API 24 (N), so older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price_1),
              NumberFormatUtils.formatThousands(String.valueOf(estimatePrice)),
              NumberFormatUtils.formatThousands(String.valueOf(buildEntity.report.get(0)))), Html.FROM_HTML_MODE_LEGACY));
        } else {
          estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price_1),
              NumberFormatUtils.formatThousands(String.valueOf(estimatePrice)),
              NumberFormatUtils.formatThousands(String.valueOf(buildEntity.report.get(0))))));
        }
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price),
              NumberFormatUtils.formatThousands(String.valueOf(estimatePrice))), Html.FROM_HTML_MODE_LEGACY));
        } else {
          estimatePriceView.setText(Html.fromHtml(String.format(getString(R.string.zad__estimate_price),
              NumberFormatUtils.formatThousands(String.valueOf(estimatePrice)))));
        }
      }
      // The warning appears only when the cached profile has a parseable budget below the
      // estimate. Example: a budget of 1,000,000 against an estimate of 1,500,000 shows it. A
      // missing or empty budget leaves the warning as it was, and an unparseable one is only
      // logged.
      AccountInfo profile = UserProfileManager.getInstance().getCachedUserProfile();
      if (profile != null) {
        String strBudget = profile.getBudget();
        if (strBudget != null && strBudget.trim().length() != 0) {
          try {
            long budget = Long.parseLong(strBudget);
            if (budget < estimatePrice) {
              budgetWarningView.setVisibility(View.VISIBLE);
            } else {
              budgetWarningView.setVisibility(View.GONE);
            }
          } catch (Exception ex) {
            Logger.warn(TAG, "Budget null");
          }
        }
      }
    } catch (Exception ex) {
      Logger.error(TAG, "initEstimatePrice", ex);
    }
  }

  /**
   * Builds the start and end calendars, the two date dialogs and two half-hour time dialogs, and
   * the metric listing dialog, and sets the initial texts. Earlier dialogs and calendars are
   * replaced on every call. A failure part way is logged, which can leave some dialogs null; the
   * click handlers in initListeners allow for that.
   */
  private void initDialogs() {
    try {
      // Handles a picked start date. A candidate calendar takes the picked day and a time of day
      // chosen by ad type. It is rejected with a toast if it falls before today's midnight;
      // otherwise only the year, month and day of startCalendar change, so its hour and minute are
      // kept.
      startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
          if (startDatePicker != null && endCalendar != null) {
            Calendar cal = DateUtils.newVietnamCalendar();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // For offer ads the candidate keeps the current start hour and minute, so the check
            // compares the real start moment; standard ads compare the day at midnight.
            if (getActivity() instanceof CreateAdsScreen && startCalendar != null) {
              switch (((CreateAdsScreen) getActivity()).adType) {
                case OFFER: {
                  cal.set(Calendar.HOUR_OF_DAY, startCalendar.get(Calendar.HOUR_OF_DAY));
                  cal.set(Calendar.MINUTE, startCalendar.get(Calendar.MINUTE));
                  cal.set(Calendar.SECOND, 0);
                  cal.set(Calendar.MILLISECOND, 0);
                  break;
                }
                case STANDARD: {
                  cal.set(Calendar.HOUR_OF_DAY, 0);
                  cal.set(Calendar.MINUTE, 0);
                  cal.set(Calendar.SECOND, 0);
                  cal.set(Calendar.MILLISECOND, 0);
                }
                default:
                  break;
              }
            }
            if (cal.before(minCalendar)) {
              ToastUtils.show(R.string.zad__mess_start_date_invalid);
              return;
            }
            startDatePicker.setText(
                String.format(getString(R.string.zad__date_format), dayOfMonth, monthOfYear + 1, year));
            startCalendar.set(Calendar.YEAR, year);
            startCalendar.set(Calendar.MONTH, monthOfYear);
            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            refreshEstimatePrice();
          }
        }
      };
      // Mirror of the start listener for the end date. It rejects only days before today's
      // midnight; ordering against the start is left to checkData.
      endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
          if (endDatePicker != null && startCalendar != null) {
            Calendar cal = DateUtils.newVietnamCalendar();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if (getActivity() instanceof CreateAdsScreen && startCalendar != null) {
              switch (((CreateAdsScreen) getActivity()).adType) {
                case OFFER: {
                  cal.set(Calendar.HOUR_OF_DAY, endCalendar.get(Calendar.HOUR_OF_DAY));
                  cal.set(Calendar.MINUTE, endCalendar.get(Calendar.MINUTE));
                  cal.set(Calendar.SECOND, 59);
                  cal.set(Calendar.MILLISECOND, 999);
                  break;
                }
                case STANDARD: {
                  cal.set(Calendar.HOUR_OF_DAY, 23);
                  cal.set(Calendar.MINUTE, 59);
                  cal.set(Calendar.SECOND, 59);
                  cal.set(Calendar.MILLISECOND, 999);
                }
                default:
                  break;
              }
            }
            if (cal.before(minCalendar)) {
              ToastUtils.show(R.string.zad__mess_invalid_pick_date_range);
              return;
            }
            endDatePicker.setText(
                String.format(getString(R.string.zad__date_format), dayOfMonth, monthOfYear + 1, year));
            endCalendar.set(Calendar.YEAR, year);
            endCalendar.set(Calendar.MONTH, monthOfYear);
            endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            refreshEstimatePrice();
          }
        }
      };
      // Floor for all date checks: the day from newVietnamCalendar at 00:00:00.000.
      minCalendar = DateUtils.newVietnamCalendar();
      minCalendar.set(Calendar.HOUR_OF_DAY, 0);
      minCalendar.set(Calendar.MINUTE, 0);
      minCalendar.set(Calendar.SECOND, 0);
      minCalendar.set(Calendar.MILLISECOND, 0);

      startCalendar = DateUtils.newVietnamCalendar();
      endCalendar = DateUtils.newVietnamCalendar();
      // Offer mode restores the stored run, whose dates are kept in seconds and so are multiplied
      // by 1000; otherwise the run defaults to two days after the start day.
      if (isOfferMode) {
        if (buildEntity == null || buildEntity.ad == null) {
          buildEntity = ((CreateAdsScreen) getActivity()).campaignDetail;
        }
        startCalendar = DateUtils.calendarFromMillis(buildEntity.ad.startDate * 1000L);
        endCalendar = DateUtils.calendarFromMillis(buildEntity.ad.endDate * 1000L);
      } else {
        endCalendar.add(Calendar.DATE, 2);
      }
      switch (((CreateAdsScreen) getActivity()).adType) {
        // Rounding examples: 10:45 becomes 11:00, 10:10 becomes 10:30 and 10:00 stays; the end is
        // placed at 23:30:59 on its day.
        case OFFER: {
          // Round the start time up to the next half hour
          int currentMinute = startCalendar.get(Calendar.MINUTE);
          int updatedMinute = 0;
          if (currentMinute > 30) {
            startCalendar.add(Calendar.HOUR_OF_DAY, 1);
            startCalendar.set(Calendar.HOUR_OF_DAY, startCalendar.get(Calendar.HOUR_OF_DAY));
          } else if (currentMinute > 0 && currentMinute <= 30) {
            updatedMinute = 30;
          } else if (currentMinute == 0) {
            updatedMinute = 0;
          }
          startCalendar.set(Calendar.MINUTE, updatedMinute);
          startCalendar.set(Calendar.SECOND, 0);
          startCalendar.set(Calendar.MILLISECOND, 0);
          endCalendar.set(Calendar.HOUR_OF_DAY, 23);
          endCalendar.set(Calendar.MINUTE, 30);
          endCalendar.set(Calendar.SECOND, 59);
          break;
        }
        // Non-offer ads span whole days, from midnight on the start day to the last second of the
        // end day.
        default: {
          startCalendar.set(Calendar.HOUR_OF_DAY, 0);
          startCalendar.set(Calendar.MINUTE, 0);
          startCalendar.set(Calendar.SECOND, 0);
          startCalendar.set(Calendar.MILLISECOND, 0);
          endCalendar.set(Calendar.HOUR_OF_DAY, 23);
          endCalendar.set(Calendar.MINUTE, 59);
          endCalendar.set(Calendar.SECOND, 59);
          break;
        }
      }
      // Neither branch sets the end milliseconds, so it is done once here to keep the end at 999.
      endCalendar.set(Calendar.MILLISECOND, 999);
      startDateDialog = new DatePickerDialog(
          getActivity(), startDateListener,
          startCalendar.get(Calendar.YEAR),
          startCalendar.get(Calendar.MONTH),
          startCalendar.get(Calendar.DAY_OF_MONTH));
      // The picker widgets also block days before today's midnight; the listeners repeat the check
      // for the time of day they add.
      startDateDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
      endDateDialog = new DatePickerDialog(
          getActivity(), endDateListener,
          endCalendar.get(Calendar.YEAR),
          endCalendar.get(Calendar.MONTH),
          endCalendar.get(Calendar.DAY_OF_MONTH));
      endDateDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());

      startDatePicker.setText(String.format(getString(R.string.zad__date_format),
          startCalendar.get(Calendar.DAY_OF_MONTH),
          startCalendar.get(Calendar.MONTH) + 1,
          startCalendar.get(Calendar.YEAR)));
      endDatePicker.setText(String.format(getString(R.string.zad__date_format),
          endCalendar.get(Calendar.DAY_OF_MONTH),
          endCalendar.get(Calendar.MONTH) + 1,
          endCalendar.get(Calendar.YEAR)));
      // Round dialog initialize
      listingDialog = new MaterialDialog.Builder(getActivity())
          .customView(R.layout.zad__custom_listing_dialog_layout, false).build();
      View dialogView = listingDialog.getCustomView();
      listingSearchView = (CustomSearchView) dialogView
          .findViewById(R.id.zad__csv_search_view);
      listingSearchView.setHint(R.string.zad__hint_input_button);
      listingSearchView.setVisibility(View.GONE);
      listingRecycler = (RecyclerView) dialogView.findViewById(R.id.zad__csv_rv_round_list);
      listingRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
      listingRecycler.addItemDecoration(
          new DividerItemDecoration(
              getActivity(), DividerItemDecoration.VERTICAL));
      listingAdapter = new LimitKindAdapter(getActivity());
      listingAdapter.setOnItemClickListener(new ValueChangedListener() {
        @Override
        public void onValueChanged(int position, Object data) {
          try {
            MetricConfig metric = (MetricConfig) data;
            if (metric != null) {
              limitKindPicker.setText(metric.displayName);
              estimateDescView.setText(metric.unit);
              dismissListingDialog();
              selectedLimitKind = metric;
              if (callback != null) {
                callback.onTabSelected(selectedLimitKind.metricId,
                    EstimatePriceFragment.this);
              }
              estimateSuggestPrice(selectedLimitKind.metricId);
            }
          } catch (Exception ex) {
            Logger.warn(TAG, "initDialog " + ex);
          }
        }
      });
      listingSearchView.setOnTextChangeListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          listingAdapter.filter(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
      });

      listingRecycler.setAdapter(listingAdapter);
      // The first metric is the default choice. The picker opens the dialog only when there is
      // more than one metric; with a single one it is disabled because there is nothing to choose.
      if (productEntity != null && productEntity.limitKind != null &&
          productEntity.limitKind.items != null && productEntity.limitKind.items.size() != 0) {
        listingAdapter.setData(productEntity.limitKind.items);
        selectedLimitKind = productEntity.limitKind.items.get(0);
        if (listingAdapter.getItemCount() > 1) {
          limitKindPicker.setViewEnable(true);
          limitKindPicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
              showListingDialog();
            }
          });
        } else {
          limitKindPicker.setViewEnable(false);
        }
        // In offer mode the stored price type replaces the default; if the adapter finds no match,
        // selectedLimitKind is left null and the label and callback below are skipped.
        if (isOfferMode) {
          if (buildEntity == null || buildEntity.ad == null || buildEntity.ad.settings.price == null) {
            buildEntity = ((CreateAdsScreen) getActivity()).campaignDetail;
          }
          if (buildEntity != null) {
            selectedLimitKind = listingAdapter.findItemById(buildEntity.ad.settings.price.type);
          } else {
            Logger.warn(TAG, "Ad build entity null");
          }
        }
        if (selectedLimitKind != null) {
          limitKindPicker.setText(selectedLimitKind.displayName);
          estimateDescView.setText(selectedLimitKind.unit);
          if (callback != null) {
            callback.onTabSelected(selectedLimitKind.metricId, this);
          }
        }
      }

      // Offer mode shows the stored start and end times of day; otherwise the times come from the
      // freshly built calendars.
      if (isOfferMode) {
        if (buildEntity == null) {
          Logger.error(TAG, "Retry get ad build info");
          buildEntity = ((CreateAdsScreen) getActivity()).campaignDetail;
          if (buildEntity == null) {
            Logger.error(TAG, "Retry get ad build info null");
          } else {
            startTimeView.setText(DateUtils.formatTimeOfDay(buildEntity.ad.startDate));
            endTimeView.setText(DateUtils.formatTimeOfDay(buildEntity.ad.endDate));
          }
        } else {
          startTimeView.setText(DateUtils.formatTimeOfDay(buildEntity.ad.startDate));
          endTimeView.setText(DateUtils.formatTimeOfDay(buildEntity.ad.endDate));
        }
      } else {
        startTimeView.setText(DateUtils.formatTime(startCalendar));
        endTimeView.setText(DateUtils.formatTime(endCalendar));
      }

      // The initial hour and minute come from minCalendar when the dialog is built, which is
      // midnight at that point. The listener compares against a copy of minCalendar moved to the
      // current time of day, so a start time earlier than now on today's date is rejected.
      startTimePicker = new HalfHourTimePickerDialog(getActivity(),
          new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
              Calendar cal = DateUtils.newVietnamCalendar();
              Calendar nowCalendar = (Calendar) minCalendar.clone();
              nowCalendar.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
              nowCalendar.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
              nowCalendar.set(Calendar.SECOND, cal.get(Calendar.SECOND));
              nowCalendar.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));

              cal.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
              cal.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
              cal.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
              cal.set(Calendar.HOUR_OF_DAY, hours);
              int updatedMinute = 30;
              if (minutes > 30) {
                cal.add(Calendar.HOUR_OF_DAY, 1);
                updatedMinute = 0;
              } else if (minutes > 0 && minutes <= 30) {
                updatedMinute = 30;
              } else {
                updatedMinute = minutes == 0 ? 0 : minutes;
              }
              cal.set(Calendar.MINUTE, updatedMinute);
              cal.set(Calendar.SECOND, 0);
              cal.set(Calendar.MILLISECOND, 0);
              // Compares against now on the same day as minCalendar; a start on a later day always
              // passes because the candidate takes startCalendar's date.
              if (cal.before(nowCalendar)) {
                ToastUtils.show(R.string.zad__mess_start_date_invalid_1);
                return;
              }
              startCalendar.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
              startCalendar.set(Calendar.MINUTE, updatedMinute);
              startTimeView.setText(DateUtils.formatTime(startCalendar));
            }
          }, minCalendar.get(Calendar.HOUR_OF_DAY), minCalendar.get(Calendar.MINUTE), true);
      endTimePicker = new HalfHourTimePickerDialog(getActivity(),
          new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
              // Rounds like the start picker but keeps the end at second 59 and millisecond 999.
              // It rejects only times before today's midnight, so a wrong order against the start
              // is caught by checkData instead.
              Calendar cal = DateUtils.newVietnamCalendar();
              cal.set(Calendar.YEAR, endCalendar.get(Calendar.YEAR));
              cal.set(Calendar.MONTH, endCalendar.get(Calendar.MONTH));
              cal.set(Calendar.DAY_OF_MONTH, endCalendar.get(Calendar.DAY_OF_MONTH));
              cal.set(Calendar.HOUR_OF_DAY, hours);
              int updatedMinute = 0;
              if (minutes > 30) {
                cal.add(Calendar.HOUR_OF_DAY, 1);
              } else if (minutes > 0 && minutes <= 30) {
                updatedMinute = 30;
              } else {
                updatedMinute = minutes == 0 ? 0 : minutes;
              }
              cal.set(Calendar.MINUTE, updatedMinute);
              cal.set(Calendar.SECOND, 59);
              cal.set(Calendar.MILLISECOND, 999);
              if (cal.before(minCalendar)) {
                ToastUtils.show(R.string.zad__mess_start_vs_end_date_invalid_2);
                return;
              }
              endCalendar.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
              endCalendar.set(Calendar.MINUTE, updatedMinute);
              endTimeView.setText(DateUtils.formatTime(endCalendar));
            }
          }, minCalendar.get(Calendar.HOUR_OF_DAY), minCalendar.get(Calendar.MINUTE), true);

    } catch (Exception ex) {
      Logger.warn(TAG, "Init dialog error " + ex.toString());
    }
  }

  /**
   * Validates in a fixed order and stops at the first failure with a toast: date order, minimum
   * offer run length, quantity range, the offer quantity floor, a selected metric, then the price
   * range. Only when every check passes does it write start, end, quantity, bid, limit type and
   * price type into the campaign detail. Any exception returns false, so onAdShown reports
   * nothing.
   */
  private boolean checkData() {
    try {
      // Outside offer mode the start may not fall before today's midnight; offer ads may keep a
      // start that has already passed.
      if (!isOfferMode && startCalendar.before(minCalendar)) {
        ToastUtils.show(R.string.zad__mess_start_date_invalid);
        return false;
      } else if (endCalendar.before(minCalendar)) {
        ToastUtils.show(R.string.zad__mess_invalid_pick_date_range);
        return false;
      } else if (endCalendar.before(startCalendar)) {
        ToastUtils.show(R.string.zad__mess_start_vs_end_date_invalid_1);
        return false;
      }
      switch (((CreateAdsScreen) getActivity()).adType) {
        case OFFER: {
          // Offer ads must run for at least half an hour
          if ((startCalendar.getTimeInMillis() + 30 * 60 * 1000L) > endCalendar.getTimeInMillis()) {
            ToastUtils.show(R.string.zad__mess_start_vs_end_date_invalid_3);
            return false;
          }
        }
        default:
          break;
      }
      if (productEntity == null) {
        Logger.error(TAG, "Ad product entity null");
        return false;
      }
      String strQuantity = quantityEdit.getText().toString().trim().replace(",", "");
      String strPrice = priceEdit.getText().toString().trim().replace(",", "");
      // An empty field is checked as 0, so it fails whenever the product minimum is above 0.
      if (strQuantity.length() == 0) {
        strQuantity = "0";
      }
      if (strPrice.length() == 0) {
        strPrice = "0";
      }
      Long quantity = Long.valueOf(strQuantity);
      if (quantity > productEntity.quality.max || quantity < productEntity.quality.min) {
        ToastUtils.show(String.format(getString(R.string.zad__mess_ad_quantity_invalid),
            productEntity.quality.min, productEntity.quality.max));
        return false;
      }
      // Applies the same floor of 50 above the second report entry that the quantity watcher
      // highlights, reusing the product-range message.
      if (isOfferMode && buildEntity.report != null && buildEntity.report.size() > 1) {
        if (quantity < 50 + buildEntity.report.get(1)) {
          ToastUtils.show(String.format(getString(R.string.zad__mess_ad_quantity_invalid),
              productEntity.quality.min, productEntity.quality.max));
          return false;
        }
      }
      if (selectedLimitKind == null) {
        ToastUtils.show(R.string.zad__mess_ad_limit_kind_invalid);
        return false;
      }
      Long price = Long.valueOf(strPrice);
      if (getActivity() instanceof CreateAdsScreen) {
        // With suggestions off, the price must lie within the product's min and max. With
        // suggestions on, it must lie between the suggested price, or the product min until one
        // arrives, and the product max.
        if (!((CreateAdsScreen) getActivity()).isPublished) {
          if (price > productEntity.bidPrice.max || price < productEntity.bidPrice.min) {
            ToastUtils.show(String.format(getString(R.string.zad__mess_ad_price_invalid),
                NumberFormatUtils.formatThousands(String.valueOf(productEntity.bidPrice.min)),
                NumberFormatUtils.formatThousands(String.valueOf(productEntity.bidPrice.max))));
            return false;
          }
        } else {
          long minPrice = suggestedEstimate != null
              ? suggestedEstimate.suggestPrice : productEntity.bidPrice.min;
          if (price > productEntity.bidPrice.max || price < minPrice) {
            ToastUtils.show(String.format(getString(R.string.zad__mess_ad_price_invalid),
                NumberFormatUtils.formatThousands(String.valueOf(minPrice)),
                NumberFormatUtils.formatThousands(String.valueOf(productEntity.bidPrice.max))));
            return false;
          }
        }
      }
      if (buildEntity == null && buildEntity == null) {
        Logger.error(TAG, "Ad build entity null");
        return false;
      }
      // Dates are stored as whole seconds, matching the multiplication by 1000 when initDialogs
      // reads them back.
      buildEntity.ad.startDate = startCalendar.getTimeInMillis() / 1000;
      buildEntity.ad.endDate = endCalendar.getTimeInMillis() / 1000;
      buildEntity.ad.settings.price.limit = quantity;
      buildEntity.ad.settings.price.bid = price;
      if (selectedTarget != null) {
        buildEntity.ad.settings.price.limitType = selectedTarget.optionId;
      }
      buildEntity.ad.settings.price.type = selectedLimitKind.metricId;
    } catch (Exception ex) {
      Logger.error(TAG, "Check Data", ex);
      return false;
    }
    return true;
  }

  /**
   * Both helpers check the showing state first, so repeated calls do not show or dismiss the
   * dialog twice.
   */
  private void showListingDialog() {
    if (listingDialog != null && !listingDialog.isShowing()) {
      listingDialog.show();
    }
  }

  private void dismissListingDialog() {
    if (listingDialog != null && listingDialog.isShowing()) {
      listingDialog.dismiss();
    }
  }

  private void updateAdInfoVisibility() {
    if (shouldShowAdInfo()) {
      adInfoView.setVisibility(View.VISIBLE);
    } else {
      adInfoView.setVisibility(View.GONE);
    }
  }

  /**
   * True only in offer mode for an ad whose status is 4 when the typed quantity differs from the
   * stored limit, or the quantity matches and the typed price differs from the stored bid. An
   * empty quantity, a missing ad entity or any parse error gives false, which hides the info view.
   */
  private boolean shouldShowAdInfo() {
    try {
      if (getActivity() instanceof CreateAdsScreen && isOfferMode) {
        if (adBuildInfo == null) {
          adBuildInfo = ((CreateAdsScreen) getActivity()).adEntity;
          if (adBuildInfo == null) {
            return false;
          }
        }
        if (adBuildInfo.status == 4) {
          String strQuantity = quantityEdit.getText().toString().replace(",", "");
          if (strQuantity != null && strQuantity.trim().length() != 0) {
            long quantity = Long.valueOf(strQuantity);
            if (quantity != adBuildInfo.settings.price.limit) {
              return true;
            } else {
              String strPrice = priceEdit.getText().toString().replace(",", "");
              if (strPrice != null && strPrice.trim().length() != 0) {
                if (Long.valueOf(strPrice) != adBuildInfo.settings.price.bid) {
                  return true;
                }
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      Logger.error(TAG, ex);
    }
    return false;
  }

  @Override
  public void onAdClicked(AudienceEstimateEntity data) {
    try {
      if (data == null) {
        Logger.warn(TAG, "Estimate data null");
        return;
      }
      if (selectedLimitKind != null) {
        estimateResult = data;
        estimateSuggestPrice(selectedLimitKind.metricId);
        return;
      }
      if (buildEntity == null) {
        Logger.warn(TAG, "reload data");
        initData();
      }
      // If the detail or listing adapter is still missing, the data is kept so a later metric pick
      // can use it.
      if (buildEntity == null || listingAdapter == null) {
        Logger.warn(TAG, " AdBuildEntity null");
        estimateResult = data;
        if (selectedLimitKind != null) {
          estimateSuggestPrice(selectedLimitKind.metricId);
        }
        return;
      }
      selectedLimitKind = listingAdapter.findItemById(buildEntity.ad.settings.price.type);
      if (selectedLimitKind == null) {
        Logger.warn(TAG, "Ad limit kind null");
        return;
      } else {
        estimateResult = data;
        estimateSuggestPrice(selectedLimitKind.metricId);
      }
    } catch (Exception ex) {
      Logger.warn(TAG, "doUpdateEstimatePrice " + ex);
    }
  }

  @Override
  public void onAdShown() {
    if (callback != null) {
      if (checkData()) {
        callback.onResult(this, "");
      }
    }
  }

  @Override
  public void onAdHidden() {
    try {
      if (getActivity() instanceof CreateAdsScreen) {
        buildEntity = ((CreateAdsScreen) getActivity()).campaignDetail;
        adBuildInfo = ((CreateAdsScreen) getActivity()).adEntity;
        isOfferMode = ((CreateAdsScreen) getActivity()).isEditMode;
        if (buildEntity == null) {
          Logger.warn(TAG, "doRenderData");
        } else {
          initData();
        }
      }
    } catch (Exception ex) {
      Logger.error(TAG, ex);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    callback = (FragmentNavigator) context;
    if (getActivity() instanceof CreateAdsScreen) {
      CreateAdsScreen parent = (CreateAdsScreen) context;
      parent.adActionListener = this;
      productEntity = parent.adConfig;
      buildEntity = ((CreateAdsScreen) getActivity()).campaignDetail;
      isOfferMode = ((CreateAdsScreen) getActivity()).isEditMode;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {
      // The view is inflated and set up only once per instance, in the order bindViews,
      // initListeners, initData, because each step uses fields set by the one before it.
      if (contentView == null) {
        contentView = inflater.inflate(R.layout.zad__fragment_estimate_price_and_time_layout,
            container, false);
        bindViews();
        initListeners();
        initData();
      }
      else if (contentView.getParent() != null) {
        // A reused view is still attached to its old container, and Android refuses to add a view
        // that already has a parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        parent.removeView(contentView);
      }
    } catch (Exception ex) {
      Logger.error(TAG, ex);
    }
    return contentView;
  }
}
