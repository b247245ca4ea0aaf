package com.ralravel.zaloads.util;

import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    private static final String DATE_PATTERN = "dd/MM/yyyy";

    /**
     * "dd/MM/yyyy - dd/MM/yyyy". The times are epoch milliseconds when inMillis, else seconds.
     */
    public static String formatRange(long start, long end, boolean inMillis) {
        long factor = inMillis ? 1L : 1000L;
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        return format.format(new Date(start * factor)) + " - " + format.format(new Date(end * factor));
    }

    public static String formatDateRange(long start, long end, boolean inMillis) {
        return formatRange(start, end, inMillis);
    }

    public static String formatOfferDateRange(long start, long end, boolean inMillis) {
        return formatRange(start, end, inMillis);
    }

    public static String format(long start, long end, boolean inMillis) {
        return formatRange(start, end, inMillis);
    }

    /**
     * A configured label: its name, followed by its description when there is one.
     */
    public static String format(String name, String desc) {
        String label = name == null ? "" : name;
        if (desc != null && desc.trim().length() != 0) {
            label = label + " - " + desc;
        }
        return label;
    }

    public static String formatStatus(String name, String desc) {
        return format(name, desc);
    }

    public static String formatLabel(String name, String desc) {
        return format(name, desc);
    }

    public static String getDisplayText(String name, String desc) {
        return format(name, desc);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    public static boolean isValidLink(String link) {
        return isValidUrl(link);
    }
}
