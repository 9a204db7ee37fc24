/*
 * Runs a sign-in style job on a background thread and turns its outcome into an Intent.
 * doInBackground passes the job from createJob to launchAndWaitJob, and the authenticator
 * callbacks onSuccess and onFailure each end with notifyFinishJob. Those callbacks clear or set
 * errorMessage, which doInBackground then reads into a Bundle. Subclasses supply the email,
 * password, request parameters and job, and can add to the bundle in onSigningJobFinished before
 * it becomes the Intent's extras.
 */
package com.alradex.android.task;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.Preferences;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.ServerAuthenticator;
import com.alradex.android.net.ResponseHandler;

import java.util.Map;

abstract class SigningTask extends BaseTask implements ServerAuthenticator.AuthenticatorListener {

    final AccountManager accountManager;

    final String accountType;
    final String authTokenType;
    final Context context;
    final AlradexBaseActivity activity;

    /**
     * Null after a success and set after a failure; doInBackground adds the "errorMessage" extra
     * only when this is non-null.
     */
    private String errorMessage;

    SigningTask(@NonNull Context context, @Nullable AlradexBaseActivity activity,
                @NonNull String accountType, @NonNull String authTokenType, @Nullable TaskListener taskListener) {
        super(context, taskListener);
        this.context = context;
        this.activity = activity;
        this.accountType = accountType;
        this.authTokenType = authTokenType;
        this.accountManager = AccountManager.get(context);
    }

    @Override
    @CallSuper
    public void onSuccess(String url, @Nullable AuthInfo user) {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("url: %s, user: %s", url, user);
        }

        // Clears any message left by an earlier failure so no error reaches the bundle, then saves
        // the subclass email before signalling the finished job.
        this.errorMessage = null;
        Preferences.setEmail(context, getEmail());
        notifyFinishJob();
    }

    @Override
    public void onFailure(String url, com.alradex.android.block.data.Error error) {
        // Null error gives the generic unknown_error text; an error with an empty message gives
        // the text for its status code; otherwise the server's own message is kept.
        if (error == null) {
            this.errorMessage = context.getString(R.string.unknown_error);
        } else if (TextUtils.isEmpty(error.getMessage())) {
            this.errorMessage = ResponseHandler.getMessageForStatus(context, error.getCode());
        } else {
            this.errorMessage = error.getMessage();
        }

        notifyFinishJob();
    }

    @Override
    protected Object doInBackground(Object... params) {
        launchAndWaitJob(createJob());

        final Bundle bundle = new Bundle();
        if (this.errorMessage != null) {
            bundle.putString("errorMessage", this.errorMessage);
        }

        // Runs before the bundle is attached, so anything the subclass adds here also ends up in
        // the returned Intent's extras.
        onSigningJobFinished(bundle);

        final Intent intent = new Intent();
        intent.putExtras(bundle);
        return intent;
    }

    @NonNull
    abstract String getEmail();

    @Nullable
    abstract String getPassword();

    @NonNull
    abstract Map<String, String> getRequestParams();

    @NonNull
    abstract Runnable createJob();

    protected abstract void onSigningJobFinished(Bundle data);
}
