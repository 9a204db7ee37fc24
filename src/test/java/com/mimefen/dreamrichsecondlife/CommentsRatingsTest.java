/*
 * Drives the comment and rating flows end to end through the real screens. Each test opens a
 * record by tapping a row of the launcher's list (record). It reaches the comment or rating screen
 * by tapping a field or by sending a message from the record screen, and signs in through the
 * authentication and sign-in screens that a signed-out tap opens (signInWhenAsked). Every step
 * that depends on the server goes through waitFor, which runs the main looper until the expected
 * rows, texts or toasts appear. Dialogs are read as ShadowDialog's latest dialog, so each helper
 * must read its dialog before another one shows, and results between screens are passed on by hand
 * with returnTo.
 */
package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexAuthenticationActivity;
import com.alradex.android.app.AlradexCommentActivity;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.app.AlradexRatingActivity;
import com.alradex.android.app.AlradexSignInActivity;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.dataitem.comment.CommentDataItemField;
import com.alradex.android.block.data.dataitem.rating.RatingDataItemField;
import com.alradex.android.block.ui.RecyclerBlock;
import com.alradex.android.block.ui.SwipeRefreshBlock;
import com.alradex.android.service.rating.RatingOptions;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Comments and ratings of the records of data block 22487, from the app's list, the record screen
 * and the screens its comment and rating fields open, against the stand-in server. The tests share
 * the server: each changes the comments or ratings of its own record only, or puts them back.
 */
public class CommentsRatingsTest extends AppTest {

    @Before
    public void grantAccountPermission() {
        // The sign-in asks for it before it stores the session (SignInTask); the test host grants nothing by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.AUTHENTICATE_ACCOUNTS);
    }

    @Test
    public void commentFieldShowsTheLatestAndMoreOpensTheRecordsComments() {
        // The newest record, which the assertions below expect to hold three comments.
        AlradexDataItemActivity record = record(0);
        CommentDataItemField field = view(record, CommentDataItemField.class);
        LinearLayout rows = field.findViewById(R.id.comment);
        // The field fills its rows only after its own request returns, so the count is polled
        // instead of read once.
        waitFor("the comments of the field", () -> rows.getChildCount() == 3);
        assertEquals("See all 3 comments", text(field, R.id.more_comments));

        field.findViewById(R.id.more_comments).performClick();
        // Tapping the label queues the comment screen's intent; startNext builds the screen from
        // that intent.
        AlradexCommentActivity screen = startNext(AlradexCommentActivity.class);
        // Waits for exactly three rows, matching the field's count.
        RecyclerView list = list(screen, 3);
        assertEquals("Comments", screen.getSupportActionBar().getTitle());
        assertEquals("3 comments", screen.getSupportActionBar().getSubtitle());
        assertEquals("At the market on Saturdays.", text(row(list, 0), R.id.comment));

        SwipeRefreshBlock pull = find(screen.getWindow().getDecorView(), SwipeRefreshBlock.class);
        // Turning the spinner on and calling onRefresh by hand reproduces a pull; the spinner
        // going off again shows that the reload has finished.
        pull.setRefreshing(true);
        pull.onRefresh();
        waitFor("the refresh", () -> !pull.isRefreshing());
        // Leaving the screen reports RESULT_OK even though nothing was changed here.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void signedInUserPostsEditsCopiesAndDeletesOwnComment() {
        // The record in row 3 starts with no comments, so the empty state shows.
        AlradexDataItemActivity record = record(3);
        CommentDataItemField field = view(record, CommentDataItemField.class);
        // The empty group becomes visible only once the field's load has returned empty.
        waitFor("the empty state", () -> field.findViewById(R.id.no_comments_group).getVisibility() == View.VISIBLE);
        assertEquals("No comments yet. Be the first.", text(field, R.id.no_comments));
        // The empty-state text opens the comment screen on an empty list, and no subtitle is set
        // for zero comments.
        field.findViewById(R.id.no_comments).performClick();
        AlradexCommentActivity screen = startNext(AlradexCommentActivity.class);
        RecyclerView list = list(screen, 0);
        assertNull(screen.getSupportActionBar().getSubtitle());

        EditText input = screen.findViewById(R.id.input);
        // While signed out the input is disabled, and the post button leads to sign-in instead of
        // posting.
        assertFalse(input.isEnabled());
        screen.findViewById(R.id.post).performClick();
        signInWhenAsked("kim@example.com", "Secret#2468");
        // Both conditions are polled because the screen refreshes only after the sign-in reply.
        waitFor("the post button", () -> input.isEnabled() && "Post".equals(text(screen, R.id.post)));
        // Signing in reloads the record behind this screen; its new comment field has loaded before the first post.
        waitFor("the record's reload", () -> view(record, CommentDataItemField.class).findViewById(R.id.input).isEnabled()
                && view(record, CommentDataItemField.class).findViewById(R.id.no_comments_group).getVisibility() == View.VISIBLE);

        input.setText("   ");
        screen.findViewById(R.id.post).performClick();
        // Checked straight after the click with no wait, so text of spaces only is rejected on the
        // main thread before any request is sent.
        assertEquals("Write something first.", ShadowToast.getTextOfLatestToast());
        input.setText("Planted tulips today.");
        screen.findViewById(R.id.post).performClick();
        waitFor("the posted comment", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("1 comment", screen.getSupportActionBar().getSubtitle());
        // A successful post clears the input, and the subtitle uses the singular for one comment.
        assertEquals("", input.getText().toString());
        // No progress dialog is left showing after the reply.
        assertFalse(progressShowing());

        AlertDialog menu = rowMenu(list, 0);
        // The menu for one's own comment has three items, used below by position: copy at 0, edit
        // at 1 and delete at 2.
        assertEquals(3, menu.getListView().getCount());
        menu.getListView().performItemClick(null, 1, 1);
        AlertDialog editor = latestDialog();
        // The text is searched under the R.id.edit view, which may itself be the EditText or may
        // contain it.
        find(editor.findViewById(R.id.edit), EditText.class).setText("Planted red tulips today.");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog must have closed and the row must have been rebound with the new text.
        waitFor("the edited comment", () -> !editor.isShowing()
                && "Planted red tulips today.".equals(text(row(list, 0), R.id.comment)));
        assertFalse(progressShowing());

        rowMenu(list, 0).getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the comment's text in the first item of the primary clip.
        assertEquals("Planted red tulips today.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        rowMenu(list, 0).getListView().performItemClick(null, 2, 2);
        // Deleting asks for confirmation in a second dialog; its positive button sends the
        // request.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> list.getAdapter().getItemCount() == 0);

        // The record screen reloads its comment field when this screen returns RESULT_OK.
        input.setText("Second try.");
        // A second post after the deletion, so the field behind this screen should end up with one
        // comment.
        screen.findViewById(R.id.post).performClick();
        waitFor("the second comment", () -> list.getAdapter().getItemCount() == 1);
        input.setText("");
        // The record's field has not reloaded yet and still shows the empty state it loaded
        // earlier.
        assertEquals(View.VISIBLE, view(record, CommentDataItemField.class).findViewById(R.id.no_comments_group).getVisibility());
        screen.onBackPressed();
        // Robolectric does not deliver the finished screen's result on its own, so it is handed to
        // the record screen here.
        returnTo(record, screen);
        // One row shows that the reload ran and fetched the comment posted after the deletion.
        waitFor("the reloaded field", () -> ((LinearLayout) view(record, CommentDataItemField.class).findViewById(R.id.comment)).getChildCount() == 1);
    }

    @Test
    public void theRecordsCommentFieldPostsSignedInAndKeepsTheTextWhenTheServerFails() {
        // The record in row 4 also starts with no comments.
        AlradexDataItemActivity record = record(4);
        CommentDataItemField field = view(record, CommentDataItemField.class);
        waitFor("the empty state", () -> field.findViewById(R.id.no_comments_group).getVisibility() == View.VISIBLE);
        // Tapping post on the field itself while signed out starts the sign-in flow.
        field.findViewById(R.id.post).performClick();
        signInWhenAsked("lee@example.com", "Secret#1357");
        // The record reloads on sign-in and deploys its fields again.
        waitFor("the signed-in field", () -> view(record, CommentDataItemField.class).findViewById(R.id.input).isEnabled());
        // The field is looked up again, because the one found before sign-in belonged to the
        // layout that the reload replaced.
        CommentDataItemField reloaded = view(record, CommentDataItemField.class);
        EditText input = reloaded.findViewById(R.id.input);

        input.setText("Busy on Sundays.");
        // Queues one failure, with status 500 and this message, for the next request to this
        // comments path; the toast then shows the server's message.
        server.failNext("datablock/22487/126/comments", 500, "The comment store is down.");
        reloaded.findViewById(R.id.post).performClick();
        waitFor("the error", () -> "The comment store is down.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the typed text stays in the input and both controls are enabled again,
        // so the user can retry.
        assertEquals("Busy on Sundays.", input.getText().toString());
        assertTrue(input.isEnabled() && reloaded.findViewById(R.id.post).isEnabled());

        // The retry succeeds, which shows that the queued failure covered one request only.
        reloaded.findViewById(R.id.post).performClick();
        waitFor("the posted comment", () -> ((LinearLayout) reloaded.findViewById(R.id.comment)).getChildCount() == 1);
        // The field's label has no singular form: one comment reads "See all 1 comments", unlike
        // the screen's "1 comment" subtitle.
        assertEquals("See all 1 comments", text(reloaded, R.id.more_comments));
    }

    @Test
    public void commentsOfAUserOpenFromTheProfileMessageSignedInOnly() {
        AlradexDataItemActivity record = record(0);
        // Signed out, the profile's message asks to sign in first.
        send(record, 65285, 1, "park");
        signInWhenAsked("kim@example.com", "Secret#2468");

        // The same message with the same arguments, sent now that the user is signed in, opens the
        // comment screen for the named user.
        send(record, 65285, 1, "park");
        AlradexCommentActivity screen = startNext(AlradexCommentActivity.class);
        RecyclerView list = list(screen, 1);
        assertEquals("Comments of park", screen.getSupportActionBar().getTitle());
        assertEquals("1 comment", screen.getSupportActionBar().getSubtitle());
        // The input group is hidden on this per-user screen, so nothing can be posted from it.
        assertEquals(View.GONE, screen.findViewById(R.id.input_group).getVisibility());
        // Only one's own comments offer edit and delete.
        assertEquals(1, rowMenu(list, 0).getListView().getCount());
    }

    @Test
    public void ratingFieldShowsTheAverageAndTheRatingScreenPostsEditsAndDeletes() {
        // Record 0 starts with two ratings averaging 4.5, which is 9 points in all.
        AlradexDataItemActivity record = record(0);
        RatingDataItemField field = view(record, RatingDataItemField.class);
        waitFor("the ratings of the field", () -> ((LinearLayout) field.findViewById(R.id.rating)).getChildCount() == 2);
        assertEquals("4.5", text(field, R.id.average_rating));
        assertEquals("See all 2 ratings", text(field, R.id.more_ratings));

        field.findViewById(R.id.more_ratings).performClick();
        AlradexRatingActivity screen = startNext(AlradexRatingActivity.class);
        // Three rows: the header at position 0, then one row per rating.
        RecyclerView list = list(screen, 3);
        assertEquals("Ratings", screen.getSupportActionBar().getTitle());
        assertEquals("2 ratings", screen.getSupportActionBar().getSubtitle());
        View header = row(list, 0);
        assertEquals("4.5", text(header, R.id.average_rating));
        // While signed out, the header's post button reads "Sign in" and starts the sign-in flow.
        assertEquals("Sign in", text(header, R.id.post_rating));
        header.findViewById(R.id.post_rating).performClick();
        signInWhenAsked("kim@example.com", "Secret#2468");

        // The header is fetched again, because the list was rebound after sign-in.
        row(list, 0).findViewById(R.id.post_rating).performClick();
        submitRating(3f, "Nice");
        // Four rows now, the header plus three ratings, and the header shows the user's own rating
        // item.
        waitFor("my rating", () -> list.getAdapter().getItemCount() == 4
                && row(list, 0).findViewById(R.id.my_rating_item).getVisibility() == View.VISIBLE);
        header = row(list, 0);
        // (9 + 3) / 3 = 4.0: the new three-star rating averaged with the two seeded ones.
        assertEquals("4.0", text(header, R.id.average_rating));
        assertEquals("3 ratings", text(header, R.id.average_rating_count));
        assertEquals("3 ratings", screen.getSupportActionBar().getSubtitle());

        header.findViewById(R.id.my_rating_item).performClick();
        // Item 1 of the own-rating menu edits; submitRating then waits for the rating dialog to
        // open.
        latestDialog().getListView().performItemClick(null, 1, 1);
        submitRating(5f, null);
        // (9 + 5) / 3 = 4.67, shown to one decimal as 4.7.
        waitFor("the edited rating", () -> "4.7".equals(text(row(list, 0), R.id.average_rating)));

        row(list, 0).findViewById(R.id.my_rating_item).performClick();
        // Item 2 deletes, once the confirmation dialog's positive button is tapped.
        latestDialog().getListView().performItemClick(null, 2, 2);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the two seeded ratings remain, so the average is 9 / 2 = 4.5 again.
        waitFor("the deletion", () -> list.getAdapter().getItemCount() == 3
                && "4.5".equals(text(row(list, 0), R.id.average_rating)));
        assertEquals("Rating deleted.", ShadowToast.getTextOfLatestToast());

        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void ratingScreenWithoutTitleRequiresAReviewWhenTheOptionsSaySo() {
        // This screen is opened by a message instead of by the field, and its title reads plainly
        // "Ratings".
        AlradexDataItemActivity record = record(1);
        RatingOptions options = new Gson().fromJson("{\"min_rate\": 1, \"max_rate\": 5, \"review_required\": true}", RatingOptions.class);
        // The options object is sent as the last argument, after the two string arguments.
        send(record, 65286, 0, "22487", "129", options);
        AlradexRatingActivity screen = startNext(AlradexRatingActivity.class);
        // Two rows: the header and one existing rating, whose average is 3.0.
        RecyclerView list = list(screen, 2);
        assertEquals("Ratings", screen.getSupportActionBar().getTitle());
        assertEquals("3.0", text(row(list, 0), R.id.average_rating));

        // Posting while signed out goes through sign-in first.
        row(list, 0).findViewById(R.id.post_rating).performClick();
        signInWhenAsked("lee@example.com", "Secret#1357");
        // Not one's own rating: copy only.
        AlertDialog menu = rowMenu(list, 1);
        // Only copy is offered for another user's rating.
        assertEquals(1, menu.getListView().getCount());
        // Cancelled so that the rating dialog opened next becomes the latest dialog.
        menu.cancel();
        row(list, 0).findViewById(R.id.post_rating).performClick();
        // Waits for a showing dialog that has a rating bar, so the menu just cancelled is not
        // mistaken for it.
        Dialog dialog = openedRatingDialog();
        // Half a star from the keypad is below the options' minimum of 1.
        RatingBar bar = dialog.findViewById(R.id.rating_bar);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The bar and its label both show the minimum of 1 instead of half a star.
        assertEquals(1f, bar.getRating(), 0f);
        assertEquals("1.0", ((TextView) dialog.findViewById(R.id.rating)).getText().toString());
        // No title is given and the options require a review, so the dialog refuses with a toast
        // and stays open.
        submitRating(4f, null);
        assertEquals("Fill in the rating first.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.title)).setText("Tasty");
        ((TextView) dialog.findViewById(R.id.description)).setText("Worth the time.");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // (3 + 4) / 2 = 3.5: the four-star rating kept on the bar from the refused attempt,
        // averaged with the existing 3.0.
        waitFor("the average", () -> "3.5".equals(text(row(list, 0), R.id.average_rating)));
    }

    // ---- helpers ----

    /** Starts the app and taps the record at the given row of its list (newest first: row 0 is record 130). */
    private static AlradexDataItemActivity record(int row) {
        // Every call launches the app anew from the launcher.
        RecyclerView rows = find(launch().getWindow().getDecorView(), RecyclerBlock.class);
        // More than row items must have loaded before the row can be scrolled to.
        waitFor("first page", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > row);
        // Scrolling lays the row out, because row() needs a bound holder.
        rows.scrollToPosition(row);
        waitFor("row " + row, () -> rows.findViewHolderForAdapterPosition(row) != null);
        row(rows, row).performClick();
        return startNext(AlradexDataItemActivity.class);
    }

    /** Signs in on the screens a signed-out tap opened, as the user does. */
    private static void signInWhenAsked(String email, String password) {
        // The authentication screen is the one that a signed-out action started; its sign-in
        // button starts the sign-in screen.
        startNext(AlradexAuthenticationActivity.class).findViewById(R.id.sign_in).performClick();
        submitSignIn(startNext(AlradexSignInActivity.class), email, password);
        waitFor("the sign-in", () -> AuthManager.getInstance().isSignedIn(RuntimeEnvironment.getApplication()));
    }

    private static RecyclerView list(Activity screen, int rows) {
        RecyclerView list = find(screen.getWindow().getDecorView(), RecyclerBlock.class);
        // Waits for the exact count, so a list that is still filling, or has grown past the count,
        // keeps the wait going until it times out.
        waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return list;
    }

    private static AlertDialog rowMenu(RecyclerView list, int position) {
        // Tapping a row opens its action menu, which becomes the latest dialog.
        row(list, position).performClick();
        return latestDialog();
    }

    private static AlertDialog openedRatingDialog() {
        // All three checks are needed, because the latest dialog may still be the menu or
        // confirmation that led here.
        waitFor("the rating dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar) != null);
        return latestDialog();
    }

    /** Sets the bar (and the title, if given) in the rating dialog and taps OK; returns the dialog. */
    private static Dialog submitRating(float stars, String title) {
        AlertDialog dialog = openedRatingDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        // Without a title the field keeps whatever text it already had.
        if (title != null) ((TextView) dialog.findViewById(R.id.title)).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static boolean progressShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // False when the latest dialog is of any other kind or has been dismissed.
        return d instanceof android.app.ProgressDialog && d.isShowing();
    }

    /** Hands the result of a finished screen to the screen that started it. */
    private static void returnTo(Activity caller, Activity finished) {
        // The finished screen's own intent identifies the request that this result answers.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
