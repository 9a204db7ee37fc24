/*
 * Resolves colours for a screen, preferring the given activity's title colours and falling back to
 * the user theme from ThemeManager. Each two-argument getter uses the activity value only when an
 * activity is given and the value is non-empty; otherwise it asks the theme, and returns null when
 * there is no theme. The one-argument overloads pass a null activity, so they always go to the
 * theme.
 */
package com.alradex.android.theme;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.app.AlradexBaseActivity;

public class ThemeUtils {

    public static String getColorPrimary(Context context) {
        return getColorPrimary(context, null);
    }

    public static String getColorPrimary(@NonNull Context context, @Nullable AlradexBaseActivity activity) {
        String color = null;

        // Both primary and primary-dark take the same title background colour, so a title colour
        // overrides both alike; e.g. a title background set on the activity is returned by both
        // getters.
        if (activity != null && !TextUtils.isEmpty(activity.getTitleBackgroundColor())) {
            color = activity.getTitleBackgroundColor();
        } else {
            Theme theme = ThemeManager.getInstance().getUserTheme(context);
            if (theme != null) {
                color = theme.getColorPrimary();
            }
        }

        // Null when the activity gives no colour and no user theme exists.
        return color;
    }

    public static String getColorPrimaryDark(Context context) {
        return getColorPrimaryDark(context, null);
    }

    public static String getColorPrimaryDark(@NonNull Context context, @Nullable AlradexBaseActivity activity) {
        String color = null;

        if (activity != null && !TextUtils.isEmpty(activity.getTitleBackgroundColor())) {
            color = activity.getTitleBackgroundColor();
        } else {
            Theme theme = ThemeManager.getInstance().getUserTheme(context);
            if (theme != null) {
                color = theme.getColorPrimaryDark();
            }
        }

        return color;
    }

    public static String getTextColorPrimary(@NonNull Context context) {
        return getTextColorPrimary(context, null);
    }

    public static String getTextColorPrimary(@NonNull Context context, @Nullable AlradexBaseActivity activity) {
        String color = null;

        // Only this getter also skips a finishing activity, falling back to the theme's primary
        // text colour instead.
        if (activity != null && !activity.isFinishing() && !TextUtils.isEmpty(activity.getTitleTextColor())) {
            color = activity.getTitleTextColor();
        } else {
            Theme theme = ThemeManager.getInstance().getUserTheme(context);
            if (theme != null) {
                color = theme.getTextColorPrimary();
            }
        }

        return color;
    }

    public static String getTextColorSecondary(@NonNull Context context, @Nullable AlradexBaseActivity activity) {
        String color = null;

        // Returns the title text colour itself, with no isFinishing check, so primary and
        // secondary text resolve to the same value when the activity sets one.
        if (activity != null && !TextUtils.isEmpty(activity.getTitleTextColor())) {
            color = activity.getTitleTextColor();
        } else {
            Theme theme = ThemeManager.getInstance().getUserTheme(context);
            if (theme != null) {
                color = theme.getTextColorSecondary();
            }
        }

        return color;
    }
}
