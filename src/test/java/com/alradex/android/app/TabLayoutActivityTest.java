/*
 * Tests AlradexTabLayoutActivity with TabScene: two tabs whose pages are each a ListFragment
 * showing data block 22487 through one pipeline. tabScene opens the scene at a chosen tab. The
 * tests then use a page's list, search action, floating menu item and message list, and check that
 * the application's user theme colours the toolbar and tabs. The helpers row, started, waitFor,
 * idle, signIn and firstPage are inherited through SceneTest.
 */
package com.alradex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.alradex.android.R;
import com.alradex.android.block.data.DataBlock;
import com.alradex.android.block.data.JsonListDataBlock;
import com.alradex.android.block.pipeline.PipelineBlock;
import com.alradex.android.menu.FloatingMenu;
import com.alradex.android.menu.FloatingMenuHelper;
import com.alradex.android.message.Message;
import com.alradex.android.theme.Theme;
import com.mimefen.dreamrichsecondlife.MainApplication;
import com.mimefen.dreamrichsecondlife.datablock.M22487Model;
import com.mimefen.dreamrichsecondlife.datablock.UiId1532343523868M22487Adapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TabLayoutActivityTest extends SceneTest {

    /** A fragment scene: the list of data block 22487, an item opens the record, search by title. */
    public static class ListFragment extends AlradexBaseFragment {
        @Override
        public int getLayoutResourceId() {
            return R.layout.scene_test_fragment;
        }

        @Override
        protected List<Message> getMessageList(AlradexBaseActivity activity) {
            // "msg-open" has type 2309 and targets the list block "ui-id-test-list". "msg-account"
            // has type 259, and the sign-in test expects its type to change.
            return Arrays.asList(new Message.Builder("msg-open", activity, getUid()).type(2309).uiBlockId("ui-id-test-list").build(),
                    new Message.Builder("msg-account", activity, getUid()).type(259).build());
        }

        @Override
        protected List<DataBlock> getDataBlockList(AlradexBaseActivity activity) {
            // The data block is registered under id "22487" and pipeline id "p-test", which are
            // the keys getPipelineBlockList looks up. Rows use the app's item layout for this data
            // block.
            return Collections.singletonList(new JsonListDataBlock(activity, "22487", M22487Model.class, "p-test", null, null, null, null, true,
                    new UiId1532343523868M22487Adapter(activity, com.mimefen.dreamrichsecondlife.R.layout.ui_id1532343523868_m22487_list_item, null)));
        }

        @Override
        protected List<PipelineBlock> getPipelineBlockList(AlradexBaseActivity activity) {
            // Both blocks are fetched from mBlockManager, so this relies on it already holding the
            // data block above and the layout's "ui-id-test-list" block.
            return Collections.singletonList(new PipelineBlock(activity, "p-test", 0,
                    mBlockManager.getDataBlock("22487", "p-test"), mBlockManager.getUiBlock("ui-id-test-list")));
        }

        @Override
        protected int getMenuResourceId() {
            return R.menu.activity_video_selection_menu;
        }

        @Override
        protected String getUiBlockIdToSearch() {
            return "ui-id-test-list";
        }

        @Override
        protected List<String> getFieldNameListToSearch() {
            // Search text is matched against this one field of the list block's records. In the
            // search test, "garden" leaves one row out of ten.
            return Collections.singletonList("dreamrichsecondlife_22487_1");
        }

        @Override
        protected List<FloatingMenu.Menu> getFloatingMenuItemList(AlradexBaseActivity activity) {
            // The fragment's only floating item. The menu test counts it as the scene's single
            // item because TabScene adds none of its own.
            return Collections.singletonList(new FloatingMenu.Menu(activity, "settings", R.string.settings, R.drawable.ic_settings_white,
                    new Message.Builder(activity, getUid()).type(2817).build()));
        }
    }

    public static class TabScene extends AlradexTabLayoutActivity {
        @Override
        public List<TabInfo> getTabList() {
            return Arrays.asList(new TabInfo.Builder().title(R.string.settings).build(),
                    new TabInfo.Builder().title(R.string.profile).icon(R.drawable.ic_person_white).build());
        }

        @Override
        public AlradexTabLayoutPagerAdapter getPagerAdapter(List<TabInfo> tabInfoList) {
            // Each page gets a new ListFragment, registered under its position with putFragment.
            // This is what scene.getFragment(page) returns later.
            return new AlradexTabLayoutPagerAdapter(this, getSupportFragmentManager(), tabInfoList) {
                @Override
                public android.support.v4.app.Fragment getItem(int position) {
                    ListFragment fragment = new ListFragment();
                    putFragment(position, fragment);
                    return fragment;
                }
            };
        }

        /** Empty: the tabs' fragments bring the items. */
        @Override
        protected List<FloatingMenu.Menu> getFloatingMenuItemList() {
            return new ArrayList<>();
        }
    }

    /**
     * The "__position" extra selects the tab the pager opens at.
     */
    private static TabScene tabScene(int position) {
        return scene(TabScene.class, new Intent(RuntimeEnvironment.getApplication(), TabScene.class).putExtra("__position", position)).setup().get();
    }

    /**
     * This reads the fragment registered for the page, so the pager must already have created that
     * page.
     */
    private static RecyclerView listOf(TabScene scene, int page) {
        return firstPage(scene.getFragment(page).getView());
    }

    @Test
    public void opensAtTheRequestedTabWhoseFragmentListOpensARecord() {
        TabScene scene = tabScene(1);
        assertEquals(1, scene.getViewPager().getCurrentItem());
        assertEquals(scene.getString(R.string.profile), scene.tabLayout.getTabAt(1).getText().toString());
        // Only the second TabInfo was built with an icon, so only tab 1 has one.
        assertTrue(scene.tabLayout.getTabAt(1).getIcon() != null && scene.tabLayout.getTabAt(0).getIcon() == null);

        RecyclerView list = listOf(scene, 1);
        // Clicking the first row must start AlradexDataItemActivity with this list's data block id
        // in "__dataBlockId".
        row(list, 0).performClick();
        assertEquals("22487", started(AlradexDataItemActivity.class).getStringExtra("__dataBlockId"));
    }

    @Test
    public void fragmentSearchQueriesItsListWithTheSubmittedText() {
        TabScene scene = tabScene(0);
        RecyclerView list = listOf(scene, 0);
        // The list starts with ten rows. setQuery with submit true sends the query, idle(600)
        // advances the looper, and waitFor then polls until a single row is left.
        assertEquals(10, list.getAdapter().getItemCount());
        MenuItem search = ((Toolbar) scene.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("garden", true);
        idle(600);
        waitFor("search result", () -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void fragmentItemsJoinTheFloatingMenuWhichBackAndPagingHandleFirst() {
        TabScene scene = tabScene(0);
        listOf(scene, 0);
        idle(500);
        FloatingMenu menu = FloatingMenuHelper.get(scene);
        // The one item comes from the fragment, because the scene's own list is empty.
        assertEquals(1, menu.getMenuCount());
        scene.findViewById(R.id.floating_menu).performClick();
        idle(1000);
        assertTrue(menu.isExpanded());
        // Back closes the expanded menu first, so the scene does not finish.
        scene.onBackPressed();
        idle(1000);
        assertFalse(menu.isExpanded() || scene.isFinishing());

        // While the pager is being dragged the menu is disabled, and it is enabled again when
        // scrolling goes idle.
        scene.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        assertFalse(menu.isEnabled());
        scene.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertTrue(menu.isEnabled());
    }

    @Test
    public void fragmentMessagesFollowTheSignInBroadcast() throws Exception {
        TabScene scene = tabScene(0);
        AlradexBaseFragment fragment = (AlradexBaseFragment) scene.getFragment(0);
        // After the sign-in broadcast has been handled, the fragment's "msg-account" message has
        // type 65281 instead of 259.
        signIn("park@example.com", "Secret#9753");
        idle(0);
        assertEquals(65281, fragment.mMessageManager.get("msg-account").getType());
    }

    public static class ThemedApp extends MainApplication {
        @Override
        public Theme getUserTheme() {
            return (Theme) Proxy.newProxyInstance(Theme.class.getClassLoader(), new Class[]{Theme.class},
                    (proxy, method, args) -> method.getName().equals("getColorPrimary") ? "#336699" : "#FFFFFF");
        }
    }

    @Test
    @Config(application = ThemedApp.class)
    public void theApplicationsUserThemeColorsTheToolbarAndTabs() {
        TabScene scene = tabScene(0);
        int primary = android.graphics.Color.parseColor("#336699");
        assertEquals(primary, ((ColorDrawable) scene.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(primary, ((ColorDrawable) scene.tabLayout.getBackground()).getColor());
        // The expected white tab text follows from the proxy's "#FFFFFF" answers.
        assertEquals(android.graphics.Color.WHITE, scene.tabLayout.getTabTextColors().getDefaultColor());
    }
}
