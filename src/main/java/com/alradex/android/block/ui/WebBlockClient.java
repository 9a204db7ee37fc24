package com.alradex.android.block.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.constants.ActivityConstants;

/**
 * A client that will be set to the {@link android.webkit.WebView WebView} of
 * the Web Block. The client handles certain events when the WebView loads pages
 * for instance.
 * <p>
 * The Web Block client is abstract because its methods need to be implemented.
 * These methods are called to let the developer know when the current web page
 * has started or finished loading.
 * </p>
 * <p>
 * Specify <i>true</i> in {@link #setProgressEnabled(boolean)} to allow the
 * client to show progresses when the Web Block starts and finishes loading
 * page.
 * </p>
 */
public abstract class WebBlockClient extends WebViewClient {
    /**
     * Kept only to find the host activity for the progress bar.
     */
    private final Context context;

    /**
     * Create a new default web block client that does nothing.
     */
    static DefaultWebBlockClient createDefaultClient(@NonNull Context context) {
        return new DefaultWebBlockClient(context);
    }

    /*
     * Specify whether the client will show a progress bar when page loads. In
     * the beginning the value is always false.
     */
    private boolean progressEnabled;

    /**
     * Create a {@link WebBlockClient WebBlockClient} client object.
     *
     * @param context The context.
     */
    public WebBlockClient(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Set whether the client should show a progress bar when page loads.
     *
     * @param progressEnabled {@code true} if should show progress.
     */
    public void setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
    }

    /**
     * @see WebViewClient#onPageStarted(WebView, String, Bitmap)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The WebViewClient default runs first, then the subclass hook.
        super.onPageStarted(view, url, favicon);

        // A subclass returning true takes over progress display. Otherwise a bar is requested only
        // when progress is enabled and the host activity exists and is not finishing.
        if (!onWebBlockPageStarted(view, url, favicon)) {
            if (progressEnabled) {
                AlradexBaseActivity hostActivity = getHostActivity();
                if (hostActivity != null && !hostActivity.isFinishing()) {
                    hostActivity.requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR, 0, 0);
                }
            }
        }
    }

    /**
     * @see WebViewClient#onPageFinished(WebView, String)
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // A client returning true here takes over dismissing the bar. If it returns false from
        // onWebBlockPageStarted but true here, a bar shown at page start is not dismissed by this
        // class.
        if (!onWebBlockPageFinished(view, url)) {
            if (progressEnabled) {
                AlradexBaseActivity hostActivity = getHostActivity();
                if (hostActivity != null && !hostActivity.isFinishing()) {
                    hostActivity.requestDismissProgressBar(false);
                }
            }

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!"http".equals(scheme) && !"https".equals(scheme) && !TextUtils.equals(scheme, "file")) {
            }
        }
    }

    /**
     * Called when the web block's page have been started to load.
     *
     * @param webView The Web View of the Web Block.
     * @param loadingUrl The page that is loading.
     * @param favicon Favicon if any, otherwise {@code null}.
     * @return {@code true} if hosted activity will <em>not</em> attempt to show
     * progress during the page load because the client handles this task. If
     * {@code false} and <i>progress bar</i> is enabled (see
     * {@link #setProgressEnabled(boolean)}) the activity may show a progress
     * bar during page load.
     */
    public abstract boolean onWebBlockPageStarted(WebView webView, String loadingUrl, Bitmap favicon);

    /**
     * Called when the web block's page have been finished loading.
     *
     * @param webView The Web View of Web Block.
     * @param finishedUrl The page that was loaded.
     * @return {@code true} if hosted activity will <em>not</em> attempt to stop
     * showing any progress if started during the page load because the client
     * handles this task. If {@code false} and <i>progress bar</i> is enabled
     * (see {@link #setProgressEnabled(boolean)}) the activity may stop showing
     * a progress bar.
     */
    public abstract boolean onWebBlockPageFinished(WebView webView, String finishedUrl);

    /**
     * Attempt to get the base activity if the context host activity.
     *
     * @return The base activity or {@code null}.
     */
    @Nullable
    private AlradexBaseActivity getHostActivity() {
        AlradexBaseActivity baseActivity = null;

        // Only a context that is itself a AlradexBaseActivity qualifies. A wrapped activity context
        // or an application context yields null, which turns progress display off.
        if (context instanceof AlradexBaseActivity) {
            baseActivity = (AlradexBaseActivity) context;
        }

        return baseActivity;
    }

    /**
     * This client does <strong>nothing</strong>; it leaves progress handling
     * to the base client.
     */
    static final class DefaultWebBlockClient extends WebBlockClient {
        /**
         * Create a new default web block client.
         *
         * @param context Context.
         */
        DefaultWebBlockClient(@NonNull Context context) {
            // Both hooks return false, so the progress behavior of the base class stays in effect.
            super(context);
        }

        /**
         * Does nothing if the call is made.
         *
         * @return {@code false} always.
         */
        @Override
        public boolean onWebBlockPageStarted(WebView webView, String loadingUrl, Bitmap favicon) {
            return false;
        }

        /**
         * Does nothing if the call is made.
         *
         * @return {@code false} always.
         */
        @Override
        public boolean onWebBlockPageFinished(WebView webView, String finishedUrl) {
            return false;
        }
    }


}
