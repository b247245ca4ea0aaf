/*
 * Builds an alert dialog with two date pickers and, when OK is pressed, reports the chosen range
 * to a listener. newInstance stores the listener and the future-date flag, and also copies the
 * flag into the arguments bundle. onCreateDialog reads the flag back and, if no listener was
 * passed, looks for one among the target fragment, the parent fragment and the activity. It then
 * inflates the pickers and caps them at the current time when future dates are not allowed. The OK
 * button calls notifyRange, which reads both pickers, puts the two days in order and calls both
 * listener methods; Cancel only closes the dialog.
 */
package com.ralravel.zaloads.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;

import java.util.Calendar;

/**
 * Lets the user pick a start day and an end day. The range goes back to the listener as whole
 * days: from 00:00:00.000 of the first day to 23:59:59.999 of the last day, Ho Chi Minh time, in
 * milliseconds.
 */
public class DateRangePickerDialog extends DialogFragment {
    private static final String TAG = "DateRangePickerDialog";
    private static final String ARG_ALLOW_FUTURE_DATE = "allowFutureDate";

    /**
     * Held only in this field, not in the arguments. If the framework re-creates the fragment
     * through its no-argument constructor, this starts null again and is found only through the
     * lookup in onCreateDialog.
     */
    private DateRangeListener listener = null;
    /**
     * Also copied into the arguments, so the value survives re-creation; onCreateDialog reads it
     * back from there.
     */
    private boolean allowFutureDate = false;
    /**
     * Set in onCreateDialog; notifyRange does nothing while either picker is still null.
     */
    private DatePicker startPicker = null;
    private DatePicker endPicker = null;

    public interface DateRangeListener {
        /**
         * Months start at 0, as in Calendar.
         */
        void onDateRangeSelected(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);

        void onTimeRangeSelected(long startTime, long endTime);
    }

    /**
     * Without allowFutureDate, neither picker goes past today.
     */
    public static DateRangePickerDialog newInstance(DateRangeListener listener, boolean allowFutureDate) {
        DateRangePickerDialog dialog = new DateRangePickerDialog();
        dialog.listener = listener;
        dialog.allowFutureDate = allowFutureDate;
        Bundle args = new Bundle();
        args.putBoolean(ARG_ALLOW_FUTURE_DATE, allowFutureDate);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The field's current value is the default, so a bundle without the key leaves the
            // flag unchanged.
            allowFutureDate = args.getBoolean(ARG_ALLOW_FUTURE_DATE, allowFutureDate);
        }
        // The first match wins, in this order: target fragment, parent fragment, then activity. If
        // none of them implements the interface, listener stays null and OK reports nothing.
        if (listener == null) {
            if (getTargetFragment() instanceof DateRangeListener) {
                listener = (DateRangeListener) getTargetFragment();
            } else if (getParentFragment() instanceof DateRangeListener) {
                listener = (DateRangeListener) getParentFragment();
            } else if (getActivity() instanceof DateRangeListener) {
                listener = (DateRangeListener) getActivity();
            }
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.zad__dialog_date_range_picker, null);
        startPicker = (DatePicker) view.findViewById(R.id.zad__drp_dp_start);
        endPicker = (DatePicker) view.findViewById(R.id.zad__drp_dp_end);

        // Both pickers share the same cap, so neither the start day nor the end day can be later
        // than today.
        if (!allowFutureDate) {
            long now = System.currentTimeMillis();
            startPicker.setMaxDate(now);
            endPicker.setMaxDate(now);
        }

        // A null listener on the negative button means Cancel just dismisses the dialog, without
        // calling the listener.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.zad__dl_select_date_range)
                .setView(view)
                .setPositiveButton(R.string.zad__btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        notifyRange();
                    }
                })
                .setNegativeButton(R.string.zad__btn_cancel, null)
                .create();
    }

    /**
     * The earlier of the two picked days is the start, so a reversed choice still gives a valid
     * range.
     */
    private void notifyRange() {
        // Returns silently when no listener was found, so pressing OK then has no effect.
        if (listener == null || startPicker == null || endPicker == null) {
            return;
        }

        try {
            Calendar start = DateUtils.newVietnamCalendar();
            // This set call leaves the millisecond field holding the current time's value. The
            // next line clears it; without that, start would be up to 999 ms late.
            start.set(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth(), 0, 0, 0);
            start.set(Calendar.MILLISECOND, 0);

            Calendar end = DateUtils.newVietnamCalendar();
            end.set(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth(), 0, 0, 0);
            end.set(Calendar.MILLISECOND, 0);

            // Both days sit at midnight when compared, so the same day is never swapped. For
            // example, start 10 March and end 5 March become start 5 March and end 10 March.
            if (end.before(start)) {
                Calendar first = end;
                end = start;
                start = first;
            }

            // Runs after the swap, so the later day gets 23:59:59.999. One day, 5 March, gives
            // 00:00:00.000 to 23:59:59.999, a span of 86,399,999 ms.
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);

            // Called before onTimeRangeSelected. Its values are read from the calendars after the
            // swap, so the month is still 0-based.
            listener.onDateRangeSelected(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH),
                    end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
            listener.onTimeRangeSelected(start.getTimeInMillis(), end.getTimeInMillis());
        } catch (Exception e) {
            // An exception from either listener call is only logged. If onDateRangeSelected
            // throws, onTimeRangeSelected is not called.
            Logger.error(TAG, e);
        }
    }
}
