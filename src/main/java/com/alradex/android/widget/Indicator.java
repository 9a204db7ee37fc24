/*
 * Links a ViewPager and its adapter to an IndicatorView that a subclass builds for a chosen edge.
 * initialize must come first: it registers for page changes, creates the view, hooks an observer
 * into the adapter so count changes reach the view, and adds the view to the given group or the
 * pager's parent. Page callbacks are then forwarded unchanged to the view, and show and hide pass
 * through. clear undoes the registrations and detaches the view.
 */
package com.alradex.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class Indicator implements ViewPager.OnPageChangeListener {

    static String TAG = "Indicator";
    public static final int POSITION_START = 0;
    public static final int POSITION_TOP = 1;
    public static final int POSITION_END = 2;
    public static final int POSITION_BOTTOM = 3;

    /**
     * Package-visible so subclasses in this package can cast it; null until initialize runs with a
     * pager.
     */
    IndicatorView indicatorView;
    private ViewPager viewPager;
    private ViewGroup viewToAttach;
    private PagerAdapter pagerAdapter;
    /**
     * Runs on each notifyDataSetChanged of the registered adapter and pushes its new page count.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            indicatorView.setItemCount(pagerAdapter.getCount());
        }
    };

    private final Context context;
    private boolean initialized;

    public Indicator(Context context) {
        this.context = context;

        this.initialized = false;
    }

    public void initialize(ViewPager pager, int position) {
        initialize(pager, position, null, null);
    }

    public void initialize(ViewPager pager, int position, ViewGroup viewToAttach, PagerAdapter pagerAdapter) {

        // A null pager leaves every registration and field as it was.
        if (pager == null) {
            initialized = false;
            return;
        }

        this.viewPager = pager;
        this.viewPager.addOnPageChangeListener(this);
        this.viewToAttach = viewToAttach;

        indicatorView = getIndicatorView(position);

        assert indicatorView != null;

        // Registering also pushes the adapter's current count to the indicator view.
        setAdapter(pagerAdapter);

        // Throws IllegalStateException when no group was given and the pager has no ViewGroup
        // parent.
        attachIndicatorView();

        initialized = true;
    }

    public void setAdapter(PagerAdapter pagerAdapter) {

        // Swapping adapters first detaches the observer from the old one, so only one adapter
        // drives the count.
        if (this.pagerAdapter != null) {
            this.pagerAdapter.unregisterDataSetObserver(adapterObserver);
        }

        // A null argument falls back to the pager's current adapter, so viewPager must already be
        // set.
        this.pagerAdapter = pagerAdapter == null ? viewPager.getAdapter() : pagerAdapter;

        if (this.pagerAdapter != null) {
            this.pagerAdapter.registerDataSetObserver(adapterObserver);
            // No view exists before initialize, so only the observer is registered then.
            if (indicatorView != null) {
                indicatorView.setItemCount(this.pagerAdapter.getCount());
            }
        }
    }

    public abstract IndicatorView getIndicatorView(int position);

    public abstract void setMarginFromEdge(int marginFromEdge);

    public abstract int getMarginFromEdge();

    public Context getContext() {
        return context;
    }

    protected ViewGroup getViewToAttach() {
        return viewToAttach;
    }

    private void attachIndicatorView() {
        ViewGroup viewToAttach = Indicator.this.getViewToAttach();

        if (viewToAttach == null) {
            ViewParent parent = viewPager.getParent();

            if (parent != null && parent instanceof ViewGroup) {
                viewToAttach = (ViewGroup) viewPager.getParent();
            } else {
                throw new IllegalStateException("not found view group to attach.");
            }
        }

        indicatorView.attach(viewToAttach);
    }

    public void clear() {

        // Each registration is removed once; indicatorView is detached but kept, so show and hide
        // still reach it.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
            viewPager = null;
        }

        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(adapterObserver);
            pagerAdapter = null;
        }

        if (indicatorView != null) {
            indicatorView.detach();
        }
    }

    public void show() {
        if (indicatorView != null) {
            indicatorView.show();
        }
    }

    public void hide() {
        if (indicatorView != null) {
            indicatorView.hide();
        }
    }

    /**
     * Page callbacks assume initialize has created the view.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        indicatorView.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        indicatorView.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        indicatorView.onPageScrollStateChanged(state);
    }

    /**
     * Contract for an indicator view: attach adds it to a group, detach removes it, setItemCount
     * receives the adapter's page count, the page callbacks mirror the pager's, and getView
     * exposes the underlying View.
     */
    public interface IndicatorView {

        void attach(ViewGroup pager);

        void detach();

        void show();

        void hide();

        void setItemCount(int count);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);

        View getView();
    }
}
