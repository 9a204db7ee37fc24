/*
 * An intro step that shows the passcode screen before the app continues, shared as one lazily
 * created instance. launch stores the listeners, then either asks AdmittanceManager to open the
 * passcode activity or reports the step finished at once. onStart and onFinish forward to the
 * state listener, and the finish listener is passed along when the step ends.
 */
package com.alradex.android.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.Preferences;

public class AdmittanceIntro implements Intro {
    private AdmittanceManager manager = AdmittanceManager.getInstance();
    private Intro.StateListener stateListener;
    private IntroLauncher.OnIntroFinishedListener finishListener;

    @Override
    public void launch(@NonNull Context context,
                       @Nullable Intro.StateListener stateListener,
                       @Nullable IntroLauncher.OnIntroFinishedListener finishListener) {

        this.stateListener = stateListener;
        this.finishListener = finishListener;

        // Short-circuit order matters: the one-time pass is only checked, and so only consumed,
        // when the preference asks for the passcode.
        if (Preferences.getNeedAdmittance(context)
            && !manager.oneTimePassRequested(context)
            && !manager.hasAdmittancePresent()) {

            manager.requestAdmittance(context);
        } else {
            // Skipping the passcode screen reports the step as admitted.
            onFinish(context, true);
        }
    }

    @Override
    public void onStart(@NonNull Context context) {
        if (stateListener != null) {
            stateListener.onStart(getStep());
        }
    }

    @Override
    public void onFinish(@NonNull Context context, boolean admitted) {
        if (stateListener != null) {
            stateListener.onEnd(context, getStep(), admitted, finishListener);
        }
    }

    @Override
    public int getStep() {
        return IntroLauncher.STEP_ADMITTANCE;
    }


    private static AdmittanceIntro instance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized AdmittanceIntro getInstance() {
        if (instance == null) {
            instance = new AdmittanceIntro();
        }

        return instance;
    }

    private AdmittanceIntro() {}
}
