/*
 * Shows one campaign's demographic report as a chart comparing the two genders, with two
 * percentage labels; a radio group switches the counts between clicks and impressions.
 * onCreateView finds the views, wires the radio group and calls reload, which shows the loading
 * state and calls loadReport. loadReport reads the campaign name from the hosting
 * CampaignDetailScreen and fetches an AgeGenderStats on a background AsyncTask. The result is
 * stored in report on the UI thread and drawn by renderChart, which the radio group also calls
 * again with the stored report whenever the metric changes. updateViewState switches between the
 * report area with its legend and the ScreenStateView that shows loading, no-data and
 * no-connection messages.
 */
package com.ralravel.zaloads.adview;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ui.base.LoadingFragment;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.entity.AgeGenderStats;
import com.ralravel.zaloads.ui.CampaignDetailScreen;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.uicomponent.chart.GenderCompareChart;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;

import java.util.Locale;

public class CampaignGenderReportFragment extends LoadingFragment {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "l";
    private GenderCompareChart chart = null;
    private RadioGroup radioGroup = null;
    private ScreenStateView stateView = null;
    private View reportView = null;
    private String campaignCode = "";
    /**
     * Selects the counts renderChart reads: true uses the cAgeGender71/cAgeGender72 pair with
     * CLICK_RANGE, and false (the starting value) uses iAgeGender71/iAgeGender72 with
     * IMPRESSION_RANGER.
     */
    private boolean rangeByClick = false;
    /**
     * Last non-null result delivered by loadReport's task. It stays null until one arrives, and
     * renderChart shows NO_DATA while it is null.
     */
    private AgeGenderStats report = null;
    private TextView maleText = null;
    private TextView femaleText = null;
    private LinearLayout legend;

    /**
     * update view state
     *
     * @param state screen state
     */
    private void updateViewState(ScreenState state) {
        // LOADING shares its branch with default, so any state without its own case, such as
        // REFRESH_DATA, also shows the loading view with an empty message and hides the report and
        // legend.
        switch (state) {
            case LOADING:
            default: {
                reportView.setVisibility(View.GONE);
                legend.setVisibility(View.GONE);
                stateView.setViewState(ScreenState.LOADING);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                break;
            }
            case NO_DATA: {
                reportView.setVisibility(View.GONE);
                legend.setVisibility(View.GONE);
                stateView.setViewState(ScreenState.NO_DATA);
                stateView.setMessage(R.string.zad__mess_no_report_data);
                stateView.setIconVisible(View.GONE);
                break;
            }
            // No connection reuses the NO_DATA look of the state view and only swaps in the
            // connection message.
            case NO_CONNECTION: {
                reportView.setVisibility(View.GONE);
                legend.setVisibility(View.GONE);
                stateView.setViewState(ScreenState.NO_DATA);
                stateView.setMessage(R.string.zad__mess_no_connection);
                stateView.setIconVisible(View.GONE);
                break;
            }
            case GET_FINISH: {
                reportView.setVisibility(View.VISIBLE);
                legend.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenState.GET_FINISH);
                break;
            }
        }
    }

    /**
     * init views
     */
    private void initViews() {
        maleText = contentView.findViewById(R.id.zad__fvl_tv_male_percent);
        femaleText = contentView.findViewById(R.id.zad__fvl_tv_female_percent);
        chart = contentView.findViewById(R.id.zad__fvl_report_chart);
        // Text the chart shows by itself when it is given nothing to draw; it needs the activity,
        // so initViews must run while the fragment is attached.
        chart.setNoDataText(getActivity().getString(R.string.zad__mess_no_chart_data));
        radioGroup = contentView.findViewById(R.id.zad__fvl_rg_report_type);
        reportView = contentView.findViewById(R.id.zad__fvl_report_view);
        stateView = contentView.findViewById(R.id.zad__etf_screen_state_view);
        legend = contentView.findViewById(R.id.zad__fvl_legend);
    }

    /**
     * bind listener
     */
    private void bindListeners() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id leaves rangeByClick as it was but still redraws.
                switch (checkedId) {
                    case R.id.zad__fvl_rb_click: {
                        rangeByClick = true;
                        break;
                    }
                    case R.id.zad__fvl_rb_impression: {
                        rangeByClick = false;
                        break;
                    }
                }
                // Redraws from the stored report without fetching again; before the first report
                // has arrived, renderChart finds report null and shows NO_DATA.
                renderChart();
            }
        });
    }

    /**
     * reload
     */
    private void reload() {
        updateViewState(ScreenState.LOADING);
        // Cleared so that loadReport takes the name fresh from the hosting activity.
        campaignCode = "";
        loadReport();
    }

    private void onReportLoaded() {
        try {
            renderChart();
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    private void renderChart() {
        try {
            // A missing report, or a chart not yet found by initViews, shows the no-data message
            // instead of drawing.
            if (report == null || chart == null) {
                updateViewState(ScreenState.NO_DATA);
            } else {
                if (rangeByClick) {
                    chart.setChartData(report, GenderCompareChart.ComparisonType.CLICK_RANGE);
                    // Share of the 71 count in the pair, as a percentage. Example: cAgeGender71 =
                    // 1 and cAgeGender72 = 2 give 33.333..., which is not whole, so the male label
                    // reads 33.33% and the female label 66.67%. Counts 1 and 3 give exactly 25,
                    // shown as 25% and 75%. A zero sum skips the division, which would give NaN,
                    // and shows the default text in both labels.
                    if (report.cAgeGender72 + report.cAgeGender71 > 0) {
                        double percent = (double) report.cAgeGender71 * 1.0 * 100;
                        percent /= (report.cAgeGender72 + report.cAgeGender71);
                        // Whole values print with no decimals; others use two decimals with
                        // Locale.US, so the decimal separator is a dot whatever the device locale.
                        maleText.setText(percent == (int) percent ?
                                String.valueOf((int) percent) + "%" :
                                (String.format(Locale.US, "%.2f", percent) + "%"));
                        // The female share is the complement, so the two labels add up to 100
                        // before rounding.
                        percent = 100 - percent;
                        femaleText.setText(percent == (int) percent ?
                                String.valueOf((int) percent) + "%" :
                                (String.format(Locale.US, "%.2f", percent) + "%"));
                    } else {
                        maleText.setText(R.string.zad__tv_default_percent);
                        femaleText.setText(R.string.zad__tv_default_percent);
                    }
                } else {
                    chart.setChartData(report, GenderCompareChart.ComparisonType.IMPRESSION_RANGER);
                    // Same calculation as the click branch, using the impression counts.
                    if (report.iAgeGender71 + report.iAgeGender72 > 0) {
                        double percent = (double) report.iAgeGender71 * 1.0 * 100;
                        percent /= (report.iAgeGender72 + report.iAgeGender71);
                        maleText.setText(percent == (int) percent ?
                                String.valueOf((int) percent) + "%" :
                                (String.format(Locale.US, "%.2f", percent) + "%"));
                        percent = 100 - percent;
                        femaleText.setText(percent == (int) percent ?
                                String.valueOf((int) percent) + "%" :
                                (String.format(Locale.US, "%.2f", percent) + "%"));
                    } else {
                        maleText.setText(R.string.zad__tv_default_percent);
                        femaleText.setText(R.string.zad__tv_default_percent);
                    }
                }
                // Reached only after both labels are set, so the report area is never shown with
                // stale percentages from the other metric.
                updateViewState(ScreenState.GET_FINISH);
            }
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
            updateViewState(ScreenState.NO_DATA);
        }
    }

    /**
     * load report
     */
    private void loadReport() {
        try {
            // Without a network no task is started and the no-connection message stays on screen.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                updateViewState(ScreenState.NO_CONNECTION);
                return;
            }

            // A host other than CampaignDetailScreen returns here with no state change, so the
            // loading view set by reload stays up.
            if (getActivity() instanceof CampaignDetailScreen) {
                campaignCode = ((CampaignDetailScreen) getActivity()).getCampaignName();
            } else {
                return;
            }

            if (campaignCode == null || campaignCode.trim().length() == 0) {
                updateViewState(ScreenState.NO_DATA);
                return;
            }

            // doInBackground only fetches, off the UI thread; onPostExecute runs on the UI thread,
            // so report and the views are changed only there. A failed fetch is logged and becomes
            // a null result, which shows NO_DATA.
            AsyncTask<Void, Void, AgeGenderStats> task = new AsyncTask<Void, Void, AgeGenderStats>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected AgeGenderStats doInBackground(Void... params) {
                    return loadInBackground(params);
                }

                private AgeGenderStats loadInBackground(Void... params) {
                    AgeGenderStats data = null;
                    try {
                        data = CampaignManager.getInstance().getDemographicReport(campaignCode);
                    } catch (Exception e) {
                        Logger.logError(TAG, "doInBackground", e);
                    }
                    return data;
                }

                @Override
                protected void onPostExecute(AgeGenderStats ageGenderStats) {
                    handleResult(ageGenderStats);
                }

                private void handleResult(AgeGenderStats ageGenderStats) {
                    super.onPostExecute(ageGenderStats);
                    try {
                        if (ageGenderStats != null) {
                            report = ageGenderStats;
                            onReportLoaded();
                        } else {
                            Logger.logMessage(TAG, "Empty data");
                            updateViewState(ScreenState.NO_DATA);
                        }
                    } catch (Exception ex) {
                        Logger.logException(TAG, ex);
                        updateViewState(ScreenState.NO_DATA);
                    }
                }
            };

            // executeOnExecutor exists only from API 11. From then on the thread pool lets this
            // fetch run beside other AsyncTasks instead of waiting behind them on the default
            // serial executor.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
            updateViewState(ScreenState.NO_DATA);
        }
    }

    /*-------------------------------------------------------------------------------------*/
    /*                                                                                     */
    /* Override functions                                                                  */
    /*                                                                                     */
    /*-------------------------------------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container; the fragment manager adds the returned view
        // itself.
        contentView = inflater.inflate(R.layout.zad__fragment_views_layout, container, false);
        initViews();
        bindListeners();
        reload();

        return contentView;
    }

}
