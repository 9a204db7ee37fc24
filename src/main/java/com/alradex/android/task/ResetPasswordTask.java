/*
 * Requests a password reset for one e-mail address as a SigningTask. createJob builds a job that
 * calls the server authenticator's requestResetPassword with this task as the callback.
 * onPostExecute records a statistics event when the result carries no error message. No password
 * is sent, and nothing is added to the signing bundle.
 */
package com.alradex.android.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.Error;
import com.alradex.android.statistics.StatisticsUtils;
import com.alradex.android.util.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordTask extends SigningTask  {

    private final String email;

    public ResetPasswordTask(@NonNull Context context, @Nullable AlradexBaseActivity activity, @NonNull String email,
        @NonNull String accountType, @NonNull String authTokenType, @Nullable BaseTask.TaskListener listener) {
        super(context, activity, accountType, authTokenType, listener);
        this.email = email;
    }

    @NonNull
    @Override
    String getEmail() {
        return email;
    }

    @Nullable
    @Override
    String getPassword() {
        return null;
    }

    @NonNull
    @Override
    Map<String, String> getRequestParams() {
        // The e-mail goes into this body map and also into the URL query string that buildUrl
        // builds.
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        return params;
    }

    @NonNull
    @Override
    Runnable createJob() {
        return new ResetPasswordRequest(buildUrl(), getRequestParams());
    }

    private String buildUrl() {
        return String.format("%s/%s?email=%s", Utils.getBaseUrl(context), "user/reset_password", Uri.encode(getEmail()));
    }

    @Override
    public BaseTask getTask() {
        return this;
    }

    @Override
    protected void onSigningJobFinished(Bundle bundle) {
    }

    @Override
    protected void onPostExecute(Object result) {
        Intent intent = (Intent)result;
        if (!intent.hasExtra("errorMessage")) {
            StatisticsUtils.sendEvent(context, "chpwd");
        }
        super.onPostExecute(result);
    }

    private class ResetPasswordRequest implements Runnable {

        private final String url;
        private final Map<String, String> params;

        private ResetPasswordRequest(@NonNull String url, @NonNull Map<String, String> params) {
            this.url = url;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                AuthManager.getServerAuthenticatorInstance(context).requestResetPassword(context, url, params, ResetPasswordTask.this);
            } catch (Exception e) {
                // Any exception from the authenticator is reported through onFailure as HTTP 412
                // with the exception's message.
                onFailure(url, new Error(HttpURLConnection.HTTP_PRECON_FAILED, e.getLocalizedMessage()));
            }
        }
    }
}
