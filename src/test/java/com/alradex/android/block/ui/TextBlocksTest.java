/*
 * Checks the text-like blocks of a scene: a label fed by a pipeline, date and star blocks set from
 * layout attributes, counter blocks bound to a record, an ad banner squeezed below its size, and a
 * vertical text list. Each test sets the BlockScene factories, builds the scene, and reads results
 * from the views. Record data comes from record 130 of data block 22487 under pipeline "p-rec",
 * supplied by BlockScene.record.
 */
package com.alradex.android.block.ui;

import static com.alradex.android.block.ui.BlockScene.attrs;
import static com.alradex.android.block.ui.BlockScene.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexCommentActivity;
import com.alradex.android.block.data.dataitem.DataItem;
import com.alradex.android.block.pipeline.PipelineBlock;

import org.junit.Test;

import java.util.Arrays;

public class TextBlocksTest extends SceneTest {

    @Test
    public void labelsShowARecordsFieldTextAndDatesInTheirStyleAndStarsTheirRating() {
        BlockScene.layout = s -> list(new LabelBlock(s, attrs(R.attr.block_id, "ui-title")),
                new DateTimeBlock(s, attrs(R.attr.block_style, "custom", R.attr.block_format, "yyyy-MM-dd")),
                new StarRatingBlock(s, attrs(R.attr.block_numStars, 5, R.attr.block_rating, 3.5)));
        BlockScene.dataBlocks = s -> list(BlockScene.record(s, 130));
        // The pipeline copies field _1 of the record into the label through the format "Title:
        // %s", so a title of Garden shows as "Title: Garden".
        BlockScene.pipelines = s -> list(new PipelineBlock(s, "p-title", 0, s.blocks().getDataBlock("22487", "p-rec"),
                s.blocks().getUiBlock("ui-title"), "dreamrichsecondlife_22487_1", "Title: %s"));
        BlockScene scene = scene();
        LabelBlock title = scene.blocks().getUiBlock("ui-title");
        waitFor("title", () -> "Title: Garden".equals(title.getText().toString()));
        DateTimeBlock date = find(scene.getWindow().getDecorView(), DateTimeBlock.class);
        // The custom style with pattern yyyy-MM-dd keeps only the date part of the server's
        // timestamp, so the time and offset do not appear in the text.
        date.setDate("2019-10-22 10:30:00+00:00");
        assertEquals("2019-10-22", date.getText().toString());
        // A rating of 3.5 from the layout reads back exactly, with a delta of 0, so the half star
        // is kept.
        assertEquals(3.5f, find(scene.getWindow().getDecorView(), StarRatingBlock.class).getRating(), 0);
    }

    @Test
    public void countersShowARecordsViewsLikesAndCommentsAndActOnThem() throws Exception {
        // Liking needs a signed-in user, so the test signs in before the scene is built.
        signIn("kim@example.com", "Secret#2468");
        // The "|" in the format is replaced by the view count and the spaces around it stay as
        // written, so a count of 90 would read "Seen 90  times".
        BlockScene.layout = s -> list(new ViewCountBlock(s, attrs(R.attr.block_textFormat, "Seen |  times")),
                new LikeCountBlock(s, attrs()), new CommentCountBlock(s, attrs()));
        BlockScene.dataBlocks = s -> list(BlockScene.record(s, 130));
        BlockScene scene = scene();
        // The record loads asynchronously. Once it is there, the counters are bound to it by hand
        // with setDataItem rather than through a pipeline.
        waitFor("record", () -> scene.blocks().getDataBlock("22487", "p-rec").getData() != null);
        DataItem record = (DataItem) scene.blocks().getDataBlock("22487", "p-rec").getData();
        View root = scene.getWindow().getDecorView();
        ViewCountBlock views = find(root, ViewCountBlock.class);
        LikeCountBlock likes = find(root, LikeCountBlock.class);
        CommentCountBlock comments = find(root, CommentCountBlock.class);
        views.setDataItem(record);
        likes.setDataItem(record);
        comments.setDataItem(record);
        assertEquals("Seen " + record.getViews() + "  times", ((TextView) views.findViewById(R.id.count)).getText().toString());
        // Record 130 has three comments on the server, shown as "3".
        assertEquals("3", ((TextView) comments.findViewById(R.id.count)).getText().toString());
        likes.findViewById(R.id.action).performClick();
        // The count becomes 1 only once the server's reply arrives, so the test polls for it. The
        // same record object handed to the block is then marked as favourite.
        waitFor("liked", () -> "1".equals(((TextView) likes.findViewById(R.id.count)).getText().toString()));
        assertTrue(record.isFavorite());
        comments.findViewById(R.id.action).performClick();
        Intent intent = started(AlradexCommentActivity.class);
        // The comment button opens the comment screen for the same record, passing its id "130".
        assertEquals("130", intent.getStringExtra("__dataId"));
    }

    @Test
    public void anAdBannerTooSmallForItsAdShowsTheErrorAndAVerticalListShowsItsTexts() {
        // The AdBlock is nested in a FrameLayout, and its height is then forced to 10 pixels, well
        // below a banner's size.
        BlockScene.layout = s -> list(BlockScene.nest(new FrameLayout(s), new AdBlock(s, attrs(R.attr.adSize, "BANNER",
                R.attr.adUnitId, "ca-app-pub-3940256099942544/6300978111"))), new VerticalTextListBlock(s, attrs()));
        BlockScene scene = scene();
        AdBlock ad = find(scene.getWindow().getDecorView(), AdBlock.class);
        ad.getLayoutParams().height = 10;
        ad.requestLayout();
        // Child 1 of the ad block is the error text, which becomes visible when the ad cannot be
        // shown at that size.
        waitFor("error", () -> ad.getChildAt(1).getVisibility() == View.VISIBLE);
        assertEquals(scene.getString(R.string.admob_error), ((TextView) ad.getChildAt(1)).getText().toString());
        VerticalTextListBlock texts = find(scene.getWindow().getDecorView(), VerticalTextListBlock.class);
        texts.setTextList(Arrays.asList("One", "Two"));
        RecyclerView rows = find(texts, RecyclerView.class);
        waitFor("rows", () -> rows.getChildCount() == 2);
        assertEquals("Two", ((TextView) rows.getChildAt(1).findViewById(R.id.text1)).getText().toString());
        // Shrinking the list to one text and then growing it to three checks that the rows are
        // rebuilt from each new list in order.
        texts.setTextList(Arrays.asList("One"));
        texts.setTextList(Arrays.asList("One", "Two", "One")); // a repeated text is listed twice
        waitFor("three rows", () -> rows.getChildCount() == 3);
        assertEquals("One", ((TextView) rows.getChildAt(2).findViewById(R.id.text1)).getText().toString());
    }
}
