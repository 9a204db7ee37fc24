/*
 * Tests the base activity's progress indicators. The first argument of requestShowProgressBar
 * picks the style: 0 is a ProgressDialog, 1 is a ToastProgressBar with a description, 2 is a
 * SpinnerProgressBar with a title, and 3 is a spinner in the toolbar.
 * requestDismissProgressBar(false) clears them after the looper idles, while true removes them at
 * once. A dialog shown with a listener reports the user's cancel through it.
 */
package com.alradex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.widget.SpinnerProgressBar;
import com.alradex.android.widget.ToastProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ProgressBarTest extends SceneTest {

    /**
     * A minimal concrete scene built on Scene4's layout, which has the toolbar that style 3 needs.
     * AdMobTest reuses it.
     */
    public static class PlainScene extends AlradexBaseActivity {
        @Override
        protected int getContentViewResourceId() {
            return R.layout.activity_scene4;
        }
    }

    @Test
    public void toastSpinnerAndToolbarSpinnerShowAndDismissHidesThem() {
        PlainScene scene = scene(PlainScene.class);
        ViewGroup content = scene.findViewById(android.R.id.content);
        // Style 3 places its ProgressBar in the toolbar rather than in the content view.
        scene.requestShowProgressBar(3);
        ProgressBar onToolbar = find(scene.findViewById(R.id.toolbar), ProgressBar.class);
        assertTrue(onToolbar.isShown());
        // The two resources are the title and the description, and the toast shows the
        // description.
        scene.requestShowProgressBar(1, R.string.sign_in, R.string.signing_in);
        ToastProgressBar toast = find(content, ToastProgressBar.class);
        assertEquals(scene.getString(R.string.signing_in), ((TextView) toast.findViewById(R.id.description)).getText().toString());
        // The spinner shows the first resource as its title. Here the second resource argument is
        // 0.
        scene.requestShowProgressBar(2, R.string.getting_data, 0);
        SpinnerProgressBar spinner = find(content, SpinnerProgressBar.class);
        assertEquals(scene.getString(R.string.getting_data), spinner.getTitleView().getText().toString());

        // Right after dismiss(false) the toast is still attached. Only after 1000 ms of idling are
        // both overlays gone and the toolbar spinner hidden.
        scene.requestDismissProgressBar(false);
        assertNotNull(find(content, ToastProgressBar.class));
        idle(1000);
        assertNull(find(content, ToastProgressBar.class));
        assertNull(find(content, SpinnerProgressBar.class));
        assertFalse(onToolbar.isShown());

        scene.requestShowProgressBar(2);
        // With true the spinner is detached immediately, without idling.
        scene.requestDismissProgressBar(true);
        assertNull(find(content, SpinnerProgressBar.class));
    }

    @Test
    public void aUsersCancelOfTheDialogReachesTheListener() {
        PlainScene scene = scene(PlainScene.class);
        List<Boolean> cancels = new ArrayList<>();
        scene.requestShowProgressBar(0, R.string.sign_in, R.string.signing_in, dismissedByUser -> cancels.add(dismissedByUser));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(scene.getString(R.string.sign_in), shadowOf(dialog).getTitle().toString());

        // After a back press and one idle pass, the dialog is closed and the listener has been
        // called once with false.
        dialog.onBackPressed();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(1, cancels.size());
        assertFalse(cancels.get(0));

        // without a listener the user cannot cancel it, only the code dismisses it
        scene.requestShowProgressBar(0, R.string.sign_in, R.string.signing_in);
        dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Dismissing from code closes a dialog that has no listener and leaves the earlier
        // listener uncalled, so the count stays at 1.
        scene.requestDismissProgressBar(false);
        assertFalse(dialog.isShowing());
        assertEquals(1, cancels.size());
    }
}
