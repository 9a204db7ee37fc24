/*
 * Runs the record jobs end to end against the test server. start launches the app's Scene4Activity
 * and optionally signs in, and open taps a list row to reach the record screen. Messages sent to
 * the scene open the edit or record screen directly. Each test then drives fields, menu items and
 * dialogs, and checks both the screens and the server's data through plain HTTP GETs parsed with
 * Gson. Results of finished screens are handed back with receiveResult so the list or record
 * screen can react to them.
 */
package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.app.AlradexEditDataItemActivity;
import com.alradex.android.block.data.dataitem.audio.AudioDataItemField;
import com.alradex.android.block.data.dataitem.barcode.BarcodeDataItemField;
import com.alradex.android.block.data.dataitem.call.CallDataItemField;
import com.alradex.android.block.data.dataitem.comment.CommentDataItemField;
import com.alradex.android.block.data.dataitem.commerce.CommerceDataItemField;
import com.alradex.android.block.data.dataitem.common.AuthorDataItemField;
import com.alradex.android.block.data.dataitem.common.CreatedDateDataItemField;
import com.alradex.android.block.data.dataitem.common.OptionsDataItemField;
import com.alradex.android.block.data.dataitem.date.DateDataItemField;
import com.alradex.android.block.data.dataitem.html.HtmlDataItemField;
import com.alradex.android.block.data.dataitem.image.ImageDataItemField;
import com.alradex.android.block.data.dataitem.image.ImageHeaderDataItemField;
import com.alradex.android.block.data.dataitem.image.ImageListDataItemEditField;
import com.alradex.android.block.data.dataitem.image.ImageListDataItemField;
import com.alradex.android.block.data.dataitem.map.MapDataItemField;
import com.alradex.android.block.data.dataitem.rating.RatingDataItemField;
import com.alradex.android.block.data.dataitem.text.TextDataItemField;
import com.alradex.android.block.data.dataitem.text.TextSubTitleDataItemField;
import com.alradex.android.block.data.dataitem.text.TextTitleDataItemField;
import com.alradex.android.block.data.dataitem.video.VideoUrlDataItemField;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mimefen.dreamrichsecondlife.activity.Scene4Activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The record jobs from Scene4's list, its messages and the record screen, against the stand-in server. */
public class RecordsTest extends AppTest {
    /**
     * scene and list are set by start and read by open and by the reload checks, so every test
     * calls start first.
     */
    private Scene4Activity scene;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The audio field streams its URL; Robolectric's player needs to be told what it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Starts the app; with an account, signs in through the sign-in screen as the user does. */
    private void start(String email, String password) {
        scene = (Scene4Activity) launch();
        // firstPage returns the scene's record list, which open and the reload waits use.
        list = firstPage(scene.getWindow().getDecorView());
        if (email != null) {
            signIn(email, password);
        }
    }

    /** Taps the list row of the record and waits until the record screen has deployed its fields. */
    private AlradexDataItemActivity open(String id) {
        RecyclerBlockAdapter<?> adapter = (RecyclerBlockAdapter<?>) list.getAdapter();
        // The loop has no bound, so the id must be among the rows the adapter has loaded.
        int position = 0;
        while (!id.equals(adapter.getItem(position).get("id"))) position++;
        // The row is scrolled into view and the looper idled so its view holder exists before it
        // is clicked.
        list.scrollToPosition(position);
        idle(0);
        row(list, position).performClick();
        return deployed(startNext(AlradexDataItemActivity.class));
    }

    private static AlradexDataItemActivity deployed(AlradexDataItemActivity record) {
        // The options view stands as the sign that the record screen has built its fields from the
        // fetched record.
        waitFor("record fields", () -> record.findViewById(R.id.data_item_options) != null);
        return record;
    }

    private static ViewGroup editFields(AlradexEditDataItemActivity edit) {
        ViewGroup fields = edit.findViewById(R.id.data_item_content);
        // Editable fields are added after the edit screen starts, so callers wait for the first
        // child before looking fields up by id.
        waitFor("editable fields", () -> fields.getChildCount() > 0);
        return fields;
    }

    private static boolean shows(View root, String text) {
        // Searches the view tree depth first for a TextView whose whole text equals the given
        // text; a partial match does not count.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static String toast() {
        // Returns the latest toast as a String, or null when none has been shown since the last
        // reset.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** The stand-in server's answer to a GET, or the HTTP status when it answers an error. */
    private static String get(String path) {
        try {
            // Each call opens its own connection. Any status other than 200 is returned as its
            // number, such as "404" for a deleted record, and the body is read only on success. An
            // I/O error fails the test as an AssertionError.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            if (c.getResponseCode() != 200) return String.valueOf(c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject data(String path) {
        // Parses the body as JSON and returns its "data" object. A non-200 answer would be a bare
        // status number, so this is used only for paths that exist.
        return new Gson().fromJson(get(path), JsonObject.class).getAsJsonObject("data");
    }

    @Test
    public void aRecordShowsEveryFieldTypeAndSignedOutItsOptionsAskToSignIn() {
        start(null, null);
        AlradexDataItemActivity record = open("130");
        View root = record.getWindow().getDecorView();
        // Record 130 holds one field of each listed type, and each must have a view on the record
        // screen; the simple class name is the failure message.
        for (Class<? extends View> type : Arrays.<Class<? extends View>>asList(ImageHeaderDataItemField.class, ImageDataItemField.class,
                ImageListDataItemField.class, HtmlDataItemField.class, AudioDataItemField.class, BarcodeDataItemField.class,
                CallDataItemField.class, CommentDataItemField.class, RatingDataItemField.class, CommerceDataItemField.class,
                MapDataItemField.class, VideoUrlDataItemField.class)) {
            assertNotNull(type.getSimpleName(), find(root, type));
        }
        assertEquals("Garden", text(find(root, TextTitleDataItemField.class), R.id.text));
        assertEquals("A day of garden", text(find(root, TextSubTitleDataItemField.class), R.id.text));
        assertTrue(shows(root, "Notes about garden.") && shows(root, "360000") && shows(root, "Kim Office"));
        assertEquals("kim", text(find(root, AuthorDataItemField.class), R.id.username));
        String created = text(find(root, CreatedDateDataItemField.class), R.id.date);
        // The created date shows its year but not the server's +00:00 offset, so it is formatted
        // rather than shown raw.
        assertTrue(created, created.contains("2019") && !created.contains("+00:00"));
        String date = text(find(root, DateDataItemField.class), R.id.date);
        assertTrue(date, date.contains("Oct 22, 2019"));
        OptionsDataItemField options = find(root, OptionsDataItemField.class);
        assertTrue(Integer.parseInt(text(options, R.id.view_count)) > 88); // each load counts a view
        assertTrue(shows(find(root, CommentDataItemField.class), "Where do you buy the seeds?"));

        // Signed out, the edit item is hidden, and both like and bookmark answer with the sign-in
        // request toast. The toast is reset between them so the second check cannot pass on the
        // first toast.
        assertFalse(shadowOf(record).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        options.findViewById(R.id.like).performClick();
        assertEquals(record.getString(R.string.request_sign_in), toast());
        ShadowToast.reset();
        options.findViewById(R.id.bookmark).performClick();
        assertEquals(record.getString(R.string.request_sign_in), toast());
    }

    @Test
    public void aRecordsTextOffersTheLinksInItAndOpensTheOneChosen() {
        start(null, null);
        AlradexDataItemActivity record = open("125");
        // View id 4 is the record's text field. Calling onClick directly opens a dialog listing
        // the links found in its text.
        TextDataItemField notes = record.findViewById(4);
        notes.onClick(notes);
        idle(0);
        DialogFragment chooser = (DialogFragment) record.getSupportFragmentManager().findFragmentByTag("ItemFieldUrlSelectionDialog");
        Dialog dialog = chooser.getDialog();
        ListView links = dialog.findViewById(R.id.url_selection_list);
        // The row for position 1 is built by reusing the view made for position 0. This covers the
        // adapter's recycling path: the reused row must show the second link.
        View recycled = links.getAdapter().getView(1, links.getAdapter().getView(0, null, links), links);
        assertEquals("kim@example.com", text(recycled, R.id.url_selection_item_title));
        // With activity checking on, the second link's intent finds no handler and the dialog
        // stays open. Once checking is off, choosing the web link starts a browser and the dialog
        // closes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app
        links.performItemClick(null, 1, 1);
        assertTrue(dialog.isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        links.performItemClick(null, 0, 0);
        assertEquals("https://example.com/walking", started("browser", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void message2308CreatesARecordWithItsImagesAndTheListReloads() throws IOException {
        start("kim@example.com", "Secret#2468");
        AlradexDataItemActivity seen = open("130"); // a record looked at first, then back to the list
        // The record screen's result goes back to the scene as cancelled, so the scene is back on
        // its list with nothing to reload.
        shadowOf(scene).receiveResult(seen.getIntent(), Activity.RESULT_CANCELED, null);
        // Message 2308 names the list's UI block. The scene answers by starting the edit screen,
        // and that block id comes back in the result as "__uiBlockId".
        send(scene, 2308, "ui-id-1532343523868");
        AlradexEditDataItemActivity edit = startNext(AlradexEditDataItemActivity.class);
        ViewGroup fields = editFields(edit);
        // Fields are looked up by field number: 1 is the title, 12 a contact with name and number
        // views, and 8 the image list, matching server fields _1, _12 and _8.
        find(fields.findViewById(1), EditText.class).setText("Pond");
        find(fields.findViewById(12).findViewById(R.id.name), EditText.class).setText("Pond keeper"); // a contact with no picture
        find(fields.findViewById(12).findViewById(R.id.number), EditText.class).setText("0212345678");
        // A file written into the cache directory is handed to the image list field as a picked
        // file URI.
        File picked = new File(edit.getCacheDir(), "pond.png");
        Files.write(picked.toPath(), new byte[]{(byte) 137, 'P', 'N', 'G'});
        ((ImageListDataItemEditField) fields.findViewById(8)).addImageUris(Collections.singletonList(Uri.fromFile(picked)));
        // Done saves the record with its image, and the edit screen finishes with RESULT_OK.
        shadowOf(edit).clickMenuItem(R.id.action_done);
        waitFor("saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("ui-id-1532343523868", shadowOf(edit).getResultIntent().getStringExtra("__uiBlockId"));

        // The newest record comes first in the block's items, so item 0 is the one just created.
        // Its field _8 holds a key whose image list has exactly one URL.
        JsonObject created = data("/datablock/22487").getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("Pond", created.get("dreamrichsecondlife_22487_1").getAsString());
        assertTrue(created.has("dreamrichsecondlife_22487_13")); // the date picked (now) is sent too
        assertTrue(created.get("dreamrichsecondlife_22487_12").getAsString().contains("Pond keeper"));
        String key = created.get("dreamrichsecondlife_22487_8").getAsString();
        assertEquals(1, data("/images/" + key).getAsJsonArray("urls").size());

        // The edit result is delivered to the scene by hand. The scene then reloads its list until
        // the new record's id is at row 0.
        shadowOf(scene).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitFor("the list to show the new record", () -> created.get("id").getAsString().equals(
                ((RecyclerBlockAdapter<?>) list.getAdapter()).getItem(0).get("id")));
    }

    @Test
    public void aMissingRequiredFieldShowsTheCodesMessageAndNothingIsPosted() {
        start("kim@example.com", "Secret#2468");
        // Scene4 has no list of data block 22486, so the message names the block itself.
        send(scene, 2308, "ui-none", "22486");
        AlradexEditDataItemActivity edit = startNext(AlradexEditDataItemActivity.class);
        ViewGroup fields = editFields(edit);
        // Only field 1 is filled. Fields 2 and 4 stay empty and are the ones expected to show the
        // required marker.
        find(fields.findViewById(1), EditText.class).setText("Lake");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        idle(0);

        // Saving fails before anything is posted: the error text shows, both empty required fields
        // show their marker, the screen stays open, and data block 22486 still has no items on the
        // server.
        assertTrue(shows(edit.getWindow().getDecorView(), edit.getString(R.string.record_error_required_field)));
        assertEquals(View.VISIBLE, fields.findViewById(2).findViewById(R.id.required).getVisibility());
        assertEquals(View.VISIBLE, fields.findViewById(4).findViewById(R.id.required).getVisibility());
        assertFalse(edit.isFinishing());
        assertEquals(0, data("/datablock/22486").getAsJsonArray("items").size());
    }

    @Test
    public void theAuthorEditsARecordAndTheRecordScreenRefreshes() {
        start("kim@example.com", "Secret#2468");
        AlradexDataItemActivity record = open("128");
        // The edit item is visible because the signed-in user is the author of record 128.
        assertTrue(shadowOf(record).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        shadowOf(record).clickMenuItem(R.id.action_edit);
        // The edit intent is peeked, not consumed, so startNext can still take it while the test
        // keeps a copy to return the result with later.
        Intent editIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        AlradexEditDataItemActivity edit = startNext(AlradexEditDataItemActivity.class);
        ViewGroup fields = editFields(edit);
        EditText title = find(fields.findViewById(1), EditText.class);
        assertEquals("Travel", title.getText().toString());
        title.setText("Travel abroad");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        waitFor("saved", edit::isFinishing);

        JsonObject saved = data("/datablock/22487/128");
        assertEquals("Travel abroad", saved.get("dreamrichsecondlife_22487_1").getAsString());
        // Only the title changed; field _3 keeps its old value on the server.
        assertEquals("A day of travel", saved.get("dreamrichsecondlife_22487_3").getAsString());
        // The record screen gets the edit result by hand, reloads the record and shows the new
        // title. Going back then finishes it with RESULT_OK.
        shadowOf(record).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitFor("the record screen to refresh", () -> record.findViewById(R.id.data_item_title) != null
                && "Travel abroad".equals(text(record.findViewById(R.id.data_item_title), R.id.text)));
        record.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
    }

    @Test
    public void theAuthorDeletesARecordAfterConfirmingAndTheListReloads() {
        start("kim@example.com", "Secret#2468");
        AlradexDataItemActivity record = open("127");
        shadowOf(record).clickMenuItem(R.id.action_delete);
        // Delete asks for confirmation first. After confirm(), the record is removed, the screen
        // finishes with RESULT_OK, and the server answers 404 for it.
        confirm();
        waitFor("deleted", record::isFinishing);
        assertEquals(record.getString(R.string.delete_data_item_success), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        assertEquals("404", get("/datablock/22487/127"));

        shadowOf(scene).receiveResult(record.getIntent(), Activity.RESULT_OK, null);
        // The reloaded list must hold no row for 127 and at least ten rows, so a list still empty
        // partway through a reload does not pass.
        waitFor("the list to reload without it", () -> {
            RecyclerBlockAdapter<?> adapter = (RecyclerBlockAdapter<?>) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) if ("127".equals(adapter.getItem(i).get("id"))) return false;
            return adapter.getItemCount() >= 10;
        });
    }

    @Test
    public void anotherUserLikesBookmarksAndSharesButCannotEditOrDelete() {
        start("lee@example.com", "Secret#1357");
        AlradexDataItemActivity record = open("130");
        assertFalse(shadowOf(record).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        assertFalse(shadowOf(record).getOptionsMenu().findItem(R.id.action_delete).isVisible());
        View options = record.findViewById(R.id.data_item_options);
        // The like count is read as text before liking. One like adds 1 on screen and raises the
        // server's like_count, and unliking restores the exact text.
        String likes = text(options, R.id.like_count);

        options.findViewById(R.id.like).performClick();
        waitFor("liked", () -> record.getString(R.string.request_like_success).equals(toast()));
        assertEquals(Integer.parseInt(likes) + 1, Integer.parseInt(text(options, R.id.like_count)));
        assertTrue(data("/datablock/22487/130").get("like_count").getAsInt() > Integer.parseInt(likes));
        options.findViewById(R.id.like).performClick();
        waitFor("unliked", () -> record.getString(R.string.request_unlike_success).equals(toast()));
        assertEquals(likes, text(options, R.id.like_count));

        options.findViewById(R.id.bookmark).performClick();
        waitFor("bookmarked", () -> record.getString(R.string.request_bookmark_success).equals(toast()));
        options.findViewById(R.id.bookmark).performClick();
        waitFor("unbookmarked", () -> record.getString(R.string.request_unbookmark_success).equals(toast()));

        // Share starts a chooser. The wrapped ACTION_SEND carries the app name as subject and, as
        // text, a link to the record's detail view with its block, record and UI block ids and
        // shared=true.
        options.findViewById(R.id.share).performClick();
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(record.getString(com.alradex.android.util.Utils.getAppName(record)), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.baseUrl()
                + "/view/detail/detail?datablock_id=22487&data_id=130&ui_block_id=ui-id-1532343523868&shared=true"));
    }

    @Test
    public void message2309OpensARecordByIdItsEditOpensAndAMissingRecordCloses() {
        start("lee@example.com", "Secret#1357");
        // Message 2309 with block 22487 and record 126 opens that record directly, without going
        // through the list.
        send(scene, 2309, "22487", "126");
        AlradexDataItemActivity record = deployed(startNext(AlradexDataItemActivity.class));
        shadowOf(record).clickMenuItem(R.id.action_edit);
        AlradexEditDataItemActivity edit = startNext(AlradexEditDataItemActivity.class);
        // The edit screen for record 126 opens with its title "Music" filled in and stays open.
        assertEquals("Music", find(editFields(edit).findViewById(1), EditText.class).getText().toString());
        assertFalse(edit.isFinishing());

        // Record 999 does not exist on the server. The record screen still starts, then closes
        // itself with a "record not found" toast.
        send(scene, 2309, "22487", "999");
        AlradexDataItemActivity missing = startNext(AlradexDataItemActivity.class);
        waitFor("the missing record's screen to close", missing::isFinishing);
        assertEquals("record not found", toast());
    }
}
