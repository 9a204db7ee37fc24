/*
 * Tests the start-up chain, the PIN lock and the block-chain screens under Robolectric, resetting
 * per-process state before each test so each one behaves like a fresh launch. The @Before step
 * restores the server's config from a snapshot taken the first time it runs, clears the intro
 * steps' static launched flags through reflection, drops the admittance manager's scene tracking
 * and reloads the config. Tests then mark which steps count as already run, launch the app and
 * take each started activity from the shadow application's queue. They click views and type PIN
 * digits through ids resolved by name.
 */
package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alradex.android.Preferences;
import com.alradex.android.app.AdmittanceManager;
import com.alradex.android.app.AlradexAdmittanceActivity;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexBlockChainActivity;
import com.alradex.android.app.AlradexIntroductionActivity;
import com.alradex.android.app.AlradexPopupBannerActivity;
import com.alradex.android.app.AlradexSettingsActivity;
import com.alradex.android.app.AlradexSplashActivity;
import com.alradex.android.app.GatewayActivity;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.service.config.ConfigManager;
import com.alradex.android.util.SecurityUtils;
import com.google.gson.JsonObject;
import com.mimefen.dreamrichsecondlife.activity.Scene4Activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * The intro chain at start (splash, introduction, popup banner, PIN), the settings' service lock
 * and the block-chain screens, against the stand-in server.
 */
public class IntroSettingsTest extends AppTest {
    /**
     * The config as the first test found it; being static, it lets every later test start from the
     * same values.
     */
    private static JsonObject seedConfig;

    /** A new process: no intro step has run, the admittance manager knows no scene, the config is fresh. */
    @Before
    public void newProcess() throws Exception {
        if (seedConfig == null) seedConfig = server.config().deepCopy();
        // add replaces each snapshot key, so values a test changed are restored; a key that is
        // missing from the snapshot stays behind.
        for (String key : seedConfig.keySet()) server.config().add(key, seedConfig.get(key).deepCopy());
        server.setSplashPaid(false);
        stepsDone(false, false, false);
        // Makes the admittance manager forget the scenes it has seen, as in a new process.
        AdmittanceManager.getInstance().onDestroy(app());
        reloadConfig();
    }

    /** The intro steps run once per process; their flags say which ones this process has run. */
    private static void stepsDone(boolean splash, boolean intro, boolean banner) throws Exception {
        String[] steps = {"SplashStep", "IntroductionStep", "PopupBannerStep"};
        boolean[] done = {splash, intro, banner};
        for (int i = 0; i < steps.length; i++) {
            // launched is a private static field, so it is set by reflection with a null target.
            Field f = Class.forName("com.alradex.android.app." + steps[i]).getDeclaredField("launched");
            f.setAccessible(true);
            f.setBoolean(null, done[i]);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void reloadConfig() {
        ConfigManager.getInstance().clearConfig();
        ConfigManager.init(app());
        // The reload completes asynchronously; clearing first makes a non-null config mean the new
        // one has arrived.
        waitFor("config", () -> ConfigManager.getInstance().getConfig() != null);
    }

    private static Intent nextIntent() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Messages are dispatched from a background thread: waits until they have started an activity. */
    private static Intent nextSent() {
        // Peeking leaves the intent queued, so nextIntent still returns it.
        waitFor("a started activity", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return nextIntent();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(300);
    }

    private static void typePin(Activity admittance, String pin) {
        for (char c : pin.toCharArray()) {
            // Each keypad key has an id named k followed by its digit, resolved at run time, so
            // every character of pin must be a digit.
            admittance.findViewById(admittance.getResources().getIdentifier("k" + c, "id", admittance.getPackageName())).performClick();
        }
        idle(100);
    }

    private static void assertPrompt(int stringId, Activity admittance) {
        assertEquals(app().getString(stringId), ((TextView) admittance.findViewById(R.id.description)).getText().toString());
    }

    private static Preference preference(ActivityController<AlradexSettingsActivity> settings, String key) {
        return ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.container)).findPreference(key);
    }

    /** Scene4's menu item opens the settings; the controller lets a test resume them. */
    private static ActivityController<AlradexSettingsActivity> openSettings() {
        shadowOf(launch()).clickMenuItem(R.id.settings);
        // Builds the settings from the intent the menu item started; the controller is kept so the
        // test can pause and resume them.
        ActivityController<AlradexSettingsActivity> settings = Robolectric.buildActivity(AlradexSettingsActivity.class, nextSent()).setup();
        idle(100);
        return settings;
    }

    @Test
    public void introChainRunsAtStart() {
        launch();
        AlradexSplashActivity splash = startNext(AlradexSplashActivity.class);
        // The splash closes by itself; this allows it up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !splash.isFinishing(); i++) idle(100);
        assertTrue(splash.isFinishing());

        AlradexIntroductionActivity intro = startNext(AlradexIntroductionActivity.class);
        // The introduction records its key once its pages have loaded.
        waitFor("pages", () -> "intro".equals(Preferences.getIntroductionConsumedKey(app())));
        click(intro, R.id.next);
        // Skip leaves the screen open; after the first next the button reads start, and only that
        // second next finishes the screen.
        click(intro, R.id.skip);
        assertFalse(intro.isFinishing());
        assertEquals(app().getString(R.string.start), ((TextView) intro.findViewById(R.id.next)).getText().toString());
        click(intro, R.id.next);
        assertTrue(intro.isFinishing());

        click(startNext(AlradexPopupBannerActivity.class), R.id.close);
        // Closing the banner ends the chain with nothing further started.
        assertNull(nextIntent());
    }

    @Test
    public void bannerTapOpensItsLinkInTheTopScene() throws Exception {
        // Only the banner step is left to run.
        stepsDone(true, true, false);
        launch();
        AlradexPopupBannerActivity banner = startNext(AlradexPopupBannerActivity.class);
        click(banner, R.id.image);
        assertTrue(banner.isFinishing());
        Intent view = nextSent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The banner's link is resolved against the server's base URL.
        assertEquals(server.baseUrl() + "/view/banner", view.getDataString());
    }

    @Test
    public void bannerNoMoreTodayHoldsForThatBannerOnly() throws Exception {
        stepsDone(true, true, false);
        launch();
        click(startNext(AlradexPopupBannerActivity.class), R.id.no_more);
        // After no more today the same banner is not shown again; a different popupBannerUrl
        // brings a banner back.
        stepsDone(true, true, false);
        launch();
        assertNull(nextIntent());

        server.config().addProperty("popupBannerUrl", "{base}/images/banner2.png");
        reloadConfig();
        stepsDone(true, true, false);
        launch();
        startNext(AlradexPopupBannerActivity.class);
    }

    @Test
    public void introductionShownOncePerKeyAndNotConsumedWhenItsImagesFail() throws Exception {
        stepsDone(true, false, true);
        // The configured key is already consumed, so the introduction is skipped.
        Preferences.setIntroductionConsumedKey(app(), "intro");
        launch();
        assertNull(nextIntent());

        // An introduction whose images fail to load closes the screen and leaves the key
        // unconsumed, so it is tried again on a later start.
        server.config().addProperty("introduction", "missing");
        reloadConfig();
        stepsDone(true, false, true);
        launch();
        AlradexIntroductionActivity intro = startNext(AlradexIntroductionActivity.class);
        waitFor("failed fetch", intro::isFinishing);
        assertNull(Preferences.getIntroductionConsumedKey(app()));
    }

    @Test
    public void splashIsUnpaidUnlessTheServerSaysPaid() throws Exception {
        launch();
        // The extra's default is true here, so a false result proves the activity was started with
        // paid=false.
        assertFalse(startNext(AlradexSplashActivity.class).getIntent().getBooleanExtra("paid", true));

        server.setSplashPaid(true);
        reloadConfig();
        // Only the splash step is left to run after the reload.
        stepsDone(false, true, true);
        launch();
        assertTrue(startNext(AlradexSplashActivity.class).getIntent().getBooleanExtra("paid", false));
    }

    @Test
    public void settingsServiceLockOnAndOff() throws Exception {
        stepsDone(true, true, true);
        ActivityController<AlradexSettingsActivity> settings = openSettings();
        // Turning the lock on asks for a new PIN twice; matching entries store it and close the
        // screen.
        preference(settings, "__need_admittance__").performClick();
        AlradexAdmittanceActivity pin = startNext(AlradexAdmittanceActivity.class);
        typePin(pin, "1357");
        assertPrompt(R.string.insert_password_once_more, pin);
        typePin(pin, "1357");
        assertTrue(pin.isFinishing());
        assertTrue(Preferences.getNeedAdmittance(app()));
        // Pausing and resuming makes the settings read the stored flag again.
        settings.pause().resume();
        assertTrue(((TwoStatePreference) preference(settings, "__need_admittance__")).isChecked());

        preference(settings, "__need_admittance__").performClick();
        pin = startNext(AlradexAdmittanceActivity.class);
        // Turning the lock off needs the stored PIN; a wrong one keeps the screen open with its
        // prompt.
        typePin(pin, "0000");
        assertPrompt(R.string.wrong_password, pin);
        typePin(pin, "1357");
        assertTrue(pin.isFinishing());
        assertFalse(Preferences.getNeedAdmittance(app()));
    }

    @Test
    public void lockAsksThePinWhenTheAppStartsAndBackLeaves() throws Exception {
        // Stores the PIN the verify screen checks against.
        SecurityUtils.update(app(), "2468");
        Preferences.setNeedAdmittance(app(), true);
        stepsDone(true, true, true);
        launch();
        AlradexAdmittanceActivity pin = startNext(AlradexAdmittanceActivity.class);
        assertEquals(AlradexAdmittanceActivity.REQUEST_TYPE_VERIFY, pin.getIntent().getIntExtra("requestType", 0));
        // Back on the verify screen closes it.
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void pinAskedAgainOnlyWhenTheAppComesBackFromOutside() throws Exception {
        SecurityUtils.update(app(), "2468");
        Preferences.setNeedAdmittance(app(), true);
        stepsDone(true, true, true);
        // The gateway starts Scene4, and Scene4 on resume starts the verify screen, both queued in
        // that order.
        Robolectric.buildActivity(GatewayActivity.class).setup();
        ActivityController<Scene4Activity> scene = Robolectric.buildActivity(Scene4Activity.class, nextIntent()).setup();
        Intent verify = nextIntent();
        // The scene is stopped while the PIN screen covers it.
        scene.pause().stop();
        AlradexAdmittanceActivity pin = start(verify);
        typePin(pin, "2468");
        assertTrue(pin.isFinishing());
        scene.restart().resume();
        // Coming back from the PIN screen inside the app asks for nothing.
        assertNull(nextIntent());

        // A stop and restart with no PIN screen in between, as when the app returns from outside,
        // asks again.
        scene.pause().stop().restart().resume();
        assertEquals(AlradexAdmittanceActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void blockChainMessagesOpenTheScreenOfTheirType() throws Exception {
        stepsDone(true, true, true);
        AlradexBaseActivity scene = (AlradexBaseActivity) launch();
        // Message types 3841 to 3845 map in order to these titles.
        int[] titles = {R.string.blockchain_sign_up, R.string.blockchain_create_account, R.string.blockchain_sign_in,
                R.string.blockchain_send_coin, R.string.blockchain_account_statement};
        for (int i = 0; i < titles.length; i++) {
            MessageHelper.sendMessage(new Message.Builder(scene, scene.getUid()).type(3841 + i).build());
            AlradexBlockChainActivity screen = start(nextSent());
            assertEquals(app().getString(titles[i]), screen.getSupportActionBar().getTitle().toString());
            // The notice is the second child of the toolbar's parent.
            TextView note = (TextView) ((ViewGroup) screen.findViewById(R.id.toolbar).getParent()).getChildAt(1);
            assertEquals(app().getString(R.string.blockchain_unavailable), note.getText().toString());
        }
    }

    @Test
    public void changePasswordVerifiesTheOldPinThenAsksTheNewOneTwice() throws Exception {
        // The current PIN is 1111; changing it first verifies that one.
        SecurityUtils.update(app(), "1111");
        stepsDone(true, true, true);
        preference(openSettings(), "change_password").performClick();
        AlradexAdmittanceActivity pin = startNext(AlradexAdmittanceActivity.class);
        typePin(pin, "2222");
        assertPrompt(R.string.wrong_password, pin);
        typePin(pin, "1111");
        assertPrompt(R.string.insert_new_password, pin);
        typePin(pin, "3333");
        typePin(pin, "4444");
        // Two different new PINs fail, and the new PIN is asked for again.
        assertPrompt(R.string.failed_to_authenticate_password, pin);
        typePin(pin, "3333");
        typePin(pin, "3333");
        assertTrue(pin.isFinishing());
        assertTrue(SecurityUtils.verify(app(), "3333"));
    }

    @Test
    public void keypadTypesItsDigitsUnderALocaleWithOtherDigits() throws Exception {
        // digitIds is a static cache; it is cleared before the test so it is rebuilt under the
        // other locale, and after so later tests do not reuse that build.
        Field f = AlradexAdmittanceActivity.class.getDeclaredField("digitIds");
        f.setAccessible(true);
        ((SparseIntArray) f.get(null)).clear();
        Locale saved = Locale.getDefault();
        // A locale whose formatted digits differ from ASCII; the key ids are still named with
        // ASCII digits, as typePin looks them up.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            AlradexAdmittanceActivity pin = start(new Intent(app(), AlradexAdmittanceActivity.class)
                    .putExtra("requestType", AlradexAdmittanceActivity.REQUEST_TYPE_NEW));
            typePin(pin, "5678");
            typePin(pin, "5678");
            assertTrue(SecurityUtils.verify(app(), "5678"));
        } finally {
            // The default locale is restored whatever the outcome, because it is global to the
            // JVM.
            Locale.setDefault(saved);
            ((SparseIntArray) f.get(null)).clear();
        }
    }
}
