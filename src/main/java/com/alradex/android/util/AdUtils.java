/*
 * Ad helpers: looks up the AdMob app id by resource name and decides whether a banner's height
 * fits into a free area given in pixels.
 */
package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.AdView;

public class AdUtils {

    @Nullable
    public static String getAppId(@NonNull Context context) {
        int resId = Utils.getResourceId(context, "admob_app_id", "string");
        // A resource id of 0 or below is treated as missing and yields null.
        return resId > 0 ? context.getString(resId) : null;
    }

    public static boolean isEnoughSpaceToShowAd(@NonNull Context context, AdView ad, int width, int height) {
        // Converts the free height from pixels to dp so it can be compared with the ad size
        // height, which is read in dp.
        float freeHeightDp = DeviceUtils.pixelsToDip(context, height);
        int adHeightDp = ad.getAdSize().getHeight();
        boolean result;

        // Heights below -2 never fit; -2 picks a band from the screen height; any other value is
        // compared directly. E.g. a 600 dp screen falls in the 50 dp band, so 48 dp of free space
        // gives false.
        if (adHeightDp < -2) {
            result = false;
        } else if (adHeightDp == -2) {
            // height depends on the screen height
            float adaptiveH = DeviceUtils.pixelsToDip(context, DeviceUtils.screenHeightInPixels(context));
            if (adaptiveH <= 400) {
                // desired height: 32 dp
                result = freeHeightDp >= 32;
            } else if (adaptiveH >= 720) {
                // desired height: 90 dp
                result = freeHeightDp >= 90;
            } else {
                // desired height: 50 dp
                result = freeHeightDp >= 50;
            }
        } else {
            result = adHeightDp <= freeHeightDp;
        }

        return result;
    }
}
