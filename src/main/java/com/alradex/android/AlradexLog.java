package com.alradex.android;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logging for the whole framework. d and w write only while DEBUG is set (AlradexBaseApplication
 * sets it for debuggable builds); e always writes. A message is formatted only when arguments are
 * given, so a plain text holding '%' is written as it is.
 */
public final class AlradexLog {
    private static final String TAG = "Alradex";

    public static boolean DEBUG;

    private AlradexLog() {
    }

    public static void d(String format, Object... args) {
        if (DEBUG) Log.d(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        if (DEBUG) Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /**
     * The throwable may be null; then only the message is written.
     */
    public static void e(Throwable t, String format, Object... args) {
        Log.e(TAG, format(format, args), t);
    }

    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
