/*
 * Writes messages to the Android log. Every public method ends in the private write, which joins
 * the message and stack trace and picks the tag. The many aliases only choose a priority: error,
 * warn, info or debug.
 */
package com.ralravel.zaloads.util;

import android.util.Log;

public class Logger {

    /**
     * Never throws, so a logging call cannot break its caller; any failure inside is dropped.
     */
    private static void write(int priority, String tag, String msg, Throwable e) {
        try {
            // A null message becomes empty, so an exception on its own logs as a newline followed
            // by its stack trace.
            String text = msg == null ? "" : msg;
            if (e != null) {
                text = text + '\n' + Log.getStackTraceString(e);
            }
            // A null tag falls back to "zaloads".
            Log.println(priority, tag == null ? "zaloads" : tag, text);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each error overload passes null for the part it lacks, and write turns those into text.
     */
    public static void error(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    public static void error(String tag, Throwable e) { write(Log.ERROR, tag, null, e); }
    public static void error(String tag, String msg, Throwable e) { write(Log.ERROR, tag, msg, e); }

    public static void errorIn(String tag, String msg, Throwable e) { error(tag, msg, e); }
    public static void errorWithCause(String tag, String msg, Throwable e) { error(tag, msg, e); }

    public static void e(String tag, String msg) { error(tag, msg); }
    public static void e(String tag, Throwable e) { error(tag, e); }
    public static void e(String tag, String msg, Throwable e) { error(tag, msg, e); }

    /**
     * The generic log names also log at ERROR priority, not at an informational level.
     */
    public static void log(String tag, String msg) { error(tag, msg); }
    public static void log(String tag, Throwable e) { error(tag, e); }
    public static void log(String tag, String msg, Throwable e) { error(tag, msg, e); }

    public static void logError(String tag, String msg) { error(tag, msg); }
    public static void logError(String tag, Throwable e) { error(tag, e); }
    public static void logError(String tag, String msg, Throwable e) { error(tag, msg, e); }
    public static void logErrorIn(String tag, String msg, Throwable e) { error(tag, msg, e); }

    public static void logException(String tag, Throwable e) { error(tag, e); }
    public static void logException(String tag, String msg, Throwable e) { error(tag, msg, e); }
    public static void logExceptionWithMessage(String tag, String msg, Throwable e) { error(tag, msg, e); }
    public static void logMethodException(String tag, String msg, Throwable e) { error(tag, msg, e); }
    public static void exception(String tag, Throwable e) { error(tag, e); }

    /**
     * Warnings carry no throwable; only the error family can log a stack trace.
     */
    public static void warn(String tag, String msg) { write(Log.WARN, tag, msg, null); }
    public static void logWarning(String tag, String msg) { warn(tag, msg); }

    public static void info(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void i(String tag, String msg) { info(tag, msg); }
    public static void logInfo(String tag, String msg) { info(tag, msg); }
    public static void logMessage(String tag, String msg) { info(tag, msg); }
    public static void print(String tag, String msg) { info(tag, msg); }
    /**
     * The public two-argument write logs at INFO; the four-argument write above is a separate,
     * private overload.
     */
    public static void write(String tag, String msg) { info(tag, msg); }

    public static void debug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void d(String tag, String msg) { debug(tag, msg); }
    public static void logDebug(String tag, String msg) { debug(tag, msg); }
}
