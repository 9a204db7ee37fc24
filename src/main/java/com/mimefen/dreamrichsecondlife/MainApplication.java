/*
 * Configures the shared base application for this app. It reports Scene4Activity as the main
 * activity and takes the server URL from a system property that can be set for a run, with a
 * string resource as fallback. It turns map and push support off and leaves commerce on.
 */
package com.mimefen.dreamrichsecondlife;

import android.text.TextUtils;

import com.alradex.android.app.AlradexBaseApplication;
import com.mimefen.dreamrichsecondlife.activity.Scene4Activity;

/**
 * The app's Application: Scene4 is its only scene; the server comes from a setting.
 */
public class MainApplication extends AlradexBaseApplication {

    @Override
    public Class<?> getMainActivity() {
        return Scene4Activity.class;
    }

    /**
     * The system property "alradex.base_url" when set, else the string resource base_url.
     */
    @Override
    public String getBaseUrl() {
        String baseUrl = System.getProperty("alradex.base_url");
        // An empty property counts as unset, so an empty value still falls back to the resource.
        return !TextUtils.isEmpty(baseUrl) ? baseUrl : getString(R.string.base_url);
    }

    /**
     * GoogleMapsBlock needs a Maps API key and Google Play services, which this build has not.
     */
    @Override
    public boolean isGoogleMapsAvailable() {
        return false;
    }

    /**
     * Push needs a real Firebase project; the firebase_* settings hold placeholders.
     */
    @Override
    public boolean isPushAvailable() {
        return false;
    }

    @Override
    public boolean isCommerceAvailable() {
        return true;
    }
}
