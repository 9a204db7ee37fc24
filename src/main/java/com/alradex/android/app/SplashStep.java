/*
 * Shows the splash activity as the splash step of the intro sequence, through a lazily created
 * singleton. On the first launch call in the process, it asks PaymentManager whether the app is
 * paid. It starts AlradexSplashActivity, passing that answer as the paid extra, when a network
 * splash URL is found or the app is not paid. In every other case, including all later calls, it
 * reports the step finished with result true. onStart and onFinish pass this step's number to the
 * state listener stored by launch.
 */
package com.alradex.android.app;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.webkit.URLUtil;

import com.alradex.android.service.config.Config;
import com.alradex.android.service.config.ConfigManager;
import com.alradex.android.service.payment.PaymentManager;

class SplashStep implements Intro {
    private static boolean launched = false;
    private static SplashStep instance;
    private StateListener stateListener;
    private IntroLauncher.OnIntroFinishedListener finishListener;

    public static synchronized SplashStep getInstance() {
        if (instance == null) {
            instance = new SplashStep();
        }

        return instance;
    }

    private SplashStep() {}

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

        if (consumeFirstLaunch()) {
            // The payment check runs only on the first call; later calls never reach
            // PaymentManager.
            boolean isPaid = PaymentManager.getInstance().isPaid(context, 513);

            // show the splash when a splash url is set or the app is not paid
            if (hasSplashUrl(context) || !isPaid) {
                // For example, a paid app with no splash URL finishes at once, while an unpaid app
                // with no URL still gets the splash, with paid set to false.
                startSplash(context, isPaid);
            } else {
                onFinish(context, true);
            }
        } else {
            onFinish(context, true);
        }
    }

    @Override
    public int getStep() {
        return IntroLauncher.STEP_SPLASH;
    }

    private void startSplash(@NonNull Context context, boolean isPaid) {
        Intent intent = new Intent(context, AlradexSplashActivity.class);
        intent.putExtra("paid", isPaid);
        // setFlags replaces any earlier flags and addFlags then adds NEW_TASK, so both flags are
        // set; NEW_TASK lets the activity start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startActivities(context, new Intent[]{intent});
    }

    private boolean consumeFirstLaunch() {
        if (!launched) {
            launched = true;
            return true;
        }

        return false;
    }

    private boolean hasSplashUrl(Context context) {
        Config config = ConfigManager.getInstance().getConfig();

        // The config URL is checked first, then the application's splash image URL when the
        // application is a AlradexBaseApplication. Only http or https URLs count, and null fails.
        return (config != null && URLUtil.isNetworkUrl(config.getSplashUrl())) ||
                ((context.getApplicationContext() instanceof AlradexBaseApplication) &&
                        URLUtil.isNetworkUrl(((AlradexBaseApplication)
                                context.getApplicationContext()).getSplashImageUrl()));
    }
}
