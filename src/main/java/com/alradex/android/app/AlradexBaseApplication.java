/*
 * Sets up process-wide state when the app starts, and answers the framework's questions about the
 * app through methods a subclass can override. onCreate ties AlradexLog.DEBUG to the debuggable
 * flag and installs an AlradexUncaughtExceptionHandler as the default for all threads. It then
 * starts the top-scene tracker and initialises the auth, payment and config managers in that
 * order. Push setup comes last, and only when isPushAvailable allows it. The tracker keeps
 * topActivity current from the activity lifecycle callbacks, so getTopActivity can hand that scene
 * out later. Only getMainActivity and getBaseUrl must be supplied; every other answer has a
 * default.
 */
package com.alradex.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.AlradexUncaughtExceptionHandler;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.service.config.ConfigManager;
import com.alradex.android.service.payment.PaymentManager;
import com.alradex.android.service.payment.PaymentStatus;
import com.alradex.android.theme.Theme;
import com.alradex.android.util.PushUtils;

/**
 * Application of an app built on this framework, named in the manifest. Subclasses name the main
 * scene and the server; the other answers have defaults.
 */
public abstract class AlradexBaseApplication extends Application {

    /**
     * The last resumed scene that is not destroyed yet. It stays set while the scene is paused
     * under GatewayActivity or the popup banner, which hand it a pending message.
     */
    private AlradexBaseActivity topActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // DEBUG is true only when FLAG_DEBUGGABLE is set in the application flags, so release
        // builds need no code change to turn it off.
        AlradexLog.DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Thread.setDefaultUncaughtExceptionHandler(new AlradexUncaughtExceptionHandler(this));
        // Registered in onCreate, before any activity exists, so the tracker already sees the
        // first scene that resumes.
        registerActivityLifecycleCallbacks(new TopActivityTracker());

        // The stored session is loaded before the first request goes out.
        AuthManager.getInstance(this);
        PaymentManager.init(this);
        ConfigManager.init(this);
        // Firebase Messaging gets the device's push token (AlradexFirebaseMessagingService) once
        // the app is initialised.
        if (isPushAvailable()) {
            PushUtils.getFirebaseApp(this);
        }
    }

    /**
     * The scene GatewayActivity starts.
     */
    public abstract Class<?> getMainActivity();

    /**
     * Tab to open when the main scene is a tab scene; -1 for none.
     */
    public int getStartIndexOfMainActivity() {
        return -1;
    }

    /**
     * Null before any AlradexBaseActivity has resumed, and again after the tracked one is
     * destroyed.
     */
    @Nullable
    public AlradexBaseActivity getTopActivity() {
        return topActivity;
    }

    /**
     * Server root, without a trailing slash.
     */
    public abstract String getBaseUrl();

    /**
     * The verification codes and the icon and splash URLs all default to null, so a subclass
     * overrides only the ones it has.
     */
    public String getVerificationCodeForAndroid() {
        return null;
    }

    public String getVerificationCodeForWeb() {
        return null;
    }

    public String getVerificationCodeForIos() {
        return null;
    }

    public String getIconImageUrl() {
        return null;
    }

    public String getSplashImageUrl() {
        return null;
    }

    /**
     * The theme and feature switches default to true, so a subclass only has to turn off what it
     * lacks; isPushAvailable is read once, in onCreate.
     */
    public boolean isLightTheme() {
        return true;
    }

    public boolean isGoogleMapsAvailable() {
        return true;
    }

    public boolean isCommerceAvailable() {
        return true;
    }

    public boolean isPushAvailable() {
        return true;
    }

    /**
     * Token for statistics while nobody is signed in.
     */
    public String getToken() {
        return null;
    }

    /**
     * Locally stored payment status; null when none is stored.
     */
    public PaymentStatus getPaymentStatus() {
        return null;
    }

    /**
     * Null leaves the colors of the app theme.
     */
    public Theme getUserTheme() {
        return null;
    }

    /**
     * Only resume and destroy change topActivity. The other callbacks stay empty so that pausing
     * or stopping a scene never clears it.
     */
    private final class TopActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Activities that are not AlradexBaseActivity leave the field unchanged, so it keeps
            // pointing at the last framework scene.
            if (activity instanceof AlradexBaseActivity) {
                topActivity = (AlradexBaseActivity) activity;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Compared by identity, so destroying an older scene cannot clear a newer one.
            // Example: A resumes, B resumes, A is destroyed; topActivity stays B.
            if (activity == topActivity) {
                topActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
