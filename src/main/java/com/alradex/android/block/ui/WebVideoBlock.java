/*
 * Shows web video inside a WebView block. A network URL, from the block_videoUrl XML attribute or
 * from setVideoUrl, is loaded directly, with YouTube URLs corrected first; any other value shows a
 * bundled placeholder image wrapped in a minimal HTML page. The constructor reads attributes, then
 * sets up JavaScript, the default block client, focus and viewport settings. The UiBlock layout
 * values are plain fields, while the click, context-menu, dependency and message hooks do nothing
 * here.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.util.DataItemFieldUtils;

public class WebVideoBlock extends WebView implements UiBlock {

    /**
     * Block identity and layout values, kept as plain fields behind the UiBlock getters and
     * setters; this class never computes them.
     */
    String blockId;
    float xInPercent;
    float yInPercent;
    float widthInPercent;
    float heightInPercent;
    int widthInPixels;
    int heightInPixels;
    BlockManager blockManager;

    /**
     * Both shorter constructors chain to the three-argument one with null attributes or a zero
     * default style.
     */
    public WebVideoBlock(Context context) {
        this(context, null);
    }

    public WebVideoBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebVideoBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In a layout editor preview no attributes are read and no page is set up.
        if (!isInEditMode()) {
            arrangeBlock(context, attrs, defStyleAttr);
            setupWebView();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiBlockHelper.updateScreenElements(this);
    }

    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WebVideoBlock, 0, 0);
        String videoUrl = array.getString(R.styleable.WebVideoBlock_block_videoUrl);
        // Only a network URL is loaded here; a missing or non-network attribute leaves the view
        // empty, since the placeholder is shown only by a call to setVideoUrl.
        if (URLUtil.isNetworkUrl(videoUrl)) {
            setVideoUrl(videoUrl);
        }
        array.recycle();
    }

    @Override
    public void onAttachedToActivity() {

    }

    /**
     * Reporting a text editor lets the input method treat this view as an editor, so the soft
     * keyboard can open for fields in the loaded page.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    private void setupWebView() {
        setJavaScriptEnabled(true);
        setWebViewClient(WebBlockClient.createDefaultClient(getContext()));
        // Focusable in touch mode so the page can take focus and key input from touch.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // A wide viewport lets a page's viewport meta tag, like the one wrapHtml adds, set the
        // layout width.
        getSettings().setUseWideViewPort(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setSupportZoom(true);
    }

    @Override
    public int getViewId() {
        return getId();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setBlockManager(@NonNull BlockManager blockManager) {
        this.blockManager = blockManager;
    }

    @Override
    public BlockManager getBlockManager() {
        return this.blockManager;
    }

    @Override
    @NonNull
    public String getBlockId() {
        return blockId;
    }

    @Override
    public float getXInPercent() {
        return xInPercent;
    }

    @Override
    public void setXInPercent(float x) {
        xInPercent = x;
    }

    @Override
    public float getYInPercent() {
        return yInPercent;
    }

    @Override
    public void setYInPercent(float y) {
        yInPercent = y;
    }

    @Override
    public float getWidthInPercent() {
        return widthInPercent;
    }

    @Override
    public void setWidthInPercent(float width) {
        widthInPercent = width;
    }

    @Override
    public float getHeightInPercent() {
        return heightInPercent;
    }

    @Override
    public void setHeightInPercent(float height) {
        heightInPercent = height;
    }

    @Override
    public int getWidthInPixels() {
        return widthInPixels;
    }

    @Override
    public void setWidthInPixels(int width) {
        widthInPixels = width;
    }

    @Override
    public int getHeightInPixels() {
        return heightInPixels;
    }

    @Override
    public void setHeightInPixels(int height) {
        heightInPixels = height;
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getBackground();
    }

    @Override
    public void setBackgroundWithDrawable(Drawable drawable) {
        // setBackground exists from API 16 (JELLY_BEAN); older versions use the deprecated call
        // with the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            //noinspection deprecation
            setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void setBackgroundWithColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundWithResource(int resid) {
        setBackgroundResource(resid);
    }

    @Override
    public void setDependency(UiBlock dependency) {

    }

    @Override
    public @Nullable UiBlock getDependency() {
        return null;
    }

    @Override
    public void setOnUiBlockClickListener(UiBlock.OnUiBlockClickListener listener) {

    }

    @Override
    public boolean handleOnClickUiBlock() {
        return false;
    }

    @Override
    public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {

    }

    @Override
    public void unregisterContextActionMode() {

    }

    @Override
    public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {

    }

    @Override
    public void unregisterForContextMenu() {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {

    }

    @Override
    public void onContextItemSelected(MenuItem menuItem) {

    }

    /**
     * Null or empty content is ignored. On API 14 and later the page's base URL is the app's
     * assets, so it may load their images; earlier versions pass "utf-8" as the encoding argument.
     */
    private void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                loadDataWithBaseURL("file:///android_asset/", wrapHtml(content), "text/html", "UTF-8", null);
            } else {
                loadData(wrapHtml(content), "text/html", "utf-8");
            }
        }
    }

    /**
     * URLUtil.isNetworkUrl accepts only http and https URLs and rejects null or empty ones, so an
     * ftp or file URL, or null, shows the placeholder image instead.
     */
    public void setVideoUrl(String videoUrl) {
        if (URLUtil.isNetworkUrl(videoUrl)) {
            loadUrl(normalizeUrl(videoUrl));
        } else {
            setContent("<img src=\"file:///android_asset/placeholder_video.png\"/>");
        }
    }

    /**
     * Only URLs that DataItemFieldUtils recognises as YouTube are rewritten; all others pass
     * through unchanged.
     */
    private String normalizeUrl(@NonNull String videoUrl) {
        if (DataItemFieldUtils.isYoutubeUrl(videoUrl)) {
            videoUrl = DataItemFieldUtils.correctYoutubeUrl(videoUrl);
        }
        return videoUrl;
    }

    /**
     * The viewport fixes the scale at 1 at device width, and the style removes margins and text
     * selection and stretches images to full width, so the placeholder fills the view's width.
     */
    private static String wrapHtml(String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"user-scalable=yes, initial-scale=1, maximum-scale=1, width=device-width\"/><style>* { margin: 0; padding: 0; -webkit-touch-callout: none; -webkit-user-select: none; }img{width:100%;vertical-align:middle;}</style></head><body><div style=\"width:100%;overflow:scroll-y;height:100%\">" + body + "</div></body></html>";
    }

    /**
     * Public so callers can change it after setup; setupWebView turns JavaScript on.
     */
    public void setJavaScriptEnabled(boolean enabled) {
        getSettings().setJavaScriptEnabled(enabled);
    }

    @Override
    public void handleMessage(@NonNull Message message) {

    }

    @Override
    public void cleanUp() {
        // Removed from its parent before destroy(), as WebView requires; the block must not be
        // used after this call.
        ViewParent parent = getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        destroy();
    }

    @Override
    public void printInfo() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d(toString());
        }
    }

    @Override
    public String getSimpleInfo() {
        return String.format("%s (%s)", this.getClass().getName(), getBlockId());
    }

    /**
     * Debug text used by printInfo; pixel sizes are not included.
     */
    @Override
    public String toString() {
        return this.getClass().getName() + " <mBlockId=" + blockId + ", mViewId=" + getId() +
                ", mXInPercent=" + xInPercent + ", mYInPercent=" + yInPercent +
                ", mWidthInPercent=" + widthInPercent + ", mHeightInPercent=" + heightInPercent + ">";
    }
}
