/*
 * Keeps the one signed-in session of the app in memory and mirrors every change to Preferences.
 * The session is read from storage lazily and once, guarded by the loaded flag; updateAuth and
 * clearAuth write storage first, then memory, and mark it loaded so a later load never overwrites
 * them. isSignedIn and isExpired derive their answers from the held AuthInfo, and signIn starts
 * the authentication screen. Instance methods that touch the session synchronize on the single
 * instance.
 */
package com.alradex.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.alradex.android.Preferences;
import com.alradex.android.app.AlradexAuthenticationActivity;
import com.alradex.android.app.AlradexBaseActivity;

/**
 * Holds the signed-in session in memory and keeps it in Preferences. The stored session is read
 * once, by getInstance(Context) when the application starts or by the first isSignedIn(Context),
 * so getAuth() (which takes no Context) sees it after a restart. Methods may be called from any
 * thread.
 */
public class AuthManager {

    /**
     * Both singletons are created lazily under the class lock of their synchronized factory
     * methods.
     */
    private static AuthManager instance;
    private static ServerAuthenticator serverAuthenticator;

    private AuthInfo authInfo;
    /**
     * Tells a session not yet read apart from one read and found signed out, so a null authInfo
     * does not cause another read.
     */
    private boolean loaded;

    private AuthManager() {
    }

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    /**
     * Returns the instance with the stored session loaded. Called by the application at start.
     */
    public static AuthManager getInstance(@NonNull Context context) {
        AuthManager manager = getInstance();
        manager.load(context);
        return manager;
    }

    public static synchronized ServerAuthenticator getServerAuthenticatorInstance(@NonNull Context context) {
        if (serverAuthenticator == null) {
            serverAuthenticator = new ServerAuthenticator();
        }
        return serverAuthenticator;
    }

    /**
     * Reads the stored session the first time only; a stored session without access token counts
     * as signed out.
     */
    private synchronized void load(@NonNull Context context) {
        if (!loaded) {
            AuthInfo stored = Preferences.getAuth(context);
            authInfo = stored != null && !TextUtils.isEmpty(stored.getAccessToken()) ? stored : null;
            loaded = true;
        }
    }

    /**
     * The current session, or null when signed out.
     */
    @Nullable
    public synchronized AuthInfo getAuth() {
        return authInfo;
    }

    public synchronized boolean isSignedIn(@NonNull Context context) {
        load(context);
        // Checked again because updateAuth stores whatever session it is given, even one without
        // access token.
        return authInfo != null && !TextUtils.isEmpty(authInfo.getAccessToken());
    }

    /**
     * True when the session has a lifetime and it has run out. A session without expires_in never
     * expires.
     */
    public synchronized boolean isExpired() {
        // expires_in is in seconds, hence the factor 1000. Example: signed in at 1,000,000 ms with
        // expires_in 3600 gives an end of 4,600,000 ms; after that the session counts as expired.
        return authInfo != null && authInfo.getExpiresIn() > 0
                && authInfo.getAuthenticatedAt() + authInfo.getExpiresIn() * 1000L < System.currentTimeMillis();
    }

    /**
     * Stores a new session. The sign-in time is set here when the session does not carry one.
     */
    public synchronized void updateAuth(@NonNull Context context, @NonNull AuthInfo authInfo) {
        if (authInfo.getAuthenticatedAt() <= 0) {
            authInfo.setAuthenticatedAt(System.currentTimeMillis());
        }
        Preferences.setAuth(context, authInfo);
        this.authInfo = authInfo;
        loaded = true;
    }

    public synchronized void clearAuth(@NonNull Context context) {
        Preferences.clearAuth(context);
        authInfo = null;
        loaded = true;
    }

    /**
     * Opens the authentication screen the way MessageHandler.requireAuthentication does.
     */
    public void signIn(@NonNull Activity activity) {
        Intent intent = new Intent(activity, AlradexAuthenticationActivity.class);
        if (activity instanceof AlradexBaseActivity) {
            // The caller's uid goes along only for AlradexBaseActivity callers.
            intent.putExtra("__callerUid", ((AlradexBaseActivity) activity).getUid());
        }
        // Started without a request code, so no result comes back here.
        ActivityCompat.startActivity(activity, intent, null);
    }
}
