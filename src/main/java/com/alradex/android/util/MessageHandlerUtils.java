/*
 * Clears all pending callbacks and messages of a Handler. In quit, it also stops the Handler's
 * Looper, using quitSafely from API 18 up and plain quit below that.
 */
package com.alradex.android.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

public class MessageHandlerUtils {
    public static void quit(final @Nullable Handler handler) {
        if (handler != null) {
            removeAllMessages(handler);

            Looper looper = handler.getLooper();
            // Android refuses to quit the main looper, so the main looper and a missing looper are
            // skipped after the queue is cleared.
            if (looper == null || Looper.getMainLooper() == looper) {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                looper.quit();
            } else {
                looper.quitSafely();
            }
        }
    }

    public static void removeAllMessages(final @Nullable Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
