/*
 * Shows Toast messages so that each new one cancels the one this class showed before. The
 * overloads take a fragment, text or a string resource id, and all of them end in displayToast.
 * displayToast keeps the current Toast in a static field shared by all callers. The duration
 * defaults to Toast.LENGTH_LONG.
 */
package com.alradex.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.alradex.android.AlradexLog;
import com.alradex.android.app.AlradexBaseFragment;

public class ToastUtils
{
    private static Toast currentToast;

    private static void displayToast(@NonNull Toast toast)
    {
        // The earlier toast is cancelled whether or not it is still showing, so it never lingers
        // behind or ahead of the new one.
        if (currentToast != null)
        {
            currentToast.cancel();
            currentToast = null;
        }

        currentToast = toast;
        currentToast.show();
    }

    public static void showToast(@NonNull AlradexBaseFragment fragment, @NonNull CharSequence text)
    {
        showToast(fragment, text, Toast.LENGTH_LONG);
    }

    public static void showToast(@NonNull AlradexBaseFragment fragment, @NonNull CharSequence text, int duration)
    {
        Context context = fragment.getContext();
        // getContext returns null when the fragment isn't attached, and then nothing is shown.
        if (context != null)
        {
            showToast(context, text, duration);
        }
    }

    public static void showToast(@NonNull Context context, @NonNull CharSequence text)
    {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Lint flags makeText without a show call; show happens in displayToast, so the warning is
     * suppressed.
     */
    @SuppressLint("ShowToast")
    public static void showToast(@NonNull Context context, @NonNull CharSequence text, int duration)
    {
        if (!TextUtils.isEmpty(text))
        {
            Toast toast = Toast.makeText(context, text, duration);
            displayToast(toast);
        }
    }

    public static void showToast(@NonNull Context context, int strResId)
    {
        showToast(context, strResId, Toast.LENGTH_LONG);
    }

    @SuppressLint("ShowToast")
    public static void showToast(@NonNull Context context, int strResId, int duration)
    {
        String str = null;
        try
        {
            str = context.getString(strResId);
            // An empty string resource returns early without touching currentToast.
            if (TextUtils.isEmpty(str))
            {
                return;
            }
        }
        catch (Resources.NotFoundException ex)
        {
            // The missing resource is logged and not rethrown.
            AlradexLog.e(ex, "cannot find title resource id");
        }

        Toast toast = Toast.makeText(context, str, duration);
        displayToast(toast);
    }
}
