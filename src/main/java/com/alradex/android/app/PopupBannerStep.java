/*
 * Decides at app start whether to show the popup banner, as a singleton step of the intro
 * sequence. launch stores the state and finish listeners. On the first call in the process, it
 * starts AlradexPopupBannerActivity in a new task when three checks pass: the config's banner URL
 * is http or https, the skip-until time stored for that URL has passed, and the banner's date
 * window holds. Otherwise it reports the step finished with result true. onStart and onFinish pass
 * this step's number, and for onFinish the finish listener, to the stored state listener.
 */
package com.alradex.android.app;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.webkit.URLUtil;

import com.alradex.android.Preferences;
import com.alradex.android.service.config.Config;
import com.alradex.android.service.config.ConfigManager;
import com.alradex.android.service.config.PopupBanner;
import com.alradex.android.util.DateTimeUtils;

import java.util.Date;

class PopupBannerStep implements Intro {
    private static boolean launched = false;
    private static PopupBannerStep instance;
    private StateListener stateListener;
    private IntroLauncher.OnIntroFinishedListener finishListener;

    public static synchronized PopupBannerStep getInstance() {
        if (instance == null) {
            instance = new PopupBannerStep();
        }

        return instance;
    }

    private PopupBannerStep() {

    }


    @Override
    public void onStart(@NonNull Context context) {
        if (stateListener != null) {
            stateListener.onStart(getStep());
        }
    }

    @Override

    public void onFinish(@NonNull Context context, boolean result) {
        if (stateListener != null) {
            stateListener.onEnd(context, getStep(), result, finishListener);
        }
    }

    @Override
    public void launch(@NonNull Context context,
                       @Nullable StateListener stateListener,
                       @Nullable IntroLauncher.OnIntroFinishedListener finishListener) {
        this.stateListener = stateListener;
        this.finishListener = finishListener;


        // The first-launch flag is consumed before the config is checked, so a banner that is not
        // shown on the first call is not offered again in this process.
        if (consumeFirstLaunch() && shouldShowPopupBanner(context)) {
            startPopupBanner(context);
        } else {
            onFinish(context, true);
        }
    }

    @Override
    public int getStep() {
        return IntroLauncher.STEP_BANNER;
    }

    private void startPopupBanner(@NonNull Context context) {
        Intent intent = new Intent(context, AlradexPopupBannerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startActivities(context, new Intent[]{intent});
    }

    private boolean shouldShowPopupBanner(Context context) {
        Config config = ConfigManager.getInstance().getConfig();

        if (null != config) {
            String popupBannerUrl = config.getPopupBannerUrl();

            // The skip time is read per banner URL and compared strictly, so a stored time equal
            // to the current millisecond still hides the banner, and a new URL is not held back by
            // an older URL's skip time.
            return URLUtil.isNetworkUrl(popupBannerUrl)
                    && Preferences.getPopupBannerSkipUntil(context,
                    popupBannerUrl) < System.currentTimeMillis()
                    && isPopupBannerActive();
        }

        return false;
    }

    // active unless both dates are set and the current time is outside them
    private boolean isPopupBannerActive() {
        Config config = ConfigManager.getInstance().getConfig();
        if (config != null && config.getPopupBanner() != null) {
            PopupBanner popBanner = config.getPopupBanner();
            Date startDate = DateTimeUtils.parseISO8601DateTime(popBanner.getStartAt());
            Date endDate = DateTimeUtils.parseISO8601DateTime(popBanner.getEndAt());
            if (startDate != null && endDate != null) {
                long currentTime = System.currentTimeMillis();
                // Start is inclusive and end exclusive: with start 1000 and end 2000, a current
                // time of 1000 is active and 2000 is not.
                return (startDate.getTime() <= currentTime && endDate.getTime() > currentTime);
            }
        }
        // Also reached when the config or its banner is null or either date parses to null, so
        // missing dates never block the banner.
        return true;
    }

    private boolean consumeFirstLaunch() {
        if (!launched) {
            launched = true;
            return true;
        }

        return false;
    }
}
