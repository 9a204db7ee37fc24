/*
 * Checks the floating action menu of a collapsing-toolbar scene: a toggle button in the playground
 * view expands and collapses a list of items. Each item is drawn as a button and a text label that
 * share the item's id as their tag. FloatingScene declares three items whose messages open
 * settings, the account screen and writing, and child finds one of an item's views by tag and
 * type. The tests idle after every click because the menu opens and closes over time. They also
 * show that the account label and the write item change with the sign-in state.
 */
package com.alradex.android.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexCollapsingToolbarActivity;
import com.alradex.android.app.AlradexProfileActivity;
import com.alradex.android.app.AlradexSettingsActivity;
import com.alradex.android.app.SceneTest;
import com.alradex.android.message.Message;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class FloatingMenuTest extends SceneTest {

    /** Floating items: settings, the account item (sign in or profile) and a write item. */
    public static class FloatingScene extends AlradexCollapsingToolbarActivity {
        @Override
        public int getScrollContentViewResourceId() {
            return R.layout.text_editor_layout;
        }

        @Override
        protected List<FloatingMenu.Menu> getFloatingMenuItemList() {
            // Message types per item: 2817 opens settings in the first test and 259 opens the
            // sign-in or profile screen. The account item is declared with the sign-in title,
            // which the menu replaces with my_profile once signed in.
            return Arrays.asList(item("settings", R.string.settings, 2817), item("account", R.string.sign_in, 259),
                    item("write", R.string.write_post, 2308));
        }

        FloatingMenu.Menu item(String id, int title, int type) {
            // Every item uses the same icon; only the id, title and message differ.
            return new FloatingMenu.Menu(this, id, title, R.drawable.ic_settings_white, new Message.Builder(this, getUid()).type(type).build());
        }
    }

    /**
     * Scans only the playground's direct children. An item's button and label share its tag, so
     * the type picks between them. A missing view throws an AssertionError naming the tag, which
     * fails the test.
     */
    private static <T extends View> T child(FloatingScene scene, String tag, Class<T> type) {
        ViewGroup playground = scene.findViewById(R.id.playground);
        for (int i = 0; i < playground.getChildCount(); i++) {
            View v = playground.getChildAt(i);
            if (tag.equals(v.getTag()) && type.isInstance(v)) return type.cast(v);
        }
        throw new AssertionError("no " + tag);
    }

    @Test
    public void toggleOpensTheMenuAndAnItemSendsItsMessage() {
        FloatingScene scene = scene(FloatingScene.class);
        // Waits for the toggle to be added to the playground and shown.
        idle(500);
        FloatingActionButton toggle = scene.findViewById(R.id.floating_menu);
        assertTrue(toggle.isShown() && toggle.getParent() == scene.findViewById(R.id.playground));
        FloatingMenu menu = FloatingMenuHelper.get(scene);

        toggle.performClick();
        idle(1000);
        assertTrue(menu.isExpanded());
        // A long click shows the item's title as a toast instead of sending its message.
        child(scene, "settings", FloatingActionButton.class).performLongClick();
        assertEquals(scene.getString(R.string.settings), ShadowToast.getTextOfLatestToast());
        // back closes the menu, not the scene
        scene.onBackPressed();
        idle(1000);
        assertFalse(menu.isExpanded() || scene.isFinishing());

        toggle.performClick();
        idle(1000);
        // A short click sends the item's message and collapses the menu, as the next assertions
        // show.
        child(scene, "settings", FloatingActionButton.class).performClick();
        idle(1000);
        assertFalse(menu.isExpanded());
        assertEquals(scene.getUid(), started(AlradexSettingsActivity.class).getStringExtra("__callerUid"));
    }

    @Test
    public void accountAndWriteItemsFollowSignIn() throws Exception {
        FloatingScene scene = scene(FloatingScene.class);
        idle(500);
        // Signed out, the account label keeps the sign-in title it was declared with.
        assertEquals(scene.getString(R.string.sign_in), child(scene, "account", TextView.class).getText().toString());
        scene.findViewById(R.id.floating_menu).performClick();
        idle(1000);
        // writing needs a signed-in user: the item is left out of the opened menu
        assertFalse(child(scene, "write", FloatingActionButton.class).isShown() || child(scene, "write", TextView.class).isShown());
        scene.onBackPressed();
        idle(1000);

        signIn("lee@example.com", "Secret#1357");
        // Gives the menu time to rebuild its labels after the sign-in.
        idle(500);
        assertEquals(scene.getString(R.string.my_profile), child(scene, "account", TextView.class).getText().toString());
        scene.findViewById(R.id.floating_menu).performClick();
        idle(1000);
        assertTrue(child(scene, "write", FloatingActionButton.class).isShown() && child(scene, "write", TextView.class).isShown());
        // The same account message now starts the profile screen, where signed out it leads to
        // sign-in, as AccountsTest shows.
        child(scene, "account", FloatingActionButton.class).performClick();
        idle(1000);
        started(AlradexProfileActivity.class);
    }
}
