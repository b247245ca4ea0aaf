package com.ralravel.zaloads.util;

import android.util.Patterns;

public class DateFormatter {

    /**
     * "dd/MM/yyyy - dd/MM/yyyy" in Vietnam time, like the date windows DateUtils builds. The times
     * are epoch milliseconds when inMillis, else seconds.
     */
    public static String formatRange(long start, long end, boolean inMillis) {
        long factor = inMillis ? 1L : 1000L;
        return DateUtils.formatDate(String.valueOf(start * factor)) + " - " + DateUtils.formatDate(String.valueOf(end * factor));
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

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url.trim()).matches();
    }
}
