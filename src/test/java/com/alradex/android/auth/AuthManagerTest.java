/*
 * Tests the AuthManager singleton with the application context. updateAuth stores an AuthInfo, and
 * the session expires once its expires-in seconds have passed since the authentication time in
 * milliseconds. AuthInfo splits its group string into names. Because the singleton and its stored
 * preferences outlive each test, tearDown clears them after every case.
 */
package com.alradex.android.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alradex.android.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AuthManager manager = AuthManager.getInstance();

    @After
    public void tearDown() {
        manager.clearAuth(context);
    }

    /**
     * Every session uses the same token, so a test varies only the lifetime and the authentication
     * time.
     */
    private void signIn(long expiresIn, long authenticatedAt) {
        AuthInfo info = new AuthInfo();
        info.setAccessToken("token");
        info.setExpiresIn(expiresIn);
        info.setAuthenticatedAt(authenticatedAt);
        manager.updateAuth(context, info);
    }

    @Test
    public void aSessionExpiresOnlyWhenItsLifetimeHasRunOut() {
        // An expires-in of 0 means the session never expires, whatever the authentication time.
        signIn(0, 1);
        assertFalse("no expires_in: never expires", manager.isExpired());
        // An authentication time of 0 is replaced by a positive time when stored, so a fresh
        // 3600-second session has not expired.
        signIn(3600, 0);
        assertTrue(manager.getAuth().getAuthenticatedAt() > 0);
        assertFalse(manager.isExpired());
        // The session was authenticated 3,601,000 ms ago with a 3600 s lifetime, which is
        // 3,600,000 ms, so it has expired. It still counts as signed in, because expiry does not
        // sign the user out.
        signIn(3600, System.currentTimeMillis() - 3601 * 1000L);
        assertTrue(manager.isExpired());
        assertTrue(manager.isSignedIn(context));
    }

    @Test
    public void theSessionIsStoredUntilSignOutClearsIt() {
        signIn(3600, 0);
        assertEquals("token", Preferences.getAuth(context).getAccessToken());
        manager.clearAuth(context);
        assertNull(manager.getAuth());
        assertFalse(manager.isSignedIn(context));
        // With no session stored, isExpired is false and the stored token reads back as null.
        assertFalse(manager.isExpired());
        assertNull(Preferences.getAuth(context).getAccessToken());
    }

    @Test
    public void groupsAreTheTrimmedNamesOfTheGroupList() {
        AuthInfo info = new AuthInfo();
        assertArrayEquals(new String[0], info.getGroups());
        // Names are split on commas, trimmed, and blank entries dropped: " Staff, ,Editors " gives
        // Staff and Editors. With no group set, the result is an empty array.
        info.setGroup(" Staff, ,Editors ");
        assertArrayEquals(new String[]{"Staff", "Editors"}, info.getGroups());
    }
}
