/*
 * Shows a campaign's report as a bar chart plus a row of metric tiles with totals, for a fragment
 * hosted by CampaignDetailScreen. onCreateView binds the views, wires the listeners and then loads
 * data, in that order. The campaign, its reports and a default date range come from the host
 * activity and are loaded into the chart. updateStats then fills the tiles from the chart's own
 * report data. Tapping a tile picks the metric the chart plots, the radio group picks the time
 * unit, and a date filter chosen on CampaignFilterScreen comes back through onActivityResult to
 * rebuild the range and totals.
 */
package com.ralravel.zaloads.adview;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.AdConstants.AdType;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.entity.RetryConfig;
import com.ralravel.zaloads.enums.Currency;
import com.ralravel.zaloads.ui.base.LoadingFragment;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.ui.CampaignDetailScreen;
import com.ralravel.zaloads.ui.CampaignFilterScreen;
import com.ralravel.zaloads.uicomponent.chart.ReportBarChart;
import com.ralravel.zaloads.uicomponent.chart.ReportBarChart.DataType;
import com.ralravel.zaloads.uicomponent.chart.ReportBarChart.DateMode;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CampaignReportFragment extends LoadingFragment {
	/**
	 * Tag passed to every Logger.error call in this class.
	 */
	private static final String TAG = "b";
	private ReportBarChart barChart = null;
	private RadioGroup reportTimeGroup = null;
	private View campaignView = null;
	private View cpaView = null;
	private View viewFinishView = null;
	private View clickView = null;
	private View priceView = null;
	private View ctaView = null;
	private View reachView = null;
	private View frequencyView = null;
	private TextView priceText = null;
	private TextView cpaText = null;
	private TextView viewFinishText = null;
	private TextView clickText = null;
	private TextView impressionText = null;
	private TextView ctaText = null;
	private TextView reportTimeText = null;
	private TextView reachText = null;
	private TextView frequencyText = null;
	/**
	 * Set from the host activity in bindViews; only VIDEO shows the view-finish tile and fills its
	 * total.
	 */
	private AdType adType;

	/**
	 * Starts as the host's report list and is then replaced in updateStats by the chart's current
	 * report data.
	 */
	private ArrayList<ReportEntity> reportData = null;

	/**
	 * Metric the chart plots; PRICE matches the tile that bindViews selects first.
	 */
	private DataType metric = DataType.PRICE;
	private CampaignEntity campaign = null;
	private FilterEntity filter = null;
	private DateMode timeUnit = DateMode.DATE;
	/**
	 * A RetryConfig used as a date range: minDelay and maxDelay hold the start and end, and
	 * maxRetries holds the range id stored in the filter.
	 */
	private RetryConfig dateRange = null;
	/**
	 * Per-type settings from ConfigManager, looked up by the campaign's filterId to decide whether
	 * the CPA tile is shown.
	 */
	private HashMap<Integer, FilterEntity> filterMap = null;

	/**
	 * Does nothing unless the host is CampaignDetailScreen; any exception, such as a campaign with
	 * no end date, is logged and the remaining steps are skipped.
	 */
	private void buildLoadingDialog() {
		try {
			if (getActivity() instanceof CampaignDetailScreen) {
				campaign = null;
				campaign = ((CampaignDetailScreen) getActivity()).getCampaign();
				dateRange = new RetryConfig();
				dateRange = DateUtils.getWeekInfo(campaign.endDate);

				if (reportData == null) {
					reportData = new ArrayList<ReportEntity>();
				}

				// The default filter is built only once, so a filter returned from the filter
				// screen is not overwritten on a later call.
				if (filter == null) {
					filter = new FilterEntity();
					filter.id = dateRange.maxRetries;

					// custom range: keep start and end in the filter
					if (dateRange.maxRetries == 7) {
						// The desc is built before the division below, so it keeps the range in
						// milliseconds while dateRange moves to seconds.
						filter.desc = dateRange.minDelay + ","
								+ dateRange.maxDelay;
					}
				}

				// milliseconds to seconds
				dateRange.minDelay = dateRange.minDelay / 1000;
				// Integer division by 1000 drops the remainder, e.g. 86400999 becomes 86400.
				dateRange.maxDelay = dateRange.maxDelay / 1000;
				reportData.clear();
				reportData = ((CampaignDetailScreen) getActivity())
						.getReports();
				// The chart must be loaded first, because updateStats reads its totals from the
				// chart's report data.
				barChart.loadCampaign(campaign, reportData);
				updateStats();
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	/**
	 * Marks exactly one tile as selected and passes the metric to the chart; any DataType not
	 * listed selects the impressions tile but still reaches the chart unchanged.
	 */
	private void selectMetric(DataType selectedMetric) {
		metric = selectedMetric;

		switch (metric) {
		case IMPRESSION:
			campaignView.setSelected(true);
			cpaView.setSelected(false);
			clickView.setSelected(false);
			priceView.setSelected(false);
			ctaView.setSelected(false);
			viewFinishView.setSelected(false);
			reachView.setSelected(false);
			frequencyView.setSelected(false);

			break;

		case CPA:
			campaignView.setSelected(false);
			cpaView.setSelected(true);
			clickView.setSelected(false);
			priceView.setSelected(false);
			ctaView.setSelected(false);
			viewFinishView.setSelected(false);
			reachView.setSelected(false);
			frequencyView.setSelected(false);
			break;

		case CLICK:
			campaignView.setSelected(false);
			cpaView.setSelected(false);
			clickView.setSelected(true);
			priceView.setSelected(false);
			ctaView.setSelected(false);
			viewFinishView.setSelected(false);
			reachView.setSelected(false);
			frequencyView.setSelected(false);
			break;

		case PRICE:
			campaignView.setSelected(false);
			cpaView.setSelected(false);
			clickView.setSelected(false);
			priceView.setSelected(true);
			ctaView.setSelected(false);
			viewFinishView.setSelected(false);
			reachView.setSelected(false);
			frequencyView.setSelected(false);
			break;

		case CTR:
			campaignView.setSelected(false);
			cpaView.setSelected(false);
			clickView.setSelected(false);
			priceView.setSelected(false);
			ctaView.setSelected(true);
			viewFinishView.setSelected(false);
			reachView.setSelected(false);
			frequencyView.setSelected(false);
			break;

		case VIEW:
			campaignView.setSelected(false);
			cpaView.setSelected(false);
			clickView.setSelected(false);
			priceView.setSelected(false);
			ctaView.setSelected(false);
			reachView.setSelected(false);
			frequencyView.setSelected(false);
			viewFinishView.setSelected(true);
			break;

		case REACH:
			campaignView.setSelected(false);
			cpaView.setSelected(false);
			clickView.setSelected(false);
			priceView.setSelected(false);
			ctaView.setSelected(false);
			viewFinishView.setSelected(false);
			frequencyView.setSelected(false);
			reachView.setSelected(true);
			break;
		case FREQUENCY:
			campaignView.setSelected(false);
			cpaView.setSelected(false);
			clickView.setSelected(false);
			priceView.setSelected(false);
			ctaView.setSelected(false);
			viewFinishView.setSelected(false);
			reachView.setSelected(false);
			frequencyView.setSelected(true);
			break;
		default:
			campaignView.setSelected(true);
			cpaView.setSelected(false);
			clickView.setSelected(false);
			priceView.setSelected(false);
			ctaView.setSelected(false);
			viewFinishView.setSelected(false);
			frequencyView.setSelected(false);
			reachView.setSelected(false);
			break;
		}

		barChart.setDataType(metric);
	}

	/**
	 * Returns without change when either the report list or the campaign is missing; any exception
	 * while filling the texts is logged and the rest is skipped.
	 */
	private void updateStats() {
		try {
			if (reportData == null || campaign == null) {
				return;
			}

			// Totals always come from the data the chart currently holds, so a filter applied to
			// the chart is reflected here.
			reportData = barChart.getReportData();

			// For a "shared" view type, no cost is shown and the chart is switched to CPA, because
			// the price tile ignores taps for such campaigns.
			if (!(campaign.viewType.equals("shared"))) {
				priceText.setText(NumberFormatUtils.formatWithUnit(
						String.valueOf(CampaignManager.getInstance().getTotalCost(
								reportData)), Currency.D));
			} else {
				priceText.setText(R.string.zad__tv_default_text_1);
				selectMetric(DataType.CPA);
			}
			cpaText.setText(NumberFormatUtils.formatOrDash(String
					.valueOf(CampaignManager.getInstance().getTotalCpa(reportData))));
			clickText.setText(NumberFormatUtils.formatOrDash(String
					.valueOf(CampaignManager.getInstance().getTotalClicks(reportData))));
			impressionText.setText(NumberFormatUtils.formatOrDash(String
					.valueOf(CampaignManager.getInstance().getTotalImpressions(reportData))));
			// CTR and frequency come back from CampaignManager ready to display and are set
			// without number formatting.
			ctaText.setText(CampaignManager.getInstance().getCtr(reportData));
			reachText
					.setText(NumberFormatUtils.formatOrDash(String
							.valueOf(CampaignManager.getInstance().getTotalReach(
									reportData))));

			frequencyText.setText(CampaignManager.getInstance()
					.getFrequency(reportData));
			// The view-finish total is filled only for VIDEO ads; for other types, or when adType
			// is null, its text is left as it was.
			if (adType != null) {
				switch (adType) {
				case VIDEO:
					viewFinishText
							.setText(NumberFormatUtils.formatOrDash(String.valueOf(CampaignManager
									.getInstance().getTotalViewFinish(reportData))));
					break;

				default:
					break;
				}
			}

			if (campaign != null) {
				reportTimeText.setText(DateFormatter.formatRange(
						dateRange.minDelay, dateRange.maxDelay, false));
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}

	/**
	 * Needs contentView to be inflated already; it also reads the campaign and ad type from the
	 * host so the tile visibility can be set before data loads.
	 */
	private void bindViews() {
		barChart = (ReportBarChart) contentView
				.findViewById(R.id.zad__fal_bar_chart);
		reportTimeGroup = (RadioGroup) contentView
				.findViewById(R.id.zad__fal_rg_report_time);
		campaignView = contentView.findViewById(R.id.zad__thf_v_campaign);
		cpaView = contentView.findViewById(R.id.zad__thf_v_cpa);
		viewFinishView = contentView.findViewById(R.id.zad__thf_v_view_finish);
		clickView = contentView.findViewById(R.id.zad__thf_v_message);
		priceView = contentView.findViewById(R.id.zad__thf_v_cost);
		ctaView = contentView.findViewById(R.id.zad__thf_v_cta);
		reachView = contentView.findViewById(R.id.zad__thf_v_reach);
		frequencyView = contentView
				.findViewById(R.id.zad__thf_v_frequency);
		priceText = (TextView) contentView.findViewById(R.id.zad__thf_tv_price);
		viewFinishText = (TextView) contentView
				.findViewById(R.id.zad__thf_tv_view_finish);
		cpaText = (TextView) contentView.findViewById(R.id.zad__thf_tv_cpa);
		clickText = (TextView) contentView.findViewById(R.id.zad__thf_tv_click);
		impressionText = (TextView) contentView
				.findViewById(R.id.zad__thf_tv_impression);
		ctaText = (TextView) contentView.findViewById(R.id.zad__thf_tv_cta);
		reportTimeText = (TextView) contentView
				.findViewById(R.id.zad__thf_tv_report_time);
		reachText = (TextView) contentView.findViewById(R.id.zad__thf_tv_reach);
		frequencyText = (TextView) contentView
				.findViewById(R.id.zad__thf_tv_frequency);

		selectMetric(DataType.PRICE);

		filterMap = ConfigManager.getInstance().getDefineStatusMap();

		if (getActivity() instanceof CampaignDetailScreen) {
			campaign = null;
			campaign = ((CampaignDetailScreen) getActivity()).getCampaign();
			adType = ((CampaignDetailScreen) getActivity()).adType;
			// With a null adType the view-finish tile keeps the visibility set in the layout.
			if (adType != null) {
				switch (adType) {
				case VIDEO:
					viewFinishView.setVisibility(View.VISIBLE);
					break;

				default:
					viewFinishView.setVisibility(View.GONE);
					break;
				}
			}
		}

		if (filterMap != null && campaign != null) {
			// Type entries are keyed by the campaign's type id. Without an entry, the CPA tile keeps
			// its layout visibility.
			FilterEntity campaignFilter = filterMap.get(campaign.filterId);

			if (campaignFilter != null) {
				cpaView.setVisibility(campaignFilter.cpaVisible ? View.VISIBLE
						: View.GONE);
			}
		}
	}

	/**
	 * All listeners use views found in bindViews, so that method must run first.
	 */
	private void setListeners() {
		reportTimeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// An unknown id leaves timeUnit unchanged, but the current range is still
						// applied to the chart again.
						switch (checkedId) {
						case R.id.zad__fal_rb_date:
							timeUnit = DateMode.DATE;
							break;

						case R.id.zad__fal_rb_week:
							timeUnit = DateMode.WEEK;
							break;

						case R.id.zad__fal_rb_month:
							timeUnit = DateMode.MONTH;
							break;
						}

						// onDetach clears barChart, so a late check change does nothing.
						if (barChart != null) {
							barChart.setDateRange(dateRange, timeUnit);
						}
					}
				});

		campaignView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMetric(DataType.IMPRESSION);
			}
		});

		clickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMetric(DataType.CLICK);
			}
		});

		cpaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMetric(DataType.CPA);
			}
		});

		priceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shared campaigns cannot select PRICE, in line with updateStats forcing CPA for
				// them.
				if (!(campaign.viewType.equals("shared"))) {
					selectMetric(DataType.PRICE);
				}
			}
		});

		ctaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMetric(DataType.CTR);
			}
		});

		reachView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectMetric(DataType.REACH);
			}
		});

		frequencyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMetric(DataType.FREQUENCY);
			}
		});

		viewFinishView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectMetric(DataType.VIEW);
			}
		});

		contentView.findViewById(R.id.zad__thf_v_select_report_time)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sends the current filter and asks for dates only; the screen is started
						// through the host activity with code 1002, which onActivityResult handles
						// when the result is passed on to this fragment.
						Intent intent = new Intent(getActivity(),
								CampaignFilterScreen.class);
						intent.putExtra("FILTER_REPORT_TIME",
								filter);
						intent.putExtra("SELECT_ONLY_DATE",
								true);
						getActivity().startActivityForResult(intent,
								1002);
					}
				});
	}

	/**
	 * Only loads data; it relies on bindViews having set up the chart and views.
	 */
	private void start() {

		buildLoadingDialog();

	}

	/**
	 * Only code 1002 is handled; a null intent or missing views throw inside the try and are only
	 * logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1002:
			try {
				filter = (FilterEntity) data
						.getParcelableExtra("FILTER_REPORT_TIME");

				if (filter != null) {
					// The chart turns the filter into its own date range, which is read back so
					// the text and the totals use the same range.
					barChart.applyFilter(filter);
					dateRange = barChart.getCurrentFilterDateTime();

					if (dateRange != null) {
						((RadioButton) reportTimeGroup
								.findViewById(R.id.zad__fal_rb_date))
								.setChecked(true);
						reportTimeText.setText(DateFormatter.formatRange(
								dateRange.minDelay, dateRange.maxDelay, false));
						reportData = CampaignManager.getInstance().fillDailyReports(
								dateRange, barChart.getCurrentReportData());
						updateStats();
					}
				}
			} catch (Exception e) {
				Logger.error(TAG, e);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// bindViews must run before setListeners and start, since both use the views and the chart
		// it finds.
		contentView = inflater.inflate(R.layout.zad__fragment_amount_layout,
				container, false);
		bindViews();
		setListeners();
		start();
		return contentView;
	}

	@Override
	public void onDetach() {
		// Drops the references to the campaign, filter, chart and range; the chart listener checks
		// for a null chart, but the other methods do not.
		super.onDetach();
		campaign = null;
		filter = null;
		barChart = null;
		dateRange = null;
	}
}
