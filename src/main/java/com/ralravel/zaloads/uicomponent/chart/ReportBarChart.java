package com.ralravel.zaloads.uicomponent.chart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.chart.AbbreviatedValueFormatter;
import com.ralravel.zaloads.chart.CompactRoundedFormatter;
import com.ralravel.zaloads.chart.ReportDateFormatter;
import com.ralravel.zaloads.chart.UnitValueFormatter;
import com.ralravel.zaloads.constants.ColorPalette;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.entity.RetryConfig;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.PercentUtils;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

/**
 * Bar chart showing campaign report.
 *
 */
public class ReportBarChart extends BarChart {
    /**
     * The class name
     */
    private final static String TAG = ReportBarChart.class.getSimpleName();

    /**
     * DataType
     */
    public enum DataType {
        CLICK,
        PRICE,
        IMPRESSION,
        CTR,
        CPA,
        VIEW,
        REACH,
        FREQUENCY
    }

    /**
     * DateMode
     */
    public enum DateMode {
        DATE,
        WEEK,
        MONTH
    }

    /**
     * Activity context
     */
    private Context context = null;

    /**
     * Linking Campaign Entity
     */
    private CampaignEntity campaign = null;

    /**
     * Full Campaign Report (filter feature)
     */
    private ArrayList<ReportEntity> allReports = null;

    /**
     * Linking Campaign Report
     */
    private ArrayList<ReportEntity> reportData = null;

    /**
     * Filtered report data by applying filter
     */
    private ArrayList<ReportEntity> filteredReports = null;


    /**
     * Linking Campaign Update Date Range
     */
    private RetryConfig filterDateTime = null;

    /**
     * Campaign Report Data Type (ex: IMPRESSION, CLICK, PRICE, CTR, ...)
     */
    private DataType dataType = DataType.PRICE;

    /**
     * Campaign Report Highlights DateMode (Date mode - week mode - month mode)
     */
    private DateMode dateMode = DateMode.DATE;

    /**
     * ReportBarChart Constructor.
     *
     * @param context    Current app context.
     * @param attributes The xml attributes.
     */
    public ReportBarChart(Context context, AttributeSet attributes) {
        super(context, attributes);
        // Needed by updateChart, which runs before this constructor returns.
        this.context = context;

        // reportData is still null here, so this only configures the chart; renderBars returns
        // early.
        updateChart();
    }

    /**
     * Function to initialize barchart description, axes and formatters, then render the bars.
     */
    private void updateChart(){
        try{
            // clear() drops the chart data, so renderBars after updateChart always takes the
            // create branch and picks the formatter for the current dataType.
            clear();

            //Display data values on bar
            setDrawBarShadow(false);
            setDrawValueAboveBar(true);

            //Description
            Description desc = new Description();
            desc.setText("");
            setDescription(desc);

            setAutoScaleMinMaxEnabled(true);
            setPinchZoom(false);
            setDrawGridBackground(false);
            setNoDataText(context.getString(R.string.zad__mess_no_chart_data));

            //Format data and axis labels
            final ReportDateFormatter dateFormatter = new ReportDateFormatter(reportData, dateMode);

            XAxis xAxis = getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            // Step 1 matches the bar x values, which are list indexes 0, 1, 2, ...
            xAxis.setGranularity(1f);
            xAxis.setLabelCount(7);
            xAxis.setLabelRotationAngle(-60f);
            xAxis.setValueFormatter(dateFormatter);

            YAxis axisLeft = getAxisLeft();
            axisLeft.setLabelCount(10, false);
            axisLeft.setValueFormatter(new CompactRoundedFormatter());
            axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            axisLeft.setSpaceTop(15f);
            axisLeft.setAxisMinimum(0f);

            getAxisRight().setEnabled(false);

            //Hide dataset label
            getLegend().setEnabled(false);

            renderBars();
        }
        catch (Exception ex){

            Logger.logException(TAG, ex);
        }
    }

    /**
     * Function to render campaign report.
     */
    public void renderBars() {
        try {
            // With no rows, no data is set, so the no-data text from updateChart is shown.
            if(reportData == null || reportData.size() ==0){
                return;
            }

            //Reset data range
            getXAxis().setAxisMinimum(-0.8f);

            //Build deta entries
            ArrayList<BarEntry> entries = new ArrayList<>();
            // Each bar's x is its index in reportData, one bar per row in list order, matching the
            // date formatter built on the same list.
            for (int i = 0; i < reportData.size(); i++) {
                //Init bar entry values
                BarEntry entry = null;

                //According to the report data type to determine the report highlights value
                switch (dataType){
                    case REACH:     //Reach
                        entry = new BarEntry(i, reportData.get(i).reach);
                        break;
                    case CLICK:     //Click
                        entry = new BarEntry(i, reportData.get(i).clicks);
                        break;
                    case PRICE:     //Price
                        entry = new BarEntry(i, reportData.get(i).cost);
                        break;
                    case IMPRESSION://Impression
                        entry = new BarEntry(i, reportData.get(i).impressions);
                        break;
                    case CTR:       //CTR
                        // CTR relates clicks to impressions; FREQUENCY below relates impressions
                        // to reach.
                        entry = new BarEntry(i, PercentUtils.percentFloat(reportData.get(i).clicks,reportData.get(i).impressions));
                        break;
                    case CPA:       //CPA
                        entry = new BarEntry(i, reportData.get(i).cpa);
                        break;
                    case VIEW:      //VIEW
                        entry = new BarEntry(i, reportData.get(i).views);
                        break;
                    case FREQUENCY: //FREQUENCY
                        entry = new BarEntry(i, PercentUtils.ratioFloat(reportData.get(i).impressions, reportData.get(i).reach));
                        break;
                }

                //Add bar entry
                if(entry != null)
                    entries.add(entry);
            }

            //If a bar chart is already created, update its data
            if (getData() != null && getData().getDataSetCount() > 0) {
                // Reached only when renderBars is called directly, since updateChart clears the
                // data first. This path keeps the existing value formatter and colours, so a
                // changed dataType does not switch formatters here.
                BarDataSet set = (BarDataSet) getData().getDataSetByIndex(0);
                set.setValues(entries);

                getData().notifyDataChanged();
                notifyDataSetChanged();
            }
            //No bar created, create new bars
            else {
                //Build datasets for chart
                BarDataSet set = new BarDataSet(entries, "");
                set.setColors(ColorPalette.colors);

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);

                //Build data
                BarData data = new BarData(dataSets);
                // CTR and FREQUENCY are ratios, so they get AbbreviatedValueFormatter; counts and
                // prices use the rounded one.
                data.setValueFormatter((dataType == DataType.CTR || dataType == DataType.FREQUENCY) ? new AbbreviatedValueFormatter() :
                        new CompactRoundedFormatter());
                data.setValueTextSize(10f);
                // Fills 0.9 of each 1-unit slot: bar 0 spans -0.45..0.45, inside the -0.8 minimum
                // set before the loop.
                data.setBarWidth(0.9f);
                setData(data);
            }

            if (getData() != null) {
                for(IDataSet dataSet : getData().getDataSets()) {
                    dataSet.setDrawValues(true);
                }
                // Highlighting is turned off for whichever data object the branches above left
                // installed.
                getData().setHighlightEnabled(false);

                YAxis yAxis = getAxisLeft();
                XAxis xAxis = getXAxis();

                //No data render
                if(getBarData().getYMax() == 0){
                    getBarData().setDrawValues(false);
                    yAxis.setAxisMaximum(10.5f);
                    yAxis.setValueFormatter(new UnitValueFormatter());

                    xAxis.setDrawLabels(false);
                    getXAxis().setAxisMaximum(10.5f);
                }
                //Data render
                else {
                    //Leave 10% headroom above the highest bar
                    float offset = 10f;
                    float yMaxCamp = getBarData().getYMax();
                    // For a highest bar of 250 this gives 25, so the axis top is 275.
                    float yMaxDiv10 = yMaxCamp * offset /100;
                    yAxis.setAxisMaximum(getBarData().getYMax() + yMaxDiv10);

                    //Format value left of chart
                    yAxis.setValueFormatter((dataType == DataType.CTR || dataType == DataType.FREQUENCY) ? new AbbreviatedValueFormatter() :
                            new CompactRoundedFormatter());

                    //MaxDate = Count(campaign filter mode) + 0.1f
                    xAxis.setDrawLabels(true);
                    // One slot per row plus 0.1: 7 rows (x 0..6) give a maximum of 7.1.
                    getXAxis().setAxisMaximum(reportData.size()+0.1f);

                    //Rescale the axis to the visible values
                    setAutoScaleMinMaxEnabled(true);
                }
            }

            invalidate();
            animateY(1000);
        }
        catch (Exception ex){
            Logger.logException(TAG, ex);
        }
    }

    /**
     * Function to load report campaign and set campaign period to filter.
     *
     * @param campaign Linking Campaign
     * @param reports  Linking Campaign report
     */
    public void loadCampaign(CampaignEntity campaign, ArrayList<ReportEntity> reports) {
        // A null campaign or null reports leaves the chart unchanged.
        if (campaign != null && reports != null) {
            try {
                //Get Campaign Update date range
                this.campaign = null;
                this.campaign = campaign;

                filterDateTime = new RetryConfig();
                // The object returned by getWeekInfo replaces the one created above, so the
                // division by 1000 must come after this call.
                filterDateTime = DateUtils.getWeekInfo(this.campaign.endDate);
                filterDateTime.minDelay = filterDateTime.minDelay/1000;
                filterDateTime.maxDelay = filterDateTime.maxDelay/1000;

                //Linking Campaign report with Date Range
                if (this.allReports == null) {
                    this.allReports = new ArrayList<>();
                }
                allReports.clear();
                // allReports now holds a copy of the caller's list. The clear() above empties
                // only the copy held before, never a list passed in by a caller.
                allReports = new ArrayList<>(reports);

                this.reportData = new ArrayList<>(allReports);
                // filteredReports starts as the full list so setDateRange works before any filter
                // is applied; the reportData copy above is replaced on the next line.
                this.filteredReports = new ArrayList<>(allReports);

                //Create report by day
                this.reportData = CampaignManager.getInstance().fillDailyReports(this.filterDateTime, this.allReports);

                updateChart();
            } catch (Exception ex) {
                Logger.logException(TAG, ex);
            }
        }
    }

    /**
     * Function to apply a user's filter setting to the report.
     *
     * @param filter The filter
     */
    public void applyFilter(FilterEntity filter) {
        if (filter != null) {
            try {
                //Get filter date range
                filterDateTime = CampaignManager.getInstance().getDateRange(filter, true);

                // A null range or null filtered list keeps the current data and chart.
                // filterDateTime is already overwritten at this point.
                if (filterDateTime != null) {
                    //Filter report with date range
                    filteredReports = CampaignManager.getInstance().fillDailyReportsFromMap(filterDateTime, this.allReports);

                    if (this.reportData == null) {
                        this.reportData = new ArrayList<>();
                    }

                    if (filteredReports != null) {
                        // reportData is refilled in place, so lists returned earlier by the
                        // getters see the new rows.
                        this.reportData.clear();
                        this.reportData.addAll(filteredReports);
                        updateChart();
                    }
                }
            } catch (Exception ex) {
                Logger.logException(TAG, ex);
            }
        }
    }

    /**
     * Update the date time range (dateFilter, DateMode).
     * According to the DateMode that would go to the corresponding calculation aggregate
     *
     * @param filterDateTime Filter by date range
     * @param mode           Report by Date, By Week or By Month
     */
    public void setDateRange(RetryConfig filterDateTime, DateMode mode) {
        //Update the date time range
        this.filterDateTime = filterDateTime;   //Date range to filter
        this.dateMode = mode;                   //Report by Date | By Week | By Month

        //Init aggregate report filtered data (By Month | By Week | By Daily)
        ArrayList<ReportEntity> collect = null;

        //Apply filter
        switch (this.dateMode) {
            case DATE:
                collect = CampaignManager.getInstance().fillDailyReports(this.filterDateTime, this.filteredReports);
                break;
            case WEEK:
                collect = CampaignManager.getInstance().aggregateByWeek(this.filterDateTime, this.filteredReports);
                break;
            case MONTH:
                collect = CampaignManager.getInstance().aggregateByMonth(this.filterDateTime, this.filteredReports);
                break;
        }

        //Update report data
        if (this.reportData == null) {
            this.reportData = new ArrayList<>();
        }

        // A null aggregate leaves the rows and chart unchanged, although filterDateTime and
        // dateMode are already updated.
        if(collect != null){
            this.reportData.clear();
            this.reportData.addAll(collect);
            updateChart();
        }
    }

    /**
     * Update dataType and highlight show on chart: Impression, reach,...
     *
     * @param dataType The data type.
     */
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
        // Goes through updateChart, whose clear() makes the value formatter follow the new type.
        updateChart();
    }

    /**
     * Function to get current filter date time range.
     *
     * @return Current filter date time range.
     */
    public RetryConfig getCurrentFilterDateTime() {
        return filterDateTime;
    }

    /**
     * Function to get current report data.
     *
     * @return Current report data.
     */
    public ArrayList<ReportEntity> getCurrentReportData() {
        // Returns the live list, not a copy, and it is the same list as getReportData returns.
        return reportData;
    }

    /**
     * Function to get report data.
     *
     * @return report data.
     */
    public ArrayList<ReportEntity> getReportData() {
        return reportData;
    }
}
