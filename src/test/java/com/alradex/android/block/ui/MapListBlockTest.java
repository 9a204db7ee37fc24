/*
 * Drives the map blocks in a scene: a map list bound through a pipeline to data block 22487, a
 * bare web map, a static map, and the map list under an application subclass that reports Google
 * Maps available. The web map's page is a Robolectric WebView, so the tests play the page's part.
 * pageLoaded fires the client's start and finish callbacks, the last evaluated JavaScript is
 * polled to see what the block asked of the page, and the saved value callback is fed the page's
 * answer. Records and location info come from the test server, and opened records and pickers are
 * read through started and ShadowDialog.
 */
package com.alradex.android.block.ui;

import static com.alradex.android.block.ui.BlockScene.attrs;
import static com.alradex.android.block.ui.BlockScene.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.message.Message;
import com.mimefen.dreamrichsecondlife.datablock.UiId1532343523868M22487Adapter;

import com.google.android.gms.maps.MapFragment;
import com.mimefen.dreamrichsecondlife.MainApplication;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

public class MapListBlockTest extends SceneTest {

    /** A map list of data block 22487, its markers from the "lat,lng" field _14, titled by field _1. */
    private static MapListBlock mapScene() {
        // The layout, data block and pipeline factories are all set before scene() runs. The
        // pipeline factory looks up both the data block and the UI block by id in the scene's
        // blocks, so those ids must match.
        BlockScene.layout = s -> list(new MapListBlock(s, attrs(R.attr.block_id, "ui-map",
                R.attr.block_locationFieldName, "dreamrichsecondlife_22487_14", R.attr.block_titleFieldName, "dreamrichsecondlife_22487_1",
                R.attr.block_itemListHeightPercent, "40%", R.attr.block_itemListMarginTopPercent, "60%")));
        // The data block's pipeline id "p-map" is the one the pipeline below is created with. Its
        // adapter wraps the app's generated list-item adapter in a MapListBlockAdapter.
        BlockScene.dataBlocks = s -> list(new JsonListDataBlock(s, "22487", BlockScene.Record.class, "p-map", null, null, null, null, false,
                new MapListBlockAdapter(new UiId1532343523868M22487Adapter(s, com.mimefen.dreamrichsecondlife.R.layout.ui_id1532343523868_m22487_list_item, null))));
        BlockScene.pipelines = s -> list(new PipelineBlock(s, "p-map", 0, s.blocks().getDataBlock("22487", "p-map"), s.blocks().getUiBlock("ui-map")));
        return scene().blocks().getUiBlock("ui-map");
    }

    /** The WebView reports its page loaded, as it does once the page is drawn. */
    static void pageLoaded(android.webkit.WebView web) {
        // Uses the last loaded URL so the callbacks describe the page the block actually
        // requested, and fires start before finish as a real load does.
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void theWebMapMarksThePlacesAroundItsCentreAndATapOnOneOpensItsRecord() {
        MapListBlock map = mapScene();
        WebMapBlock web = find(map, WebMapBlock.class);
        ShadowWebView page = shadowOf(web);
        // The loaded URL is passed as the assertion message so a failure shows what was actually
        // loaded.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("http://127.0.0.1/maps?")); // the base URL's host, without its port
        pageLoaded(web);
        // the location info from the server gives the radius; the map asks the page for its centre
        waitFor("centre asked", () -> "getCenter();".equals(page.getLastEvaluatedJavascript()));
        assertEquals("5.0km", ((TextView) map.findViewById(R.id.radius)).getText().toString());
        // The callback receives a JSON-encoded string, hence the escaped quotes. The value is the
        // string "[37.5665,126.978]", latitude then longitude, which the block has to unquote
        // before reading.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"[37.5665,126.978]\"");
        // markers are added one by one; the map then opens their windows and moves to the first
        waitFor("markers placed", () -> page.getLastEvaluatedJavascript().startsWith("moveToLocation(37.5665"));
        RecyclerBlock list = find(map, RecyclerBlock.class);
        // The server returns three records near the centre. The first row's record id, 130, is
        // read back from the started record screen's "__dataId" extra.
        assertEquals(3, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        assertEquals("130", started(AlradexDataItemActivity.class).getStringExtra("__dataId"));

        // a smaller radius from the picker, and "find places here", query again around the centre
        map.findViewById(R.id.radius).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 0 of the radius picker is its smallest choice. The next query URL shows it as
        // radius=0.3, that is 300 m, with the centre formatted to six decimals (37.5665 becomes
        // 37.566500).
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DataBlock places = ((BlockScene) map.getContext()).blocks().getDataBlock("22487", "p-map");
        waitFor("places within 300 m", () -> list.getAdapter().getItemCount() == 3
                && places.getNetworkRequestInfo().getUrl().contains("radius=0.3&point=37.566500,126.978000&page=1&per_page=50"));
        ArrayList<View> found = new ArrayList<>();
        map.findViewsWithText(found, map.getContext().getString(R.string.find_places_here), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Tapping "find places here" empties the list at once, before the new query returns. The
        // wait then needs both the three rows back and a fresh moveToLocation call to the page.
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor("places marked again", () -> list.getAdapter().getItemCount() == 3
                && page.getLastEvaluatedJavascript().startsWith("moveToLocation"));

        // my location: the button asks Play services for updates; a fix moves the map there
        map.findViewById(R.id.my_location).performClick();
        Location here = new Location("fused");
        here.setLatitude(37.57);
        here.setLongitude(126.98);
        // onLocationChanged is called directly with a hand-made Location, so no location service
        // has to run during the test.
        map.onLocationChanged(here);
        waitFor("my location", () -> "moveToMyLocation();".equals(page.getLastEvaluatedJavascript()));
    }

    /** The app as built with Google Maps available. */
    public static class WithGoogleMaps extends MainApplication {
        /**
         * Returning true makes the map list build a GoogleMapsBlock with a MapFragment under
         * R.id.map instead of a WebMapBlock.
         */
        @Override
        public boolean isGoogleMapsAvailable() {
            return true;
        }
    }

    @Test
    @Config(application = WithGoogleMaps.class)
    public void withGoogleMapsTheMapListHoldsAGoogleMapInsteadOfTheWebMap() {
        MapListBlock map = mapScene();
        assertNotNull(find(map, GoogleMapsBlock.class));
        assertNull(find(map, WebMapBlock.class));
        assertTrue(((BlockScene) map.getContext()).getFragmentManager().findFragmentById(R.id.map) instanceof MapFragment);
    }

    @Test
    public void aWebMapOfTheLayoutShowsItsPlaceAndATapSendsItsMessage() {
        // The coordinates come straight from the layout. setDraggable(true) is the last script
        // sent once the page loads, so the wait uses it as the sign that the place is shown.
        BlockScene.layout = s -> list(new WebMapBlock(s, attrs(R.attr.block_id, "ui-wm", R.attr.block_latitude, 37.5, R.attr.block_longitude, 127.0)));
        // Message type 513 is tied to block "ui-wm" with the argument "Map tapped". The tap below
        // is expected to show that argument as a toast.
        BlockScene.messages = s -> list(new Message.Builder(s, s.getUid()).type(513).uiBlockId("ui-wm").addArgument("Map tapped").build());
        WebMapBlock web = scene().blocks().getUiBlock("ui-wm");
        pageLoaded(web);
        waitFor("place shown", () -> "setDraggable(true);".equals(shadowOf(web).getLastEvaluatedJavascript()));
        // Coordinates reach the page rounded to six decimals: 37.56651234 becomes 37.566512 and
        // 126.97801234 becomes 126.978012. The circle's JSON is embedded in a script string, hence
        // the escaped quotes the wait matches.
        web.addCircle(37.56651234, 126.97801234, 1f); // a circle is removed by the centre it was added at
        waitFor("circle", () -> shadowOf(web).getLastEvaluatedJavascript().contains("\\\"lat\\\":37.566512,\\\"lng\\\":126.978012}"));
        web.removeCircle(37.56651234, 126.97801234);
        waitFor("circle removed", () -> "removeCircle(37.566512, 126.978012);".equals(shadowOf(web).getLastEvaluatedJavascript()));
        // A down and an up at the same point 1 ms apart form a tap, not a drag, so the web map
        // runs its message.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor("toast", () -> "Map tapped".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStaticMapDropsItsPinOnceTheMapImageArrives() {
        // The wait treats child 1 of the block as the pin, which becomes visible once the map
        // image has arrived.
        BlockScene.layout = s -> list(new StaticMapBlock(s, attrs(R.attr.block_latitude, 37.5, R.attr.block_longitude, 127.0, R.attr.block_animateMarker, false)));
        StaticMapBlock map = find(scene().getWindow().getDecorView(), StaticMapBlock.class);
        waitFor("pin", () -> map.getChildAt(1).getVisibility() == View.VISIBLE);
    }
}
