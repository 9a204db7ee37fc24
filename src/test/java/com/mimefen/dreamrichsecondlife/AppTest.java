/*
 * Gives the app's Robolectric tests a shared harness. Once per class it starts a server, points
 * the alradex.base_url property at it and routes the JVM's default proxy selector through it.
 * Before and after each test it resets the session singleton, the request queue and the local
 * broadcast manager. Tests then drive the app through static helpers: launch, startNext and start
 * take intents from the application's queue of started activities and build them, find and view
 * search the view tree, and waitFor runs the main looper until a condition holds, because network
 * replies arrive on background threads.
 */
package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexSignInActivity;
import com.alradex.android.app.GatewayActivity;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.net.NetworkManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.server.StandInServer;

/**
 * Base of the app's tests: a stand-in server for each test class, the app's base URL setting
 * pointed at it, and the start from the launcher as a tap on the app's icon does it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by all tests of a class and by subclasses, which queue failures on it; set in
     * startServer and stopped in stopServer.
     */
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each test class gets a new server built from the same seed file, resolved against the
        // working directory the tests run in.
        server = new StandInServer(Paths.get("stubs/server/seed.json"));
        // The returned port is captured by the proxy selector below, so every proxied request
        // reaches this class's server.
        int port = server.start(0);
        // Set before any activity is built, so every test of the class reads the base URL of this
        // server.
        System.setProperty("alradex.base_url", server.baseUrl());
        // Requests to any other address (outside services the code names, the base URL's host
        // without its port) go to the stand-in as their proxy: nothing leaves this machine.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // (stale requests to an earlier test class's server, on another port, go nowhere)
                boolean local = "127.0.0.1".equals(uri.getHost()) && uri.getPort() > 0 && uri.getPort() != 80;
                return Collections.singletonList(local
                        ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            // Left empty: a failed connection gets no other route from this selector.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Background tasks get a thread each, as long as they need it (a pool that lives across tests would fill). */
    @Before
    public void devices() {
        // Replaces the executor that Robolectric's paused AsyncTask shadow uses, so tasks run on
        // real threads while the test thread idles the main looper in waitFor.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            // Daemon threads cannot keep the test JVM alive if a task is still blocked when the
            // run ends.
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** The session is kept in a singleton, which outlives each test's application. */
    @Before
    @After
    public void signOut() {
        // Runs both before and after each test, so a session left by a failed test cannot reach
        // the next one.
        AuthManager.getInstance().clearAuth(RuntimeEnvironment.getApplication());
    }

    /**
     * The request queue and the local broadcast manager are singletons too: replies to this test's
     * requests, and its screens' sign-in receivers, must not reach the next test.
     */
    @After
    public void forgetThisTestsScreens() throws Exception {
        // The predicate accepts every request, so all of this test's queued and in-flight requests
        // are cancelled.
        NetworkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAll(request -> true);
        // Clearing the private static instance makes the next getInstance build a fresh manager
        // that has no registered receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @AfterClass
    public static void stopServer() {
        // Stops this class's server; the next class's startServer installs a new proxy selector
        // that points at its own port.
        server.stop();
    }

    /** Starts the launcher activity and then the activity it starts, as the system would. */
    protected static Activity launch() {
        // setup() creates, starts and resumes the launcher; the activity it starts is not run by
        // the framework but taken from the started-activity queue.
        Robolectric.buildActivity(GatewayActivity.class).setup();
        return startNext(null);
    }

    /**
     * Creates and resumes the next activity that the app asks to start (of the given class, if one
     * is given; others started before it are passed over), waiting for messages that start it.
     */
    protected static <T extends Activity> T startNext(Class<T> type) {
        // Fails the test through waitFor when nothing matching is started within the wait.
        return start(started(type));
    }

    /** Waits until the app asks to start an activity of the given class (any, if null) and returns its intent. */
    protected static Intent started(Class<?> type) {
        // An intent with no component matches only when type is null.
        return started("an activity to start" + (type == null ? "" : ": " + type.getSimpleName()), intent -> type == null
                || intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()));
    }

    /** Waits until the app asks to start an activity with an intent that matches (others are passed over), and returns it. */
    protected static Intent started(String what, Predicate<Intent> matches) {
        // A one-element array lets the lambda hand back the matched intent, because a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        waitFor(what, () -> {
            Intent intent;
            // Each call removes the intent from the queue, so non-matching intents are dropped for
            // good and a later call cannot see them.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (matches.test(intent)) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // Never null here, because waitFor fails the test when the condition never held.
        return next[0];
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        try {
            // Requires an explicit intent: the class is loaded from the intent's component name.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create and resume and makes the window visible, so
            // views are laid out before the caller looks at them.
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test instead of being declared by every caller.
            throw new AssertionError(e);
        }
    }

    /** The first view of the given type under the root, depth first (blocks are found by type). */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts, so searching a RecyclerBlock for RecyclerBlock.class returns
        // that same view.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view under the root has the type; view() and the wait helpers poll until
        // that changes.
        return null;
    }

    /** Signs in on the real sign-in screen, as the user does, and waits until the session is held. */
    protected static void signIn(String email, String password) {
        // Grants the account permissions the sign-in needs before its screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.AUTHENTICATE_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
        // The sign-in screen is started directly here instead of being reached through a
        // signed-out tap.
        submitSignIn(start(new Intent(RuntimeEnvironment.getApplication(), AlradexSignInActivity.class)), email, password);
        // The reply arrives on a background thread, so the session is polled while the main looper
        // runs.
        waitFor("sign-in", () -> AuthManager.getInstance().isSignedIn(RuntimeEnvironment.getApplication()));
    }

    /** Types the account into the sign-in screen and taps done. */
    protected static AlradexSignInActivity submitSignIn(AlradexSignInActivity screen, String email, String password) {
        setText(screen, R.id.email, email);
        setText(screen, R.id.password, password);
        // The click only starts the request; callers wait for its effect.
        screen.findViewById(R.id.done).performClick();
        return screen;
    }

    /** Sends a message of the type from the activity, as a scene's code sends one. */
    protected static void send(Activity from, int type, Object... args) {
        // Throws ClassCastException for activities outside the app's base class, which is the
        // class that supplies the sender uid.
        AlradexBaseActivity activity = (AlradexBaseActivity) from;
        MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid()).type(type).arguments(args).build());
    }

    /** The text of the TextView with the id under the root. */
    protected static String text(View root, int id) {
        // Throws when the id is missing or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id in the activity. */
    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Sets the text of the EditText with the id, as typing does. */
    protected static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The dialog shown last, once its show listener has run. */
    protected static AlertDialog latestDialog() {
        // Running the messages due now lets a show listener posted by show() finish before the
        // dialog is inspected.
        idle(0);
        // The cast assumes the support AlertDialog type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The view of the list's row at the position. */
    protected static View row(RecyclerView list, int position) {
        // The holder is null for rows that are not laid out, so callers scroll or wait first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps OK on the latest dialog. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The first list under the root, once its first page has arrived. */
    protected static RecyclerBlock firstPage(View root) {
        RecyclerBlock list = find(root, RecyclerBlock.class);
        // The adapter is set late and filled from the server, so both are polled.
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Runs the main looper for the given time (animations, delayed messages). */
    protected static void idle(long ms) {
        // Advances the main looper's clock by the given time and runs each message that falls due
        // along the way; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first view of the type in the activity, once it is there. */
    protected static <T extends View> T view(Activity activity, Class<T> type) {
        // Searched twice, once inside the wait and once to return, because the lambda cannot hand
        // back the view.
        waitFor(type.getSimpleName(), () -> find(activity.getWindow().getDecorView(), type) != null);
        return find(activity.getWindow().getDecorView(), type);
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A ten-second deadline: at 10 ms a pass, about 1000 checks run before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the messages that background threads posted, so the condition sees
            // their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption ends the wait early and falls through to the failure.
                break;
            }
        }
        fail("timed out waiting for " + what);
    }
}
