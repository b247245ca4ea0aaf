/*
 * Labels the x axis of a report bar chart: each x value is an index into the supplied entity list,
 * and the mode decides which entity field is shown and how. DATE formats reportId as day and
 * month, WEEK turns pageType into a week range, and MONTH puts slotType into a localized month
 * string. Out-of-range indexes, non-positive fields and any failure all yield empty text.
 */
package com.ralravel.zaloads.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.uicomponent.chart.ReportBarChart;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class ReportDateFormatter extends ValueFormatter {

    private static final String TAG = "d";

    private ArrayList<ReportEntity> entities = null;
    private ReportBarChart.DateMode mode = ReportBarChart.DateMode.DATE;

    /**
     * Holds the caller's list rather than a copy, so later changes to that list change the labels.
     */
    public ReportDateFormatter(ArrayList<ReportEntity> entities, ReportBarChart.DateMode mode) {
        this.entities = entities;
        this.mode = mode;
    }

    @Override
    public String getFormattedValue(float value) {
        String result = "";
        int index = (int) value;

        try {
            // A null list throws here; the catch logs it and empty text is returned.
            if (index >= 0 && index < entities.size()) {
                switch (mode) {
                    case DATE:
                        if (entities.get(index).reportId > 0) {
                            result = DateUtils.formatDayMonth(entities.get(index).reportId);
                        }
                        break;
                    case WEEK:
                        if (entities.get(index).pageType > 0) {
                            result = DateUtils.getWeekRange(entities.get(index).pageType);
                        }
                        break;
                    case MONTH:
                        if (entities.get(index).slotType > 0) {
                            result = String.format(AppController.getInstance().getString(R.string.zad__month_format), String.valueOf(entities.get(index).slotType));
                        }
                        break;
                }
            } else {
                result = "";
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return result;
    }
}
