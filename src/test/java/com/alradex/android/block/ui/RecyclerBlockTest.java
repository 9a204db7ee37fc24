/*
 * Checks RecyclerBlock inside a scene. A row tap opens its record, and scrolling to the end loads
 * the next page. A long press opens a context menu whose Share item starts a chooser, and in a
 * modal multiple-choice list it starts action mode, where Select all checks every row. A staggered
 * layout places rows side by side, and an empty result shows its message and refreshes on pull.
 * loaded waits for the first page, and declareList declares a second list "ui-test" on data block
 * 22487 through pipeline "p-test".
 */
package com.alradex.android.block.ui;

import static com.alradex.android.block.ui.BlockScene.attrs;
import static com.alradex.android.block.ui.BlockScene.list;
import static com.alradex.android.block.ui.BlockScene.nest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.mimefen.dreamrichsecondlife.datablock.M22487Model;
import com.mimefen.dreamrichsecondlife.datablock.UiId1532343523868M22487Adapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.function.Function;

public class RecyclerBlockTest extends SceneTest {

    /**
     * Waits until the adapter is set and holds at least one row, so callers can take rows with
     * row() straight away.
     */
    private static RecyclerBlock loaded(BlockScene scene, String id) {
        RecyclerBlock list = scene.blocks().getUiBlock(id);
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** A second list on data block 22487, declared as a generated scene declares one; query narrows it. */
    static void declareList(String query, Function<BlockScene, View> layout) {
        BlockScene.layout = s -> list(layout.apply(s));
        // A non-null query becomes a one-entry mutable map {q=query}, and null sends no extra
        // parameters. The rows use the generated adapter and item layout.
        BlockScene.dataBlocks = s -> list(new JsonListDataBlock(s, "22487", M22487Model.class, "p-test", null,
                query == null ? null : new HashMap<>(Collections.singletonMap("q", query)), null, null, true,
                new UiId1532343523868M22487Adapter(s, com.mimefen.dreamrichsecondlife.R.layout.ui_id1532343523868_m22487_list_item, null)));
        // The pipeline connects by names, so the layout passed in must hold a list with block id
        // "ui-test".
        BlockScene.pipelines = s -> list(new PipelineBlock(s, "p-test", 0, s.blocks().getDataBlock("22487", "p-test"),
                s.blocks().getUiBlock("ui-test")));
    }

    @Test
    public void tapOnARowOpensItsRecord() {
        RecyclerBlock list = loaded(scene(), "ui-id-1532343523868");
        // Row 1 is record 129. The activity's extras carry the data block id and the record id,
        // both as strings.
        row(list, 1).performClick();
        Intent intent = started(AlradexDataItemActivity.class);
        assertEquals("22487", intent.getStringExtra("__dataBlockId"));
        assertEquals("129", intent.getStringExtra("__dataId"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        RecyclerBlock list = loaded(scene(), "ui-id-1532343523868");
        // The first page holds 10 rows. A very large scroll reaches the end and should bring at
        // least 10 more.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        waitFor("second page", () -> list.getAdapter().getItemCount() >= 20);
    }

    @Test
    public void longPressOffersTheContextMenuThatSharesTheRow() {
        // The handler is keyed by the list's block id, and its menu holds one Share item with id
        // R.id.action_share.
        BlockScene.contextMenus = s -> Collections.singletonMap("ui-id-1532343523868",
                new ContextMenuHandler(s, s.getUid(), "ui-id-1532343523868", 0) {
                    @Override
                    public void createContextMenu(ContextMenu menu) {
                        menu.add(0, R.id.action_share, 0, "Share");
                    }
                });
        BlockScene scene = scene();
        RecyclerBlock list = loaded(scene, "ui-id-1532343523868");
        assertTrue(row(list, 0).performLongClick());
        // Item 0 of the dialog is Share, which is expected to start a chooser wrapping an
        // ACTION_SEND intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = started("share", i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void longPressInAModalListStartsMultiSelectAndSelectAllChecksEveryRow() {
        // A one-slot array lets the anonymous listener hand the ActionMode back to the test.
        ActionMode[] mode = new ActionMode[1];
        declareList(null, s -> new RecyclerBlock(s, attrs(R.attr.block_id, "ui-test", R.attr.block_choiceMode, "multiple_modal")));
        BlockScene.actionModes = s -> Collections.singletonMap("ui-test", new AbsListView.MultiChoiceModeListener() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) {
                mode[0] = m;
                menu.add(0, R.id.action_select_all, 0, "All");
                return true;
            }
            // The remaining callbacks do nothing, because the test reads the checked counts from
            // the list itself.
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) {}
            public void onItemCheckedStateChanged(ActionMode m, int position, long id, boolean checked) {}
        });
        RecyclerBlock list = loaded(scene(), "ui-test");
        // The long-pressed row becomes checked, so the count starts at 1. In action mode a plain
        // click on another row checks that row too.
        row(list, 2).performLongClick();
        assertNotNull(mode[0]);
        assertEquals(1, list.getCheckedItemCount());
        row(list, 3).performClick();
        assertEquals(2, list.getCheckedItemCount());
        // The All item checks every row the adapter holds, so the checked count equals the item
        // count.
        mode[0].getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(list.getAdapter().getItemCount(), list.getCheckedItemCount());
    }

    @Test
    public void aStaggeredGridLaysRowsOutSideBySide() {
        // With two spans, rows 0 and 1 share the same top, and the second starts at or right of
        // the first row's right edge.
        declareList(null, s -> new RecyclerBlock(s, attrs(R.attr.block_id, "ui-test", R.attr.block_layout, "staggered", R.attr.block_spanCount, 2)));
        RecyclerBlock list = loaded(scene(), "ui-test");
        View first = row(list, 0), second = row(list, 1);
        assertEquals(first.getTop(), second.getTop());
        assertTrue(second.getLeft() >= first.getRight());
    }

    @Test
    public void anEmptyListShowsItsMessageAndPullingRefreshesIt() {
        // The query "zzzz" matches nothing. The refresh block names data block 22487 to refresh
        // and wraps the list container, which holds the list.
        declareList("zzzz", s -> nest(new SwipeRefreshBlock(s, attrs(R.attr.block_refreshDataBlockIds, "22487")),
                nest(new ListBlockContainer(s, attrs()), new RecyclerBlock(s, attrs(R.attr.block_id, "ui-test", R.attr.block_emptyMessage, "Nothing yet")))));
        BlockScene scene = scene();
        SwipeRefreshBlock swipe = find(scene.getWindow().getDecorView(), SwipeRefreshBlock.class);
        waitFor("empty view", () -> {
            // The empty message appears as an android.R.id.text1 view inside the refresh block's
            // tree.
            TextView empty = swipe.findViewById(android.R.id.text1);
            return empty != null && empty.isShown() && "Nothing yet".contentEquals(empty.getText());
        });
        // setRefreshing(true) followed by onRefresh acts like a pull. When the indicator turns
        // off, the refresh has finished.
        swipe.setRefreshing(true);
        swipe.onRefresh();
        waitFor("refreshed", () -> !swipe.isRefreshing());
    }
}
