/*
 * Drives the app under Robolectric against the shared test server and checks both what the screens
 * show and what the server then reports. Each test signs in through the app's own screens with
 * signInFromScene, then reaches a loaded profile through ownProfile, authorProfile or
 * profileInList. From there it exercises follow lists, user articles, comments, conversation, push
 * token registration and the access log. call and serverHas read server state with the signed-in
 * user's token, while list, loaded and subtitle poll until asynchronous content arrives.
 * FirebaseApp instances are cleared after every test, so each push test starts with none.
 */
package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexAuthenticationActivity;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexCommentActivity;
import com.alradex.android.app.AlradexConversationActivity;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.app.AlradexFollowActivity;
import com.alradex.android.app.AlradexProfileActivity;
import com.alradex.android.app.AlradexSignInActivity;
import com.alradex.android.app.AlradexUserArticlesActivity;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.dataitem.common.AuthorDataItemField;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.fcm.AlradexFirebaseMessagingService;
import com.alradex.android.service.profile.DefaultProfileElementView;
import com.alradex.android.service.profile.Profile;
import com.alradex.android.service.social.SocialHelper;
import com.alradex.android.util.DeviceUtils;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Profile, follow lists, user articles, conversation, push token and access log, signed in through
 * the app's sign-in screen.
 */
public class ProfileTest extends AppTest {
    /**
     * Kim is the account whose server data the tests read as user_id=1, both for profile edits and
     * for the login access-log entry.
     */
    private static final String KIM = "kim@example.com", KIM_PASSWORD = "Secret#2468";

    /** The application of an app whose push is available. */
    public static class PushApp extends MainApplication {
        @Override
        public boolean isPushAvailable() {
            return true;
        }
    }

    @After
    public void forgetFirebase() {
        // FirebaseApp keeps its instances in static state that outlives a single test, so without
        // this the deregistration test could not assert that getApps is empty.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Returns only the "data" member of the server's JSON reply. A null form sends no body, which
     * is how GET requests are made here; otherwise the form is sent url-encoded as UTF-8.
     */
    static JsonObject call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
        c.setRequestMethod(method);
        AuthInfo auth = AuthManager.getInstance().getAuth();
        // The app's current access token is attached only when signed in, so server reads see what
        // the signed-in user would see.
        if (auth != null) c.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
        if (form != null) {
            // setDoOutput must be set before getOutputStream is called, or the connection refuses
            // to open a body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A missing "data" member yields null rather than an exception here, so callers that call
        // toString on the result fail only at that point.
        return new Gson().fromJson(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8), JsonObject.class)
                .getAsJsonObject("data");
    }

    /** Signs in through the app's own screens: Scene4, the sign-in message, the sign-in form. */
    static AlradexBaseActivity signInFromScene(String email, String password) {
        // The account permissions are granted before any screen runs, and stored auth is cleared
        // so launch always starts signed out, whatever an earlier test left behind.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.AUTHENTICATE_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
        AuthManager.getInstance().clearAuth(RuntimeEnvironment.getApplication());
        AlradexBaseActivity scene = (AlradexBaseActivity) launch();
        // This message brings up the authentication screen, whose sign-in button opens the form
        // that submitSignIn fills.
        send(scene, 259);
        startNext(AlradexAuthenticationActivity.class).findViewById(R.id.sign_in).performClick();
        AlradexSignInActivity form = submitSignIn(startNext(AlradexSignInActivity.class), email, password);
        // Sign-in completes asynchronously, so this waits on AuthManager rather than on a screen.
        // The launched scene is returned, not the form, so callers continue from Scene4.
        waitFor("signed in", () -> AuthManager.getInstance().isSignedIn(form));
        return scene;
    }

    /**
     * A plain substring test against Gson's compact serialization, so part must match it exactly,
     * for example "\"statement\":\"Roses now.\"". Any exception, from a network error, an error
     * status or a missing data object, reads as false, which lets waitFor keep polling until the
     * server catches up.
     */
    static boolean serverHas(String path, String part) {
        try {
            return call("GET", path, null).toString().contains(part);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Waits for an adapter with at least rows items before returning, so callers pass the count
     * they need: authorProfile passes row + 1 to reach zero-based row.
     */
    static RecyclerView list(Activity activity, int rows) {
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerBlock.class);
        waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows);
        idle(0);
        return list;
    }

    static AlradexProfileActivity loaded(AlradexProfileActivity profile) {
        // A non-empty user name marks the end of the profile request, and every helper that
        // returns a profile passes through this wait.
        waitFor("profile", () -> text(profile, R.id.user_name).length() > 0);
        return profile;
    }

    /** Signs in, opens the record in the given row of Scene4 and taps its author. */
    static AlradexProfileActivity authorProfile(String email, String password, int row) throws Exception {
        // Row 1 of Scene4 is a record by lee, so authorProfile(KIM, KIM_PASSWORD, 1) lands on
        // lee's profile.
        row(list(signInFromScene(email, password), row + 1), row).performClick();
        AlradexDataItemActivity item = startNext(AlradexDataItemActivity.class);
        view(item, AuthorDataItemField.class).findViewById(R.id.username).performClick();
        return loaded(startNext(AlradexProfileActivity.class));
    }

    /** Signs in and opens their own profile with the sign-in item, as the base scene handles it. */
    static AlradexProfileActivity ownProfile(String email, String password) {
        // On the signed-in scene, the sign-in menu item opens the user's own profile rather than a
        // sign-in screen.
        shadowOf(signInFromScene(email, password)).clickMenuItem(R.id.sign_in);
        return loaded(startNext(AlradexProfileActivity.class));
    }

    /** Opens the list behind a profile's follower or following count and taps the row of the user. */
    static AlradexProfileActivity profileInList(AlradexProfileActivity profile, int button, String username) {
        profile.findViewById(button).performClick();
        RecyclerView list = list(startNext(AlradexFollowActivity.class), 1);
        // The rows are scanned in order and the first whose visible username matches is tapped. If
        // none matches, an AssertionError is thrown, so the test fails with the missing name.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (username.equals(((TextView) row(list, i).findViewById(R.id.username)).getText().toString())) {
                row(list, i).performClick();
                return loaded(startNext(AlradexProfileActivity.class));
            }
        }
        throw new AssertionError(username + " not listed");
    }

    static boolean menuShown(Activity a, int id) {
        idle(0);
        // Idles first so pending menu updates are applied before visibility is read.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    static void subtitle(AlradexFollowActivity follow, String count) {
        // String.valueOf turns a not-yet-set subtitle into "null", so the wait keeps polling
        // instead of throwing.
        waitFor("subtitle " + count, () -> count.equals(String.valueOf(follow.getSupportActionBar().getSubtitle())));
    }

    /**
     * Searches depth-first for the first DefaultProfileElementView of the given field type. It
     * checks the view itself before its children, in child order, and returns null when nothing
     * matches; for a view that is not a ViewGroup the loop never runs.
     */
    static DefaultProfileElementView element(View v, int fieldType) {
        if (v instanceof DefaultProfileElementView && ((DefaultProfileElementView) v).getFieldType() == fieldType) {
            return (DefaultProfileElementView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DefaultProfileElementView found = element(((ViewGroup) v).getChildAt(i), fieldType);
            if (found != null) return found;
        }
        return null;
    }

    static int icon(View row) {
        // The follow state is read from the resource the button's drawable was created from.
        // ic_person_add_black means not following and ic_people_black means following.
        return shadowOf(((ImageButton) row.findViewById(R.id.follow)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anotherUsersProfileFromARecordAuthor() throws Exception {
        AlradexProfileActivity lee = authorProfile(KIM, KIM_PASSWORD, 1);
        assertEquals("lee", text(lee, R.id.user_name));
        assertEquals("Learning to bake.", text(lee, R.id.statement));
        assertEquals("1", text(lee, R.id.follower_count));
        assertEquals("1", text(lee, R.id.follow_count));
        // Kim already follows lee, so the button reads "following". Another user's profile shows
        // two tabs, and hides edit, sign-out and the photo change.
        assertEquals(lee.getString(R.string.following), text(lee, R.id.follow_btn_title));
        assertEquals(2, ((TabLayout) lee.findViewById(R.id.tab_layout)).getTabCount());
        assertFalse(menuShown(lee, R.id.edit) || menuShown(lee, R.id.sign_out));
        assertEquals(View.GONE, lee.findViewById(R.id.change_user_photo).getVisibility());
    }

    @Test
    public void ownProfileEditsStatementAndFields() throws Exception {
        AlradexProfileActivity own = ownProfile(KIM, KIM_PASSWORD);
        TabLayout tabs = own.findViewById(R.id.tab_layout);
        // The user's own profile adds a commerce tab as the second of three and hides the follow
        // button group.
        assertEquals(own.getString(R.string.commerce), tabs.getTabAt(1).getText().toString());
        assertEquals(3, tabs.getTabCount());
        assertEquals(View.GONE, own.findViewById(R.id.follow_btn_group).getVisibility());

        own.findViewById(R.id.change_statement).performClick();
        AlertDialog editor = latestDialog();
        ((EditTextBlock) editor.findViewById(R.id.edit)).setText("Roses now.");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("statement", () -> "Roses now.".equals(text(own, R.id.statement)));
        // The server is checked as well as the screen, so an update made only in the UI would fail
        // here.
        assertTrue(serverHas("profile?user_id=1", "\"statement\":\"Roses now.\""));

        shadowOf(own).clickMenuItem(R.id.edit);
        // Edit mode is detected by the done item appearing, and completion of the save by the edit
        // item returning.
        waitFor("editors", () -> menuShown(own, R.id.action_done));
        ((TextView) element(own.getWindow().getDecorView(), 13).findViewById(R.id.input)).setText("Kim M.");
        shadowOf(own).clickMenuItem(R.id.action_done);
        waitFor("saved", () -> menuShown(own, R.id.edit));
        assertEquals(own.getString(R.string.update_profile_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(serverHas("profile?user_id=1", "\"name\":\"Kim M.\""));
    }

    @Test
    public void ownPhotoIsPickedAndUploaded() throws Exception {
        // The photo picker needs storage and camera grants and mounted external storage; the
        // dialog's positive button leads on to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlradexProfileActivity own = ownProfile(KIM, KIM_PASSWORD);
        own.findViewById(R.id.change_user_photo).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IntentForResult[] pick = new IntentForResult[1];
        // Each poll consumes the next intent started for a result and stops only at request code
        // 6, so intents with other request codes are dropped along the way.
        waitFor("picker", () -> (pick[0] = shadowOf(own).getNextStartedActivityForResult()) != null && pick[0].requestCode == 6);
        File photo = new File(own.getCacheDir(), "me.png");
        // Only the upload path is checked, so a few bytes are enough for the file.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(own).receiveResult(pick[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload counts as done once the photo is an http URL that no longer references the
        // earlier kim.png.
        waitFor("uploaded", () -> serverHas("profile?user_id=1", "\"photo\":\"http") && !serverHas("profile?user_id=1", "kim.png"));
    }

    @Test
    public void signOutFromTheMenu() throws Exception {
        AlradexProfileActivity own = ownProfile(KIM, KIM_PASSWORD);
        shadowOf(own).clickMenuItem(R.id.sign_out);
        // The confirmation dialog appears asynchronously, so the wait checks its type before the
        // button is pressed.
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("signed out", own::isFinishing);
        assertFalse(AuthManager.getInstance().isSignedIn(own));
        assertEquals(own.getString(R.string.auth_succeed_to_sign_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followersListAndFollowFromAProfile() throws Exception {
        AlradexProfileActivity own = ownProfile(KIM, KIM_PASSWORD);
        own.findViewById(R.id.follower_btn).performClick();
        AlradexFollowActivity followers = startNext(AlradexFollowActivity.class);
        // Kim has two followers. Park is the first row and starts with 0 followers.
        RecyclerView list = list(followers, 2);
        subtitle(followers, followers.getString(R.string.follower_count_plurals_format, 2));
        row(list, 0).performClick();
        AlradexProfileActivity park = loaded(startNext(AlradexProfileActivity.class));
        assertEquals("park", text(park, R.id.user_name));
        assertEquals("0", text(park, R.id.follower_count));
        park.findViewById(R.id.follow_btn).performClick();
        // The first tap follows park, raising the count to 1. The second tap reverts both the
        // count and the title, and the server then no longer lists kim among user 3's followers.
        waitFor("followed", () -> "1".equals(text(park, R.id.follower_count)));
        assertEquals(park.getString(R.string.request_follow_success, "park"), ShadowToast.getTextOfLatestToast());
        assertEquals(park.getString(R.string.following), text(park, R.id.follow_btn_title));
        park.findViewById(R.id.follow_btn).performClick();
        waitFor("unfollowed", () -> "0".equals(text(park, R.id.follower_count))
                && park.getString(R.string.follow).equals(text(park, R.id.follow_btn_title)));
        assertFalse(serverHas("social/followers?user_id=3", "kim"));
    }

    /** Rows show whether the signed-in user follows each user; their own row has no button. */
    @Test
    public void followListRowsFollowAndUnfollow() throws Exception {
        // Signed in as park: park's own profile, then park's following list, then kim's profile,
        // whose follower list holds park and lee in that order.
        AlradexProfileActivity kim = profileInList(ownProfile("park@example.com", "Secret#9753"), R.id.following_btn, "kim");
        kim.findViewById(R.id.follower_btn).performClick();
        RecyclerView list = list(startNext(AlradexFollowActivity.class), 2);
        View parkRow = row(list, 0), leeRow = row(list, 1);
        // The signed-in user's own row hides the follow button entirely.
        assertEquals(View.GONE, parkRow.findViewById(R.id.follow).getVisibility());
        assertEquals(R.drawable.ic_person_add_black, icon(leeRow));
        leeRow.findViewById(R.id.follow).performClick();
        // row(list, 1) is looked up again on every poll instead of reusing leeRow, since the list
        // may rebind or replace the row view after the change.
        waitFor("followed", () -> icon(row(list, 1)) == R.drawable.ic_people_black);
        assertTrue(serverHas("social/followers?user_id=2", "park"));
        row(list, 1).findViewById(R.id.follow).performClick();
        waitFor("unfollowed", () -> icon(row(list, 1)) == R.drawable.ic_person_add_black);
        kim.findViewById(R.id.following_btn).performClick();
        AlradexFollowActivity following = startNext(AlradexFollowActivity.class);
        // After lee is unfollowed again, park follows only kim, so the singular format with 1 is
        // expected.
        subtitle(following, following.getString(R.string.following_count_singular_format, 1));
    }

    /** SocialHelper asks for the users one follows, and for one's followers. */
    @Test
    public void socialHelperListsFollowingAndFollowers() throws Exception {
        signInFromScene(KIM, KIM_PASSWORD);
        // -1 marks a callback that has not yet run. For kim, 1 followed user and 2 followers are
        // expected.
        int[] counts = {-1, -1};
        SocialHelper.getFollowing(RuntimeEnvironment.getApplication(), true, (code, message, data) -> counts[0] = data.getTotalCount());
        SocialHelper.getFollowers(RuntimeEnvironment.getApplication(), true, (code, message, data) -> counts[1] = data.getTotalCount());
        waitFor("lists", () -> counts[0] >= 0 && counts[1] >= 0);
        assertEquals(1, counts[0]);
        assertEquals(2, counts[1]);
    }

    /** A Profile or a user id as the message's argument opens that profile; an unknown id closes it. */
    @Test
    public void profileMessageArguments() throws Exception {
        AlradexBaseActivity scene = signInFromScene(KIM, KIM_PASSWORD);
        Profile given = new Profile();
        // A Profile holding only the id 2 is enough for the message to open lee's profile.
        given.setFields(new JSONObject("{\"id\": 2}"));
        send(scene, 65281, given);
        assertEquals("lee", text(loaded(startNext(AlradexProfileActivity.class)), R.id.user_name));
        // An unknown id still starts the profile screen, which then finishes itself with the
        // load_profile_failed toast.
        send(scene, 65281, 99);
        AlradexProfileActivity missing = startNext(AlradexProfileActivity.class);
        waitFor("closed", missing::isFinishing);
        assertEquals(missing.getString(R.string.load_profile_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userArticlesAndComments() throws Exception {
        AlradexProfileActivity own = ownProfile(KIM, KIM_PASSWORD);
        // The element of field type 257 opens the user's article list and that of 260 opens the
        // comment list; both are tapped on the own profile, which stays current.
        element(own.getWindow().getDecorView(), 257).performClick();
        row(list(startNext(AlradexUserArticlesActivity.class), 1), 0).performClick();
        AlradexDataItemActivity item = startNext(AlradexDataItemActivity.class);
        // The record's ids travel as string extras, not integers.
        assertEquals("22487", item.getIntent().getStringExtra("__dataBlockId"));
        assertEquals("130", item.getIntent().getStringExtra("__dataId"));
        element(own.getWindow().getDecorView(), 260).performClick();
        AlradexCommentActivity comments = startNext(AlradexCommentActivity.class);
        assertEquals("kim", comments.getIntent().getStringExtra("username"));
        // Passing 1 makes the test wait until at least one comment is listed.
        list(comments, 1);
    }

    @Test
    public void conversationSendsUpstreamThroughFirebase() throws Exception {
        AlradexProfileActivity lee = profileInList(ownProfile(KIM, KIM_PASSWORD), R.id.following_btn, "lee");
        shadowOf(lee).clickMenuItem(R.id.chat);
        AlradexConversationActivity chat = startNext(AlradexConversationActivity.class);
        TextView input = chat.findViewById(R.id.input);
        // The input stays disabled until the recipient's token has been fetched, so typing earlier
        // would be lost.
        waitFor("recipient token", input::isEnabled);
        input.setText("Hello Lee");
        chat.findViewById(R.id.action_send).performClick();
        Intent sent = null;
        // Every broadcast is scanned, and the last upstream send wins if there are several.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.google.android.gcm.intent.SEND".equals(i.getAction())) sent = i;
        }
        // The upstream message is addressed to the sender id at gcm.googleapis.com and carries
        // lee's device token, the text and kim's email.
        assertEquals(chat.getString(R.string.firebase_sender_id) + "@gcm.googleapis.com", sent.getStringExtra("google.to"));
        assertEquals("lee-device-token", sent.getStringExtra("to"));
        assertEquals("Hello Lee", sent.getStringExtra("message"));
        assertEquals(KIM, sent.getStringExtra("sender"));
    }

    @Test
    @Config(application = PushApp.class)
    public void pushTokenIsRegisteredWhenPushIsAvailable() throws Exception {
        signInFromScene("park@example.com", "Secret#9753");
        assertEquals(1, FirebaseApp.getApps(RuntimeEnvironment.getApplication()).size());
        // setupService creates the service and runs its onCreate; onNewToken stands in for a token
        // refresh.
        Robolectric.setupService(AlradexFirebaseMessagingService.class).onNewToken("park-token");
        waitFor("registered", () -> serverHas("push/token?email=park@example.com", "park-token"));
    }

    @Test
    public void pushTokenIsDeregisteredWhenPushIsUnavailable() throws Exception {
        signInFromScene("park@example.com", "Secret#9753");
        // The old token is placed directly on the server first. The new-token callback, with push
        // unavailable, must then remove it.
        call("POST", "push/register", "email=park@example.com&registration_token=old-token");
        assertTrue(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
        Robolectric.setupService(AlradexFirebaseMessagingService.class).onNewToken("old-token");
        waitFor("deregistered", () -> !serverHas("push/token?email=park@example.com", "old-token"));
    }

    @Test
    public void runAppAndLoginAreLogged() throws Exception {
        signInFromScene(KIM, KIM_PASSWORD);
        // Only entries carrying this device's token are kept, and the wait is for exactly two: the
        // launch entry and then the sign-in entry.
        String device = DeviceUtils.getDeviceToken(RuntimeEnvironment.getApplication());
        List<JsonObject> mine = new ArrayList<>();
        waitFor("access log", () -> {
            mine.clear();
            for (JsonObject e : server.accessLog()) if (device.equals(e.get("device_uuid").getAsString())) mine.add(e);
            return mine.size() == 2;
        });
        JsonObject runApp = mine.get(0), login = mine.get(1);
        assertEquals("run_app", runApp.getAsJsonArray("events").get(0).getAsJsonObject().get("event").getAsString());
        assertEquals("Android", runApp.get("os_name").getAsString());
        // The run_app entry is written before sign-in, so it has no user_id, while the login entry
        // carries kim's id 1.
        assertFalse(runApp.has("user_id"));
        assertEquals("login", login.getAsJsonArray("events").get(0).getAsJsonObject().get("event").getAsString());
        assertEquals(1, login.get("user_id").getAsInt());
    }
}
