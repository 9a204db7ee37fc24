/*
 * Runs the AccountManager authenticator for the app's account type as a bound service: onCreate
 * builds one Authenticator and onBind hands out its binder. Adding an account, or asking for a
 * token that is not cached, answers with an intent for AlradexAuthenticationActivity instead of a
 * result, so the AccountManager starts that screen. Cached tokens are returned straight away;
 * features and labels get fixed answers.
 */
package com.alradex.android.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.alradex.android.app.AlradexAuthenticationActivity;
import com.alradex.android.constants.AuthenticationConstants.Authentication;

/**
 * The account authenticator of the "<package>.authentication" account type that sign-in stores
 * (declared in the manifest with res/xml/authenticator.xml). Adding an account, or asking for a
 * token the account does not hold, opens AlradexAuthenticationActivity, which answers the
 * AccountManager through the response it is handed.
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // One Authenticator per service instance, built before any bind.
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    private static final class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Builds the reply that asks the AccountManager to start the sign-in screen; the response
         * travels in the intent so the screen can deliver the account or token when it finishes.
         */
        private Bundle signInIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                    String accountName, boolean addingNewAccount) {
            Intent intent = new Intent(context, AlradexAuthenticationActivity.class);
            intent.putExtra(Authentication.EXTRA_NAME_ACCOUNT_TYPE, accountType);
            intent.putExtra(Authentication.EXTRA_NAME_AUTH_TYPE, authTokenType);
            intent.putExtra(Authentication.EXTRA_NAME_IS_ADDING_NEW_ACCOUNT, addingNewAccount);
            // Null when adding a new account, so the screen opens without a preset name.
            if (accountName != null) {
                intent.putExtra(Authentication.EXTRA_NAME_ACCOUNT_NAME, accountName);
                // Straight to the sign-in form for a known account.
                intent.putExtra("__external", true);
            }
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            Bundle bundle = new Bundle();
            // A bundle holding KEY_INTENT tells the AccountManager to launch that intent instead
            // of reading a result.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            return signInIntent(response, accountType, authTokenType, null, true);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            // peekAuthToken only reads the token already cached for this account and type; it does
            // not contact the server.
            String authToken = AccountManager.get(context).peekAuthToken(account, authTokenType);
            if (TextUtils.isEmpty(authToken)) {
                return signInIntent(response, account.type, authTokenType, account.name, false);
            }

            // A cached token is answered directly with the account name, type and token keys.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // Token types other than the two known ones get no label.
            if (Authentication.AUTH_TOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
                return Authentication.AUTH_TOKEN_TYPE_FULL_ACCESS_LABEL;
            } else if (Authentication.AUTH_TOKEN_TYPE_READ_ONLY.equals(authTokenType)) {
                return Authentication.AUTH_TOKEN_TYPE_READ_ONLY_LABEL;
            }
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Every feature query is answered as not supported.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Editing account properties is not offered; the call throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return null;
        }
    }
}
