/*
 * Checks AlradexCollapsingToolbarActivity through a minimal subclass that supplies a title and two
 * layouts. The title must appear in both the collapsible title view and the collapsing toolbar.
 * Blocks in the scroll layout must reach the block manager. A button added with useFab must be
 * anchored to the app bar and removed again by abandonFab.
 */
package com.alradex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.alradex.android.R;
import com.alradex.android.block.ui.EditTextBlock;
import com.alradex.android.widget.CollapsingToolbarTitleView;

import org.junit.Test;

public class CollapsingToolbarActivityTest extends SceneTest {

    /**
     * text_editor_layout gives the scroll content an EditTextBlock to look for, and
     * list_block_empty_view gives the float content a TextView.
     */
    public static class CollapsingScene extends AlradexCollapsingToolbarActivity {
        @Override
        protected int getTitleResourceId() {
            return R.string.profile;
        }

        @Override
        public int getScrollContentViewResourceId() {
            return R.layout.text_editor_layout;
        }

        @Override
        protected int getFloatContentViewResourceId() {
            return R.layout.list_block_empty_view;
        }
    }

    @Test
    public void headerShowsTheTitleOverTheScrollAndFloatContents() {
        CollapsingScene scene = scene(CollapsingScene.class);
        String title = scene.getString(R.string.profile);
        assertEquals(title, ((CollapsingToolbarTitleView) scene.findViewById(R.id.collapsible_title)).getTitle().toString());
        assertEquals(title, scene.getCollapsingToolbarLayout().getTitle().toString());
        EditTextBlock edit = find(scene.findViewById(R.id.scroll_content), EditTextBlock.class);
        // The EditTextBlock was inflated into the scroll content, and it still has to appear in
        // the manager's UI block list.
        assertTrue(scene.mBlockManager.getUiBlockList().contains(edit));
        assertNotNull(find(scene.findViewById(R.id.float_content), android.widget.TextView.class));

        View fab = scene.useFab(R.drawable.ic_settings_white, null);
        // The button's CoordinatorLayout params anchor it to the app bar layout while it sits in
        // the playground view. After abandonFab it has no parent.
        assertEquals(R.id.appbarlayout, ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).getAnchorId());
        assertTrue(fab.getParent() == scene.findViewById(R.id.playground));
        scene.abandonFab();
        assertNull(fab.getParent());
    }

}
