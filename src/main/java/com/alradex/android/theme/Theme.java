/*
 * Colour values of a user theme, each returned as a String, which ThemeUtils reads as fallbacks.
 */
package com.alradex.android.theme;

public interface Theme {

    String getTextColorPrimary();

    String getTextColorSecondary();

    String getTextColorPrimaryInverse();

    String getTextColorHint();

    String getColorPrimary();

    String getColorPrimaryDark();

    String getColorAccent();
}
