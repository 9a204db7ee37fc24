/*
 * Signs the user out by removing the app's Android account after two runtime permission checks,
 * and reports the outcome as a toast plus a local broadcast. doInBackground runs SignOutRunnable
 * through launchAndWaitJob, which waits until onSuccess or onFailure calls notifyFinishJob. The
 * chain runs requestAccountRemoval, then GetAccountsCallback once GET_ACCOUNTS is granted, then
 * RemoveAccountCallback once the removal permission is granted; every step that stops early calls
 * onFailure. The only shared state is errorMessage, which onFailure writes and which becomes an
 * errorMessage extra on the result Intent. onPostExecute uses that extra to choose between the
 * error toast and the SIGN_OUT broadcast.
 */
package com.alradex.android.task;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.PermissionRequester;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.auth.ServerAuthenticator;
import com.alradex.android.block.data.Error;
import com.alradex.android.constants.PermissionConstants;
import com.alradex.android.util.AuthUtils;
import com.alradex.android.util.ToastUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

public class SignOutTask extends BaseTask implements ServerAuthenticator.AuthenticatorListener  {

    private final Context context;
    private final AlradexBaseActivity activity;
    private final AccountManager accountManager;
    /**
     * Null until onFailure runs; a non-empty value marks the result as an error.
     */
    private String errorMessage;

    public SignOutTask(@NonNull Context context, @Nullable AlradexBaseActivity activity, @Nullable BaseTask.TaskListener listener) {
        super(context, listener);
        this.context = context;
        this.activity = activity;
        // Uses the activity when one is given, otherwise the context.
        accountManager = AccountManager.get(activity != null ? activity : context);
    }

    @Override
    public BaseTask getTask() {
        return this;
    }

    @Override
    public void onSuccess(String url, AuthInfo result) {
        // Success leaves errorMessage unset, so the result carries no errorMessage extra.
        notifyFinishJob();
    }

    @Override
    public void onFailure(String url, Error error) {
        // A null error, as passed by the onFailure(null, null) calls, becomes a fixed generic
        // message, so the result still counts as an error.
        errorMessage = error != null ? error.getMessage() : "Unknown exception has occurred.";
        notifyFinishJob();
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The Intent is built only after this returns, so errorMessage already holds the outcome
        // of whichever step ended the chain.
        launchAndWaitJob(new SignOutRunnable());

        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(errorMessage)) {
            bundle.putString("errorMessage", errorMessage);
        }

        Intent result = new Intent();
        result.putExtras(bundle);
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        Intent intent = (Intent)result;
        // An error result shows its message and sends no broadcast.
        if (intent.hasExtra("errorMessage")) {
            ToastUtils.showToast(context, intent.getStringExtra("errorMessage"));
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.alradex.android.intent.action.message.SIGN_OUT"));
            ToastUtils.showToast(context, R.string.auth_succeed_to_sign_out);
        }
        super.onPostExecute(result);
    }

    private void requestAccountRemoval() {
        AlradexBaseActivity requestedActivity;
        if (activity != null) {
            requestedActivity = activity;
        } else if (context instanceof AlradexBaseActivity) {
            requestedActivity = (AlradexBaseActivity)context;
        } else {
            // Without an activity no permission can be requested, so sign-out fails with the
            // generic message.
            onFailure(null, null);
            return;
        }

        PermissionRequester.request(requestedActivity, Manifest.permission.GET_ACCOUNTS, PermissionConstants.RequestCode.PERMISSION_REQUEST_GET_ACCOUNTS, new GetAccountsCallback(requestedActivity));
    }

    /**
     * Runs after the GET_ACCOUNTS request; on a grant it picks the account and starts the second
     * permission request.
     */
    private final class GetAccountsCallback implements AlradexBaseActivity.PermissionCallback {

        private final AlradexBaseActivity activity;

        private GetAccountsCallback(@NonNull AlradexBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckPermission(AlradexBaseActivity activity, String permission, int requestCode, boolean allowed) {
            if (!allowed) {
                ToastUtils.showToast(context, context.getString(R.string.permission_not_allowed_format, Manifest.permission.GET_ACCOUNTS));
                AlradexLog.d(context.getString(R.string.log_permission_not_allowed_format, "get accounts", Manifest.permission.GET_ACCOUNTS));
                // A denied GET_ACCOUNTS ends the sign-out as HTTP 412 with the same text as the
                // log line.
                onFailure(null, new Error(HttpURLConnection.HTTP_PRECON_FAILED, context.getString(R.string.log_permission_not_allowed_format, "get accounts", Manifest.permission.GET_ACCOUNTS)));
                return;
            }

            Account[] accounts = accountManager.getAccountsByType(AuthUtils.getAccountType(context));
            // With no stored account, local auth is still cleared and SIGN_OUT is broadcast, yet
            // the task reports the "empty accounts." failure, so onPostExecute shows that message
            // instead of the success toast.
            if (accounts.length <= 0) {
                AuthManager.getInstance().clearAuth(context);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.alradex.android.intent.action.message.SIGN_OUT"));
                onFailure(null, new Error(HttpURLConnection.HTTP_PRECON_FAILED, "empty accounts."));
                return;
            }

            // Only the first account of the app's type is removed.
            Account account = accounts[0];
            if (AlradexLog.DEBUG) {
                AlradexLog.d("signed in account: %s", account);
            }

            // Below API 22 (LOLLIPOP_MR1) removal is requested under MANAGE_ACCOUNTS; from API 22
            // on it is requested under AUTHENTICATE_ACCOUNTS.
            final String removePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ? Manifest.permission.MANAGE_ACCOUNTS : Manifest.permission.AUTHENTICATE_ACCOUNTS;
            PermissionRequester.request(this.activity, removePermission, PermissionConstants.RequestCode.PERMISSION_REQUEST_AUTHENTICATE_ACCOUNTS, new RemoveAccountCallback(this.activity, removePermission, account));
        }
    }

    private final class RemoveAccountCallback implements AlradexBaseActivity.PermissionCallback {

        private final AlradexBaseActivity activity;
        private final String permission;
        private final Account account;

        private RemoveAccountCallback(@NonNull AlradexBaseActivity activity, @NonNull String permission, @NonNull Account account) {
            this.activity = activity;
            this.permission = permission;
            this.account = account;
        }

        @Override
        public void onCheckPermission(AlradexBaseActivity activity, String permission, int requestCode, boolean allowed) {
            if (!allowed) {
                ToastUtils.showToast(context, context.getString(R.string.permission_not_allowed_format, this.permission));
                AlradexLog.d(context.getString(R.string.log_permission_not_allowed_format, "use credentials", this.permission));
                onFailure(null, new Error(HttpURLConnection.HTTP_PRECON_FAILED, context.getString(R.string.log_permission_not_allowed_format, "use credentials", this.permission)));
                return;
            }

            // Local auth is cleared before the removal is attempted, so it stays cleared even when
            // removal fails.
            AuthManager.getInstance().clearAuth(context);
            if (Build.VERSION.SDK_INT > 21) {
                // From API 22 on, removal is synchronous and its boolean decides the outcome;
                // false reports the generic failure message.
                if (accountManager.removeAccountExplicitly(account)) {
                    onSuccess(null, null);
                } else {
                    onFailure(null, null);
                }
            } else {
                try {
                    boolean result = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        AccountManagerFuture<Boolean> future = accountManager.removeAccount(account, null, null);
                        // Blocks until the removal finishes; its result is not checked
                        if (future.getResult() != null) {
                            future.getResult().booleanValue();
                        }
                        // Success here depends only on getResult returning without throwing.
                        result = true;
                    } else {
                        AccountManagerFuture<Bundle> future = accountManager.removeAccount(account, this.activity, null, null);
                        Bundle bundle = future.getResult();
                        result = bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                    }

                    if (result) {
                        onSuccess(null, null);
                    } else {
                        onFailure(null, null);
                    }
                } catch (IOException | AuthenticatorException | OperationCanceledException e) {
                    // Any of the three checked removal exceptions becomes an HTTP 412 failure with
                    // a fixed message.
                    AlradexLog.e(e, "failed to delete account.");
                    onFailure(null, new Error(HttpURLConnection.HTTP_PRECON_FAILED, "failed to delete account."));
                }
            }
        }
    }

    private final class SignOutRunnable implements Runnable {

        @Override
        public void run() {
            try {
                // Catches anything thrown while starting the permission chain, so onFailure still
                // calls notifyFinishJob and releases the waiting doInBackground.
                requestAccountRemoval();
            } catch (Exception e) {
                onFailure(null, new Error(HttpURLConnection.HTTP_PRECON_FAILED, e.getLocalizedMessage()));
            }
        }
    }
}
