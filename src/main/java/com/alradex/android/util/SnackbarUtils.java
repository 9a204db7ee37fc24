/*
 * Shows Snackbar messages so that at most one Snackbar tracked by this class is visible at a time.
 * Every public overload funnels into one of two full forms, one taking text and one taking string
 * resource ids. Each builds the Snackbar, attaches an optional action and callback, and passes it
 * to displaySnackbar. displaySnackbar keeps the last Snackbar in a static field shared by all
 * callers, dismisses it if it is still on screen, then shows the new one. Shorter overloads fill
 * in DEFAULT_LENGTH, no action and no callback.
 */
package com.alradex.android.util;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import com.alradex.android.AlradexLog;

public class SnackbarUtils
{
    /**
     * Passed to Snackbar.make as the duration, where a positive value counts milliseconds, so this
     * shows for about one second; the LENGTH_ constants are zero or negative instead.
     */
    public static final int DEFAULT_LENGTH = 1000;

    /**
     * The last Snackbar handed to displaySnackbar; because it is static, a message shown from any
     * screen replaces the previous one.
     */
    private static Snackbar currentSnackbar;

    private static void displaySnackbar(Snackbar snackbar)
    {
        if (snackbar != null)
        {
            if (currentSnackbar != null)
            {
                // Only a Snackbar still on screen needs dismissing; one that has already timed out
                // is simply dropped.
                if (currentSnackbar.isShown())
                {
                    currentSnackbar.dismiss();
                }

                currentSnackbar = null;
            }

            currentSnackbar = snackbar;
            currentSnackbar.show();
        }
    }

    /*******************************
     * Show snackbar with a message.
     *******************************/

    public static void showSnackbar(@NonNull View parentLayout, @NonNull CharSequence text)
    {
        showSnackbar(parentLayout, text, DEFAULT_LENGTH);
    }

    public static void showSnackbar(@NonNull View parentLayout, @NonNull CharSequence text, int length)
    {
        showSnackbar(parentLayout, text, length, null, null);
    }

    /************************************
     * Show snackbar with a message and action.
     ************************************/

    public static void showSnackbar(@NonNull View parentLayout, @NonNull CharSequence text, int length, CharSequence actionTitle, @Nullable View.OnClickListener onClickListener)
    {
        showSnackbar(parentLayout, text, length, actionTitle, onClickListener, null);
    }

    public static void showSnackbar(@NonNull View parentLayout, @NonNull CharSequence text, int length, CharSequence actionTitle, @Nullable View.OnClickListener onClickListener, @Nullable BaseTransientBottomBar.BaseCallback<Snackbar> callback)
    {
        // TextUtils.isEmpty is true for null as well as "", so either case returns without showing
        // anything or changing currentSnackbar.
        if (!TextUtils.isEmpty(text))
        {
            Snackbar snackbar = Snackbar.make(parentLayout, text, length);
            // The action is added only when a non-empty title and a listener are both given; the
            // shorter text overloads pass null for both, so they show no action.
            if (!TextUtils.isEmpty(actionTitle) && onClickListener != null)
            {
                snackbar.setAction(actionTitle, onClickListener);
            }

            // The callback is registered before displaySnackbar calls show, so it is already
            // attached when the Snackbar appears.
            if (callback != null)
            {
                snackbar.addCallback(callback);
            }

            displaySnackbar(snackbar);
        }
    }

    /*******************************
     * Show snackbar with a message resource id.
     *******************************/

    public static void showSnackbar(@NonNull View parentLayout, int strResId)
    {
        showSnackbar(parentLayout, strResId, DEFAULT_LENGTH);
    }

    public static void showSnackbar(@NonNull View parentLayout, int strResId, int length)
    {
        // An action id of 0 fails the actionTitleResId > 0 test below, so this overload shows no
        // action.
        showSnackbar(parentLayout, strResId, length, 0, null);
    }

    /************************************
     * Show snackbar with a message resource id and action resource id.
     ************************************/

    public static void showSnackbar(@NonNull View parentLayout, int strResId, int length, int actionTitleResId, @Nullable View.OnClickListener onClickListener)
    {
        showSnackbar(parentLayout, strResId, length, actionTitleResId, onClickListener, null);
    }

    public static void showSnackbar(@NonNull View parentLayout, int strResId, int length, int actionTitleResId, @Nullable View.OnClickListener onClickListener, @Nullable BaseTransientBottomBar.BaseCallback<Snackbar> callback)
    {
        try
        {
            // make resolves strResId to text here, and setAction does the same for the action id.
            // An unknown id throws Resources.NotFoundException, which the catch logs, so nothing
            // is shown and currentSnackbar is left unchanged.
            Snackbar snackbar = Snackbar.make(parentLayout, strResId, length);
            if (actionTitleResId > 0 && onClickListener != null)
            {
                snackbar.setAction(actionTitleResId, onClickListener);
            }

            if (callback != null)
            {
                snackbar.addCallback(callback);
            }

            displaySnackbar(snackbar);
        }
        catch (Resources.NotFoundException ex)
        {
            AlradexLog.e(ex, "cannot find title resource id");
        }
    }
}
