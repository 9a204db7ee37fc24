/*
 * Runs the account flows end to end through the app's screens: sign-in from message 259, sign-in
 * errors, sign-up, password reset, sign-out from message 260, and sign-out when the server refuses
 * or expires the token. Each test starts the screens and passes results between them by hand with
 * startNext, peekNextStartedActivity and receiveResult. A local receiver records the SIGN_IN and
 * SIGN_OUT broadcasts by their last name. The tests compare that list along with AuthManager's
 * state and the platform AccountManager accounts of TYPE. tearDown restores the token lifetime
 * that the expiry test shortens.
 */
package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alradex.android.app.AlradexAuthenticationActivity;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexResetPasswordActivity;
import com.alradex.android.app.AlradexResetPasswordDoneActivity;
import com.alradex.android.app.AlradexSignInActivity;
import com.alradex.android.app.AlradexSignUpActivity;
import com.alradex.android.auth.AuthManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The account jobs from the screens and messages that start them, against the stand-in server. */
public class AccountsTest extends AppTest {
    /**
     * The account type under which signed-in accounts appear in AccountManager; an empty array for
     * it means the account was removed.
     */
    private static final String TYPE = "com.mimefen.dreamrichsecondlife.authentication";
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The greedy .*\. removes everything up to the last dot, so
            // com.alradex.android.intent.action.message.SIGN_IN is recorded as SIGN_IN.
            broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The AccountManager permissions are granted before any test adds or removes an account.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.AUTHENTICATE_ACCOUNTS);
        IntentFilter filter = new IntentFilter("com.alradex.android.intent.action.message.SIGN_IN");
        filter.addAction("com.alradex.android.intent.action.message.SIGN_OUT");
        // Registered before each test, so the list starts empty and sees every broadcast the test
        // triggers.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Puts back the lifetime that the expiry test shortens to 1, so later tests' tokens stay
        // valid.
        server.setTokenLifetime(86400);
    }

    @Test
    public void message259SignsInThroughTheAuthenticationScreen() {
        AlradexBaseActivity scene = (AlradexBaseActivity) launch();
        send(scene, 259);
        AlradexAuthenticationActivity auth = startNext(AlradexAuthenticationActivity.class);
        auth.findViewById(R.id.sign_in).performClick();
        // The sign-in intent is kept before the sign-in screen is started, because receiveResult
        // below needs the same intent to route the result back to the authentication screen.
        Intent signInIntent = shadowOf(app).peekNextStartedActivity();
        AlradexSignInActivity signIn = submitSignIn(startNext(AlradexSignInActivity.class), "kim@example.com", "Secret#2468");

        waitFor("sign-in", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("kim@example.com", AuthManager.getInstance().getAuth().getAccount());
        assertEquals("kim@example.com", AccountManager.get(app).getAccountsByType(TYPE)[0].name);
        // Exactly one SIGN_IN broadcast, with nothing before it.
        assertEquals("[SIGN_IN]", broadcasts.toString());
        // The sign-in screen's result is handed to the authentication screen by hand, and that
        // screen then finishes too.
        shadowOf(auth).receiveResult(signInIntent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        assertTrue(auth.isFinishing());
        // the access log the sign-in sends carries the new token, so the server knows the user
        waitFor("login event", () -> server.accessLog().stream().anyMatch(e -> e.has("user_id")));
    }

    @Test
    public void signInShowsTheServersRefusalAndChecksEmptyFields() {
        AlradexSignInActivity signIn = start(new Intent(app, AlradexSignInActivity.class));
        // Waits for the background image to be set after the screen is created.
        waitFor("blurred background", () -> ((ImageView) signIn.findViewById(R.id.background)).getDrawable() != null);
        // Empty fields are rejected with the fill_account_info toast.
        signIn.findViewById(R.id.done).performClick();
        assertEquals(app.getString(R.string.fill_account_info), ShadowToast.getTextOfLatestToast());

        // With a wrong password, the server's own message is shown in the error view.
        submitSignIn(signIn, "kim@example.com", "Secret#1357");
        TextView error = signIn.findViewById(R.id.error);
        waitFor("refusal", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong email or password.", error.getText().toString());

        // an error without message shows the text for its status
        server.failNext("user/signin", 503, "");
        // The fields still hold the earlier email and password, so this click sends another
        // request, and that request gets the 503.
        signIn.findViewById(R.id.done).performClick();
        waitFor("503", () -> error.getText().toString().equals(app.getString(R.string.http_sc_service_unavailable)));
        assertFalse(signIn.isFinishing());
        assertFalse(AuthManager.getInstance().isSignedIn(app));
    }

    @Test
    public void signUpCompletesAndLeadsToSignInAsTheNewUser() {
        AlradexAuthenticationActivity auth = start(new Intent(app, AlradexAuthenticationActivity.class));
        auth.findViewById(R.id.sign_up).performClick();
        // Kept for the same reason as the sign-in intent: receiveResult below needs it.
        Intent signUpIntent = shadowOf(app).peekNextStartedActivity();
        AlradexSignUpActivity signUp = startNext(AlradexSignUpActivity.class);
        setText(signUp, R.id.username, "jung");
        setText(signUp, R.id.email, "jung@example.com");
        setText(signUp, R.id.password, "Secret#8642");
        setText(signUp, R.id.confirm, "Secret#8642");
        signUp.findViewById(R.id.done).performClick();

        // Sign-up replaces its form with a completion view that holds a sign_in button, so that
        // button's presence marks success.
        waitFor("completed view", () -> signUp.findViewById(R.id.sign_in) != null);
        signUp.findViewById(R.id.sign_in).performClick();
        // The sign-up result code goes back to the authentication screen, which then starts the
        // sign-in screen with the new email filled in.
        shadowOf(auth).receiveResult(signUpIntent, shadowOf(signUp).getResultCode(), null);
        AlradexSignInActivity signIn = startNext(AlradexSignInActivity.class);
        assertEquals("jung@example.com", ((EditText) signIn.findViewById(R.id.email)).getText().toString());
        setText(signIn, R.id.password, "Secret#8642");
        signIn.findViewById(R.id.done).performClick();
        waitFor("sign-in", () -> AuthManager.getInstance().isSignedIn(app));
    }

    /**
     * Each setText is followed at once by a check of the error text, so the form validates on
     * every change and shows the rule broken first.
     */
    @Test
    public void signUpFormShowsEachRuleItBreaks() {
        AlradexSignUpActivity signUp = start(new Intent(app, AlradexSignUpActivity.class));
        TextView error = signUp.findViewById(R.id.error);
        setText(signUp, R.id.username, "lee");
        // "lee" has three characters, and the message names 4 as the minimum.
        assertEquals(app.getString(R.string.username_too_short_format, 4), error.getText().toString());
        setText(signUp, R.id.username, "leeds");
        setText(signUp, R.id.email, "leeds@example");
        assertEquals(app.getString(R.string.uiblock_edittextblock_error_email_error), error.getText().toString());
        setText(signUp, R.id.email, "leeds@example.com");
        setText(signUp, R.id.password, "Sec#1");
        // "Sec#1" has five characters, one below the sign-up minimum of six.
        assertEquals("Password must be 6 or more characters in length.", error.getText().toString());
        setText(signUp, R.id.password, "Secret #1");
        assertEquals("Password contains a whitespace character.", error.getText().toString());
        setText(signUp, R.id.password, "Secret#1");
        setText(signUp, R.id.confirm, "Secret#2");
        assertEquals(app.getString(R.string.password_not_equal), error.getText().toString());
        // With the confirmation still different, submitting gives the check_sign_up_info toast.
        signUp.findViewById(R.id.done).performClick();
        assertEquals(app.getString(R.string.check_sign_up_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordFromSignInEndsBackAtSignIn() {
        AlradexSignInActivity signIn = start(new Intent(app, AlradexSignInActivity.class));
        signIn.findViewById(R.id.reset_password).performClick();
        AlradexResetPasswordActivity reset = startNext(AlradexResetPasswordActivity.class);
        EditText email = reset.findViewById(R.id.email);
        email.setText("lee@example.com");
        // The IME done action submits the form.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);

        AlradexResetPasswordDoneActivity done = startNext(AlradexResetPasswordDoneActivity.class);
        assertTrue(((TextView) done.findViewById(R.id.message)).getText().toString().contains("lee@example.com"));
        done.findViewById(R.id.done).performClick();
        // The done screen's result is returned to the reset screen, which finishes and leaves the
        // sign-in screen open underneath.
        shadowOf(reset).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), null);
        assertTrue(reset.isFinishing());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void message260AsksThenSignsOut() {
        AlradexBaseActivity scene = (AlradexBaseActivity) launch();
        // signIn also triggers a SIGN_IN broadcast, which is why the list checked below starts
        // with it.
        signIn("lee@example.com", "Secret#1357");
        send(scene, 260);
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Confirming the dialog starts the sign-out.
        confirm();

        // The sign-out completes later, so AuthManager and AccountManager are polled together.
        waitFor("sign-out and the account removed", () -> !AuthManager.getInstance().isSignedIn(app)
                && AccountManager.get(app).getAccountsByType(TYPE).length == 0);
        waitFor("toast", () -> app.getString(R.string.auth_succeed_to_sign_out).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[SIGN_IN, SIGN_OUT]", broadcasts.toString());
    }

    @Test
    public void aTokenTheServerRefusesSignsOutSilently() {
        signIn("park@example.com", "Secret#9753");
        // Launching after the revoke makes the scene's requests carry a refused token, and the app
        // signs out without asking.
        server.revokeTokens();
        launch();
        waitFor("sign-out on 401 and the account removed", () -> !AuthManager.getInstance().isSignedIn(app)
                && AccountManager.get(app).getAccountsByType(TYPE).length == 0);
        // No confirmation dialog appears, unlike the sign-out by message 260.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void message259OnAnExpiredSessionSignsOutThenAsksToSignInAgain() {
        AlradexBaseActivity scene = (AlradexBaseActivity) launch();
        // A token lifetime of 1 lets the session expire during the test; tearDown resets it.
        server.setTokenLifetime(1);
        signIn("kim@example.com", "Secret#2468");
        // isExpired turns true while the auth is still stored, so the next message meets an
        // expired session.
        waitFor("expiry", () -> AuthManager.getInstance().isExpired());
        // On an expired session, 259 first signs out and removes the account, then opens the
        // authentication screen as it would when signed out.
        send(scene, 259);
        startNext(AlradexAuthenticationActivity.class);
        assertFalse(AuthManager.getInstance().isSignedIn(app));
        assertEquals(0, AccountManager.get(app).getAccountsByType(TYPE).length);
    }
}
