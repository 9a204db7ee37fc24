/*
 * Checks the launch path and the list. The launcher must land on Scene4Activity with a 10-row
 * first page, and scrolling to its end must load a second page. Tapping a row opens its record,
 * and handing back that screen's result reloads the list from page one. The class also checks that
 * a server error's text reaches a toast, and that GatewayActivity passes a pending message on when
 * the app's task already holds two activities.
 */
package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.app.AlradexSettingsActivity;
import com.alradex.android.app.GatewayActivity;
import com.alradex.android.message.Message;
import com.mimefen.dreamrichsecondlife.activity.Scene4Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class StartTest extends AppTest {
    /**
     * Set by startWithList; label and the waits read it.
     */
    private RecyclerView list;

    private Scene4Activity startWithList() {
        Activity activity = launch();
        assertTrue(activity instanceof Scene4Activity);
        list = firstPage(activity.getWindow().getDecorView());
        return (Scene4Activity) activity;
    }

    /**
     * Reads the title text of the row at the given position, so that row must already be bound.
     */
    private String label(int position) {
        TextView label = row(list, position)
                .findViewById(R.id.ui_id1532343523868_m22487_list_item_dreamrichsecondlife_22487_1);
        return label.getText().toString();
    }

    @Test
    public void launcherShowsTheListAndScrollingToTheEndLoadsTheNextPage() {
        startWithList();
        assertEquals("Garden", label(0));
        assertEquals(10, list.getAdapter().getItemCount());
        // Showing the last of the 10 rows must request the next page; a count of at least 20
        // proves it arrived.
        list.scrollToPosition(9);
        waitFor("second page", () -> list.getAdapter().getItemCount() >= 20);
    }

    @Test
    public void tappingARowOpensTheRecordAndItsResultReloadsTheList() {
        Scene4Activity scene = startWithList();
        list.scrollToPosition(9);
        waitFor("second page", () -> list.getAdapter().getItemCount() >= 20);
        // Row 1 is scrolled back into view and the looper idled, so it is bound before the click.
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        row(list, 1).performClick();
        AlradexDataItemActivity record = startNext(AlradexDataItemActivity.class);
        waitFor("record fields", () -> record.findViewById(com.alradex.android.R.id.data_item_title) != null);
        TextView title = record.findViewById(com.alradex.android.R.id.data_item_title).findViewById(com.alradex.android.R.id.text);
        assertEquals("Kitchen", title.getText().toString());

        shadowOf(scene).receiveResult(record.getIntent(), Activity.RESULT_OK, null);
        // Exactly 10, not 20 or more: after the result the list starts over from its first page.
        waitFor("the list to reload from its first page", () -> list.getAdapter().getItemCount() == 10);
    }

    @Test
    public void aServerErrorShowsTheErrorMessage() {
        startWithList();
        // The failure is set before row 0 is tapped, so the request for record 130 in block 22487
        // gets the 500 answer with its message.
        server.failNext("datablock/22487/130", 500, "database is down");
        row(list, 0).performClick();
        startNext(AlradexDataItemActivity.class);
        waitFor("error message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("database is down", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLauncherHandsAPendingMessageToTheTopActivity() {
        Scene4Activity scene = startWithList();
        // The activity manager is given a single app task whose base is GatewayActivity and which
        // holds two activities, so the gateway launched below finds the app already running.
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(scene, GatewayActivity.class);
        info.numActivities = 2;
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) scene.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));

        // The message goes to GatewayActivity in __pendingMessage; the test passes only if the
        // next started activity is AlradexSettingsActivity.
        Message settings = new Message.Builder(scene, scene.getUid()).type(2817).build();
        Robolectric.buildActivity(GatewayActivity.class,
                new Intent(scene, GatewayActivity.class).putExtra("__pendingMessage", settings)).setup();
        startNext(AlradexSettingsActivity.class);
    }
}
