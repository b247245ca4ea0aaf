/*
 * Draws a horizontal stacked bar chart that compares two groups of click or impression counts
 * across seven age bands, one group extending left of zero and the other right. The constructor
 * calls initChart once to fix the axes, the label formatters and the 0 to 70 band layout. Each
 * setChartData call then turns raw counts into whole percentages through computePercentages,
 * builds one two-part stacked entry per band for the chosen ComparisonType, replaces the chart
 * data and animates it. The mode field keeps the type passed in the most recent setChartData call.
 */
package com.ralravel.zaloads.uicomponent.chart;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.chart.AbsoluteValueFormatter;
import com.ralravel.zaloads.chart.AgeRangeFormatter;
import com.ralravel.zaloads.entity.AgeGenderStats;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

/**
 * Horizontal bar chart comparing genders by age range.
 *
 */
public class GenderCompareChart extends HorizontalBarChart {
    /**
     * TAG
     */
    private final static String TAG = GenderCompareChart.class.getSimpleName();

    /**
     * The Constant MALE_COLOR.
     */
    private final static int MALE_COLOR = Color.rgb(67, 67, 72);

    /**
     * The constant FEMALE_COLOR.
     */
    private final static int FEMALE_COLOR = Color.rgb(124, 181, 236);

    /**
     * The activity context
     */
    private Context context = null;

    /**
     * The count down timer.
     */
    private CountDownTimer timer = null;

    /**
     * Type of data to compare
     */
    public enum ComparisonType  {
        /**
         * Selects the c-prefixed fields of AgeGenderStats in setChartData.
         */
        CLICK_RANGE,
        /**
         * Selects the i-prefixed fields of AgeGenderStats in setChartData.
         */
        IMPRESSION_RANGER
    };

    /**
     * The type of comparing data
     */
    private ComparisonType mode = null;

    /**
     * GenderCompareChart Constructor.
     *
     * @param context    The activity context.
     * @param attributes The xml attributes.
     */
    public GenderCompareChart(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.context = context;
        // Runs after super so the axes and legend returned by the chart getters exist when they
        // are configured.
        this.initChart();
    }

    /**
     * Function to get percentage value in detail.
     *
     * @param value The age gender status.
     * @return percentage value
     */
    private AgeGenderStats computePercentages(AgeGenderStats value){
        // Stays null when value is null, and a null result is returned to the caller.
        AgeGenderStats rtVal = null;
        if(value != null){
            try{
                rtVal = new AgeGenderStats();
                // Both groups share one denominator, so the fourteen c percentages together sum to
                // at most 100 rather than each group summing to 100 on its own.
                long cTotalLow   = value.cAgeGender73 + value.cAgeGender74 + value.cAgeGender75 +
                        value.cAgeGender76 + value.cAgeGender77 + value.cAgeGender78 + value.cAgeGender79;

                long cTotalHigh   = value.cAgeGender80 + value.cAgeGender81 + value.cAgeGender82 +
                        value.cAgeGender83 + value.cAgeGender84 + value.cAgeGender85 + value.cAgeGender86;

                long iTotalLow   = value.iAgeGender73 + value.iAgeGender74 + value.iAgeGender75 +
                        value.iAgeGender76 + value.iAgeGender77 + value.iAgeGender78 + value.iAgeGender79;

                long iTotalHigh   = value.iAgeGender80 + value.iAgeGender81 + value.iAgeGender82 +
                        value.iAgeGender83 + value.iAgeGender84 + value.iAgeGender85 + value.iAgeGender86;

                long cTotal = cTotalLow + cTotalHigh;
                long iTotal = iTotalLow + iTotalHigh;

                // Fields 71 and 72 are copied unchanged rather than converted to percentages, and
                // setChartData does not read them.
                rtVal.cAgeGender71 = value.cAgeGender71;
                rtVal.cAgeGender72 = value.cAgeGender72;
                rtVal.iAgeGender71 = value.iAgeGender71;
                rtVal.iAgeGender72 = value.iAgeGender72;

                // Integer division truncates: with cAgeGender73 = 3 and cTotal = 8 this gives 300
                // / 8 = 37, so the results can sum to less than 100. A zero total yields 0 instead
                // of throwing ArithmeticException.
                rtVal.cAgeGender73 = (cTotal == 0  ? 0 : (value.cAgeGender73 * 100) / cTotal);
                rtVal.cAgeGender74 = (cTotal == 0  ? 0 : (value.cAgeGender74 * 100) / cTotal);
                rtVal.cAgeGender75 = (cTotal == 0  ? 0 : (value.cAgeGender75 * 100) / cTotal);
                rtVal.cAgeGender76 = (cTotal == 0  ? 0 : (value.cAgeGender76 * 100) / cTotal);
                rtVal.cAgeGender77 = (cTotal == 0  ? 0 : (value.cAgeGender77 * 100) / cTotal);
                rtVal.cAgeGender78 = (cTotal == 0  ? 0 : (value.cAgeGender78 * 100) / cTotal);
                rtVal.cAgeGender79 = (cTotal == 0  ? 0 : (value.cAgeGender79 * 100) / cTotal);
                rtVal.cAgeGender80 = (cTotal == 0  ? 0 : (value.cAgeGender80 * 100) / cTotal);
                rtVal.cAgeGender81 = (cTotal == 0  ? 0 : (value.cAgeGender81 * 100) / cTotal);
                rtVal.cAgeGender82 = (cTotal == 0  ? 0 : (value.cAgeGender82 * 100) / cTotal);
                rtVal.cAgeGender83 = (cTotal == 0  ? 0 : (value.cAgeGender83 * 100) / cTotal);
                rtVal.cAgeGender84 = (cTotal == 0  ? 0 : (value.cAgeGender84 * 100) / cTotal);
                rtVal.cAgeGender85 = (cTotal == 0  ? 0 : (value.cAgeGender85 * 100) / cTotal);
                rtVal.cAgeGender86 = (cTotal == 0  ? 0 : (value.cAgeGender86 * 100) / cTotal);

                rtVal.iAgeGender73 = (iTotal == 0  ? 0 : (value.iAgeGender73 * 100) / iTotal);
                rtVal.iAgeGender74 = (iTotal == 0  ? 0 : (value.iAgeGender74 * 100) / iTotal);
                rtVal.iAgeGender75 = (iTotal == 0  ? 0 : (value.iAgeGender75 * 100) / iTotal);
                rtVal.iAgeGender76 = (iTotal == 0  ? 0 : (value.iAgeGender76 * 100) / iTotal);
                rtVal.iAgeGender77 = (iTotal == 0  ? 0 : (value.iAgeGender77 * 100) / iTotal);
                rtVal.iAgeGender78 = (iTotal == 0  ? 0 : (value.iAgeGender78 * 100) / iTotal);
                rtVal.iAgeGender79 = (iTotal == 0  ? 0 : (value.iAgeGender79 * 100) / iTotal);
                rtVal.iAgeGender80 = (iTotal == 0  ? 0 : (value.iAgeGender80 * 100) / iTotal);
                rtVal.iAgeGender81 = (iTotal == 0  ? 0 : (value.iAgeGender81 * 100) / iTotal);
                rtVal.iAgeGender82 = (iTotal == 0  ? 0 : (value.iAgeGender82 * 100) / iTotal);
                rtVal.iAgeGender83 = (iTotal == 0  ? 0 : (value.iAgeGender83 * 100) / iTotal);
                rtVal.iAgeGender84 = (iTotal == 0  ? 0 : (value.iAgeGender84 * 100) / iTotal);
                rtVal.iAgeGender85 = (iTotal == 0  ? 0 : (value.iAgeGender85 * 100) / iTotal);
                rtVal.iAgeGender86 = (iTotal == 0  ? 0 : (value.iAgeGender86 * 100) / iTotal);
            }
            catch (Exception ex){
                Logger.logException(TAG, ex);
            }
        }
        return rtVal;
    }

    /**
     * Function to set up bar chart data.
     *
     * @param value The age gender status.
     * @param atype The type of data to compare.
     */
    public void setChartData(AgeGenderStats value, ComparisonType atype){
        try{
            // Stored before any other step, so mode changes even when a later step throws.
            mode = atype;

            // After this branch computePercentages returns null, so reading aValue in the switch
            // throws, the catch logs it, and the chart keeps whatever it held before.
            if(value == null){
                setNoDataText(context.getString(R.string.zad__mess_no_chart_data));
            }

            Legend l = getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            // The layout settings above take effect only if the legend is enabled again later.
            l.setEnabled(false);
            l.setFormSize(8f);
            l.setFormToTextSpace(4f);
            l.setXEntrySpace(6f);

            AgeGenderStats aValue = computePercentages(value);

            ArrayList<BarEntry> entries = new ArrayList<>();

            // Bands sit at x = 5, 15, ..., 65, the centres of the ten-unit slots between the axis
            // limits of 0 and 70. The 73 to 79 value is negated so its part of the stack grows
            // left of zero, and the matching 80 to 86 value grows right. For example, shares of 12
            // and 30 give the stack {-12, 30}.
            switch (mode) {
                case CLICK_RANGE:
                    entries.add(new BarEntry(5, new float[] {-aValue.cAgeGender73, aValue.cAgeGender80}));
                    entries.add(new BarEntry(15, new float[]{-aValue.cAgeGender74, aValue.cAgeGender81}));
                    entries.add(new BarEntry(25, new float[]{-aValue.cAgeGender75, aValue.cAgeGender82}));
                    entries.add(new BarEntry(35, new float[]{-aValue.cAgeGender76, aValue.cAgeGender83}));
                    entries.add(new BarEntry(45, new float[]{-aValue.cAgeGender77, aValue.cAgeGender84}));
                    entries.add(new BarEntry(55, new float[]{-aValue.cAgeGender78, aValue.cAgeGender85}));
                    entries.add(new BarEntry(65, new float[]{-aValue.cAgeGender79, aValue.cAgeGender86}));
                    break;
                case IMPRESSION_RANGER:
                    entries.add(new BarEntry(5, new float[] {-aValue.iAgeGender73, aValue.iAgeGender80}));
                    entries.add(new BarEntry(15, new float[]{-aValue.iAgeGender74, aValue.iAgeGender81}));
                    entries.add(new BarEntry(25, new float[]{-aValue.iAgeGender75, aValue.iAgeGender82}));
                    entries.add(new BarEntry(35, new float[]{-aValue.iAgeGender76, aValue.iAgeGender83}));
                    entries.add(new BarEntry(45, new float[]{-aValue.iAgeGender77, aValue.iAgeGender84}));
                    entries.add(new BarEntry(55, new float[]{-aValue.iAgeGender78, aValue.iAgeGender85}));
                    entries.add(new BarEntry(65, new float[]{-aValue.iAgeGender79, aValue.iAgeGender86}));
                    break;
            }

            //List males and females
            BarDataSet set = new BarDataSet(entries,"");
            // The same formatter is set on the right axis in initChart, so both the bar labels and
            // the axis labels are formatted by it.
            set.setValueFormatter(new AbsoluteValueFormatter());
            set.setValueTextSize(7f);
            set.setAxisDependency(YAxis.AxisDependency.RIGHT);
            // Stacked parts take colours in stack order: the negated first value gets MALE_COLOR
            // and the second gets FEMALE_COLOR.
            set.setColors(new int[]{MALE_COLOR, FEMALE_COLOR});

            //Build data
            BarData data = new BarData(set);
            // A width of 8.5 on bars spaced 10 apart leaves a gap of 1.5 between neighbouring
            // bands.
            data.setBarWidth(8.5f);
            setData(data);

            // setData has just run, so this check passes whenever the data was built. Value labels
            // are forced on and highlighting is turned off, so a tap does not mark a bar.
            if(getBarData() != null){
                for(IBarDataSet dataSet : getData().getDataSets()){
                    dataSet.setDrawValues(true);
                }
                getData().setHighlightEnabled(false);
            }

            // Runs the one-second grow animation on each new data set before the view is
            // invalidated.
            animateY(1000);

            invalidate();
        }
        catch (Exception ex){
            Logger.logException(TAG, ex);
        }
    }

    /**
     * Function to set up bar chart.
     */
    private void initChart(){
        try{
            setDrawGridBackground(false);

            Description desc = new Description();
            desc.setText("");
            setDescription(desc);
            setPinchZoom(false);
            setDrawBarShadow(false);
            setDrawValueAboveBar(true);
            // Highlighting individual stack parts rather than whole bars, though setChartData
            // turns off highlighting for the data altogether.
            setHighlightFullBarEnabled(false);
            setPinchZoom(false);

            //Set format for Y Axis
            getAxisLeft().setEnabled(false);
            // Limits of plus and minus 110 leave 10 units beyond the largest possible share of 100
            // for the value labels drawn past the bar ends.
            getAxisRight().setAxisMaximum(110.0f);
            getAxisRight().setAxisMinimum(-110.0f);
            getAxisRight().setDrawGridLines(false);
            getAxisRight().setDrawZeroLine(true);
            getAxisRight().setLabelCount(10, false);
            getAxisRight().setValueFormatter(new AbsoluteValueFormatter());
            getAxisRight().setTextSize(9f);

            XAxis xAxis = getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setTextSize(9f);
            // The range 0 to 70 with granularity 10 and centred labels puts one label in the
            // middle of each ten-unit slot, matching the bar positions set in setChartData.
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(70f);
            xAxis.setCenterAxisLabels(true);
            xAxis.setLabelCount(8);
            xAxis.setGranularity(10f);
            // AgeRangeFormatter turns each x value into the band label shown beside the bars.
            xAxis.setValueFormatter(new AgeRangeFormatter());
        }
        catch (Exception ex){
            Logger.logException(TAG, ex);
        }
    }
}
