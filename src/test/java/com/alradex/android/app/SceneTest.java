package com.alradex.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.mimefen.dreamrichsecondlife.AppTest;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the scene-base tests share. Their scenes are test subclasses, as generated scenes are; they
 * are not in the manifest, so each takes the theme the manifest gives the app's scenes.
 */
public abstract class SceneTest extends AppTest {
    /** AuthManager is a singleton that outlives the test's preferences. */
    @After
    public void signOutAfterTest() {
        AuthManager.getInstance().clearAuth(RuntimeEnvironment.getApplication());
    }

    protected static <T extends AlradexBaseActivity> T scene(Class<T> type) {
        return scene(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    protected static <T extends AlradexBaseActivity> ActivityController<T> scene(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.get().setTheme(com.mimefen.dreamrichsecondlife.R.style.AppTheme_NoActionBar);
        return controller;
    }

    /** Runs the main looper for the given time (animations, delayed messages). */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until the app asks to start an activity of the given class; returns its intent. */
    protected static Intent started(Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            while ((found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (type.getName().equals(found[0].getComponent().getClassName())) return true;
            }
            return false;
        });
        return found[0];
    }

    /** Signs in at the stand-in server, keeps the session and broadcasts it as SignInTask does. */
    protected static void signIn(String email, String password) throws Exception {
        String reply = new Scanner(new URL(server.baseUrl() + "/user/signin?email=" + email + "&password="
                + URLEncoder.encode(password, "UTF-8")).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher token = Pattern.compile("\"access_token\":\"([^\"]+)\"").matcher(reply);
        token.find();
        Context context = RuntimeEnvironment.getApplication();
        AuthInfo auth = new AuthInfo();
        auth.setAccessToken(token.group(1));
        auth.setAccount(email);
        AuthManager.getInstance().updateAuth(context, auth);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.alradex.android.intent.action.message.SIGN_IN"));
    }
}
