/*
 * Covers the web blocks. A WebBlock either loads a relative URL from the server or shows a
 * record's HTML field through a pipeline. The container's navigator bar shares, opens and leaves
 * the page, and a video block embeds a video page. The tests read the WebView's shadow for loaded
 * URLs and data, call the WebViewClient directly to test link handling, and catch started screens
 * by their intent action.
 */
package com.alradex.android.block.ui;

import static com.alradex.android.block.ui.BlockScene.attrs;
import static com.alradex.android.block.ui.BlockScene.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alradex.android.R;
import com.alradex.android.block.pipeline.PipelineBlock;

import org.junit.Test;

public class WebBlockTest extends SceneTest {

    @Test
    public void aWebPageLoadsFromTheServerOrShowsARecordsHtmlAndOpensLinksOutside() {
        // The relative block_url "view/about" is resolved against the server's base URL. With
        // openLinkInternally false, followed links go to a browser.
        BlockScene.layout = s -> list(new WebBlock(s, attrs(R.attr.block_id, "ui-web", R.attr.block_url, "view/about", R.attr.block_openLinkInternally, false)),
                new WebBlock(s, attrs(R.attr.block_id, "ui-html")));
        BlockScene.dataBlocks = s -> list(BlockScene.record(s, 130));
        BlockScene.pipelines = s -> list(new PipelineBlock(s, "p-html", 0, s.blocks().getDataBlock("22487", "p-rec"),
                s.blocks().getUiBlock("ui-html"), "dreamrichsecondlife_22487_6"));
        BlockScene scene = scene();
        WebBlock web = scene.blocks().getUiBlock("ui-web"), html = scene.blocks().getUiBlock("ui-html");
        assertEquals(server.baseUrl() + "/view/about", shadowOf(web).getLastLoadedUrl());
        // shouldOverrideUrlLoading returning true means the WebView does not load the link itself.
        // Instead the block starts an ACTION_VIEW intent carrying the same URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/a"));
        assertEquals("https://example.com/a", started("browser", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        // The second block has no URL. The pipeline feeds it record field _6, which it loads as
        // data with a base URL once the record arrives.
        waitFor("record's html", () -> shadowOf(html).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<div><h3>Garden</h3>"));
    }

    @Test
    public void theNavigatorBarSharesOpensAndLeavesThePage() {
        BlockScene.layout = s -> list(new WebBlockContainer(s, attrs(R.attr.block_id, "ui-wc", R.attr.block_url, "view/about")));
        BlockScene scene = scene();
        WebBlockContainer container = find(scene.getWindow().getDecorView(), WebBlockContainer.class);
        container.findViewById(R.id.navigation_share).performClick();
        Intent share = started("share", i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share subject is the app's name, and the text only has to end with the page's full
        // URL, so any words before it are not checked.
        assertEquals(scene.getString(com.mimefen.dreamrichsecondlife.R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.baseUrl() + "/view/about"));
        container.findViewById(R.id.navigation_open).performClick();
        assertEquals(server.baseUrl() + "/view/about", started("browser", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        container.findViewById(R.id.navigation_exit).performClick();
        // Exit asks for confirmation first; after confirm() the scene is expected to finish.
        confirm();
        waitFor("scene finished", scene::isFinishing);
    }

    @Test
    public void aWebVideoPlaysAYoutubeVideoEmbedded() {
        BlockScene.layout = s -> list(new WebVideoBlock(s, attrs(R.attr.block_videoUrl, "https://www.youtube.com/watch?v=vid00000001")));
        WebVideoBlock video = find(scene().getWindow().getDecorView(), WebVideoBlock.class);
        // The watch link's v parameter becomes the path of an embed URL, with autoplay=0 and
        // enablejsapi=1 added.
        assertEquals("https://www.youtube.com/embed/vid00000001?autoplay=0&enablejsapi=1", shadowOf(video).getLastLoadedUrl());
        video.setVideoUrl(null); // the placeholder image, from the app's assets
        // Only the base URL is checked, so relative paths in the loaded HTML resolve against the
        // assets folder.
        assertEquals("file:///android_asset/", shadowOf(video).getLastLoadDataWithBaseURL().baseUrl);
    }
}
