package com.alradex.android.block.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.mimefen.dreamrichsecondlife.AppTest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

/** Tests that run blocks and messages inside a running BlockScene. */
public abstract class SceneTest extends AppTest {

    @After
    public void forgetDeclarationsAndSignOut() {
        BlockScene.reset();
        AuthManager.getInstance().clearAuth(RuntimeEnvironment.getApplication());
    }

    /** Signs kim in at the stand-in server, as the sign-in screen does. */
    protected static void signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/user/signin").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("email=kim%40example.com&password=Secret%232468".getBytes(StandardCharsets.UTF_8));
        JsonObject reply = new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        AuthInfo auth = new AuthInfo();
        auth.setAccessToken(reply.getAsJsonObject("data").get("access_token").getAsString());
        auth.setAccount("kim@example.com");
        AuthManager.getInstance().updateAuth(RuntimeEnvironment.getApplication(), auth);
    }

    protected static BlockScene scene() {
        return start(new Intent(RuntimeEnvironment.getApplication(), BlockScene.class));
    }

    /** Sends an ad-hoc message of the scene, as a scene's code sends one. */
    protected static void send(BlockScene scene, int type, Object... args) {
        MessageHelper.sendMessage(new Message.Builder(scene, scene.getUid()).type(type).arguments(args).build());
    }

    /** Waits until the app asks to start an activity of the given class, and returns its intent. */
    protected static Intent started(Class<?> type) {
        return started(type.getSimpleName(), i -> i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()));
    }

    /** Waits until the app asks to start an activity with an intent that matches, and returns it. */
    protected static Intent started(String what, Predicate<Intent> matches) {
        Intent[] found = new Intent[1];
        waitFor(what + " started", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && matches.test(intent)) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
