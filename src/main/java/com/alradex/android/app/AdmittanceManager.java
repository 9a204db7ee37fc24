/*
 * Tracks which context is in the foreground to decide whether the passcode screen must appear, and
 * starts that screen on request. Screens report onStart, onPause and onDestroy. onStart moves the
 * old current context into previousContext when a different context starts, and onPause and
 * onDestroy clear it. A single-use pass lets one context skip the check once.
 */
package com.alradex.android.app;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.alradex.android.util.Utils;

import java.lang.ref.WeakReference;

public class AdmittanceManager {
    private static AdmittanceManager instance;

    /**
     * Weak references keep this singleton from holding on to finished activities.
     */
    private WeakReference<Context> previousContext;
    private WeakReference<Context> currentContext;
    private WeakReference<Context> oneTimePassContext;

    public static synchronized AdmittanceManager getInstance() {
        if (instance == null) {
            instance = new AdmittanceManager();
        }

        return instance;
    }

    private AdmittanceManager() {

    }

    public void onStart(Context context) {
        if (currentContext == null) {
            currentContext = new WeakReference<>(context);
            previousContext = null;
        } else if (currentContext.get() == null || !currentContext.get().equals(context)) {
            previousContext = currentContext;
            currentContext = new WeakReference<>(context);
        }
    }

    public void onPause(Context context) {
        if (currentContext == null) {
            currentContext = new WeakReference<>(context);
        }

        previousContext = null;
    }

    public void onDestroy(@NonNull Context context) {
        // Store application usage timestamp.
        Utils.touchLastUseDate(context);

        previousContext = null;
        currentContext = null;
    }

    public boolean hasAdmittancePresent() {
        // Compares the reference objects, not the contexts they hold. previousContext is non-null
        // only between a new context's onStart and the next onPause or onDestroy.
        return previousContext != null && !previousContext.equals(currentContext);
    }

    public void requestOneTimePass(Context context) {
        oneTimePassContext = new WeakReference<>(context);
    }

    public boolean oneTimePassRequested(Context context) {
        // A requested pass is consumed by the first check.
        boolean result = (oneTimePassContext != null
            && oneTimePassContext.get() != null
            && oneTimePassContext.get() == context);

        oneTimePassContext = null;
        return result;
    }

    public void requestAdmittance(@NonNull Context context) {
        Intent intent = new Intent(context, AlradexAdmittanceActivity.class);
        // With CLEAR_TOP, an existing passcode activity in the task is brought forward and the
        // activities above it are closed, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(
            "requestType",
            AlradexAdmittanceActivity.REQUEST_TYPE_VERIFY);

        ContextCompat.startActivities(context, new Intent[] {intent});
    }
}
