/*
 * Exercises the image blocks inside a scene built by BlockScene. Each test sets the static layout
 * factory (and, for the network image, the messages factory) and calls scene() to build the scene.
 * It then finds the block in the decor view and drives it with touches, clicks or setters. Image
 * URIs point at paths on the test server through server.baseUrl(). Screens a block starts are read
 * back with started(...), so the tests check the Intent and its extras rather than a running
 * viewer.
 */
package com.alradex.android.block.ui;

import static com.alradex.android.block.ui.BlockScene.attrs;
import static com.alradex.android.block.ui.BlockScene.list;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexImageActivity;
import com.alradex.android.message.Message;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageBlocksTest extends SceneTest {

    /**
     * Builds the two URIs fresh on each call from the server's base URL. Because Uri values
     * compare by content, the gallery test can compare the viewer's extra list with a new call.
     */
    private static List<Uri> images() {
        return Arrays.asList(Uri.parse(server.baseUrl() + "/images/r128.png"), Uri.parse(server.baseUrl() + "/images/r129.png"));
    }

    @Test
    public void aGalleryPagesThroughItsImagesAndATapShowsThemFullScreen() {
        // The gallery gets showDetail and a "fraction" indicator. The later wait for "2 / 2" reads
        // that indicator as current page over page count, here page two of the two images.
        BlockScene.layout = s -> list(new ImageGalleryBlock(s, attrs(R.attr.block_showDetail, true, R.attr.block_indicator, "fraction")));
        ImageGalleryBlock gallery = find(scene().getWindow().getDecorView(), ImageGalleryBlock.class);
        gallery.setImageList(images());
        List<View> taps = new ArrayList<>();
        gallery.setOnClickListener(taps::add);
        // A down at x=10 and an up at x=300, 100 ms later, move the finger 290 pixels sideways.
        // The gallery treats that as a swipe, so the click listener, which collects every tap into
        // taps, must stay empty.
        gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300, 12, 0)); // a swipe
        assertEquals(0, taps.size());
        // With the test's own listener removed, the click on the image view below is expected to
        // start the full-screen viewer.
        gallery.setOnClickListener(null);
        // The indicator text is updated asynchronously, so the test polls until it reads "2 / 2"
        // instead of asserting right after the move.
        gallery.moveToNextImage(false);
        waitFor("second page", () -> "2 / 2".equals(find(gallery, TextView.class).getText().toString()));
        find(gallery, com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.class).performClick();
        Intent viewer = started(AlradexImageActivity.class);
        // The viewer receives the whole image list under the "__imageData" extra, in the order it
        // was set, not only the tapped image.
        assertEquals(images(), viewer.getParcelableArrayListExtra("__imageData"));
    }

    @Test
    public void anImageListInEditModeOffersAnAddTileThatPicksAnImage() {
        // The add tile's picker runs with the camera and storage permissions granted and external
        // storage mounted, so those conditions are set before the scene exists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BlockScene.layout = s -> list(new ImageListBlock(s, attrs()));
        ImageListBlock images = find(scene().getWindow().getDecorView(), ImageListBlock.class);
        RecyclerView strip = find(images, RecyclerView.class);
        // The adapter count is checked right after the setter, without waiting, so duplicates are
        // already dropped when the list is set: three URIs give two rows.
        images.setImageUriList(Arrays.asList(images().get(0), images().get(0), images().get(1))); // a repeated image is listed once
        assertEquals(2, strip.getAdapter().getItemCount());
        images.setImageUriList(images());
        // With two images and edit mode on, the adapter gains a third row at position 2 for the
        // add tile. That row must be scrolled into view and laid out before its view holder
        // exists.
        images.setEditMode(true);
        strip.scrollToPosition(2);
        waitFor("add tile", () -> strip.findViewHolderForAdapterPosition(2) != null);
        // Equal values with and without the state bits mean the block's measured height carries no
        // too-small state flag once the add tile is shown.
        assertEquals(images.getMeasuredHeight(), images.getMeasuredHeightAndState());
        row(strip, 2).findViewById(R.id.add_image).performClick();
        // The tile's click starts a chooser that wraps the real request in EXTRA_INTENT, so the
        // test unwraps it and checks for a GET_CONTENT action.
        Intent chooser = started("image chooser", i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void anImageListLaysItsImagesInItsSpanCountOfRows() {
        // Span count 2 with two images: both rows share a left edge, so the items stack in
        // separate rows of one column rather than sitting side by side.
        BlockScene.layout = s -> list(new ImageListBlock(s, attrs(R.attr.block_spanCount, 2)));
        ImageListBlock images = find(scene().getWindow().getDecorView(), ImageListBlock.class);
        RecyclerView strip = find(images, RecyclerView.class);
        images.setImageUriList(images());
        waitFor("both images", () -> strip.findViewHolderForAdapterPosition(1) != null);
        assertEquals(row(strip, 0).getLeft(), row(strip, 1).getLeft());
    }

    @Test
    public void aNetworkImageLoadsItsUrlAndItsMessageEnlargesIt() {
        String url = server.baseUrl() + "/images/r130.png";
        // The block id ties the block to the message below, and clickable is set in the layout
        // attributes so performClick reaches the block.
        BlockScene.layout = s -> list(new NetworkImageBlock(s, attrs(R.attr.block_id, "ui-img", R.attr.block_imageUrl, url, android.R.attr.clickable, true)));
        // The messages factory attaches a message of type 2305 to block "ui-img". The click below
        // is expected to run it and open the viewer with the block's own URL as the first list
        // entry.
        BlockScene.messages = s -> list(new Message.Builder(s, s.getUid()).type(2305).uiBlockId("ui-img").build());
        NetworkImageBlock image = scene().blocks().getUiBlock("ui-img");
        // The image is fetched from the server asynchronously, so the test waits for a drawable
        // before clicking.
        waitFor("image", () -> image.getDrawable() != null);
        image.performClick();
        assertEquals(Uri.parse(url), started(AlradexImageActivity.class).getParcelableArrayListExtra("__imageData").get(0));
    }

    @Test
    public void aCircleImageKeepsTheColoursOfItsLayout() {
        // Border width "3px" reads back as the integer 3. The hex colours "#ff0000" and "#00ff00"
        // read back as the opaque Color.RED and Color.GREEN.
        BlockScene.layout = s -> list(new CircleImageBlock(s, attrs(R.attr.block_borderWidth, "3px", R.attr.block_borderColor, "#ff0000",
                R.attr.block_circleBackgroundColor, "#00ff00")));
        CircleImageBlock circle = find(scene().getWindow().getDecorView(), CircleImageBlock.class);
        assertEquals(3, circle.getBorderWidth());
        assertEquals(Color.RED, circle.getBorderColor());
        assertEquals(Color.GREEN, circle.getCircleBackgroundColor());
    }
}
