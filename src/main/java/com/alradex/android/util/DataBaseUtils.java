/*
 * Small null- and close-aware helpers for Cursor. A cursor counts as usable only when it is not
 * null and not closed, and the other helpers build on that check.
 */
package com.alradex.android.util;

import android.database.Cursor;

public class DataBaseUtils {

    public static boolean isAvailable(Cursor cursor) {
        return (cursor != null && !cursor.isClosed());
    }

    public static boolean notEmpty(Cursor cursor) {
        return (isAvailable(cursor) && cursor.getCount() > 0);
    }

    public static void close(final Cursor cursor) {
        if (isAvailable(cursor)) {
            cursor.close();
        }
    }

    public static boolean activateCursor(Cursor cursor) {
        return notEmpty(cursor) && cursor.moveToFirst();
    }

    /**
     * Returns 0 for a null, closed or empty cursor. When close is true, the cursor is closed after
     * counting, if it is still open.
     */
    public static int getCursorCount(Cursor cursor, final boolean close) {
        int count = 0;
        if (notEmpty(cursor)) {
            count = cursor.getCount();
        }
        if (close) {
            DataBaseUtils.close(cursor);
        }

        return count;
    }
}
