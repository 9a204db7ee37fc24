/*
 * Sends numbered message types to a block scene and checks what each one does. The types start or
 * close scenes, page and filter the list block, scroll, show and hide blocks, show toasts and
 * snackbars, open the browser, the dialer and the camera, and open the record, account and shop
 * screens. Each test builds a scene through scene(), sometimes choosing its blocks first through
 * the static BlockScene.layout, and then calls send with a type and its arguments. Effects on
 * other activities are read back with started, and effects on views are polled with waitFor.
 * Several types act differently when signed out, so signIn is called part-way through some tests.
 */
package com.alradex.android.message;

import static com.alradex.android.block.ui.BlockScene.attrs;
import static com.alradex.android.block.ui.BlockScene.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexAuthenticationActivity;
import com.alradex.android.app.AlradexCartActivity;
import com.alradex.android.app.AlradexCommentActivity;
import com.alradex.android.app.AlradexConversationActivity;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.app.AlradexEditDataItemActivity;
import com.alradex.android.app.AlradexFollowActivity;
import com.alradex.android.app.AlradexOrderHistoryActivity;
import com.alradex.android.app.AlradexProfileActivity;
import com.alradex.android.app.AlradexRatingActivity;
import com.alradex.android.app.AlradexSettingsActivity;
import com.alradex.android.block.ui.BlockScene;
import com.alradex.android.block.ui.ImageBlock;
import com.alradex.android.block.ui.LabelBlock;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.SceneTest;
import com.mimefen.dreamrichsecondlife.activity.Scene4Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MessageTypesTest extends SceneTest {
    /**
     * LIST is the id of the scene's list block; TITLE is passed along with LIST to the filter
     * messages of type 2312.
     */
    private static final String LIST = "ui-id-1532343523868", TITLE = "dreamrichsecondlife_22487_1";

    private static RecyclerBlock loaded(BlockScene scene) {
        // Waits until the first page has loaded; the tests expect ten rows per page, and the
        // paging checks build on that (10, then 20 after loading more).
        RecyclerBlock list = scene.blocks().getUiBlock(LIST);
        waitFor("list", () -> list.getAdapter().getItemCount() == 10);
        return list;
    }

    private static void toast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scenesStartWithTheirDataOpenFilteredAndClose() {
        BlockScene scene = scene();
        // Type 257 starts the named activity class, passing "Garden" as __data and this scene's
        // uid as __callerUid.
        send(scene, 257, Scene4Activity.class, "Garden");
        Intent intent = started(Scene4Activity.class);
        assertEquals("Garden", intent.getStringExtra("__data"));
        assertEquals(scene.getUid(), intent.getStringExtra("__callerUid"));
        RecyclerBlock list = loaded(scene);
        // Type 2312 filters by "Museum day"; with BlockScene.class as the target, the current
        // scene's list shrinks in place from 10 rows to 1.
        send(scene, 2312, "Museum day", BlockScene.class, LIST, TITLE);
        waitFor("filtered in place", () -> list.getAdapter().getItemCount() == 1);
        // With Scene4Activity as the target, the filter starts that activity instead, and its list
        // opens already filtered to one row.
        send(scene, 2312, "Kitchen", Scene4Activity.class, LIST, TITLE);
        Activity other = start(started(Scene4Activity.class));
        RecyclerBlock otherList = find(other.getWindow().getDecorView(), RecyclerBlock.class);
        waitFor("opened filtered", () -> otherList.getAdapter() != null && otherList.getAdapter().getItemCount() == 1);
        // Type 258 finishes the scene that receives it.
        send(scene, 258);
        waitFor("closed", scene::isFinishing);
    }

    @Test
    public void messagesLoadToastShowHideAndScrollBlocks() {
        // BlockScene.layout must be set before scene() so that the new scene is built with a
        // single label block; its id, ui-label, is the target of the later messages.
        BlockScene.layout = s -> list(new LabelBlock(s, attrs(R.attr.block_id, "ui-label")));
        BlockScene scene = scene();
        View label = scene.blocks().getUiBlock("ui-label");
        RecyclerBlock list = loaded(scene);
        // Type 770 loads the next page for data block 22487, so the list grows from 10 rows to 20;
        // type 769 reloads and drops back to the first page's 10.
        send(scene, 770, "22487", "p-id-1532343523883");
        waitFor("more", () -> list.getAdapter().getItemCount() == 20);
        send(scene, 769, "22487", "p-id-1532343523883");
        waitFor("reloaded", () -> list.getAdapter().getItemCount() == 10);
        // Types 1793 to 1796 scroll the block to its top, bottom, left and right edges. Bottom and
        // right are checked as a scroll offset equal to the view's own height or width.
        send(scene, 1794, "ui-label");
        waitFor("bottom", () -> label.getScrollY() == label.getHeight());
        send(scene, 1793, "ui-label");
        waitFor("top", () -> label.getScrollY() == 0);
        send(scene, 1796, "ui-label");
        waitFor("right", () -> label.getScrollX() == label.getWidth());
        send(scene, 1795, "ui-label");
        waitFor("left", () -> label.getScrollX() == 0);
        // Type 513 shows its argument as a toast, and 514 shows a snackbar on the given block.
        send(scene, 513, "Hello");
        toast("Hello");
        send(scene, 514, "ui-label", "Snack");
        waitFor("snackbar", () -> { TextView t = scene.findViewById(R.id.snackbar_text); return t != null && "Snack".contentEquals(t.getText()); });
        // Pairs of a message type and the visibility expected after it, applied in order. 1027
        // makes the block INVISIBLE, 1026 shows it and 1028 sets GONE. 1025 toggles: it gives
        // VISIBLE after INVISIBLE and then GONE, so reordering the rows changes what 1025 must
        // produce.
        int[][] visibility = {{1027, View.INVISIBLE}, {1025, View.VISIBLE}, {1025, View.GONE}, {1026, View.VISIBLE}, {1028, View.GONE}};
        for (int[] v : visibility) {
            send(scene, v[0], "ui-label");
            waitFor("visibility " + v[0], () -> label.getVisibility() == v[1]);
        }
    }

    /** The platform's media store, which gives the camera's file output a content Uri. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The remaining members return empty results.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void messagesOpenTheBrowserCallAndTakeAPhoto() {
        // Registers the provider under the media store authority so that calls into the media
        // store reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The permissions and the mounted external storage are set up before the call and camera
        // messages are sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BlockScene.layout = s -> list(new ImageBlock(s, attrs(R.attr.block_id, "ui-photo")));
        BlockScene scene = scene();
        send(scene, 1537, "https://example.com/");
        // The browser intent is found by its action, since it names no activity class.
        assertEquals("https://example.com/", started("browser", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        // Type 1538 prefixes the number with tel: and uses ACTION_CALL, which is why CALL_PHONE is
        // granted.
        send(scene, 1538, "0212345678");
        assertEquals("tel:0212345678", started("call", i -> Intent.ACTION_CALL.equals(i.getAction())).getDataString());
        send(scene, 1539, "ui-photo");
        Intent camera = started("camera", i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
        // Returning RESULT_OK with an empty intent is enough for the scene to report success,
        // which it shows as the camera_success toast.
        shadowOf(scene).receiveResult(camera, Activity.RESULT_OK, new Intent());
        toast(scene.getString(R.string.camera_success));
    }

    @Test
    public void messagesOpenRecordsSettingsAndTheSignedInScreens() throws Exception {
        BlockScene scene = scene();
        // Signed out, inserting a record (2308) and type 2819 only show toasts; the same messages
        // open screens once signed in.
        send(scene, 2308, LIST);
        toast(scene.getString(R.string.auth_failed_to_insert_record));
        send(scene, 2819);
        toast(scene.getString(R.string.request_sign_in));
        signIn("kim@example.com", "Secret#2468");
        send(scene, 2308, LIST);
        // Given the list block's id, 2308 opens the editor for that block's data block, 22487.
        assertEquals("22487", started(AlradexEditDataItemActivity.class).getStringExtra("__dataBlockId"));
        // Type 2309 takes a data block id and a record id and opens that record.
        send(scene, 2309, "22487", "130");
        assertEquals("130", started(AlradexDataItemActivity.class).getStringExtra("__dataId"));
        send(scene, 2817);
        started(AlradexSettingsActivity.class);
        send(scene, 2818, "lee@example.com");
        assertEquals("lee@example.com", started(AlradexConversationActivity.class).getStringExtra("email"));
        send(scene, 2819);
        started(AlradexCartActivity.class);
        send(scene, 2820);
        started(AlradexOrderHistoryActivity.class);
        // Type 65281 opens the signed-in user's own profile, so the email comes from the sign-in
        // and not from an argument.
        send(scene, 65281);
        assertEquals("kim@example.com", started(AlradexProfileActivity.class).getStringExtra("email"));
        // The first argument of 65284 becomes the follow screen's mode.
        send(scene, 65284, 2, 1);
        assertEquals(2, started(AlradexFollowActivity.class).getIntExtra("mode", 0));
        send(scene, 65286, 0, "22487", "130", new Bundle());
        assertEquals("130", started(AlradexRatingActivity.class).getStringExtra("__dataId"));
    }

    @Test
    public void aMessageWaitingForSignInContinuesOnceSignedIn() throws Exception {
        BlockScene scene = scene();
        // Signed out, type 65285 opens the authentication screen first and keeps the message
        // waiting.
        send(scene, 65285, 1, "lee@example.com");
        started(AlradexAuthenticationActivity.class);
        signIn("kim@example.com", "Secret#2468");
        // The SIGN_IN broadcast resumes the waiting message, and the comment screen then opens
        // with mode 1 from the message's first argument.
        LocalBroadcastManager.getInstance(scene).sendBroadcast(new Intent("com.alradex.android.intent.action.message.SIGN_IN"));
        assertEquals(1, started(AlradexCommentActivity.class).getIntExtra("mode", 0));
    }

    @Test
    public void messagesWithAndWithoutAPriorityQueueTogether() {
        BlockScene scene = scene();
        // A HIGH-priority message compares as less than one built without a priority, so it comes
        // first in any queue ordered by compareTo.
        Message urgent = new Message.Builder(scene, scene.getUid()).type(513).priority(Message.Priority.HIGH).build();
        assertTrue(urgent.compareTo(new Message.Builder(scene, scene.getUid()).type(513).build()) < 0);
    }
}
