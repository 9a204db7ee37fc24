/*
 * Drives a drawer scene under Robolectric: the toolbar's image button opens the drawer, drawer
 * items and the header start activities or send messages, and back presses close the drawer before
 * the scene. DrawerScene supplies the content layout and the drawer menu, and handles the refresh
 * item itself by sending a toast message. settle replays frames so the drawer's slide has finished
 * before isDrawerOpen is read. The second test shows the header following a sign-in and a SIGN_OUT
 * broadcast, and the third shows the toggle turning into an up button when a caller uid is
 * present.
 */
package com.alradex.android.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexAuthenticationActivity;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexProfileActivity;
import com.alradex.android.app.AlradexSettingsActivity;
import com.alradex.android.app.SceneTest;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DrawerMenuTest extends SceneTest {

    /** A drawer scene: its list layout is the drawer's content; its own item sends a toast. */
    public static class DrawerScene extends AlradexBaseActivity {
        @Override
        protected int getContentViewResourceId() {
            return R.layout.activity_scene4;
        }

        @Override
        protected int getDrawerMenuResourceId() {
            return R.menu.scene_test_drawer_menu;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Only the refresh item is handled here, and the test expects this type 513 message to
            // end in the toast text "Refresh"; every other item falls through to the base class.
            if (item.getItemId() == R.id.refresh) {
                MessageHelper.sendMessage(new Message.Builder(this, getUid()).type(513).addArgument("menu_refresh").build());
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /** The drawer slides while frames are drawn; the test draws them. */
    private static void settle(DrawerLayout layout) {
        // Forty rounds of idle(20) followed by computeScroll; DrawerLayout moves its drawer a step
        // inside computeScroll, so idling alone could leave the drawer part-way open and
        // isDrawerOpen false.
        for (int i = 0; i < 40; i++) {
            idle(20);
            layout.computeScroll();
        }
    }

    @Test
    public void hamburgerOpensTheDrawerAndItsItemsSendTheirMessages() {
        DrawerScene scene = scene(DrawerScene.class);
        DrawerLayout layout = scene.findViewById(R.id.drawer_layout);
        NavigationView drawer = scene.findViewById(R.id.drawer);
        // Confirms the scene's own content layout was placed inside the drawer layout.
        assertNotNull(find(layout, RecyclerBlock.class));
        // With no caller uid in the start intent, the toolbar's image button is the drawer toggle.
        find(scene.findViewById(R.id.toolbar), ImageButton.class).performClick();
        settle(layout);
        assertTrue(layout.isDrawerOpen(drawer));

        // sign_in gives way to the profile header; settings moves to the default group
        Menu menu = drawer.getMenu();
        assertNull(menu.findItem(R.id.sign_in));
        assertEquals(R.id.drawer_group_default, menu.findItem(R.id.drawer_default_settings).getGroupId());
        // Signed out, the header's email line shows the sign-in request text rather than an
        // address.
        assertEquals(scene.getString(R.string.request_sign_in),
                ((TextView) drawer.getHeaderView(0).findViewById(R.id.email)).getText().toString());

        // performIdentifierAction takes the same path as tapping the item, and the settings
        // activity it starts carries this scene's uid as __callerUid.
        menu.performIdentifierAction(R.id.drawer_default_settings, 0);
        assertEquals(scene.getUid(), started(AlradexSettingsActivity.class).getStringExtra("__callerUid"));
        menu.performIdentifierAction(R.id.refresh, 0);
        // The toast comes from DrawerScene's own onOptionsItemSelected, so drawer items reach the
        // activity's options handler.
        waitFor("toast", () -> "Refresh".equals(ShadowToast.getTextOfLatestToast()));
        // Signed out, a click on the header starts the authentication screen; once signed in it
        // starts the profile screen instead, as the second test shows.
        drawer.getHeaderView(0).performClick();
        started(AlradexAuthenticationActivity.class);

        // back closes the drawer first, then leaves the scene
        scene.onBackPressed();
        settle(layout);
        // Either an open drawer or a finishing scene fails this check, so the first back press may
        // only close the drawer.
        assertFalse(layout.isDrawerOpen(drawer) || scene.isFinishing());
        scene.onBackPressed();
        assertTrue(scene.isFinishing());
    }

    @Test
    public void headerShowsTheSignedInProfileAndFollowsSignOut() throws Exception {
        DrawerScene scene = scene(DrawerScene.class);
        View header = ((NavigationView) scene.findViewById(R.id.drawer)).getHeaderView(0);
        TextView name = header.findViewById(R.id.username);
        TextView email = header.findViewById(R.id.email);

        // The header fills in after the sign-in, so the name is polled rather than asserted
        // straight away.
        signIn("kim@example.com", "Secret#2468");
        waitFor("profile", () -> "kim".contentEquals(name.getText()));
        assertEquals("kim@example.com", email.getText().toString());
        header.performClick();
        started(AlradexProfileActivity.class);

        // The auth is cleared before the broadcast so that the header, when it reacts to SIGN_OUT,
        // reads the signed-out state.
        AuthManager.getInstance().clearAuth(scene);
        LocalBroadcastManager.getInstance(scene).sendBroadcast(new Intent("com.alradex.android.intent.action.message.SIGN_OUT"));
        waitFor("signed-out header", () -> scene.getString(R.string.request_sign_in).contentEquals(email.getText()));
    }

    /** Opened from another scene, the toggle is an up arrow that closes the scene. */
    @Test
    public void aSceneOpenedFromAnotherShowsUpThatFinishesIt() {
        // The caller uid in the start intent marks the scene as opened from another one;
        // setup().get() runs it through start-up and returns the activity.
        DrawerScene scene = scene(DrawerScene.class,
                new Intent(RuntimeEnvironment.getApplication(), DrawerScene.class).putExtra("__callerUid", "caller")).setup().get();
        find(scene.findViewById(R.id.toolbar), ImageButton.class).performClick();
        assertTrue(scene.isFinishing());
    }
}
