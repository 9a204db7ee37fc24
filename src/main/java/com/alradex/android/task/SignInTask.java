/*
 * Signs a user in with e-mail and password, then stores the credentials as an Android account. The
 * SigningTask base runs the SignInRequest job, which sends both values to the user/signin endpoint
 * through the server authenticator with this task as the callback. onSuccess keeps the returned
 * AuthInfo tagged with the e-mail, and onSigningJobFinished copies the account name, type, token
 * and password into the result bundle. After a result without an errorMessage extra, onPostExecute
 * asks for AUTHENTICATE_ACCOUNTS. AccountPermissionCallback then saves the auth state, creates or
 * updates the account and broadcasts the sign-in.
 */
package com.alradex.android.task;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.PermissionRequester;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.Error;
import com.alradex.android.constants.PermissionConstants;
import com.alradex.android.statistics.StatisticsUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class SignInTask extends SigningTask {

    private final String email;
    private final String password;

    /**
     * State shared between the network callbacks and the later steps: onSigningJobFinished fills
     * the bundle only when it is non-null, and AccountPermissionCallback hands it to updateAuth.
     */
    private AuthInfo authInfo;

    public SignInTask(@NonNull Context context, @Nullable AlradexBaseActivity activity, @NonNull String email,
        @NonNull String password, @NonNull String accountType, @NonNull String authTokenType,
        @Nullable BaseTask.TaskListener listener) {
        super(context, activity, accountType, authTokenType, listener);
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
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        // The password is sent in this parameter map and is later also stored as the account
        // password.
        params.put("password", password);
        return params;
    }

    @NonNull
    @Override
    Runnable createJob() {
        return new SignInRequest(buildUrl(), getRequestParams());
    }

    private String buildUrl() {
        return String.format("%s/%s", Utils.getBaseUrl(context), "user/signin");
    }

    @Override
    public void onSuccess(String url, AuthInfo result) {
        authInfo = result;
        if (authInfo != null) {
            // Tagged with the signed-in e-mail before the base class handles the success.
            authInfo.setAccount(getEmail());
        }
        super.onSuccess(url, result);
    }

    @Override
    public void onFailure(String url, Error error) {
        // Cleared so that onSigningJobFinished adds no credentials after a failure.
        authInfo = null;
        super.onFailure(url, error);
    }


    @Override
    protected void onSigningJobFinished(Bundle bundle) {
        if (authInfo != null) {
            // These are the standard AccountManager keys, the same ones AccountPermissionCallback
            // later reads from the result intent.
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, getEmail());
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, authInfo.getAccessToken());
            bundle.putString(AccountManager.KEY_PASSWORD, getPassword());
        }
    }

    @Override
    public BaseTask getTask() {
        return this;
    }

    @Override
    protected void onPostExecute(Object result) {
        Intent intent = (Intent)result;
        if (!intent.hasExtra("errorMessage")) {
            // Permission is requested only for a result without an errorMessage extra, and before
            // the base class handles the result.
            requestAccountPermission(intent);
        }
        super.onPostExecute(result);
    }

    @Nullable
    private AlradexBaseActivity getActivity() {
        // Prefers the activity given to the constructor, then the context if it is an
        // AlradexBaseActivity; with neither, returns null.
        if (activity != null) {
            return activity;
        } else if (context instanceof AlradexBaseActivity) {
            return (AlradexBaseActivity)context;
        }
        return null;
    }

    private void requestAccountPermission(final Intent intent) {
        AlradexBaseActivity requestedActivity = getActivity();
        if (requestedActivity != null) {
            PermissionRequester.request(requestedActivity, Manifest.permission.AUTHENTICATE_ACCOUNTS, PermissionConstants.RequestCode.PERMISSION_REQUEST_AUTHENTICATE_ACCOUNTS, new AccountPermissionCallback(requestedActivity, intent));
        } else {
            // Without an activity the permission cannot be requested, so the account is not saved
            // and only a failure toast appears.
            ToastUtils.showToast(context, R.string.failed);
        }
    }

    private final class SignInRequest implements Runnable {

        private final String url;
        private final Map<String, String> params;

        private SignInRequest(@NonNull String url, @NonNull Map<String, String> params) {
            this.url = url;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                AuthManager.getServerAuthenticatorInstance(context).requestSignIn(context, url, params, SignInTask.this);
            } catch (Exception e) {
                // Exceptions become a failure with HTTP 412 and the exception's message, which
                // also clears authInfo through onFailure.
                onFailure(url, new Error(HttpURLConnection.HTTP_PRECON_FAILED, e.getLocalizedMessage()));
            }
        }
    }

    private final class AccountPermissionCallback implements AlradexBaseActivity.PermissionCallback {

        private final AlradexBaseActivity activity;
        private final Intent intent;

        private AccountPermissionCallback(@NonNull AlradexBaseActivity activity, @NonNull Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void onCheckPermission(AlradexBaseActivity activity, String permission, int requestCode, boolean allowed) {
            // When the permission is denied nothing is saved: there is no auth update, no account
            // and no broadcast.
            if (!allowed) {
                ToastUtils.showToast(context, context.getString(R.string.permission_not_allowed_format, Manifest.permission.AUTHENTICATE_ACCOUNTS));
                AlradexLog.d(context.getString(R.string.log_permission_not_allowed_format, "update the account", Manifest.permission.AUTHENTICATE_ACCOUNTS));
                return;
            }
            // Saves the AuthInfo kept by onSuccess before the account is written.
            AuthManager.getInstance().updateAuth(context, authInfo);

            // create account
            String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String accountPwd = intent.getStringExtra(AccountManager.KEY_PASSWORD);
            String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

            // An activity intent without the isAddingNewAccount extra counts as adding a new
            // account; an explicit false only updates the stored password of the existing account
            // and leaves its token unchanged.
            if (this.activity.getIntent().getBooleanExtra("isAddingNewAccount", true)) {
                // Creates an account registry in the Account Manager
                accountManager.addAccountExplicitly(account, accountPwd, null);
                accountManager.setAuthToken(account, authTokenType, authToken);
            } else {
                accountManager.setPassword(account, accountPwd);
            }
            // Listeners get the sign-in broadcast and the "login" event only after the account is
            // stored.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.alradex.android.intent.action.message.SIGN_IN"));
            StatisticsUtils.sendEvent(context, "login");

            ToastUtils.showToast(this.activity, R.string.auth_succeed_to_sign_in);
        }
    }
}
