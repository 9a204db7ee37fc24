package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.alradex.android.app.GatewayActivity;
import com.alradex.android.auth.AuthManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Base of the app's tests: a stand-in server for each test class, the app's base URL setting
 * pointed at it, and the start from the launcher as a tap on the app's icon does it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(Paths.get("stubs/server/seed.json"));
        int port = server.start(0);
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

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Background tasks get a thread each, as long as they need it (a pool that lives across tests would fill). */
    @Before
    public void devices() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** The session is kept in a singleton, which outlives each test's application. */
    @Before
    @After
    public void signOut() {
        AuthManager.getInstance().clearAuth(RuntimeEnvironment.getApplication());
    }

    /**
     * The request queue and the local broadcast manager are singletons too: replies to this test's
     * requests, and its screens' sign-in receivers, must not reach the next test.
     */
    @After
    public void forgetThisTestsScreens() throws Exception {
        NetworkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAll(request -> true);
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts the launcher activity and then the activity it starts, as the system would. */
    protected static Activity launch() {
        Robolectric.buildActivity(GatewayActivity.class).setup();
        return startNext(null);
    }

    /**
     * Creates and resumes the next activity that the app asks to start (of the given class, if one
     * is given; others started before it are passed over), waiting for messages that start it.
     */
    protected static <T extends Activity> T startNext(Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor("an activity to start" + (type == null ? "" : ": " + type.getSimpleName()), () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (type == null || type.getName().equals(intent.getComponent().getClassName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return start(next[0]);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of the given type under the root, depth first (blocks are found by type). */
    protected static <T extends View> T find(View root, Class<T> type) {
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
        return null;
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }
}
