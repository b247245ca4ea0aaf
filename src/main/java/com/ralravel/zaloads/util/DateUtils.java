/*
 * Date and time helpers. Most of them read calendar fields through newVietnamCalendar, so hours
 * and days come out in the Asia/Ho_Chi_Minh zone whatever the device zone is. formatTimestamp and
 * formatDateTime use SimpleDateFormat in the device's default zone and locale instead. Some
 * methods take epoch seconds and multiply by 1000, while parseCalendar and calendarFromMillis take
 * milliseconds. Most failures are logged, and the method then returns an empty string, null or a
 * partly filled result.
 */
package com.ralravel.zaloads.util;

import android.widget.DatePicker;

import com.ralravel.zaloads.entity.RetryConfig;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final String TAG = "f";

    /**
     * Only day, month and year are copied from the picker, so the time of day stays at the current
     * Vietnam time and two calls for the same picked date can differ. A null picker gives 0.
     */
    public static long getDatePickerMillis(DatePicker datePicker) {
        if (datePicker == null) {
            return 0;
        }

        Calendar calendar = newVietnamCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.YEAR, datePicker.getYear());

        return calendar.getTimeInMillis();
    }

    /**
     * Builds a "d/M - d/M" label from a Monday-first week of the current year, e.g. a week
     * starting on day 3 of month 6 reads "3/6 - 9/6". A negative week gives "".
     */
    public static String getWeekRange(int week) {
        String weekRange = "";
        if (week < 0) {
            return weekRange;
        }

        try {
            Calendar from = newVietnamCalendar();
            from.setFirstDayOfWeek(Calendar.MONDAY);
            // Snapping to Monday before setting the week makes the calendar land on that week's
            // Monday.
            from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
            from.set(Calendar.WEEK_OF_YEAR, week);

            int fromDateDayMonth = from.get(Calendar.DAY_OF_MONTH);
            int fromDateMonth = from.get(Calendar.MONTH);

            weekRange = String.format(new Locale("vi", "VN"), "%s/%s", fromDateDayMonth, (fromDateMonth + 1));

            // `to` is the same object as `from`, not a copy; `from` is not read again, so shifting
            // it by six days affects nothing else.
            Calendar to = from;
            to.add(Calendar.DAY_OF_MONTH, 6);

            int toDateDayMonth = to.get(Calendar.DAY_OF_MONTH);
            int toDateMonth = to.get(Calendar.MONTH);

            weekRange = weekRange + " - " + String.format(new Locale("vi", "VN"), "%s/%s", toDateDayMonth, (toDateMonth + 1));
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return weekRange;
    }

    public static String formatTimestamp(long timestamp) {
        // Input is in seconds. "hh" is the 12-hour clock and "aa" the AM/PM marker, both formatted
        // in the device's default zone and locale.
        return new SimpleDateFormat("dd/MM/yyyy hh:mm aa").format(new Date(timestamp * 1000)).toString();
    }

    public static String formatTime(Calendar time) {
        return String.format(new Locale("vi", "VN"), "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    public static Calendar newVietnamCalendar() {
        return new GregorianCalendar(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
    }

    /**
     * Expects milliseconds as text. Null or empty input returns null, while non-numeric text
     * prints the exception and returns the current Vietnam time instead of null.
     */
    public static Calendar parseCalendar(String time) {
        if (time == null || time.length() < 1) {
            return null;
        }

        Calendar c = newVietnamCalendar();
        try {
            c = calendarFromMillis(Long.parseLong(time));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return c;
    }

    public static String formatDateTime(long timestamp) {
        return new SimpleDateFormat("dd/MM/yyyy hh:mm aa").format(new Date(timestamp * 1000)).toString();
    }

    public static String formatDate(String time) {
        Calendar c = parseCalendar(time);
        if (c != null) {
            // Calendar months are zero-based, hence the +1, so January prints as 01. Day and month
            // are zero-padded to two digits.
            return String.format(new Locale("vi", "VN"), "%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
        } else {
            return "";
        }
    }

    private static List<String> getVietnameseMonths() {
        String[] cal = DateFormatSymbols.getInstance(new Locale("vi", "VN")).getMonths();
        List<String> list = new ArrayList<>(Arrays.asList(cal));
        return list;
    }

    /**
     * Takes seconds. A value of 0 returns "". The output is unpadded "d/M", e.g. day 5 of MONTH 0
     * gives "5/1".
     */
    public static String formatDayMonth(long timestamp) {
        String rslt = "";
        if (timestamp == 0) {
            return rslt;
        }

        try {
            List<String> months = getVietnameseMonths();
            if (months == null || months.size() == 0) {
                return rslt;
            }

            Calendar c = parseCalendar(String.valueOf(timestamp * 1000));
            if (c != null) {
                int m = c.get(Calendar.MONTH);
                // The Vietnamese month names are fetched only for this bound check; the output
                // itself uses numbers.
                if (m >= 0 && m <= months.size()) {
                    rslt = String.format(Locale.US, "%s/%s", c.get(Calendar.DAY_OF_MONTH), m + 1);
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return rslt;
    }

    public static String formatDateTimeString(String time) {
        Calendar c = parseCalendar(time);
        if (c != null) {
            return String.format(new Locale("vi", "VN"), "%02d/%02d/%d %02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        } else {
            return "";
        }
    }

    public static String formatTimeOfDay(long timestamp) {
        // Seconds are converted to milliseconds, then shown as 24-hour HH:mm in the Vietnam zone.
        Calendar cdate = calendarFromMillis(timestamp * 1000);
        return String.format(new Locale("vi", "VN"), "%02d:%02d", cdate.get(Calendar.HOUR_OF_DAY), cdate.get(Calendar.MINUTE));
    }

    public static Calendar calendarFromMillis(long milis) {
        Calendar c = newVietnamCalendar();
        c.setTimeInMillis(milis);
        return c;
    }

    /**
     * Builds a seven-day window in milliseconds. minDelay holds the window start, maxDelay the
     * window end, and maxRetries is 7 or 3 depending on the branch taken. An endDate of 0 returns
     * null.
     */
    public static RetryConfig getWeekInfo(long endDate) {
        if (endDate == 0) {
            return null;
        }

        RetryConfig userRetryConfig = null;
        try {
            userRetryConfig = new RetryConfig();
            Calendar currentCalendar = newVietnamCalendar();
            currentCalendar.set(Calendar.HOUR_OF_DAY, 23);
            currentCalendar.set(Calendar.MINUTE, 59);
            currentCalendar.set(Calendar.SECOND, 59);
            currentCalendar.set(Calendar.MILLISECOND, 999);

            Long end = currentCalendar.getTimeInMillis();
            // endDate is in seconds; (s + 1) * 1000 - 1 is the last millisecond inside that
            // second, e.g. 10 gives 10999.
            long currentTimestamp = (endDate + 1)*1000 - 1; // timestamp in millis

            // True when endDate falls before the end of today; the window then ends on endDate's
            // day.
            if (end > currentTimestamp) {
                currentCalendar.setTimeInMillis(currentTimestamp);
                currentCalendar.set(Calendar.HOUR_OF_DAY, 23);
                currentCalendar.set(Calendar.MINUTE, 59);
                currentCalendar.set(Calendar.SECOND, 59);
                currentCalendar.set(Calendar.MILLISECOND, 999);

                userRetryConfig.maxDelay = currentCalendar.getTimeInMillis();
                currentCalendar.add(Calendar.DAY_OF_YEAR, -6);

                // After subtracting six days the calendar is at 23:59:59.999 of day D-6. Adding 1
                // ms reaches 00:00 of D-5, and subtracting one day's millis gives 00:00 of D-6, so
                // the window covers the seven days D-6 through D.
                userRetryConfig.minDelay = currentCalendar.getTimeInMillis() + 1 - 86400000;
                userRetryConfig.maxRetries = 7;
            } else {
                // Otherwise endDate is today or later, so the window is capped at the end of today
                // and counted back from today.
                userRetryConfig.maxDelay = end;
                currentCalendar.add(Calendar.DAY_OF_YEAR, -6);

                userRetryConfig.minDelay = currentCalendar.getTimeInMillis() + 1 - 86400000;
                userRetryConfig.maxRetries = 3;
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return userRetryConfig;
    }

    /**
     * Minutes are not folded into hours, e.g. 3,725,000 ms is 3725 s and prints "62:05". Any
     * remainder under a second is dropped, and 0 returns "" rather than "00:00".
     */
    public static String formatDuration(long durationInMillis) {
        StringBuilder builder = new StringBuilder();
        if (durationInMillis != 0) {
            try {
                long second = (durationInMillis / 1000) % 60;
                long minute = (durationInMillis / 1000) / 60;
                builder.append(String.format("%02d", minute));
                builder.append(":");
                builder.append(String.format("%02d", second));
            } catch (Exception ex) {
                Logger.logException(TAG, ex);
            }
        }
        return builder.toString();
    }
}
