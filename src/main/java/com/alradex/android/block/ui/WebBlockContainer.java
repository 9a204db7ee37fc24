/*
 * Hosts a WebBlock that fills the container and, unless the block_useNavigator attribute is false,
 * a WebBlockNavigator pinned to the bottom whose button callbacks drive the web view. The inner
 * ContainerWebClient watches page starts and finishes, keeping the shared pageLoading flag and the
 * navigator's reload, back and forward states in step with the web view's history. The host must
 * forward onResume and onPause, and may set a listener to hear exit requests. Navigator expand and
 * collapse events are passed to the nearest enclosing CoordinatorLayout so views depending on this
 * one can react.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alradex.android.R;
import com.alradex.android.util.NetworkUtils;
import com.alradex.android.util.Utils;

public class WebBlockContainer extends FrameBlock implements WebBlockNavigator.NavigatorCallback {

    /**
     * Created in arrangeBlock; navigation, share and open methods use it without a null check, so
     * they assume arrangeBlock has already run.
     */
    private WebBlock webBlock;
    /**
     * Stays null when the attribute turns the navigator off; every use checks for null first.
     */
    private WebBlockNavigator navigator;
    private WebBlockContainerListener listener;
    /**
     * True between a page-started and a page-finished callback from ContainerWebClient; decides
     * whether the reload button stops or reloads.
     */
    private boolean pageLoading;

    public WebBlockContainer(Context context) {
        this(context, null);
    }

    public WebBlockContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebBlockContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        // The web view is added before the navigator, so the navigator, added later, draws above
        // it in the FrameLayout stacking order.
        super.arrangeBlock(context, attrs, defStyleAttr);
        addWebBlock(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.WebBlockContainer, 0, 0);
        // Defaults to true, so a layout that omits the attribute gets the navigator.
        boolean useNavigator = a.getBoolean(R.styleable.WebBlockContainer_block_useNavigator, true);
        if (useNavigator) {
            addNavigator(context, attrs, defStyleAttr);
        }
    }

    private void addWebBlock(Context context, AttributeSet attrs, int defStyle) {
        WebBlock webBlock = new WebBlock(context, attrs, defStyle);
        webBlock.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webBlock.setWebViewClient(new ContainerWebClient(context));
        addView(webBlock);
        this.webBlock = webBlock;
    }

    private void addNavigator(Context context, AttributeSet attrs, int defStyle) {
        // Full width, a fixed height from a dimension resource, and bottom gravity lay the bar
        // along the lower edge over the web content.
        FrameLayout.LayoutParams navigatorParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.webBlockNavigatorHeight));
        navigatorParams.gravity = Gravity.BOTTOM;

        WebBlockNavigator navigator = new WebBlockNavigator(context, attrs, defStyle);
        navigator.setLayoutParams(navigatorParams);
        // Registers this container so the navigator's button presses arrive at the
        // NavigatorCallback methods below.
        navigator.setCallback(this);
        navigator.animateCollapse(false);
        addView(navigator);
        this.navigator = navigator;
    }

    @Override
    public boolean canScrollUp() {
        // On API 14 and up it asks the web view whether it can scroll toward the top (direction
        // -1); older versions fall back to checking whether the web view sits above the top
        // padding.
        return Build.VERSION.SDK_INT >= 14 ?
                ViewCompat.canScrollVertically(webBlock, -1) : webBlock.getTop() < getPaddingTop();
    }

    public void onResume() {
        // Guarded because a lifecycle call may arrive before arrangeBlock has created the web
        // view.
        if (webBlock != null) {
            webBlock.onResume();
        }
    }

    public void onPause() {
        if (webBlock != null) {
            webBlock.onPause();
        }
    }

    @Nullable
    public WebBlock getWebBlock() {
        return webBlock;
    }

    public boolean isNavigatorShown() {
        // False both when the navigator was never added and when it exists but is not shown.
        return navigator != null && navigator.isShown();
    }

    public void setListener(WebBlockContainerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        if (webBlock.canGoBack()) {
            webBlock.goBack();
        }
    }

    @Override
    public void onForwardPressed() {
        if (webBlock.canGoForward()) {
            webBlock.goForward();
        }
    }

    @Override
    public void onReloadPressed() {
        // The same button acts as stop during a load and as reload otherwise; pressed mid-load it
        // calls stopLoading.
        if (pageLoading) {
            webBlock.stopLoading();
        } else {
            webBlock.reload();
        }
    }

    public void stopLoading() {
        webBlock.stopLoading();
    }

    public void reload() {
        webBlock.reload();
    }

    @Override
    public void onSharePressed() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The subject is the app name resource; the body is the page title, a blank line, then the
        // URL.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(Utils.getAppName(getContext())));
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s",
                webBlock.getTitle(), webBlock.getUrl()));
        shareIntent.setType("text/plain");
        // Wrapped in a chooser titled by the share_title string so the user picks the receiving
        // app.
        getContext().startActivity(
                Intent.createChooser(shareIntent, getResources().getText(R.string.share_title)));
    }

    @Override
    public void onOpenPressed() {
        NetworkUtils.openExternalBrowser(getContext(), webBlock.getUrl());
    }

    @Override
    public void onExitPressed() {
        // Does nothing when no listener has been set.
        if (listener != null) {
            listener.onExitRequested();
        }
    }

    @Override
    public void onNavigatorExpanded() {
        // let the nearest enclosing CoordinatorLayout update views depending on this one
        ViewParent parent = this;
        // Climbs the parents until the first CoordinatorLayout, or stops at the top of the
        // hierarchy when getParent returns null and there is none.
        while (true) {
            parent = parent.getParent();

            if (parent == null) {
                break;
            }

            if (parent instanceof CoordinatorLayout) {
                ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this);
                break;
            }
        }
    }

    @Override
    public void onNavigatorCollapsed() {
        // let the nearest enclosing CoordinatorLayout update views depending on this one
        ViewParent parent = this;
        while (true) {
            parent = parent.getParent();

            if (parent == null) {
                break;
            }

            if (parent instanceof CoordinatorLayout) {
                ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this);
                break;
            }
        }
    }

    public boolean canGoBack(){
        return webBlock.canGoBack();
    }

    public void goBack(){
        webBlock.goBack();
    }

    final class ContainerWebClient extends WebBlockClient {

        ContainerWebClient(@NonNull Context context) {
            super(context);
        }

        @Override
        public boolean onWebBlockPageStarted(WebView view, String url, Bitmap favicon) {
            // Back and forward enabled states are recomputed here and again on finish, so the
            // buttons track the history as each load begins and ends.
            pageLoading = true;
            if (navigator != null) {
                navigator.setReloadingState(true);
                navigator.setBackEnabled(webBlock.canGoBack());
                navigator.setForwardEnabled(webBlock.canGoForward());
            }

            return false;
        }

        @Override
        public boolean onWebBlockPageFinished(WebView view, String url) {
            // Clearing the flag makes the next reload press reload rather than stop.
            pageLoading = false;
            if (navigator != null) {
                navigator.setReloadingState(false);
                navigator.setBackEnabled(webBlock.canGoBack());
                navigator.setForwardEnabled(webBlock.canGoForward());
            }

            return false;
        }

    }

    /**
     * Implemented by the host to close this view when the navigator's exit button is pressed.
     */
    public interface WebBlockContainerListener {
        void onExitRequested();
    }
}
