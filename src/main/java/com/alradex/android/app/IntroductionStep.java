/*
 * Runs the introduction step of the intro sequence through a lazily created singleton. launch
 * stores the two listeners. It then either starts the introduction activity in a new task, or at
 * once reports the step finished with result true. The introduction shows only on the first launch
 * call in the process, and only when the config has a non-empty introduction image key that
 * differs from the key stored in Preferences. onStart and onFinish pass this step's number to the
 * state listener stored by launch, and onFinish also passes the finish listener, so launch must
 * run before them.
 */
package com.alradex.android.app;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.alradex.android.Preferences;
import com.alradex.android.service.config.Config;
import com.alradex.android.service.config.ConfigManager;

class IntroductionStep implements Intro {
    /**
     * Static flag set by the first launch call in the process; every later call finishes the step
     * without showing anything.
     */
    private static boolean launched = false;
    private static IntroductionStep instance;
    private StateListener stateListener;
    private IntroLauncher.OnIntroFinishedListener finishListener;

    public static synchronized IntroductionStep getInstance() {
        if (instance == null) {
            instance = new IntroductionStep();
        }

        return instance;
    }

    private IntroductionStep() {}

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

        // consumeFirstLaunch is evaluated first, so the flag is spent on the first call even when
        // shouldShowIntroduction then returns false; a config that arrives later cannot bring the
        // introduction up in the same process.
        if (consumeFirstLaunch() && shouldShowIntroduction(context)) {
            startIntroduction(context);
        } else {
            onFinish(context, true);
        }
    }

    @Override
    public int getStep() {
        return IntroLauncher.STEP_INTRODUCTION;
    }

    private void startIntroduction(@NonNull Context context) {
        Intent intent = new Intent(context, AlradexIntroductionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ContextCompat.startActivities(context, new Intent[]{intent});
    }

    private boolean shouldShowIntroduction(Context context) {
        Config config = ConfigManager.getInstance().getConfig();
        String key;

        // key is assigned inside the condition. With config key "a" and stored key "a" the result
        // is false; with stored "b" or null it is true, so the introduction shows again whenever
        // the config names a new image key.
        return config != null
                && !TextUtils.isEmpty(key = config.getIntroductionImageKey())
                && !TextUtils.equals(Preferences.getIntroductionConsumedKey(context), key);
    }

    private boolean consumeFirstLaunch() {
        if (!launched) {
            launched = true;
            return true;
        }

        return false;
    }

}
