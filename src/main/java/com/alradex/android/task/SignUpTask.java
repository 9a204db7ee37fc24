/*
 * Registers a new user with a user name, e-mail and password as a SigningTask. createJob builds a
 * SignUpRequest that calls the server authenticator's requestSignUp for the user/signup endpoint
 * with this task as the callback. A result without an errorMessage extra triggers a local SIGN_UP
 * broadcast and a "signup" statistics event. No account or token is stored here.
 */
package com.alradex.android.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.Error;
import com.alradex.android.statistics.StatisticsUtils;
import com.alradex.android.util.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class SignUpTask extends SigningTask {

    private final String userName;
    private final String email;
    private final String password;

    public SignUpTask(@NonNull Context context, @Nullable AlradexBaseActivity activity, @NonNull String userName,
        @NonNull String email, @NonNull String password, @NonNull String accountType, @NonNull String authTokenType,
        @Nullable BaseTask.TaskListener listener) {
        super(context, activity, accountType, authTokenType, listener);
        this.userName = userName;
        this.email = email;
        this.password = password;
    }

    @NonNull
    @Override
    String getEmail() {
        return email;
    }

    @NonNull
    @Override
    String getPassword() {
        return password;
    }

    @NonNull
    @Override
    Map<String, String> getRequestParams() {
        // The parameter names are username, email and password; the user name appears only in this
        // map.
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("email", email);
        params.put("password", password);
        return params;
    }

    @NonNull
    @Override
    Runnable createJob() {
        return new SignUpRequest(buildUrl(), getRequestParams());
    }

    private String buildUrl() {
        // No query string is added, unlike the reset request; all values travel only in the
        // parameter map.
        return String.format("%s/%s", Utils.getBaseUrl(context), "user/signup");
    }

    @Override
    public BaseTask getTask() {
        return this;
    }

    /**
     * Adds nothing to the result bundle, so the result carries no account name, token or password.
     */
    @Override
    protected void onSigningJobFinished(Bundle bundle) {
    }

    @Override
    protected void onPostExecute(Object result) {
        Intent intent = (Intent)result;
        // The broadcast and the event happen only for results without an errorMessage extra, and
        // the base class handles every result afterwards.
        if (!intent.hasExtra("errorMessage")) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.alradex.android.intent.action.message.SIGN_UP"));
            StatisticsUtils.sendEvent(context, "signup");
        }
        super.onPostExecute(result);
    }

    private class SignUpRequest implements Runnable {

        private final String url;
        private final Map<String, String> params;

        private SignUpRequest(@NonNull String url, @NonNull Map<String, String> params) {
            this.url = url;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                AuthManager.getServerAuthenticatorInstance(context).requestSignUp(context, url, params, SignUpTask.this);
            } catch (Exception e) {
                // Any exception from the authenticator is reported through onFailure as HTTP 412
                // with the exception's message.
                onFailure(url, new Error(HttpURLConnection.HTTP_PRECON_FAILED, e.getLocalizedMessage()));
            }
        }
    }
}
