/*
 * Shows a title inside a CollapsingToolbarLayout with two inflated text views: a larger header
 * that fades out as the AppBarLayout collapses, and a display header that fades in once it is
 * fully collapsed. On attach it walks up its parents for the AppBarLayout and
 * CollapsingToolbarLayout, unless setters supplied them, and finds the first Toolbar below the
 * latter. An offset listener on the AppBarLayout does the rest, lazily finding the toolbar's title
 * and menu views, caching their bounds and setting padding and alphas. setTitle writes one text to
 * both headers and to the collapsing layout.
 */
package com.alradex.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.util.Utils;

/**
 * A widget that can override the CollapsingToolbar's title.
 * Override the alpha, even when you are folded toolbars.
 */
public class CollapsingToolbarTitleView extends FrameLayout {

    /**
     * Initializing all attributes and child {@link View}.
     */
    private void initViews() {
        // The layout must supply display_header and header; the offset listener and setTitle use
        // them unchecked.
        LayoutInflater.from(getContext()).inflate(R.layout.collapsing_toolbar_titleview, this, true);

        displayHeaderView = findViewById(R.id.display_header);
        headerView = findViewById(R.id.header);
        actionBarSize = Utils.getAttrPixels(getContext(), R.attr.actionBarSize);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Order matters: the toolbar search below needs the CollapsingToolbarLayout found here,
        // and finding the AppBarLayout registers the offset listener.
        ensureAppBarLayout();
        ensureCollapsingToolbarLayout();
        updateToolbar();
    }

    /**
     * find the {@link AppBarLayout}.
     */
    private void ensureAppBarLayout() {
        // Skipped when setAppBarLayout already supplied one, which also registered the listener,
        // so attach does not add it a second time.
        if (appBarLayout == null) {
            ViewParent parent = getParent();

            while (parent != null) {
                if (parent instanceof AppBarLayout) {
                    appBarLayout = (AppBarLayout) parent;
                    appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
                    break;
                }
                parent = parent.getParent();
            }

            if (appBarLayout == null) {
                throw new IllegalArgumentException("cannot be used without AppBarLayout.");
            }
        }
    }

    /**
     * find the {@link CollapsingToolbarLayout}.
     */
    private void ensureCollapsingToolbarLayout() {
        // Same upward search as for the AppBarLayout, but registers nothing; the result is used
        // only for the toolbar search and setToolbarTitle.
        if (collapsingToolbarLayout == null) {
            ViewParent parent = getParent();

            while (parent != null) {
                if (parent instanceof CollapsingToolbarLayout) {
                    collapsingToolbarLayout = (CollapsingToolbarLayout) parent;
                    break;
                }
                parent = parent.getParent();
            }

            if (collapsingToolbarLayout == null) {
                throw new IllegalArgumentException("cannot be used without CollapsingToolbarLayout.");
            }
        }
    }

    /**
     * update the {@link Toolbar}
     */
    private void updateToolbar() {
        if (collapsingToolbarLayout != null) {
            toolbar = findToolbar(collapsingToolbarLayout);
        }
    }

    /**
     * find the {@link Toolbar} at {@link CollapsingToolbarLayout} children.
     *
     * @param view the {@link CollapsingToolbarLayout} child view.
     * @return the {@link Toolbar} or null.
     */
    private Toolbar findToolbar(View view) {
        // Depth-first in child order: the view itself if it is a Toolbar, otherwise the first
        // Toolbar in the first child subtree that has one, or null.
        Toolbar result = null;

        if (view instanceof Toolbar) {
            result = (Toolbar) view;
        } else {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;

                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    result = findToolbar(viewGroup.getChildAt(i));

                    if (result != null) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    private void findActionMenuView() {
        if (toolbar != null) {
            if (this.actionMenuView == null) {
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);

                    if (child instanceof ActionMenuView) {
                        actionMenuView = (ActionMenuView) child;
                        break;
                    }
                }

                if (actionMenuView == null) {
                    return;
                }
            }
        }
    }

    private void findToolbarTitleView() {
        if (toolbar != null) {
            if (toolbarTitleView == null) {
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);

                    // Takes the first direct TextView child as the toolbar title. Text sizes are
                    // copied once, in pixels: with a 20 px title the header becomes 22 px and the
                    // display header 20 px.
                    if (child instanceof TextView) {
                        toolbarTitleView = (TextView) child;
                        headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarTitleView.getTextSize() * 1.1f);
                        displayHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarTitleView.getTextSize());
                        break;
                    }
                }
            }
        }
    }

    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ActionMenuView actionMenuView;
    private Toolbar toolbar;
    private TextView toolbarTitleView;
    private TextView headerView;
    private TextView displayHeaderView;
    private int actionBarSize;

    /**
     * Toolbar-relative rectangles of the title and the action menu, filled lazily by the offset
     * listener; a left edge of zero or less marks them as not yet known.
     */
    private Rect displayBounds = new Rect();
    private Rect actionMenuBounds = new Rect();

    private AppBarLayout.OnOffsetChangedListener offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        // Pending fade-in of the display header; the listener clears it when that animation ends
        // or is cancelled.
        private ViewPropertyAnimatorCompat animator;
        private ViewPropertyAnimatorListenerAdapter animatorListener = new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(View view) {

                animator = null;
            }

            @Override
            public void onAnimationCancel(View view) {

                animator = null;
            }
        };

        private int lastOffset = -1;
        private float fadeLength = -1;
        private float headerHeight = -1;

        private void cancelAnimator() {

            if (animator != null) {
                animator.cancel();
            }
        }

        // Fades over the last fadeLength pixels before offset reaches headerHeight. With
        // headerHeight 100 and fadeLength 28, offset 90 gives 18/28 ≈ 0.64 and offset 72 or less
        // gives 0.
        private float computeHeaderAlpha(int offset) {
            return Math.max(0, offset - headerHeight + fadeLength) / fadeLength;
        }

        private void updateDisplayBounds() {

            if (toolbarTitleView != null) {

                // Retried on each changed offset until the rectangle has a positive left edge,
                // then kept, so later moves of the title are not picked up.
                if (displayBounds.left <= 0) {
                    ViewGroupUtils.getDescendantRect(toolbar, toolbarTitleView, displayBounds);
                }
            }
        }

        private void updateActionMenuBounds() {

            if (actionMenuView != null) {

                // Same caching rule for the action menu rectangle.
                if (actionMenuBounds.left <= 0) {
                    ViewGroupUtils.getDescendantRect(toolbar, actionMenuView, actionMenuBounds);
                }
            }
        }

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

            // Looked up here rather than on attach; each call returns at once after its view has
            // been found.
            findToolbarTitleView();
            findActionMenuView();

            // verticalOffset runs from 0 when expanded to minus the total scroll range when
            // collapsed, so offset counts the pixels still expanded: range 200 and verticalOffset
            // -150 give 50, and full collapse gives 0.
            int offset = CollapsingToolbarTitleView.this.appBarLayout.getTotalScrollRange() + verticalOffset;

            if (lastOffset != offset) {

                lastOffset = offset;

                updateDisplayBounds();
                updateActionMenuBounds();

                // Re-read on each change so the fade follows the header's current measured height.
                if (headerHeight != headerView.getMeasuredHeight()) {
                    headerHeight = headerView.getMeasuredHeight();
                }

                // Set once: actionBarSize / 2 in integer math, so 56 gives 28 and 57 also gives
                // 28.
                if (fadeLength < 0)
                    fadeLength = actionBarSize / 2;

                // Nothing is positioned or faded until the title's bounds are known.
                if (displayBounds.left > 0) {
                    // Starts the display header where the toolbar title starts and keeps its right
                    // side clear of the action menu plus one action-bar size; with title left 72,
                    // menu width 96 and actionBarSize 56 the padding is 72 left and 152 right.
                    displayHeaderView.setPadding(displayBounds.left, 0, actionMenuBounds.width() + actionBarSize, 0);

                    // The header fades only within the last fadeLength pixels below headerHeight;
                    // at or above headerHeight it is fully opaque.
                    if (offset < headerHeight) {
                        headerView.setAlpha(computeHeaderAlpha(offset));
                    } else {
                        headerView.setAlpha(1.0f);
                    }
                }

                // Fully collapsed: the display header fades in, restarting any running fade. Any
                // other offset hides it at once, cancelling the fade first so it cannot finish
                // later and show it again.
                if (offset == 0) {

                    if (displayBounds.left > 0 && displayHeaderView.getText() != null) {
                        cancelAnimator();

                        animator = ViewCompat.animate(displayHeaderView);
                        animator.alpha(1.0f);
                        animator.setListener(animatorListener);
                        animator.start();
                    }
                } else {
                    cancelAnimator();
                    displayHeaderView.setAlpha(0.0f);
                }
            }
        }
    };

    public CollapsingToolbarTitleView(Context context) {
        this(context, null);
    }

    public CollapsingToolbarTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollapsingToolbarTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout preview gets an empty frame; without initViews the child views and
        // actionBarSize stay unset.
        if (isInEditMode()) {
            return;
        }

        initViews();
    }

    /**
     * Sets the {@link AppBarLayout} instance.
     *
     * @see #onAttachedToWindow()
     */
    public void setAppBarLayout(AppBarLayout appBarLayout) {
        // Registers the offset listener immediately; onAttachedToWindow then skips its parent
        // search.
        this.appBarLayout = appBarLayout;
        this.appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
    }

    /**
     * Sets the {@link CollapsingToolbarLayout} instance.
     *
     * @see #onAttachedToWindow()
     */
    public void setCollapsingToolbarLayout(CollapsingToolbarLayout collapsingToolbarLayout) {
        // Lets attach skip its parent search; the toolbar search still runs in onAttachedToWindow.
        this.collapsingToolbarLayout = collapsingToolbarLayout;
    }

    /**
     * Until a CollapsingToolbarLayout is known, only the two header views take the text.
     */
    public void setTitle(CharSequence text) {
        displayHeaderView.setText(text);
        headerView.setText(text);
        setToolbarTitle(text);
    }

    public void setTitle(int resId) {
        try {
            setTitle(getContext().getString(resId));
        } catch (Resources.NotFoundException e) {
            // An unknown resource id clears the title instead of throwing.
            setTitle("");
        }
    }

    /**
     * Set the {@link CollapsingToolbarLayout} title.
     *
     * @param text for title.
     */
    private void setToolbarTitle(CharSequence text) {
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle(text);
        }
    }

    @SuppressWarnings("unused")
    public CharSequence getTitle() {
        return headerView.getText();
    }
}
