/*
 * Keeps one lazily created ThemeManager that finds the user theme through the application object.
 * The theme is null when the application context is not an AlradexBaseApplication, so callers must
 * handle a missing theme.
 */
package com.alradex.android.theme;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.app.AlradexBaseApplication;

public class ThemeManager {

    private static ThemeManager instance;

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }

        return instance;
    }

    @Nullable
    public Theme getUserTheme(@NonNull Context context) {
        if (context.getApplicationContext() instanceof AlradexBaseApplication) {
            return ((AlradexBaseApplication) context.getApplicationContext()).getUserTheme();
        }

        return null;
    }
}
