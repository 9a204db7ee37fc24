package com.alradex.android.block.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.util.Utils;

/**
 * Block based on WebView. The percent and pixel geometry is only stored here.
 */
public class WebBlock extends WebView implements UiBlock {
    BlockManager blockManager;

    // The block identifier.
    String blockId;
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    int widthInPixels;
    int heightInPixels;

    private LinkWebBlockClient webBlockClient;

    public WebBlock(Context context) {
        this(context, null);
    }

    public WebBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor preview, attribute loading, URL loading and web settings are all
        // skipped.
        if (!isInEditMode()) {
            arrangeBlock(context, attrs, defStyleAttr);
            configureWebSettings();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);
        // Load other attributes found in the block's layout file.
        Resources.Theme theme = context.getTheme();

        // Unlike the base attributes above, no default style attribute is passed here. These
        // values come only from the element's attributes and its style.
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.WebBlock,
                0, 0);

        boolean javaScriptEnabled = typedArray.getBoolean(R.styleable.WebBlock_block_javaScriptEnabled,
                true);
        // With JavaScript enabled, this also installs a link client, which setOpenLinkInternally
        // at the end needs. With it disabled, no client exists and the open-link attribute has no
        // effect.
        setJavaScriptEnabled(javaScriptEnabled);
        if (javaScriptEnabled) {
            webBlockClient = new LinkWebBlockClient(context);
            setWebViewClient(webBlockClient);
        }

        // An absolute URL is loaded as given. Any other value is treated as a path under
        // Utils.getBaseUrl, so "pages/a.html" loads "<base>/pages/a.html". A missing or empty
        // value loads nothing.
        String urlOrPath = typedArray.getString(R.styleable.WebBlock_block_url);
        if (!TextUtils.isEmpty(urlOrPath)) {
            if (URLUtil.isValidUrl(urlOrPath)) {
                loadUrl(urlOrPath);
            } else {
                String baseUrl = Utils.getBaseUrl(context);
                String url = String.format("%s/%s", baseUrl, urlOrPath);
                loadUrl(url);
            }
        }
        // This must come after the client is created; it defaults to opening links inside this
        // view.
        setOpenLinkInternally(typedArray.getBoolean(R.styleable.WebBlock_block_openLinkInternally, true));

        typedArray.recycle();
    }

    /**
     * @see UiBlock#onAttachedToActivity()
     */
    @Override
    public void onAttachedToActivity() {
    }

    /**
     * @see WebView#setWebViewClient(WebViewClient)
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    /**
     * Set whether the block should load and display the URL (if clicked) in
     * this web view.
     *
     * @param enable True if the block should load the URL in the web view.
     */
    public void setOpenLinkInternally(boolean enable) {
        // No effect when no link client exists, that is, while JavaScript has never been enabled.
        if (webBlockClient != null) {
            webBlockClient.setOpenLinkInternally(enable);
        }
    }

    /**
     * Set whether the progress bar should be enabled.
     *
     * @param enable True to enable progress bar.
     */
    public void setProgressEnabled(boolean enable) {
        if (webBlockClient != null) {
            webBlockClient.setProgressEnabled(enable);
        }
    }

    /**
     * Check whether the input connection is a text editor.
     *
     * @return True always.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        // Always reporting a text editor lets the input method attach to this view, so the
        // keyboard can serve input fields in the page.
        return true;
    }

    private void configureWebSettings() {
        // Focusable in touch mode so that a tap can give focus to input fields in the page.
        setFocusable(true);
        setFocusableInTouchMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setSupportZoom(true);
    }

    /**
     * @see UiBlock#getViewId()
     */
    @Override
    public int getViewId() {
        return getId();
    }

    /**
     * @see UiBlock#getView()
     */
    @Override
    public View getView() {
        return this;
    }

    /**
     * @see UiBlock#setBlockManager(BlockManager)
     */
    @Override
    public void setBlockManager(@NonNull BlockManager manager) {
        blockManager = manager;
    }

    /**
     * @see UiBlock#getBlockManager()
     */
    @Override
    public BlockManager getBlockManager() {
        return blockManager;
    }

    /**
     * Returns the block identifier.
     *
     * @return The block identifier.
     */
    @NonNull
    @Override
    public String getBlockId() {
        return blockId;
    }

    /**
     * @see UiBlock#getXInPercent()
     */
    @Override
    public float getXInPercent() {
        return xInPercent;
    }

    /**
     * @see UiBlock#setXInPercent(float)
     */
    @Override
    public void setXInPercent(float xInPercent) {
        this.xInPercent = xInPercent;
    }

    /**
     * @see UiBlock#getYInPercent()
     */
    @Override
    public float getYInPercent() {
        return yInPercent;
    }

    /**
     * @see UiBlock#setYInPercent(float)
     */
    @Override
    public void setYInPercent(float yInPercent) {
        this.yInPercent = yInPercent;
    }

    /**
     * @see UiBlock#getWidthInPercent()
     */
    @Override
    public float getWidthInPercent() {
        return widthInPercent;
    }

    /**
     * @see UiBlock#setWidthInPercent(float)
     */
    @Override
    public void setWidthInPercent(float widthInPercent) {
        this.widthInPercent = widthInPercent;
    }

    /**
     * @see UiBlock#getHeightInPercent()
     */
    @Override
    public float getHeightInPercent() {
        return heightInPercent;
    }

    /**
     * @see UiBlock#setHeightInPercent(float)
     */
    @Override
    public void setHeightInPercent(float heightInPercent) {
        this.heightInPercent = heightInPercent;
    }

    /**
     * @see UiBlock#getWidthInPixels()
     */
    @Override
    public int getWidthInPixels() {
        return widthInPixels;
    }

    /**
     * @see UiBlock#setWidthInPixels(int)
     */
    @Override
    public void setWidthInPixels(int widthInPixels) {
        this.widthInPixels = widthInPixels;
    }

    /**
     * @see UiBlock#getHeightInPixels()
     */
    @Override
    public int getHeightInPixels() {
        return heightInPixels;
    }

    /**
     * @see UiBlock#setHeightInPixels(int)
     */
    @Override
    public void setHeightInPixels(int heightInPixels) {
        this.heightInPixels = heightInPixels;
    }

    /**
     * @see UiBlock#getBackgroundDrawable()
     */
    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    /**
     * @see UiBlock#setBackgroundWithDrawable(Drawable)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundWithDrawable(Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }

    /**
     * @see UiBlock#setBackgroundWithColor(int)
     */
    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * @see UiBlock#setBackgroundWithResource(int)
     */
    @Override
    public void setBackgroundWithResource(int resourceId) {
        setBackgroundResource(resourceId);
    }

    /**
     * @see UiBlock#setDependency(UiBlock)
     */
    @Override
    public void setDependency(UiBlock dependency) {

    }

    /**
     * @see UiBlock#getDependency()
     */
    @Nullable
    @Override
    public UiBlock getDependency() {
        return null;
    }

    /**
     * @see UiBlock#setOnUiBlockClickListener(OnUiBlockClickListener)
     */
    @Override
    public void setOnUiBlockClickListener(OnUiBlockClickListener clickListener) {
    }

    /**
     * @see UiBlock#handleOnClickUiBlock()
     */
    @Override
    public boolean handleOnClickUiBlock() {
        // Clicks are not routed through this block; any listener passed to
        // setOnUiBlockClickListener is ignored.
        return false;
    }

    /**
     * @see UiBlock#registerForContextActionMode(ActionMode.Callback)
     */
    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callback) {

    }

    /**
     * @see UiBlock#unregisterContextActionMode()
     */
    @Override
    public void unregisterContextActionMode() {

    }

    /**
     * @see UiBlock#registerForContextMenu(ContextMenuHandler)
     */
    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler handler) {

    }

    /**
     * @see UiBlock#unregisterForContextMenu()
     */
    @Override
    public void unregisterForContextMenu() {

    }

    /**
     * @see UiBlock#onCreateContextMenu(ContextMenu)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu) {

    }

    /**
     * @see UiBlock#onContextItemSelected(MenuItem)
     */
    @Override
    public void onContextItemSelected(MenuItem item) {

    }

    /**
     * Set the content to display.
     *
     * @param content The content as HTML code.
     */
    public void setContent(String content) {
        // Null or empty content leaves the current page unchanged.
        if (!TextUtils.isEmpty(content)) {
            String wrappedContent = wrapInHtml(content);
            String mimeType = "text/html";
            // Loaded with a base URL, so a '#' or '%' in the content is text, not URL encoding.
            loadDataWithBaseURL(null, wrappedContent, mimeType, "UTF-8", null);
        }
    }

    /**
     * Set whether JavaScript is enabled.
     *
     * @param enabled {@code true} to enable javascript.
     */
    public void setJavaScriptEnabled(boolean enabled) {
        // Enabling creates the link client lazily if none exists. Disabling leaves any existing
        // client in place.
        getSettings().setJavaScriptEnabled(enabled);
        // Create web block client if not valid.
        if (enabled && webBlockClient == null) {
            webBlockClient = new LinkWebBlockClient(getContext());
            setWebViewClient(webBlockClient);
        }
    }

    /**
     * @see UiBlock#handleMessage(Message)
     */
    @Override
    public void handleMessage(@NonNull Message message) {

    }

    /**
     * Clean up of data and resources used by this block.
     */
    @Override
    public void cleanUp() {
        // After destroy the WebView must not be used, so the block cannot be shown or loaded again
        // once cleaned up.
        destroy();
    }

    /**
     * Helper method that prints the block's information for debugging purposes.
     */
    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    /**
     * Get simple information about this block. This information includes block
     * class name and identifier.
     *
     * @return Simple information about this block.
     */
    @Override
    public String getSimpleInfo() {
        return String.format("%s (%s)", getClass().getName(), getBlockId());
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getName() + " <" +
                "mBlockId=" + blockId + ", " +
                "mViewId=" + getId() + ", " +
                "mXInPercent=" + xInPercent + ", " +
                "mYInPercent=" + yInPercent + ", " +
                "mWidthInPercent=" + widthInPercent + ", " +
                "mHeightInPercent=" + heightInPercent + ">";
    }

    /**
     * Wrap the specified HTML code with a html page so that it is readable.
     *
     * @param htmlCode The HTML code to wrap.
     * @return The HTML as a complete page.
     */
    private static String wrapInHtml(String htmlCode) {
        // The viewport fits the page to the device width at scale 1. The style removes horizontal
        // margins and turns off the long-press callout and text selection.
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta name=\"viewport\" content=\"user-scalable=yes, initial-scale=1, maximum-scale=1, width=device-width\"/>" +
                "<style>" +
                "* {" +
                "margin-left: 0;" +
                " margin-right: 0;" +
                "-webkit-touch-callout: none;" +
                "-webkit-user-select: none;" +
                "}" +
                "</style>" +
                "</head>" +
                "<body style=\"margin: 0;\">" +
                "<div>" +
                htmlCode +
                "</div>" +
                "</body>" +
                "</html>";
    }

    /**
     * Both page hooks return false, so the base client's progress bar handling applies whenever
     * progress is enabled.
     */
    private static final class LinkWebBlockClient extends WebBlockClient {
        private Context context;
        private boolean openLinkInternally;

        private LinkWebBlockClient(@NonNull Context context) {
            super(context);
            this.context = context;
            // Links open inside the view until told otherwise.
            openLinkInternally = true;
        }

        /**
         * @see WebBlockClient#onWebBlockPageStarted(WebView, String, Bitmap)
         */
        @Override
        public boolean onWebBlockPageStarted(WebView view, String url, Bitmap favicon) {
            return false;
        }

        /**
         * @see WebBlockClient#onWebBlockPageFinished(WebView, String)
         */
        @Override
        public boolean onWebBlockPageFinished(WebView view, String url) {
            return false;
        }

        /**
         * @see WebViewClient#shouldOverrideUrlLoading(WebView, String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // In external mode, a valid URL is handed to an ACTION_VIEW intent, and returning true
            // stops this view from loading it. In internal mode, or for a URL URLUtil rejects,
            // false lets the WebView load it itself.
            if (!openLinkInternally && URLUtil.isValidUrl(url)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                return true;
            }

            return false;
        }

        private void setOpenLinkInternally(boolean openLinkInternally) {
            this.openLinkInternally = openLinkInternally;
        }

    }

}
