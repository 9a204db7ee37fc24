package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for relative times, ISO 8601 style strings and file-name timestamps. Each call creates
 * its own SimpleDateFormat because that class is not thread-safe.
 */
public class DateTimeUtils {
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    private static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    private static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    private static final String ISO8601_FORMAT = "yyyy-MM-dd HH:mm:ssZ";
    private static final String ISO8601_FORMAT_MICROS = "yyyy-MM-dd HH:mm:ss.SSSSSSZ";
    private static final int DEFAULT_STYLE = SimpleDateFormat.MEDIUM;
    private static final String[] ISO8601_FORMATS = {
        ISO8601_FORMAT,
        ISO8601_FORMAT_MICROS
    };
    private static final int UTC_SUFFIX_LENGTH = "+00".length();

    /**
     * Returns the time passed since the given ticks
     *
     * @param applicationContext application context instance.
     * @param ts the ticks (either on the Unix or the Java time scale) to compute the time passed
     * @return A string describing the time passed in a human readable form, or null if ts is in
     * the future or not positive
     */
    public static String getTimeAgo(long ts, @NonNull Context applicationContext) {
        // Values below this threshold are taken as seconds, so convert them to milliseconds.
        if (ts < 1000000000000L) {
            // Example: 1500000000 seconds becomes 1500000000000 ms. Values already in milliseconds
            // are at or above the threshold and pass unchanged.
            ts *= 1000;
        }

        String timeAgo = null;
        long now = System.currentTimeMillis();
        // A time equal to now counts as "just now". Future, zero and negative times give null.
        if (ts <= now && ts > 0) {
            final long diff = now - ts;
            if (diff < MILLIS_PER_MINUTE) {
                timeAgo = applicationContext.getString(R.string.time_just_now);
            } else if (diff < 2 * MILLIS_PER_MINUTE) {
                timeAgo = applicationContext.getString(R.string.time_minute_ago);
            } else if (diff < 50 * MILLIS_PER_MINUTE) {
                // Integer division truncates, so this branch shows 2 to 49 minutes. A diff of 49.9
                // minutes shows 49.
                timeAgo = applicationContext.getString(R.string.time_minutes_ago_format, diff / MILLIS_PER_MINUTE);
            } else if (diff < 90 * MILLIS_PER_MINUTE) {
                // 50 to 89 minutes are all shown as a single hour.
                timeAgo = applicationContext.getString(R.string.time_hour_ago);
            } else if (diff < 24 * MILLIS_PER_HOUR) {
                // Starts at 90 minutes, so a diff of 90 to 119 minutes still shows 1 hour.
                timeAgo = applicationContext.getString(R.string.time_hours_ago_format, diff / MILLIS_PER_HOUR);
            } else if (diff < 48 * MILLIS_PER_HOUR) {
                timeAgo = applicationContext.getString(R.string.time_yesterday);
            } else if (diff < 7 * MILLIS_PER_DAY) {
                timeAgo = applicationContext.getString(R.string.time_few_days_ago);
            } else if (diff < 14 * MILLIS_PER_DAY) {
                // Shows 7 to 13 days. Anything older falls through to an absolute short date.
                timeAgo = applicationContext.getString(R.string.time_days_ago_format, diff / MILLIS_PER_DAY);
            } else {
                timeAgo = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(ts));
            }
        }
        return timeAgo;
    }

    public static String getSimpleTimestamp() {
        // Local time with second resolution. Two calls in the same second return the same string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return sdf.format(new Date());
    }

    public static String getTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat(ISO8601_FORMAT_MICROS, Locale.getDefault());
        return sdf.format(new Date());
    }

    public static String getHumanReadableDate(String iso8601) {
        return getHumanReadableDate(iso8601, DEFAULT_STYLE, DEFAULT_STYLE);
    }

    public static String getHumanReadableDate(String iso8601, int dateStyle, int timeStyle) {
        Date date = parseISO8601DateTime(iso8601);
        if (date != null) {
            DateFormat formatter = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
            return formatter.format(date);
        }
        // Input that cannot be parsed, including null or empty, is returned unchanged rather than
        // as null.
        return iso8601;
    }

    /**
     * Attempts to parse the given ISO 8601 formatted date and time, returning
     * the result as a Date object.
     *
     * @param iso8601 date and time in one of the supported formats
     * @return a Date object if the string could be parsed, {@code null} otherwise
     */
    @Nullable
    public static Date parseISO8601DateTime(String iso8601) {
        if (!TextUtils.isEmpty(iso8601)) {
            // Every 'Z' is rewritten, so a UTC designator becomes a numeric offset before the
            // patterns are tried. The pattern reads all six fraction digits as milliseconds, so a
            // microsecond fraction keeps its first three digits, zero-padded ("123456" becomes
            // "000123").
            String normalized = iso8601.replace("Z", "+00:00").replaceFirst("\\.(\\d{3})\\d{3}", ".000$1");
            for (String format : ISO8601_FORMATS) {
                // Drop the colon of the time zone offset ("+00:00" becomes "+0000"), which follows
                // the sign and hour digits of the format's zone field, before parsing with that format.
                int cutIndex = format.lastIndexOf('Z') + UTC_SUFFIX_LENGTH;
                String candidate;
                if (normalized.length() > cutIndex && normalized.charAt(cutIndex) == ':') {
                    candidate = normalized.substring(0, cutIndex) + normalized.substring(cutIndex + 1);
                } else {
                    candidate = normalized;
                }
                try {
                    // Locale.US keeps digit parsing independent of the device locale. The first
                    // format that parses wins.
                    SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                    return formatter.parse(candidate);
                } catch (ParseException ignored) { }
            }
        }
        return null;
    }

    // Convert from Date and optional TimeZone to an ISO 8601 formatted string
    public static String formatISO8601DateTime(Date date, @Nullable TimeZone tz) {
        // Without a time zone, the device default zone is used for the offset.
        SimpleDateFormat sdf = new SimpleDateFormat(ISO8601_FORMAT, Locale.getDefault());
        if (tz != null) {
            sdf.setTimeZone(tz);
        }
        return sdf.format(date);
    }

    public static Date createDate() {
        return new Date();
    }
}
