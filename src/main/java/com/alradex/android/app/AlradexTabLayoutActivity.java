/*
 * Provides a base screen of swipeable pages with a tab strip. initialize builds the tab strip
 * first, which finds the pager, applies tab mode and colours, and reads a starting index. It then
 * asks the subclass for the tab list and an adapter, labels each tab, and selects the start page.
 * The current page index is kept in currentPosition and saved or restored under the same
 * "__position" key that the launching intent uses. Back presses, floating-menu setup and scene
 * restarts are handed to the fragment on the current page when it is an AlradexBaseFragment.
 */
package com.alradex.android.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.menu.FloatingMenu;
import com.alradex.android.menu.FloatingMenuHelper;
import com.alradex.android.theme.Theme;
import com.alradex.android.theme.ThemeManager;
import com.alradex.android.util.Utils;

import java.util.List;

/**
 * 这里对应 ViewPager+TabLayout
 * 继承BiplugBaseActivity，实现TabLayout.OnTabSelectedListener,ViewPager.OnPageChangeListener
 */

public abstract class AlradexTabLayoutActivity extends AlradexBaseActivity
        implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    /**
     * Package-private and looked up in setupTabLayout; used without a null check, so the layout
     * must contain R.id.tab_layout.
     */
    TabLayout tabLayout;

    private ViewPager viewPager;

    private AlradexTabLayoutPagerAdapter pagerAdapter;

    /**
     * -1 means no requested page; it is filled from the intent extra or saved state, and
     * setupPagerAdapter turns -1 into page 0.
     */
    private int currentPosition = -1;

    /**
     * Returning null leaves the pager without an adapter, and no tabs are created.
     */
    public abstract AlradexTabLayoutPagerAdapter getPagerAdapter(List<TabInfo> tabInfoList);

    public abstract List<TabInfo> getTabList();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            // Saved under the same key as the intent extra, so restored state and a launch request
            // read the same way.
            outState.putInt("__position", viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key yields -1, which is passed to setCurrentItem as is here.
        currentPosition = savedInstanceState.getInt("__position", -1);
        if (viewPager != null) {
            viewPager.setCurrentItem(currentPosition);
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_tablayout;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // setupTabLayout must run first because setupPagerAdapter uses the pager, the tab strip
        // and the currentPosition that it sets.
        super.initialize(savedInstanceState);
        setupTabLayout();
        setupPagerAdapter();
    }

    private void setupTabLayout() {
        viewPager = findViewById(R.id.pager);
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }
        // Runs before tabLayout is looked up; setPageMargin does nothing when the layout has no
        // pager.
        setPageMargin(getResources().getDimensionPixelSize(R.dimen.tabLayoutPageMargin));
        tabLayout = findViewById(R.id.tab_layout);

        // Scrollable tabs are centred and keep their own width; fixed tabs fill the width equally.
        if (isScrollableTab()) {
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }

        applyTabColors();

        Intent intent = getIntent();
        if (intent != null) {
            // Sets the start page from the launching intent; -1 when the extra is absent.
            currentPosition = intent.getIntExtra("__position", -1);
        }
        if (AlradexLog.DEBUG) {
            AlradexLog.d("position: %s", currentPosition);
        }
    }

    private void applyTabColors() {
        // Override hooks take priority over the user theme. The theme supplies a normal text
        // colour only when neither text hook returns a value.
        Theme userTheme = ThemeManager.getInstance().getUserTheme(this);
        String textColorNormal = null;
        String textColorSelected = null;
        if (!TextUtils.isEmpty(getTabTitleTextNormalColor())
                && !TextUtils.isEmpty(getTabTitleTextSelectedColor())) {
            textColorNormal = getTabTitleTextNormalColor();
            textColorSelected = getTabTitleTextSelectedColor();
        } else if (!TextUtils.isEmpty(getTabTitleTextNormalColor())) {
            textColorNormal = getTabTitleTextNormalColor();
        } else if (!TextUtils.isEmpty(getTabTitleTextSelectedColor())) {
            textColorSelected = getTabTitleTextSelectedColor();
        } else if (userTheme != null) {
            textColorNormal = userTheme.getTextColorPrimary();
        }

        String backgroundColor = null;
        if (!TextUtils.isEmpty(getTabBackgroundColor())) {
            backgroundColor = getTabBackgroundColor();
        } else if (userTheme != null) {
            backgroundColor = userTheme.getColorPrimary();
        }

        String indicatorColor = null;
        if (!TextUtils.isEmpty(getTabIndicatorColor())) {
            indicatorColor = getTabIndicatorColor();
        } else if (userTheme != null) {
            indicatorColor = userTheme.getTextColorPrimaryInverse();
            if (indicatorColor == null && !TextUtils.isEmpty(textColorNormal)) {
                indicatorColor = textColorNormal;
            }
        }

        // Strings go through Color.parseColor, which throws IllegalArgumentException for
        // unparseable values such as "red1".
        if (!TextUtils.isEmpty(textColorNormal) && !TextUtils.isEmpty(textColorSelected)) {
            tabLayout.setTabTextColors(Color.parseColor(textColorNormal),
                    Color.parseColor(textColorSelected));
        } else if (!TextUtils.isEmpty(textColorNormal)) {
            tabLayout.setTabTextColors(Color.parseColor(textColorNormal),
                    Utils.darker(Color.parseColor(textColorNormal), 1.43f));
        } else if (!TextUtils.isEmpty(textColorSelected)) {
            tabLayout.setTabTextColors(Utils.darker(Color.parseColor(textColorSelected), 0.7f),
                    Color.parseColor(textColorSelected));
        }

        if (!TextUtils.isEmpty(backgroundColor)) {
            tabLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        }

        if (!TextUtils.isEmpty(indicatorColor)) {
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(indicatorColor));
        }
    }

    /**
     * The four colour hooks return null by default, which lets the user theme decide.
     */
    protected String getTabTitleTextNormalColor() {
        return null;
    }

    protected String getTabTitleTextSelectedColor() {
        return null;
    }

    protected String getTabBackgroundColor() {
        return null;
    }

    protected String getTabIndicatorColor() {
        return null;
    }

    public void setPageMargin(int marginPx) {
        if (viewPager != null) {
            // Negative margins are clamped to 0.
            viewPager.setPageMargin(Math.max(0, marginPx));
        }
    }

    @Nullable
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public int getToolbarHeight() {
        // Adds the tab strip height to the toolbar height; View.getHeight is 0 before layout, so
        // early calls count only the toolbar.
        int height;
        height = tabLayout.getHeight();
        height += super.getToolbarHeight();
        return height;
    }

    /**
     * Default false gives fixed, full-width tabs; override to get scrollable ones.
     */
    protected boolean isScrollableTab() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return super.onQueryTextChange(newText);
    }

    private void setupPagerAdapter() {
        List<TabInfo> tabList = getTabList();
        AlradexTabLayoutPagerAdapter pagerAdapter = getPagerAdapter(tabList);
        if (pagerAdapter != null) {
            this.pagerAdapter = pagerAdapter;
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            // Tabs come from the adapter's count; if it exceeds the tab list, tabList.get throws,
            // the error is logged, and the remaining tabs stay undecorated. An exception from
            // updateTab for a tab with no title and no icon is not caught.
            try {
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tabAt = tabLayout.getTabAt(i);
                    if (tabAt != null) {
                        pagerAdapter.updateTab(tabAt, tabList.get(i), i);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                AlradexLog.e(e, "failed to set tab info to tab layout.");
            }
            // -1, meaning no request, selects the first page.
            viewPager.setCurrentItem(currentPosition > -1 ? currentPosition : 0);
        }
    }

    @Override
    void updateFloatingMenu() {
        super.updateFloatingMenu();
        // The activity's own menu is built first, then the current page's fragment adds to it.
        updateFragmentFloatingMenu();
    }

    private void updateFragmentFloatingMenu() {
        if (viewPager != null) {
            // getFragment may build a new fragment through getItem when the cache has none for
            // that position.
            Fragment fragment = getFragment(viewPager.getCurrentItem());
            if (fragment != null && fragment instanceof AlradexBaseFragment) {
                FloatingMenu menu = FloatingMenuHelper.get(this);
                if (menu != null) {
                    ((AlradexBaseFragment) fragment).performCreateFloatingMenu(menu);
                }
            }
        }
    }

    public Fragment getFragment(int position) {
        return pagerAdapter != null ? pagerAdapter.getFragment(position) : null;
    }

    @Override
    @CallSuper
    protected void onSceneRestart() {
        // Forwards only to the fragment on screen; viewPager must be non-null here.
        Fragment fragment = getFragment(viewPager.getCurrentItem());
        if (fragment != null && fragment instanceof AlradexBaseFragment) {
            ((AlradexBaseFragment) fragment).onSceneRestart();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    @CallSuper
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        FloatingMenu menu = FloatingMenuHelper.get(this);
        if (menu != null) {
            // The floating menu is disabled while a page is dragged or settling and re-enabled
            // once paging is idle.
            menu.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Returns to the default Back behaviour only when the current fragment does not consume
        // the press.
        if (!handleFragmentBackPress()) {
            super.onBackPressed();
        }
    }

    private boolean handleFragmentBackPress() {
        if (viewPager != null) {
            PagerAdapter adapter = viewPager.getAdapter();
            // Reads the adapter from the pager instead of the pagerAdapter field, and handles only
            // this adapter type.
            if (adapter != null && adapter instanceof AlradexTabLayoutPagerAdapter) {
                Fragment fragment =
                        ((AlradexTabLayoutPagerAdapter) adapter).getFragment(viewPager.getCurrentItem());
                if (fragment != null && fragment instanceof AlradexBaseFragment) {
                    return ((AlradexBaseFragment) fragment).onBackPressed();
                }
            }
        }
        return false;
    }
}
