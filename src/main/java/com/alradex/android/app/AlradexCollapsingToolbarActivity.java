/*
 * An abstract activity base that puts a collapsing app bar over a nested scroll area and fills
 * that area, plus an optional floating overlay, from layouts that subclasses supply. It also keeps
 * the toolbar title, an image gallery inside the bar and an optional floating action button.
 * setupContentView inflates the content, and initialize looks up the title view and app bar before
 * it configures the collapsing layout, because the title methods branch on which of those views
 * were found. The gallery setters that take URI lists hand their work to post instead of touching
 * the gallery at once, and the button is added and removed by the id R.id.fab inside the
 * playground view.
 */
package com.alradex.android.app;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alradex.android.R;
import com.alradex.android.block.ui.ImageGalleryBlock;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.widget.CollapsingToolbarTitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AlradexCollapsingToolbarActivity extends AlradexBaseActivity {
    /**
     * Set only by initCollapsingToolbarLayout, and only when the found view really is a
     * CollapsingToolbarLayout. Otherwise it stays null and the title and scroll-flag methods skip
     * it.
     */
    CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Null when the layout has no view with that id. The title getter and setters then fall back
     * to the collapsing layout.
     */
    CollapsingToolbarTitleView titleView;
    AppBarLayout appBarLayout;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_collapsing_toolbar;
    }

    /**
     * Order matters: titleView must be looked up before initCollapsingToolbarLayout, because its
     * setActionBarTitle call branches on titleView.
     */
    @Override
    protected void initialize(final Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        findTitleView();
        findAppBarLayout();
        initCollapsingToolbarLayout();
    }

    @Override
    void setupContentView() {
        // The scroll and float containers are found by id afterwards, so the base call must have
        // set up the view tree first.
        super.setupContentView();
        inflateScrollContent();
        inflateFloatContent();
    }

    /**
     * A resource id of zero or less throws IllegalStateException, so every subclass must return a
     * real layout here.
     */
    void inflateScrollContent() {
        final int scrollViewResourceId = getScrollContentViewResourceId();
        if (scrollViewResourceId > 0) {
            final NestedScrollView scrollContent = findViewById(R.id.scroll_content);
            assert scrollContent != null;
            View.inflate(this, scrollViewResourceId, scrollContent);
            // A positive value makes the scroll content overlap the bottom of the app bar by that
            // many pixels. The cast assumes the scroll view's layout params carry an
            // AppBarLayout.ScrollingViewBehavior.
            final int overlayTop = getNestedScrollViewOverlayTopHeight();
            if (overlayTop > 0) {
                final AppBarLayout.ScrollingViewBehavior scrollingViewBehavior = (AppBarLayout
                        .ScrollingViewBehavior) ((CoordinatorLayout.LayoutParams) scrollContent.getLayoutParams()).getBehavior();
                scrollingViewBehavior.setOverlayTop(overlayTop);
            }

            return;
        }
        throw new IllegalStateException("nested scroll view MUST be set. Set return value of getScrollContentViewResourceId()");
    }

    /**
     * Subclass hook in pixels; the default of 0 leaves the scrolling behavior untouched.
     */
    protected int getNestedScrollViewOverlayTopHeight() {
        return 0;
    }

    /**
     * Optional, unlike the scroll content: a resource id of zero or less simply skips the float
     * container.
     */
    void inflateFloatContent() {
    	int floatContentViewLayout = getFloatContentViewResourceId();
    	if (floatContentViewLayout > 0) {
            final FrameLayout floatContent = findViewById(R.id.float_content);
            assert floatContent != null;
            // The layout is inflated without a root, so the view is added filling the container in
            // both dimensions.
            floatContent.addView(View.inflate(this, floatContentViewLayout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
    
    public abstract int getScrollContentViewResourceId();
    
	protected int getFloatContentViewResourceId() {
		return 0;
	}

    AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    CollapsingToolbarLayout getCollapsingToolbarLayout() {
        return collapsingToolbarLayout;
    }

    /**
     * These getters look the view up by id on every call instead of caching it.
     */
    RelativeLayout getToolbarContent() {
        return findViewById(R.id.toolbar_content);
    }

    NestedScrollView getScrollContent() {
        return findViewById(R.id.scroll_content);
    }

    ImageGalleryBlock getImageGallery() {
        return findViewById(R.id.images);
    }

    void setImageGalleryTouchListener(final CollapsibleImageGalleryTouchListener listener) {
        // Passing a null listener clears any click handler already on the gallery.
        final View.OnClickListener clickListener = listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                listener.onTouchCollapsibleImageGallery();
            }
        };
        getImageGallery().setOnClickListener(clickListener);
    }

    public void setCollapsingToolbarLayoutScrollFlags(final int scrollFlags) {
        final CollapsingToolbarLayout collapsingToolbarLayout = getCollapsingToolbarLayout();
        // No effect until initCollapsingToolbarLayout has found the layout.
        if (collapsingToolbarLayout != null)
            ((AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams()).setScrollFlags(scrollFlags);
    }

    void setImageGalleryUri(final Uri uri) {
        // A single URI becomes a one-element list, and a null URI passes null on, which hides the
        // gallery.
        final ArrayList<Uri> arrayList = uri == null ? null : new ArrayList<>(Collections.singletonList(uri));
        setImageGalleryUris(arrayList);
    }

    void setImageGalleryUris(final List<Uri> uriList) {
        post(new Runnable() {
            @Override
            public void run() {
                ImageGalleryBlock imageList = getImageGallery();
                // A null or empty list makes the gallery INVISIBLE rather than GONE, so it keeps
                // its space in the bar.
                imageList.setVisibility(uriList == null || uriList.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                imageList.setImageList(uriList);
            }
        });
    }

    void addImageGalleryUris(final List<Uri> uriList) {
        post(new Runnable() {
            @Override
            public void run() {
                ImageGalleryBlock imageList = getImageGallery();
                // Visibility only changes while the gallery is not shown. A gallery already
                // showing two images stays visible even when an empty list is added.
                if (!imageList.isShown()) {
                    imageList.setVisibility(uriList == null || uriList.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                }
                imageList.addImageList(uriList);
            }
        });
    }

    /**
     * Runs at once instead of being posted. Visibility follows the gallery's resulting list, not
     * the argument, and a resource id of zero or less passes null.
     */
    void setImageGalleryResource(@DrawableRes final int spinnerResourceId) {
        final ImageGalleryBlock imageList = getImageGallery();
        imageList.setImageList(spinnerResourceId <= 0 ? null : new ArrayList<>(Collections.singletonList(ImageUtils.createUriForImageResource(this, spinnerResourceId))));
        imageList.setVisibility(imageList.getImageList().isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    void setImageGalleryShowDetail(boolean isVisible) {
        getImageGallery().setShowDetail(isVisible);
    }

    public CharSequence getActionBarTitle() {
        // Title lookup order is the title view, then the collapsing layout, then the support
        // action bar, and finally an empty string.
        return titleView != null ? titleView.getTitle() : (collapsingToolbarLayout != null ? collapsingToolbarLayout.getTitle() : (getSupportActionBar() == null ? "" : getSupportActionBar().getTitle()));
    }

    @Override
    public void setActionBarTitle(final CharSequence title) {
        // With a title view, both the base title and the view are updated. Otherwise only the
        // collapsing layout's title changes, and the base setter is not called.
        if (titleView != null) {
            super.setActionBarTitle(title);
            titleView.setTitle(title);
        } else {
            if (collapsingToolbarLayout != null) collapsingToolbarLayout.setTitle(title);
        }
    }

    @Override
    public void setActionBarTitle(@StringRes final int resTitle) {
        if (titleView != null) {
            super.setActionBarTitle(resTitle);
            titleView.setTitle(resTitle);
        } else {
            // In this fallback branch a resource id of zero or less is ignored, while the
            // title-view branch passes it on unchanged.
            if (collapsingToolbarLayout != null && resTitle > 0)
                collapsingToolbarLayout.setTitle(getText(resTitle));
        }
    }

    /**
     * The default 0 is a fully transparent color, so the expanded title is not visible until the
     * bar collapses to the opaque white from the next getter.
     */
    @ColorInt protected int getExpandedTitleTextColor() {
        return 0;
    }

    @ColorInt protected int getCollapsedTitleTextColor() {
        return 0xFFFFFFFF;
    }

    void initCollapsingToolbarLayout() {
        final View viewById = findViewById(R.id.collapsing_toolbarlayout);
        if (viewById != null && viewById instanceof CollapsingToolbarLayout) {
            collapsingToolbarLayout = (CollapsingToolbarLayout) viewById;
            // Both title colors are taken from the two color getters above.
            collapsingToolbarLayout.setExpandedTitleColor(getExpandedTitleTextColor());
            collapsingToolbarLayout.setCollapsedTitleTextColor(getCollapsedTitleTextColor());
            // The int setter now sees the assigned collapsing layout, or the title view if one was
            // found, so the initial title reaches whichever of them exists.
            setActionBarTitle(getTitleResourceId());
            // The hook runs last, after the colors and the title are applied.
            onCollapsingToolbarInitialized(collapsingToolbarLayout);
        }
    }

    void findTitleView() {
        titleView = findViewById(R.id.collapsible_title);
    }

    void findAppBarLayout() {
        final View viewById = findViewById(R.id.appbarlayout);
        if (viewById != null && viewById instanceof AppBarLayout)
            appBarLayout = (AppBarLayout) viewById;
    }

    protected void onCollapsingToolbarInitialized(@NonNull CollapsingToolbarLayout collapsingToolbarLayout) {
    }

    /**
     * Overrides must call super so the toolbar stays transparent over the collapsing layout.
     */
    @CallSuper @Override protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
        toolbar.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * All overloads build the button through the four-argument form below.
     */
    protected FloatingActionButton useFab() {
        return useFab(0, null, null);
    }

    protected FloatingActionButton useFab(@DrawableRes int resourceId, @Nullable View.OnClickListener clickListener) {
        return useFab(resourceId, null, clickListener);
    }

    protected FloatingActionButton useFab(Drawable drawable, @Nullable View.OnClickListener clickListener) {
        return useFab(0, drawable, clickListener);
    }

    /**
     * A positive resource id wins over the drawable. When neither is given, the button keeps its
     * default image.
     */
    protected FloatingActionButton useFab(@DrawableRes int resourceId, Drawable drawable, @Nullable View.OnClickListener clickListener) {

        // The end margin is three times the elevation dimension, so an elevation of 4 px gives a
        // 12 px margin.
        final int cornerMarginSide = getResources().getDimensionPixelSize(R.dimen.floatingMenuElevation) * 3;
        final CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
        );
        MarginLayoutParamsCompat.setMarginEnd(layoutParams, cornerMarginSide);
        // The button is anchored to the bottom-end corner of the app bar and moves with it as the
        // bar collapses.
        layoutParams.anchorGravity = Gravity.BOTTOM | Gravity.END;
        layoutParams.setAnchorId(R.id.appbarlayout);

        final FloatingActionButton fab = new FloatingActionButton(this);
        fab.setId(R.id.fab);
        fab.setLayoutParams(layoutParams);
        // Without a playground view, the button is still built and returned but is not attached to
        // any layout.
        final ViewGroup playgroundLayout = findViewById(R.id.playground);
        if (playgroundLayout != null)
            playgroundLayout.addView(fab);
        if (resourceId > 0)
            fab.setImageResource(resourceId);
        else {
            if (drawable != null)
                fab.setImageDrawable(drawable);
        }
        if (clickListener != null)
            fab.setOnClickListener(clickListener);

        return fab;
    }

    /**
     * Removes the view with the fab id from the playground, and does nothing when either of them
     * is missing.
     */
    protected void abandonFab() {
        final ViewGroup playgroundLayout = findViewById(R.id.playground);
        if (playgroundLayout != null) {
            final View fabView = playgroundLayout.findViewById(R.id.fab);
            if (fabView != null) {
                playgroundLayout.removeView(fabView);
            }
        }
    }

    /**
     * Called from the click listener that setImageGalleryTouchListener puts on the gallery.
     */
    public interface CollapsibleImageGalleryTouchListener {
        void onTouchCollapsibleImageGallery();
    }
}
