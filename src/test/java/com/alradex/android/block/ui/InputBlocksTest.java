/*
 * Runs the input blocks inside a live scene. Each test assigns the static BlockScene layout,
 * messages, data block and pipeline declarations, then calls scene(), then acts on the views and
 * waits for the results. The tests cover email checking and the clear button of an edit text,
 * search-as-you-type over a list, a suggestion popup, a spinner filled through a pipeline, and
 * buttons whose messages load a data block, open a browser, place a call or start sign-in.
 */
package com.alradex.android.block.ui;

import static com.alradex.android.block.ui.BlockScene.attrs;
import static com.alradex.android.block.ui.BlockScene.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexAuthenticationActivity;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.message.Message;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class InputBlocksTest extends SceneTest {

    /**
     * Builds a message owned by the scene's uid for the UI block with the given id. The varargs
     * become the message arguments, so message(s, 513, "ui-sp", "Chosen") carries one argument.
     */
    private static Message message(BlockScene s, int type, String uiBlockId, Object... args) {
        return new Message.Builder(s, s.getUid()).type(type).uiBlockId(uiBlockId).arguments(args).build();
    }

    @Test
    public void anEditTextChecksEmailsClearsOnTapAndSearchesTheListAsTheUserTypes() {
        // The first field gets the email input type and the clear-button attribute. The second has
        // no input type and is the search box that the message below ties to the list.
        BlockScene.layout = s -> list(new EditTextBlock(s, attrs(R.attr.block_id, "ui-mail", android.R.attr.inputType, "textEmailAddress", R.attr.block_useClear, true)),
                new EditTextBlock(s, attrs(R.attr.block_id, "ui-q")));
        // Ties the search box "ui-q" to the list block named by the first argument. The other two
        // arguments are fields _1 and _3 of data block 22487.
        BlockScene.messages = s -> list(message(s, 2561, "ui-q", "ui-id-1532343523868", "dreamrichsecondlife_22487_1", "dreamrichsecondlife_22487_3"));
        BlockScene scene = scene();
        EditTextBlock mail = scene.blocks().getUiBlock("ui-mail");
        EditText field = find(mail, EditText.class);
        // A partial address with nothing after the at sign gives the email error string. A
        // complete address clears the error to null.
        field.setText("kim@");
        assertEquals(scene.getString(R.string.uiblock_edittextblock_error_email_error), mail.getError());
        field.setText("kim@example.com");
        assertNull(mail.getError());
        // Index 2 of getCompoundDrawables is the right-hand drawable, which is expected to be the
        // clear icon while the field holds text.
        assertNotNull(field.getCompoundDrawables()[2]);
        // An ACTION_UP one pixel inside the right edge, at y 5, lands on that icon and empties the
        // field.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 1, 5, 0));
        assertEquals("", field.getText().toString());

        RecyclerBlock list = scene.blocks().getUiBlock("ui-id-1532343523868");
        // Waits for the first page of 10 records before searching, so the drop in the count below
        // comes from the search.
        waitFor("list", () -> list.getAdapter().getItemCount() == 10);
        find((View) scene.blocks().getUiBlock("ui-q"), EditText.class).setText("gard");
        // Advancing the main looper by 300 ms runs tasks posted with delays up to that long, so a
        // search that is deferred after typing runs now.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Of the ten records, only one matches "gard".
        waitFor("search result", () -> list.getAdapter().getItemCount() == 1);
        // two words: the subtitles "A day of ..." hold both, the title "Museum day" only one
        find((View) scene.blocks().getUiBlock("ui-q"), EditText.class).setText("day of");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        waitFor("two-word search result", () -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void aSuggestionEditTextOffersTheSuggestionsItIsGiven() {
        // attrs() with no pairs gives a block with no id, so the test finds it by class in the
        // window rather than through blocks().
        BlockScene.layout = s -> list(new SuggestionEditTextBlock(s, attrs()));
        SuggestionEditTextBlock block = find(scene().getWindow().getDecorView(), SuggestionEditTextBlock.class);
        // With true as the second argument, the popup is expected to be open at once, and its
        // adapter holds exactly the two suggestions.
        block.setSuggestions(Arrays.asList("Seoul", "Busan"), true);
        AutoCompleteTextView text = find(block, AutoCompleteTextView.class);
        assertTrue(text.isPopupShowing());
        assertEquals(2, text.getAdapter().getCount());
    }

    /** The spinner adapter a generated scene declares: each row shows field _1. */
    static class TitleAdapter extends SpinnerBlockAdapter<BaseModel> {
        /**
         * Uses the platform's one-text-view layout for both the row and the drop-down, which is
         * why bindView can cast the row view to TextView; the last argument is null.
         */
        TitleAdapter(BlockScene s) {
            super(s, android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1, null);
        }

        /**
         * getItem returns a BaseModel; its field _1 is read by the full key and cast to String.
         */
        @Override
        protected View bindView(int position, View view, ViewGroup parent) {
            ((TextView) view).setText((String) getItem(position).get("dreamrichsecondlife_22487_1"));
            return view;
        }

        /**
         * Drop-down rows reuse the same binding, so the open list and the closed spinner show the
         * same title.
         */
        @Override
        protected View bindDropDownView(int position, View view, ViewGroup parent) {
            return bindView(position, view, parent);
        }

        /**
         * Binding works on the view directly through bindView, so neither view-holder factory
         * makes a holder, and both return null.
         */
        @Override
        protected ListBlockViewHolder createViewHolder(View view) {
            return null;
        }

        @Override
        protected ListBlockViewHolder createDropDownViewHolder(View view) {
            return null;
        }

        /**
         * The item count follows getCount, so a test may check either one.
         */
        @Override
        public int getItemCount() {
            return getCount();
        }
    }

    /** The records of data block 22487 (pipeline "p-sp") in spinner "ui-sp". */
    private static void declareSpinner(boolean queryAtStartUp) {
        // The spinner test passes true, and its records arrive with no action. The button test
        // passes false, and its records arrive only after the Load button is clicked.
        BlockScene.dataBlocks = s -> list(new JsonListDataBlock(s, "22487", BlockScene.Record.class, "p-sp", null, null, null, null, queryAtStartUp, new TitleAdapter(s)));
        // The pipeline looks up the data block by id and pipeline name, and the spinner by block
        // id, so all three must be declared under exactly these names.
        BlockScene.pipelines = s -> list(new PipelineBlock(s, "p-sp", 0, s.blocks().getDataBlock("22487", "p-sp"), s.blocks().getUiBlock("ui-sp")));
    }

    @Test
    public void aSpinnerShowsTheRecordsAndAChoiceSendsItsMessage() {
        declareSpinner(true);
        BlockScene.layout = s -> list(new SpinnerBlock(s, attrs(R.attr.block_id, "ui-sp")));
        // The spinner's message carries the text "Chosen", which the test expects as the latest
        // toast once a row is chosen.
        BlockScene.messages = s -> list(message(s, 513, "ui-sp", "Chosen"));
        SpinnerBlock spinner = scene().blocks().getUiBlock("ui-sp");
        waitFor("records", () -> spinner.getAdapter().getCount() == 10);
        // Position 2 is the third record, and its field _1 is "Travel".
        spinner.setSelection(2);
        waitFor("message", () -> "Chosen".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Travel", ((TextView) spinner.getSelectedView()).getText().toString());
    }

    @Test
    public void buttonsSendTheirMessages() {
        // ACTION_CALL requires the CALL_PHONE permission, so the test grants it before the call
        // button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // No query runs at start here, so the count reaching 10 below comes from the Load button's
        // message.
        declareSpinner(false);
        BlockScene.layout = s -> list(new SpinnerBlock(s, attrs(R.attr.block_id, "ui-sp")), new ButtonBlock(s, attrs(R.attr.block_id, "ui-b", R.attr.block_textResId, "Load")),
                new FloatingActionButtonBlock(s, attrs(R.attr.block_id, "ui-fab", android.R.attr.clickable, true)),
                new CompoundButtonBlock(s, attrs(R.attr.block_id, "ui-call", android.R.attr.text, "0212345678", android.R.attr.clickable, true)),
                new ImageButtonBlock(s, attrs(R.attr.block_id, "ui-me", android.R.attr.src, "@drawable/ic_person_white", android.R.attr.clickable, true)));
        // Each message is tied to one button by its id. The Load button's message names data block
        // 22487 and pipeline "p-sp". The action button's message carries the address to open. The
        // call and profile buttons' messages carry no arguments.
        BlockScene.messages = s -> list(message(s, 769, "ui-b", "22487", "p-sp"),
                message(s, 1537, "ui-fab", "https://example.com/"), message(s, 1538, "ui-call"), message(s, 65281, "ui-me"));
        BlockScene scene = scene();
        ButtonBlock button = scene.blocks().getUiBlock("ui-b");
        assertEquals("Load", button.getText().toString());
        button.performClick();
        SpinnerBlock spinner = scene.blocks().getUiBlock("ui-sp");
        waitFor("records loaded", () -> spinner.getAdapter().getCount() == 10);
        ((View) scene.blocks().getUiBlock("ui-fab")).performClick();
        // started picks the launched intent whose action matches. The browser intent's data is the
        // address from the message.
        assertEquals("https://example.com/", started("browser", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        ((View) scene.blocks().getUiBlock("ui-call")).performClick();
        // The compound button's text becomes a tel: URI for the call.
        assertEquals("tel:0212345678", started("call", i -> Intent.ACTION_CALL.equals(i.getAction())).getDataString());
        ((View) scene.blocks().getUiBlock("ui-me")).performClick(); // signed out, the profile button signs in
        started(AlradexAuthenticationActivity.class);
    }
}
