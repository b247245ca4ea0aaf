package com.ralravel.zaloads.uicomponent;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Time picker whose minute column offers only 00 and 30.
 */
public class HalfHourTimePickerDialog extends TimePickerDialog {
    /**
     * The time picker.
     */
    private TimePicker timePicker;

    /**
     * The time listener.
     */
    private final OnTimeSetListener listener;

    /**
     * HalfHourTimePickerDialog Constructor.
     *
     * @param context          Current app context.
     * @param listener         The time set listener.
     * @param hourOfDay        The hour.
     * @param minute           The minutes.
     * @param is24HourView     set whether displays 24 hours.
     */
    public HalfHourTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        // The minute column holds slot indexes, not minutes: 45 becomes slot 1 (45/30) and 10
        // becomes slot 0. The superclass gets a null listener, so onClick reports the time itself.
        super(context, THEME_HOLO_LIGHT, null, hourOfDay, minute/30, is24HourView);
        this.listener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // Internal view ids are looked up by name. If a lookup or cast fails, the trace
            // is printed and the minute column keeps its default range.
            int timePickerId = Resources.getSystem().getIdentifier("timePicker", "id", "android");
            this.timePicker = (TimePicker) findViewById(timePickerId);

            int minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");

            NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(minuteId);
            minutePicker.setMinValue(0);
            // Two slots, 0 and 1, labelled "00" and "30" by the loop below; the label count must
            // match the slot range.
            minutePicker.setMaxValue((60 / 30) - 1);
            List<String> displayedValues = new ArrayList<>();

            for(int i = 0; i < 60; i += 30) {
                displayedValues.add(String.format("%02d", i));
            }

            minutePicker.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
            case BUTTON_POSITIVE:
                if(listener != null){
                    // Converts the slot back to minutes: slot 1 gives 30.
                    listener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute()*30);
                }
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    @Override
    public void updateTime(int hourOfDay, int minutOfHour) {
        timePicker.setCurrentHour(hourOfDay);
        // Rounds down like the constructor: 59 becomes slot 1.
        timePicker.setCurrentMinute(minutOfHour/30);
    }
}
